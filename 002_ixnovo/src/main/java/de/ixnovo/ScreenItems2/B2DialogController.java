/*
 * Main frame and action dispatcher of an application, one instance per controller subclass. Each
 * constructor registers itself in instances, and the first one built becomes the application
 * controller. init loads the properties and builds the main window on the event thread. Queued
 * actions arrive in process, which clears the status line, runs execute (reflective "!name" calls,
 * "UP" pops the top context, other codes go to handleContext), shows errors and refreshes every
 * window once the outermost action ends. As a global key dispatcher it also maps F1, F12 and
 * Escape for the top context of the window with the key event.
 */
package de.ixnovo.ScreenItems2;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.jGoodies.look.LookAndFeel;

/**
 * Der Dialog-Controller einer Anwendung: das Hauptfenster (dieser Frame) mit seinem Kontext-Stack,
 * die Client- und Server-Properties und die Ausfuehrung der Aktionen. Je Unterklasse gibt es eine
 * Instanz (getInstance).
 */
public class B2DialogController extends JFrame implements KeyEventDispatcher {

	private static final long serialVersionUID = 1L;

	/**
	 * A concurrent map, so the unlocked first read in getInstance is allowed.
	 */
	private static final Map<Class<?>, B2DialogController> instances = new ConcurrentHashMap<Class<?>, B2DialogController>();
	/**
	 * Fallback controller of B2ActionQueue for actions whose context has no controller.
	 */
	private static B2DialogController application;

	/**
	 * Both property sets start from the B2Parameter properties; only the client set also receives
	 * the key=value arguments.
	 */
	public Properties clientProperties = new Properties();
	public Properties serverProperties = new Properties();

	protected B2DialogWindow mainWindow;
	protected boolean startupComplete = false;

	private final String[] args;
	private final String iconResource;
	private String windowTitle;
	/**
	 * The main window is kept under "main"; insertion order decides the order of refresh and of
	 * the window searches.
	 */
	private final Map<String, B2DialogWindow> windowList = new LinkedHashMap<String, B2DialogWindow>();
	private B2Action currentAction;
	/**
	 * processing counts nested process calls, and currentAction is restored to the outer action
	 * when a nested one ends.
	 */
	private int processing = 0;

	/** Die Instanz der Controller-Klasse; sie wird beim ersten Zugriff angelegt. */
	public static B2DialogController getInstance(Class<? extends B2DialogController> controllerClass) {
		// Double-checked lookup: the lock is taken only if no instance is registered yet.
		B2DialogController instance = instances.get(controllerClass);
		if (instance == null) {
			synchronized (instances) {
				instance = instances.get(controllerClass);
				if (instance == null) {
					try {
						// The controller class needs a no-argument constructor, which may be
						// private because of setAccessible.
						Constructor<? extends B2DialogController> ctor = controllerClass.getDeclaredConstructor();
						ctor.setAccessible(true);
						instance = ctor.newInstance();
					} catch (InvocationTargetException e) {
						// The reflective wrapper is removed so that the constructor's own
						// exception leaves unchanged.
						throw sneaky(e.getCause());
					} catch (ReflectiveOperationException e) {
						throw sneaky(e);
					}
					// The map is read again instead of keeping the new object: the constructor
					// registered itself with putIfAbsent, and the registered object is what is
					// returned.
					instance = instances.get(controllerClass);
				}
			}
		}
		return instance;
	}

	/** Der zuerst angelegte Dialog-Controller (die laufende Anwendung). */
	static B2DialogController getApplication() {
		return application;
	}

