/*
 * Calls the server's services over Hessian on the real HTTP port, as a client would. It logs in
 * through the user service, picks Mandant 001 from the mandanten service's ADMIN list and asks the
 * wartungspaket service for that Mandant's packages.
 */
package de.ixnovo.Kai.server.services;

import static org.junit.jupiter.api.Assertions.*;

import com.caucho.hessian.client.HessianProxyFactory;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.RestTestBase;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketService;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import org.junit.jupiter.api.Test;

/**
 * R10: Die Services antworten über Hessian unter /&lt;service&gt; (Pfad des Clients im Profil
 * "client"), auch mit Listen, die ein Service als unveränderliche Liste liefert.
 */
class ServiceExporterTest extends RestTestBase {

	@Test
	void servicesAnswerHessianCalls() throws Exception {
		HessianProxyFactory factory = new HessianProxyFactory();
		// With overloading enabled, Hessian sends method names that include the argument types, so
		// overloaded service methods can be told apart.
		factory.setOverloadEnabled(true);
		// port is the random port of the running server, and each service lives under its own path
		// on it.
		String base = "http://localhost:" + port;
		// The password is passed through B2Utils.encryptAES before it is sent, with an empty
		// mandant.
		User user = ((UserService) factory.create(UserService.class, base + "/userService")).login("", "ADMIN", B2Utils.encryptAES("admin"), false);
		assertEquals("ADMIN", user.getUserid());

		MandantenService mandanten = (MandantenService) factory.create(MandantenService.class, base + "/mandantenService");
		// orElseThrow fails the test if the ADMIN list contains no 001.
		Mandant m001 = mandanten.getAllMandanten(user, ManBuckrMode.ADMIN).stream().filter(m -> m.getMandant().equals("001")).findFirst().orElseThrow();
		// Stream.toList() des Services
		assertNotNull(((WartungspaketService) factory.create(WartungspaketService.class, base + "/wartungspaketService")).getAllWartungspakete(user, m001));
	}
}
