package de.ixnovo.Connections;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Prueft HTTPS-Verbindungen, deren Zertifikat nicht auf den Hostnamen ausgestellt ist: sie werden
 * angenommen, wenn der Inhaber (Subject-DN oder sein CN, z. B. "Kai") hinterlegt ist, sonst mit
 * einer {@link B2HostnameVerifierException} abgelehnt. Wird beim Laden der Klasse als Standard fuer
 * HttpsURLConnection eingesetzt.
 */
public class B2HostnameVerifier implements HostnameVerifier
{
	private static final Set<String> acceptedSubjects = ConcurrentHashMap.newKeySet();

	static
	{
		// Runs once when the class is loaded. From then on it is the JVM-wide default for every
		// HttpsURLConnection that sets no verifier of its own.
		HttpsURLConnection.setDefaultHostnameVerifier(new B2HostnameVerifier());
	}

	/** Nimmt Zertifikate dieses Inhabers (Subject-DN oder CN) an */
	public static void addAcceptedSubject(String subject)
	{
		// Trimmed before storing. A null subject throws NullPointerException.
		acceptedSubjects.add(subject.trim());
	}

	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		Certificate[] certificates;
		try
		{
			certificates = session.getPeerCertificates();
		}
		catch (SSLPeerUnverifiedException e)
		{
			return false;
		}
		if (certificates.length == 0 || !(certificates[0] instanceof X509Certificate))
			return false;

		// getName gives the RFC 2253 form, so stored full DNs must match that exact spelling, e.g.
		// "CN=a,O=b" with no blanks after commas.
		String subjectDN = ((X509Certificate) certificates[0]).getSubjectX500Principal().getName();
		if (acceptedSubjects.contains(subjectDN))
			return true;
		try
		{
			// Every CN in the name is checked, compared through String.valueOf of its value.
			for (Rdn rdn : new LdapName(subjectDN).getRdns())
				if (rdn.getType().equalsIgnoreCase("CN") && acceptedSubjects.contains(String.valueOf(rdn.getValue())))
					return true;
		}
		catch (InvalidNameException e)
		{
			// kein auswertbarer Name: wie nicht hinterlegt behandeln
		}
		// Throws instead of returning false, so the caller gets the DN and can offer to accept it.
		throw new B2HostnameVerifierException("Das Zertifikat des Servers " + hostname + " ist ausgestellt auf\n"
			+ subjectDN, subjectDN);
	}
}
