/*
 * Builds a client for integration tests that runs without its main window. It has a Spring context
 * in profile "fat" with the client's controllers, a Derby database under the given directory, a
 * DialogController that skips its constructor and is logged in as ADMIN, and a B2DialogWindow
 * whose context stack the tests drive. The static fields ctx, dc and window hold this state for
 * every helper, so start must run before any other call and stop afterwards. mandant or select
 * then sets up the session, and act runs button actions and waits for queued ones with flush.
 * answer and dateiFilter start daemon threads that operate modal dialogs and file choosers on the
 * AWT event thread.
 */
package de.ixnovo.Kai.testsupport;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.freeItems.LookupFunctionsClientProxy;
import de.ixnovo.Kai.freeItems.LookupFunktions;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.ScreenItems2.B2DialogWindow;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.Derby;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.spring.configurer.CryptPropertyPlaceholderConfigurer;

import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.client.select.ContextSperrtext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.function.Executable;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.objenesis.ObjenesisStd;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * Der Client im Profil fat ohne Bildschirm: die Server-Services wie unter FatConfig auf einer
 * Derby-Datenbank im Verzeichnis dir, die Controller des Clients als Beans wie in KaiClient, der
 * Dialog-Controller (ohne sein Hauptfenster) mit dem angemeldeten ADMIN und ein Fenster, dessen
 * Kontext-Stack die Controller wie im Client bedienen. Aktionen laufen über
 * DialogController.execute wie die Knöpfe der Dialoge. Hinter der Lizenzprüfung wird die Sitzung
 * direkt auf einen Mandanten gesetzt (wie DialogController.setManHH).
 */
public final class KaiClientTestContext {

	/**
	 * These are static and shared by all tests in the JVM; start assigns them, and they stay null
	 * until it does.
	 */
	public static ConfigurableApplicationContext ctx;
	public static DialogController dc;
	public static B2DialogWindow window;

	private KaiClientTestContext() {
	}

