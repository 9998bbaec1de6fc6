package de.ixnovo.spring;

import static de.ixnovo.Kai.testsupport.KaiTestContext.buckr;
import static de.ixnovo.Kai.testsupport.KaiTestContext.user;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitServiceImpl;
import de.ixnovo.Kai.testsupport.KaiTestContext;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * SQLHelper auf Derby über MengenEinheitServiceImpl: Anlegen, Lesen über Suchschlüssel und Id,
 * Ändern, Zählen und Löschen.
 */
class SQLHelperDerbyTest {

	@TempDir
	static Path dir;
	static AnnotationConfigApplicationContext ctx;
	static MengenEinheitService service;

	@BeforeAll
	static void start() {
		ctx = KaiTestContext.start(dir, MengenEinheitServiceImpl.class);
		service = ctx.getBean(MengenEinheitService.class);
	}

	@AfterAll
	static void stop() throws Exception {
		KaiTestContext.stop(ctx);
	}

	@Test
	void mengenEinheitInsertFindUpdateCountDelete() throws Exception {
		User u = user("ADMIN");
		Buchungskreis bk = buckr("001", "0000");
		assertEquals(1, service.getMengenEinheitCount(u, bk)); // STK aus create.sql

		MengenEinheit kg = new MengenEinheit();
		kg.setMandant("001");
		kg.setBuckr("0000");
		kg.setEinheit("KG");
		kg.setBezeichnung("Kilogramm");
		kg = service.saveMengenEinheit(u, kg);
		assertNotNull(kg.getId());
		assertEquals("Kilogramm", service.getMengeneinheit(u, bk, "KG").getBezeichnung());

		kg.setBezeichnung("Kilo");
		service.saveMengenEinheit(u, kg);
		assertEquals("Kilo", service.getMengeneinheitById(u, kg.getId()).getBezeichnung());
		assertEquals(2, service.getMengenEinheitCount(u, bk));
		// ein Buchungskreis ohne eigene Einheit liest die des Mandanten ("0000")
		assertEquals(kg.getId(), service.getMengeneinheit(u, buckr("001", "0001"), "KG").getId());

		service.deleteMengenEinheit(u, kg);
		assertNull(service.getMengeneinheit(u, bk, "KG"));
		assertEquals(1, service.getMengenEinheitCount(u, bk));
	}
}