	public B2DialogController(String[] args, String title, String iconResource) {
		super(title);
		// A null argument list becomes an empty array, so init's loop needs no check.
		this.args = args == null ? new String[0] : args;
		this.iconResource = iconResource;
		this.windowTitle = title;
		// putIfAbsent keeps the first instance of each class; the class lock makes only the very
		// first controller the application.
		instances.putIfAbsent(getClass(), this);
		synchronized (B2DialogController.class) {
			if (application == null)
				application = this;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Start
	// ------------------------------------------------------------------------------------------

	/**
	 * Fuellt die Client-Properties (Parameter und key=value-Argumente), setzt die Oberflaeche und
	 * oeffnet das Hauptfenster.
	 */
	public void init() {
		// Parameters are loaded first so that arguments override them; e.g. "lang=de" sets lang,
		// while "flag" or "=x" is skipped because '=' must come after at least one character.
		clientProperties.putAll(B2Parameter.getInstance().getProperties());
		for (String arg : args) {
			int i = arg == null ? -1 : arg.indexOf('=');
			if (i > 0)
				clientProperties.setProperty(arg.substring(0, i), arg.substring(i + 1));
		}
		serverProperties.putAll(B2Parameter.getInstance().getProperties());

		// runOnEventQueue blocks until the window is built if init is called from another thread.
		runOnEventQueue(new Runnable() {
			public void run() {
				createMainWindow();
			}
		});
	}

	private void createMainWindow() {
		// Called before any component of the window is created.
		LookAndFeel.getInstance();
		if (iconResource != null) {
			URL url = getClass().getResource(iconResource);
			if (url != null)
				setIconImage(new ImageIcon(url).getImage());
		}
		setTitle(windowTitle);
		mainWindow = new B2DialogWindow(this, this);
		windowList.put("main", mainWindow);

		// Closing the frame goes only through the listener below, where beforeCloseApplication
		// returning false keeps it open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (beforeCloseApplication(mainWindow))
					destroyWindow(mainWindow);
			}
		});
		// Registered with the global focus manager, so key events of all windows pass through
		// dispatchKeyEvent; destroy removes it.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		double factor = 0.9;
		try {
			// An unparsable defaultFactor keeps 0.9; e.g. a 1920x1080 screen gives 1728x972, and
			// the width is then capped at 1280.
			factor = Double.parseDouble(System.getProperty("defaultFactor", "0.9"));
		} catch (NumberFormatException e) {
			// Vorgabe
		}
		int width = (int) (screen.width * factor);
		int height = (int) (screen.height * factor);
		try {
			// defaultHeight can only lower the height; an unparsable value keeps the computed one.
			height = Math.min(height, Integer.parseInt(B2Parameter.getInstance().get("defaultHeight", "" + height)));
		} catch (NumberFormatException e) {
			// Vorgabe
		}
		setSize(Math.min(width, 1280), height);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	// ------------------------------------------------------------------------------------------
	// Aktionen
	// ------------------------------------------------------------------------------------------

	/**
	 * Fuehrt eine Aktion aus: "!name" ruft name(Kontext) des Controllers auf, andere Codes gehen
	 * an handleContext; "UP" schliesst den obersten Kontext (der Controller fragt in beforeRemoveContext).
	 */
	public void execute(B2Action action) throws Throwable {
		B2DialogContext context = action.getContext();
		if (context == null)
			return;
		// The action is stored on the context first so that controller methods can read it with
		// getAction.
		context.setAction(action);
		B2DialogWindow window = context.getWindow();

		// An exception from checkCaches stops the action before dispatch and reaches handleError
		// through process.
		checkCaches();

		B2SubCtrl ctrl = B2SubCtrl.getController(context.getClass());
		String code = action.getActionCode();
		// E.g. "!save" calls save(context) on the controller registered for the context's class.
		if (code.startsWith("!")) {
			if (ctrl == null)
				throw new IllegalStateException("Kein Controller f\u00fcr " + context.getClass().getName());
			invoke(ctrl, code.substring(1), context);
		} else if (code.equals("UP") && window.peekContext() == context) {
			window.popContext();
		} else if (ctrl != null) {
			ctrl.handleContext(code, B2DialogWindow.currentDataItem(action), window.getContextStack());
		}
		// afterExecute runs after every branch that did not throw, the pop included.
		if (ctrl != null)
			ctrl.afterExecute(action, context);
	}