	/** Wie KaiClient (@SpringBootApplication über die Controller des Clients), ohne sein Fenster. */
	@SpringBootConfiguration
	@EnableAutoConfiguration
	@ComponentScan(basePackages = "de.ixnovo.Kai.client", excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = KaiClient.class))
	static class Client {
		@Bean
		static CryptPropertyPlaceholderConfigurer configurer() {
			CryptPropertyPlaceholderConfigurer result = new CryptPropertyPlaceholderConfigurer();
			result.setInitFromParameters(true);
			return result;
		}
	}

	public static void start(Path dir) throws Exception {
		B2Parameter.getInstance().setProperty("Kai_dbClass", "Derby");
		B2Parameter.getInstance().setProperty("Kai_dbName", dir.resolve("kai").toString());
		B2Parameter.getInstance().setProperty("DumpDir", dir.resolve("dump").toString());
		// Created without its constructor, so windowList and inventarStack are filled in
		// reflectively below, and status gets two zero characters.
		dc = new ObjenesisStd().newInstance(DialogController.class);
		dc.clientProperties = new Properties();
		dc.clientProperties.putAll(B2Parameter.getInstance().getProperties());
		dc.serverProperties = new Properties();
		dc.status = new char[2];
		set(dc, "windowList", new LinkedHashMap<>()); // das Fenster wird nicht angezeigt
		set(dc, "inventarStack", new ArrayList<>());
		instances().put(DialogController.class, dc);
		// There is no web server; headless(false) leaves AWT free to open real dialogs when a
		// screen exists, which answer and dateiFilter need.
		ctx = new SpringApplicationBuilder(Client.class).profiles("fat").web(WebApplicationType.NONE).headless(false).run();
		// The KaiClient is also created without its constructor. Its serviceProvider and the
		// static instance field are set by hand so that code using the client reaches the Spring
		// ServiceProvider.
		KaiClient client = new ObjenesisStd().newInstance(KaiClient.class);
		set(client, "serviceProvider", sp());
		set(null, KaiClient.class.getDeclaredField("instance"), client);

		// The password is passed in the form B2Utils.encryptAES produces, not in plain text.
		User admin = sp().getUserService().login("", "ADMIN", B2Utils.encryptAES("admin"), false);
		dc.user = new UserSession(admin);
		dc.con = new B2Connection(new Properties(), "Kai", "02.03");
		((RmiDispatcher) dc.con.getConnectionClient()).setService(ctx.getBean(IpLen10Service.class));
		window = new B2DialogWindow(dc, null);
		set(window, "refreshPending", true); // kein Bildschirm: nichts anzeigen
	}

	/**
	 * Unregisters the controller, resets the caches, then resets the service and closes the
	 * context only if start got that far. Last it shuts down Derby under the name held in
	 * B2Parameter.
	 */
	public static void stop() throws Exception {
		instances().remove(DialogController.class);
		CacheManager.resetCaches();
		if (ctx != null) {
			ctx.getBean(IpLen10Service.class).reset();
			ctx.close();
		}
		Derby.shutdown(B2Parameter.getInstance().get("Kai_dbName"));
	}

	/**
	 * Reads from ctx, so it fails with a NullPointerException before start.
	 */
	public static ServiceProvider sp() {
		return ctx.getBean(ServiceProvider.class);
	}

	/** Die Sitzung auf Mandant/Buchungskreis, hinter der Lizenzprüfung. */
	public static void mandant(String mandant, String buckr) throws Exception {
		// The Mandant, Buchungskreis and their parameters are loaded through the services and
		// written straight into the private fields of the UserSession. The formatter, a new
		// CacheManager for the mandant and the static LookupFunktions are then set up from them.
		User user = dc.user.getUser();
		Mandant m = sp().getMandantenService().getMandant(user, mandant);
		Buchungskreis b = sp().getMandantenService().getBuchungskreis(user, mandant, buckr);
		set(dc.user, "mandant", m);
		set(dc.user, "buckr", b);
		set(dc.user, "buckrParams", sp().getMandantenService().getBuchungskreisParams(user, b));
		dc.initFormatter(dc.user.getBuckrParams());
		dc.cacheManager = new CacheManager(dc.con, mandant);
		LookupFunktions.init(new LookupFunctionsClientProxy(dc.cacheManager));
		dc.con.setUser(user.getUserid(), dc.user.getProfile(2));
	}

	/**
	 * Die Auswahl des Clients auf Mandant/Buchungskreis; die Meldung der Lizenzprüfung (IMAX), die
	 * die Auswahl für den unlizenzierten Mandanten nachschiebt, wird wie vom Benutzer geschlossen.
	 */
	public static ContextSelect select(String mandant, String buckr) throws Exception {
		mandant(mandant, buckr);
		ContextSelect select = push(new ContextSelect(dc));
		// flush lets the actions that pushing ContextSelect queued finish; if they put a
		// ContextSperrtext on top, it is popped as if the user had closed it.
		flush();
		if (top() instanceof ContextSperrtext)
			window.popContext();
		return select;
	}

	/**
	 * Beantwortet die nächsten modalen Dialoge der Reihe nach wie ein Benutzer (braucht einen
	 * Bildschirm): "JA" bestätigt eine Rückfrage, ein Pfad wird in der Dateiauswahl gewählt.
	 */
	public static void answer(String... antworten) {
		// Windows already showing are recorded, so only dialogs that open later are answered.
		List<Window> vorher = new ArrayList<>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				vorher.add(w);
		Thread t = new Thread(() -> {
			for (String antwort : antworten) {
				// For each answer, a new modal dialog is polled every 100 ms for up to 20 seconds.
				// If none can be answered in time, the thread ends and the remaining answers are
				// dropped; otherwise it waits for that dialog to close before taking the next
				// answer.
				long ende = System.currentTimeMillis() + 20000;
				Dialog beantwortet = null;
				while (beantwortet == null && System.currentTimeMillis() < ende) {
					for (Window w : Window.getWindows())
						if (w instanceof Dialog d && d.isShowing() && d.isModal() && !vorher.contains(d) && antworten(d, antwort))
							beantwortet = d;
					sleep(100);
				}
				if (beantwortet == null)
					return;
				while (beantwortet.isShowing())
					sleep(100);
			}
		});
		// Daemon thread, so a dialog that never appears does not keep the JVM alive; answer
		// returns at once and the caller then starts the action.
		t.setDaemon(true);
		t.start();
	}

	private static boolean antworten(Dialog d, String antwort) {
		boolean[] ok = { false };
		try {
			// All Swing access happens on the event thread. A file chooser takes precedence over
			// an option pane, and the pane always gets YES_OPTION whatever antwort holds; the text
			// is used only as a file path.
			EventQueue.invokeAndWait(() -> {
				JFileChooser fc = find(d, JFileChooser.class);
				JOptionPane pane = find(d, JOptionPane.class);
				if (fc != null) {
					fc.setSelectedFile(new File(antwort));
					fc.approveSelection();
					ok[0] = true;
				} else if (pane != null) {
					pane.setValue(JOptionPane.YES_OPTION);
					ok[0] = true;
				}
			});
		} catch (Exception e) {
			// A failed invokeAndWait counts as not answered, so the polling loop tries again.
			return false;
		}
		return ok[0];
	}

	/** Führt aktion aus, liest den Filter der dabei geöffneten Dateiauswahl und bricht sie ab. */
	public static FileFilter dateiFilter(Executable aktion) throws Throwable {
		// A one-element array lets the helper thread hand the filter back. The action runs on the
		// calling thread, and join then waits until the helper has found a chooser or its 20
		// seconds are up.
		FileFilter[] filter = new FileFilter[1];
		Thread t = new Thread(() -> {
			long ende = System.currentTimeMillis() + 20000;
			while (filter[0] == null && System.currentTimeMillis() < ende) {
				for (Window w : Window.getWindows()) {
					JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class) : null;
					if (fc != null) {
						try {
							EventQueue.invokeAndWait(() -> {
								filter[0] = fc.getFileFilter();
								// Cancelling closes the chooser, so a modal action blocked in it
								// can return.
								fc.cancelSelection();
							});
						} catch (Exception e) {
							// If the event-thread call fails, the helper gives up, filter stays
							// null and the caller throws the AssertionError.
							return;
						}
					}
				}
				sleep(100);
			}
		});
		t.setDaemon(true);
		t.start();
		aktion.execute();
		t.join();
		if (filter[0] == null)
			throw new AssertionError("keine Dateiauswahl");
		return filter[0];
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again, so later sleeps throw at once and the polling loops
			// keep running without pausing until their deadline.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Searches depth-first in component order and returns the first match among the descendants of
	 * c; c itself is never tested, and the result is null when nothing matches.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Wartet, bis die nachgeschobenen Aktionen (B2ActionQueue) gelaufen sind, mit Bildschirm auch
	 * ihre Fortschrittsanzeigen (höchstens eine Minute).
	 */
	public static void flush() throws Exception {
		long ende = System.currentTimeMillis() + 60000;
		boolean offen;
		do {
			// An empty runnable returns only after every event queued before it has run, so queued
			// actions on the event thread are done.
			EventQueue.invokeAndWait(() -> {
			});
			offen = false;
			for (Window w : Window.getWindows())
				offen |= w instanceof Dialog d && d.isShowing() && d.isModal();
			if (offen)
				sleep(100);
		} while (offen && System.currentTimeMillis() < ende);
	}

	/** Die Where-Klauseln der Inventarsuchen (INVQRY), die der Aufruf über dc.con schickt. */
	public static List<String> invWhere(Executable call) throws Throwable {
		B2Connection con = dc.con;
		// The connection is swapped for a Mockito spy only for the duration of the call; finally
		// puts the original back even when the call throws.
		dc.con = Mockito.spy(con);
		try {
			call.execute();
			ArgumentCaptor<B2DataGroupItem> req = ArgumentCaptor.forClass(B2DataGroupItem.class);
			// The test fails if no INVQRY request was sent. Each captured request is cast to
			// B3MessageQryRequest, and only keys of type DtaInvSKey01 give a trimmed where-clause,
			// in call order.
			Mockito.verify(dc.con, Mockito.atLeastOnce()).anfragen3(Mockito.eq("INVQRY"), Mockito.anyString(), req.capture(), Mockito.any());
			return req.getAllValues().stream().map(r -> ((B3MessageQryRequest) r).sKey).filter(k -> k instanceof DtaInvSKey01)
					.map(k -> ((DtaInvSKey01) k).whereKlausel.toString().trim()).collect(Collectors.toList());
		} finally {
			dc.con = con;
		}
	}

	/** Öffnet einen Stammdaten-Dialog der Auswahl (Aktion VERSTM mit der Stammdaten-Art). */
	public static <T extends B2DialogContext> T stammdaten(ContextSelect select, String modus) throws Throwable {
		// Contexts above select are popped first, so VERSTM runs on the selection screen; the new
		// top context is returned, cast to whatever type the caller expects.
		while (top() != select)
			window.popContext();
		select.stammdatenAuswahl.setContent(modus);
		act(select, "VERSTM");
		return top();
	}

	@SuppressWarnings("unchecked")
	public static <T extends B2DialogContext> T push(T context) {
		return (T) window.pushContext(context);
	}

	@SuppressWarnings("unchecked")
	public static <T extends B2DialogContext> T top() {
		return (T) window.peekContext();
	}

	/**
	 * Die Aktion eines Knopfes ("!methode" oder Aktionscode) auf dem Kontext, als laufende Aktion
	 * des Dialog-Controllers wie in seiner Warteschlange; ein Fehler geht an den Test. Danach sind
	 * auch die nachgeschobenen Aktionen gelaufen.
	 */
	public static void act(B2DialogContext context, String code, Object actionObject) throws Throwable {
		// The action is stored in the controller's private currentAction while it runs, so the
		// controller sees it as its running action; the previous value is restored in finally.
		Field current = B2DialogController.class.getDeclaredField("currentAction");
		current.setAccessible(true);
		Object previous = current.get(dc);
		current.set(dc, new B2Action(context, code, actionObject));
		try {
			dc.execute((B2Action) current.get(dc));
		} finally {
			current.set(dc, previous);
		}
		// flush runs only when execute returned normally; an exception reaches the test without
		// waiting for queued actions.
		flush();
	}

	public static void act(B2DialogContext context, String code) throws Throwable {
		act(context, code, null);
	}

	@SuppressWarnings("unchecked")
	private static Map<Class<?>, B2DialogController> instances() throws Exception {
		Field instances = B2DialogController.class.getDeclaredField("instances");
		instances.setAccessible(true);
		return (Map<Class<?>, B2DialogController>) instances.get(null);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// getDeclaredField does not see inherited fields, so the search climbs the superclass
		// chain and rethrows the last NoSuchFieldException after Object. A null target fails here,
		// which is why static fields use the Field overload.
		Class<?> c = target.getClass();
		while (true) {
			try {
				set(target, c.getDeclaredField(name), value);
				return;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	private static void set(Object target, Field field, Object value) throws Exception {
		field.setAccessible(true);
		// For a static field, target is null, as with KaiClient.instance in start.
		field.set(target, value);
	}
}
