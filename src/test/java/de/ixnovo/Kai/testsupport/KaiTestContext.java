/*
 * Starts the smallest Spring annotation context that runs server services against an embedded
 * Derby database under a given directory. start writes the Derby parameters into B2Parameter,
 * registers the Base configuration plus the requested service classes, and then refreshes. stop
 * uses that same parameter to shut Derby down, so start must come before stop. The ServiceProvider
 * bean is a Mockito mock whose parameterless get methods return beans of this context. user and
 * buckr build minimal pojos for test calls.
 */
package de.ixnovo.Kai.testsupport;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.aspects.TransactionalAspect;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10ServiceImpl;
import de.ixnovo.halloServer.Derby;

import java.nio.file.Path;

import org.mockito.Answers;
import org.mockito.Mockito;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * Kleinster Spring-Kontext, in dem die Server-Services wie unter FatConfig laufen: KaiSQLBean auf
 * einer eingebetteten Derby-Datenbank im Verzeichnis dir (Schema beim Start aus /db/create.sql),
 * die Transaktionsklammer, IpLen10Service mit dem Old-Kai, dazu die gewünschten Services. Der
 * ServiceProvider liefert die Beans dieses Kontexts.
 */
public final class KaiTestContext {

	private KaiTestContext() {
	}

	/**
	 * The two parameters are written before refresh, because refresh is what creates the beans.
	 */
	public static AnnotationConfigApplicationContext start(Path dir, Class<?>... services) {
		B2Parameter.getInstance().setProperty("Kai_dbClass", "Derby");
		B2Parameter.getInstance().setProperty("Kai_dbName", dir.resolve("kai").toString());
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		ctx.register(Base.class);
		ctx.register(services);
		ctx.refresh();
		return ctx;
	}

	/**
	 * A null context is allowed, so a failed start can still be cleaned up. The Derby shutdown
	 * then uses the Kai_dbName left by the last start.
	 */
	public static void stop(AnnotationConfigApplicationContext ctx) throws Exception {
		if (ctx != null) {
			ctx.getBean(IpLen10Service.class).reset(); // Old-Kai und sein Journal beenden
			ctx.close();
		}
		Derby.shutdown(B2Parameter.getInstance().get("Kai_dbName"));
	}

	/**
	 * The Mandant is set to the empty string. No other field is set apart from the user id.
	 */
	public static User user(String userid) {
		User user = new User();
		user.setMandant("");
		user.setUserid(userid);
		return user;
	}

	public static Buchungskreis buckr(String mandant, String buckr) {
		Buchungskreis result = new Buchungskreis();
		result.setMandant(mandant);
		result.setBuckr(buckr);
		return result;
	}

	@Configuration
	@EnableAspectJAutoProxy
	@Import({ KaiSQLBean.class, TransactionalAspect.class, IpLen10ServiceImpl.class })
	static class Base {
		@Bean
		ServiceProvider serviceProvider(ApplicationContext ctx) {
			// The answer checks each call when it is made. A call like getX() with no arguments
			// returns ctx.getBean of the method's return type. Methods that take arguments, or
			// whose names do not start with get, fall back to Mockito's default answers.
			return Mockito.mock(ServiceProvider.class, i -> i.getMethod().getName().startsWith("get") && i.getMethod().getParameterCount() == 0
					? ctx.getBean(i.getMethod().getReturnType()) : Answers.RETURNS_DEFAULTS.answer(i));
		}
	}
}