	/**
	 * Takes the first public method, inherited ones included, with that name and one parameter
	 * that accepts the context, and otherwise one with no parameters; among several matches
	 * getMethods decides which comes first.
	 */
	private static void invoke(B2SubCtrl ctrl, String name, B2DialogContext context) throws Throwable {
		Method method = null;
		for (Method m : ctrl.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(context)) {
				method = m;
				break;
			}
		}
		if (method == null) {
			for (Method m : ctrl.getClass().getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == 0) {
					method = m;
					break;
				}
			}
		}
		if (method == null)
			throw new NoSuchMethodException(ctrl.getClass().getName() + "." + name + "(" + context.getClass().getSimpleName() + ")");
		try {
			if (method.getParameterCount() == 1)
				method.invoke(ctrl, context);
			else
				method.invoke(ctrl);
		} catch (InvocationTargetException e) {
			// Rethrows the called method's own exception so that process reports it and not the
			// reflective wrapper.
			throw e.getCause();
		}
	}

	/** Ausfuehrung einer Aktion aus der Warteschlange mit Fehleranzeige und Auffrischen. */
	void process(B2Action action) {
		B2DialogContext context = action.getContext();
		B2DialogWindow window = context == null ? mainWindow : context.getWindow();
		B2Action previous = currentAction;
		currentAction = action;
		processing++;
		if (window != null) {
			// Status text and error marks are cleared before each action, so what is shown
			// afterwards belongs to this action.
			window.setStatusText("");
			window.markErrors(null);
		}
		try {
			execute(action);
		} catch (Throwable t) {
			// No exception leaves process; every one ends in handleError.
			handleError(window, t);
		} finally {
			processing--;
			currentAction = previous;
			// Only the outermost action refreshes, and then every window, not just the action's
			// own, so nested actions do not rebuild panels halfway through.
			if (processing == 0)
				for (B2DialogWindow w : windowList.values())
					w.refresh();
		}
	}

	private void handleError(B2DialogWindow window, Throwable t) {
		t = unwrap(t);
		// Exceptions without a message show their toString text.
		String msg = t.getMessage() == null ? t.toString() : t.getMessage();
		// ServiceExceptions are logged at fine level and shown in the status line with their error
		// attributes marked; every other exception is logged as an error and also shown in a modal
		// dialog.
		if (t instanceof ServiceException) {
			B2Protocol.getInstance().fine(msg);
			if (window != null) {
				window.setStatusText(msg);
				window.markErrors(((ServiceException) t).getErrorAttributes());
			}
		} else {
			B2Protocol.getInstance().error(t);
			if (window != null)
				window.setStatusText(msg);
			// The dialog sits over the action's desktop pane, or over this frame if there is no
			// window.
			JOptionPane.showMessageDialog(window == null ? this : window.getDesktopPane(), msg, getWindowTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	B2Action getCurrentAction() {
		return currentAction;
	}

	boolean isProcessing() {
		return processing > 0;
	}

	// ------------------------------------------------------------------------------------------
	// Ueberschreibbar
	// ------------------------------------------------------------------------------------------

	/** Anwendung beenden. */
	public void destroy() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
	}

	/** Vor jeder Aktion: Caches gegen den Server pruefen. */
	protected void checkCaches() throws Exception {
	}

	/** Caches leeren (erweitert: auch die XML- und Schnittstellen-Caches). */
	protected void clearCaches(boolean extended) throws Exception {
	}

	/** F1 */
	protected void showHelp() {
	}

	/** F12: Konfiguration anzeigen. */
	protected void showInfo() {
	}

	protected void duplicateWindow() {
	}

	/** Vor dem Schliessen eines Fensters; false: offen lassen. */
	protected boolean beforeCloseApplication(B2DialogWindow window) {
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// Fenster
	// ------------------------------------------------------------------------------------------

	public void setWindowTitle(String title) {
		windowTitle = title;
		runOnEventQueue(new Runnable() {
			public void run() {
				setTitle(windowTitle);
			}
		});
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	public Map<String, B2DialogWindow> getWindowList() {
		return windowList;
	}

	public B2DialogWindow getMainWindow() {
		return mainWindow;
	}

	/** Das Fenster, auf dessen Stack der Kontext liegt (sonst das aktive Fenster). */
	public B2DialogWindow getWindow(B2DialogContext context) {
		// Searches the stacks of all windows; a context on none of them gets the focused or main
		// window through its own getWindow.
		for (B2DialogWindow window : windowList.values())
			if (window.getContextStack().contains(context))
				return window;
		return context.getWindow();
	}

	/** Die Dialogflaeche des aktiven Fensters (Eltern-Komponente fuer Meldungen und Dateidialoge). */
	public JDesktopPane getDesktopPane() {
		B2DialogWindow window = getFocusedWindow();
		if (window == null)
			window = mainWindow;
		return window == null ? null : window.getDesktopPane();
	}

	/** Das Fenster mit dem Fokus oder null. */
	public B2DialogWindow getFocusedWindow() {
		// The focused AWT window is mapped to the B2DialogWindow that contains it; focus outside
		// all of them yields null.
		Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		if (focused == null)
			return null;
		for (B2DialogWindow window : windowList.values())
			if (window.contains(focused))
				return window;
		return null;
	}

	/** Meldung in der Statuszeile des aktiven Fensters. */
	public void setFehlermeldung(String text) {
		// Falls back to the main window when no window has focus.
		B2DialogWindow window = getFocusedWindow();
		if (window == null)
			window = mainWindow;
		if (window != null)
			window.setStatusText(text);
	}

	/** Schliesst ein Fenster; das Hauptfenster beendet die Anwendung. */
	public void destroyWindow(final B2DialogWindow window) {
		if (window == null)
			return;
		// Removed from the list first so that the closed window is no longer refreshed or
		// searched.
		windowList.values().remove(window);
		runOnEventQueue(new Runnable() {
			public void run() {
				window.getFrame().setVisible(false);
				window.getFrame().dispose();
			}
		});
		// For the main window an error from destroy is only logged, so the exit still happens.
		if (window == mainWindow) {
			try {
				destroy();
			} catch (Throwable t) {
				B2Protocol.getInstance().error(t);
			}
			// Beenden in eigenem Thread: der Aufrufer kann noch im Start der Anwendung stecken.
			new Thread(new Runnable() {
				public void run() {
					System.exit(0);
				}
			}, "exit").start();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Tastatur
	// ------------------------------------------------------------------------------------------

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// If several windows contain the component, the last one in the list wins.
		B2DialogWindow window = null;
		for (B2DialogWindow w : windowList.values())
			if (w.contains(e.getComponent()))
				window = w;
		if (window == null || window.peekContext() == null)
			return false;
		B2DialogContext context = window.peekContext();
		B2SubCtrl ctrl = B2SubCtrl.getController(context.getClass());
		// The controller gets every key event first, of any event type; when it returns true the
		// event is consumed and handling stops.
		if (ctrl != null && ctrl.onKeyEvent(window.getContextStack(), e)) {
			e.consume();
			return true;
		}
		// The function keys below react only to key presses that nothing has consumed yet.
		if (e.getID() != KeyEvent.KEY_PRESSED || e.isConsumed())
			return false;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_F1:
			// F1 stores a HELP action on the context directly, without the queue, so showHelp can
			// read it through getAction.
			context.setAction(new B2Action(context, e.getSource(), "HELP", e));
			showHelp();
			return true;
		case KeyEvent.VK_F12:
			showInfo();
			return true;
		case KeyEvent.VK_ESCAPE:
			// Escape goes through the queue as "UP", so it pops the context through execute like
			// any other action.
			B2ActionQueue.getInstance().addAndExecute(new B2Action(context, e.getSource(), "UP", e));
			return true;
		default:
			return false;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Hilfen
	// ------------------------------------------------------------------------------------------

	static void runOnEventQueue(Runnable r) {
		// On the event thread the task runs directly, since invokeAndWait throws an Error when
		// called from that thread.
		if (EventQueue.isDispatchThread())
			r.run();
		else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InvocationTargetException e) {
				throw sneaky(e.getCause());
			} catch (InterruptedException e) {
				// The interrupt flag is restored; the task may then not have run yet.
				Thread.currentThread().interrupt();
			}
		}
	}

	static Throwable unwrap(Throwable t) {
		// Peels off nested reflective wrappers and stops at the first exception without a cause.
		while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException) && t.getCause() != null)
			t = t.getCause();
		return t;
	}

	/** Wirft eine Ausnahme unveraendert weiter, auch wenn sie nicht deklariert ist. */
	static RuntimeException sneaky(Throwable t) {
		// T is taken as RuntimeException and the cast is erased, so even a checked exception is
		// thrown undeclared; the return is never reached and only lets callers write "throw
		// sneaky(e)".
		B2DialogController.<RuntimeException> throwAs(t);
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwAs(Throwable t) throws T {
		throw (T) t;
	}
}
