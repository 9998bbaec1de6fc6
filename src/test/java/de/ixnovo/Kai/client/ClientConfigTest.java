/*
 * Checks that the Hessian-based ServiceProvider from ClientConfig reaches the server started by
 * RestTestBase: the version check, the admin login, and reading rights through the IpLen10Service
 * plugged into the RmiDispatcher of a B2Connection.
 */
package de.ixnovo.Kai.client;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.RestTestBase;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Der ServiceProvider des Profils client (ClientConfig) spricht den Server über Hessian an:
 * Versionsprüfung und Anmeldung wie DialogController/CtrlAnmeld, Rechte über das Old-Kai
 * (IpLen10Service) wie UserSession.
 */
class ClientConfigTest extends RestTestBase {

	@Test
	void s3ClientGegenServer() throws Exception {
		// createServiceProvider picks up the port from B2Parameter, so the port is set only around
		// that call and removed right after it.
		B2Parameter.getInstance().setProperty("server.port", String.valueOf(port));
		ServiceProvider sp = ClientConfig.createServiceProvider();
		B2Parameter.getInstance().remove("server.port");

		assertEquals("02.03", sp.getServerInfoService().getServerInfo3(null, Methods.getRevision()).getVersion());
		User user = sp.getUserService().login("", "ADMIN", B2Utils.encryptAES("admin"), false);
		Properties properties = new Properties();
		properties.setProperty("Connection", "http");
		// The connection's client is cast to RmiDispatcher and given the Hessian IpLen10Service,
		// so getRightsFor sends its request to the server.
		B2Connection con = new B2Connection(properties, "Kai", "02.03");
		((RmiDispatcher) con.getConnectionClient()).setService(sp.getIpLen10Service());
		// The first profile of the admin's rights is expected to be 42412.
		assertEquals("42412", new UserSession(user).getRightsFor(con, null, null).getProfile(0));
	}
}
