package de.ixnovo.ScreenItems2;

import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import de.ixnovo.DataItems.B2DataItem;

/**
 * Controller einer Gruppe von Dialogkontexten. Der Konstruktor meldet den Controller fuer seine
 * Kontextklassen an. Aktionscodes eines Kontexts: "!name" ruft die oeffentliche Methode
 * name(Kontext) dieses Controllers auf, alle anderen Codes gehen an handleContext.
 */
public class B2SubCtrl {

	/**
	 * Shared by all controllers and keyed by context class. A later controller for the same class
	 * replaces the earlier one.
	 */
	private static final Map<Class<?>, B2SubCtrl> registry = new ConcurrentHashMap<Class<?>, B2SubCtrl>();

	private final Class<?>[] contextClasses;

	public B2SubCtrl(Class<?>... contextClasses) {
		// A lone null argument gives an empty array, so getContextClasses never returns null. Null
		// entries stay in the array but are not registered.
		this.contextClasses = contextClasses == null ? new Class<?>[0] : contextClasses;
		if (contextClasses != null)
			for (Class<?> contextClass : contextClasses)
				if (contextClass != null)
					registry.put(contextClass, this);
	}

	/** Die Kontextklassen dieses Controllers. */
	public Class<?>[] getContextClasses() {
		// Callers get a copy; changing it leaves this controller's classes unchanged.
		return contextClasses.clone();
	}

	/** Der fuer die Kontextklasse (oder eine ihrer Oberklassen) angemeldete Controller. */
	public static B2SubCtrl getController(Class<?> contextClass) {
		// Walks up the superclass chain, so a controller registered for a base class also serves
		// its subclasses, and the nearest registered class wins. Interfaces are not searched.
		for (Class<?> c = contextClass; c != null; c = c.getSuperclass()) {
			B2SubCtrl ctrl = registry.get(c);
			if (ctrl != null)
				return ctrl;
		}
		// Null when no class in the chain is registered, including for a null argument.
		return null;
	}

	/**
	 * Caches des Dialog-Controllers leeren (erweitert: auch XML- und Schnittstellen-Caches).
	 */
	protected static void clearControllerCaches(boolean extended) throws Exception {
		// Without an application there is nothing to clear.
		B2DialogController application = B2DialogController.getApplication();
		if (application != null)
			application.clearCaches(extended);
	}

	// ------------------------------------------------------------------------------------------
	// Kontext wird neu angezeigt (nach pushContext)
	// ------------------------------------------------------------------------------------------

	public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
		// A null action passes null for both the code and the old context.
		onInitContext(action == null ? null : action.getActionCode(), action == null ? null : action.getContext(), newContext);
	}

	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Throwable {
	}

	// ------------------------------------------------------------------------------------------
	// Kontext ist wieder oben (nach popContext des daruebergelegenen)
	// ------------------------------------------------------------------------------------------

	public void onUpdateContext(B2Action action, B2DialogContext newContext) throws Throwable {
		onUpdateContext(action == null ? null : action.getActionCode(), action == null ? null : action.getContext(), newContext);
	}

	public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Throwable {
	}

	// ------------------------------------------------------------------------------------------
	// Aktionen
	// ------------------------------------------------------------------------------------------

	/**
	 * Behandelt einen Aktionscode des obersten Kontexts; false: nicht von diesem Controller
	 * behandelt.
	 */
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Throwable {
		// Default: not handled, so false.
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Kontext wird entfernt; false verhindert das Entfernen
	// ------------------------------------------------------------------------------------------

	public boolean beforeRemoveContext(B2DialogContext context) throws Throwable {
		// Default allows the removal.
		return true;
	}

	public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Throwable {
		return true;
	}

	/** Nach der Ausfuehrung einer Aktion eines Kontexts dieses Controllers. */
	public void afterExecute(B2Action action, B2DialogContext context) {
	}

	/** Tastendruck im Fenster; true: verbraucht. */
	public boolean onKeyEvent(Stack<B2DialogContext> contextStack, KeyEvent e) {
		return false;
	}

	/** Zwischenspeicher des Controllers leeren. */
	public void clearCaches() {
	}
}
