/*
 * Sends each request to an application chosen by the application ID read from the decompressed
 * request, building and caching one instance per ID on first use. The lookup or build happens
 * under a lock and the application runs outside it. reset destroys all cached applications under
 * the same lock.
 */
package de.ixnovo.Kai.server.services.ipLen10Service;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.messages.DtaApplID;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class IpLen10ServiceImpl extends AbstractKaiServiceImpl implements IpLen10Service
{
	private Map<String, AbstractApplication> applicationTable = new HashMap<>();

	@Override
	public B2ByteBuffer converse( B2ByteBuffer rq) throws ServiceException
	{
		// Request dekomprimieren.
		rq = B2Utils.decompress( rq);
		B2ByteBuffer rs = new B2ByteBuffer();

		DtaApplID messageApplID = new DtaApplID();
		messageApplID.liesDich( rq);

		try
		{
			AbstractApplication application = null;
			// The class object serves as the lock, so converse and reset cannot interleave while
			// the table is changed.
			synchronized ( getClass())
			{
				application = applicationTable.get( messageApplID.applID.toString());
				// For ID "Foo" the class de.ixnovo.Foo.Application is loaded; the class name uses
				// the trimmed ID but the cache key does not.
				if ( application == null)
				{
					// Application instanzieren
					Class<? extends AbstractApplication> applicationClass = Class.forName( "de.ixnovo." + messageApplID.applID.toString().trim() + ".Application", false, getClass().getClassLoader()).asSubclass( AbstractApplication.class);
					application = applicationClass.newInstance();

					// Datenbankkonfiguration als Properties an die Application übergeben.
					Properties properties = B2Parameter.getInstance().getProperties();
					
					// Each key gets the prefix Kai_, and null values are skipped because
					// Properties rejects them.
					for ( Map.Entry<String, String> entry : getSqlBean().getDbConfig().entrySet())
						if ( entry.getValue() != null)
							properties.setProperty( "Kai_" + entry.getKey(), entry.getValue());
					
					// Application initialisieren.
					application.init( properties);

					applicationTable.put( messageApplID.applID.toString(), application);
				}
			}

			// Request ausführen.
			application.execute( rq, rs);
		}
		catch ( Exception e)
		{
			// The application is cached only after init succeeds, so a failed first request is
			// retried on the next one.
			throw new ServiceException( e);
		}

		// Antwort komprimieren.
		return B2Utils.compress( rs);
	}

	@Override
	public void reset() throws Exception
	{
		synchronized ( getClass())
		{
			for ( AbstractApplication app : applicationTable.values())
			{
				app.destroy();
			}
			applicationTable.clear();
		}
	}
}
