package de.ixnovo.Kai.client;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Controller der Kai-Dialoge: kennt den DialogController des Clients (dc).
 */
public class SubCtrl extends B2SubCtrl {

	public DialogController dc;

	public SubCtrl(Class<?>... contextClasses) {
		super(contextClasses);
		dc = DialogController.getInstance();
	}

	/** Der Controller eines Kontexts. */
	public static B2SubCtrl get(Class<?> contextClass) {
		return B2SubCtrl.getController(contextClass);
	}

	/**
	 * Leert die Caches der Controller aller Kontexte des Stacks; ohne Stack die Caches des
	 * DialogControllers, der dabei jedes Fenster so leert (erweitert: auch XML- und
	 * Anlagenbuch-Caches).
	 */
	public static void clearAllCaches(Stack<B2DialogContext> contextStack, boolean extended) {
		if (contextStack == null) {
			// Checked exceptions are rethrown wrapped in IllegalStateException; runtime ones pass
			// unchanged.
			try {
				clearControllerCaches(extended);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			return;
		}
		// A controller serving several stacked contexts is cleared once, in stack order.
		Set<B2SubCtrl> ctrls = new LinkedHashSet<B2SubCtrl>();
		for (B2DialogContext context : contextStack) {
			B2SubCtrl ctrl = get(context.getClass());
			if (ctrl != null)
				ctrls.add(ctrl);
		}
		for (B2SubCtrl ctrl : ctrls)
			ctrl.clearCaches();
	}
}
