package de.ixnovo.ScreenItems2;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;


/**
 * Zustand eines Dialogs. Ein Kontext liegt auf dem Kontext-Stack eines Fensters; sein Controller
 * (B2SubCtrl) ist fuer die Kontextklasse registriert. Dieser Kontext wird durch eine Panel-Klasse
 * angezeigt, die nach jeder Aktion neu aus dem Kontext aufgebaut wird.
 */
public class B2DialogContext {

	/**
	 * Mode values are stored as given; setMode accepts any int, and then all four isMode checks
	 * are false.
	 */
	public static final int MODE_INSERT = 1;
	public static final int MODE_UPDATE = 2;
	public static final int MODE_DELETE = 3;
	public static final int MODE_SHOW = 4;

	/** Name des angemeldeten Benutzers (Anzeige in der Statuszeile). */
	public static String userName = "";

	public B2DialogController controller;

	/** Ablage fuer Anzeigezustaende, z.B. der gewaehlte Reiter unter seiner Kontext-ID. */
	public Map<String, Object> hash = new HashMap<String, Object>();

	/** Zusatz zum F1-Sprungziel. */
	public String helpParameter;

	private final Class<?> panelClass;
	private B2DialogWindow window;
	private Component viewContainer;
	private B2Action action;
	private String caption = "";
	private String focusCandidateName;
	private int dialogMode = MODE_SHOW;
	private boolean initialized = false;

	public B2DialogContext(B2DialogController controller, Class<?> panelClass) {
		this.controller = controller;
		this.panelClass = panelClass;
	}

	/**
	 * A context pushed onto a window keeps that window. Otherwise the focused window of the
	 * controller is used, then its main window, and null if there is no controller.
	 */
	public B2DialogWindow getWindow() {
		if (window != null)
			return window;
		// Kontexte, die nicht auf einem Stack liegen (Teil-Kontexte eines Dialogs), arbeiten im
		// aktiven Fenster.
		B2DialogWindow w = controller == null ? null : controller.getFocusedWindow();
		if (w == null && controller != null)
			w = controller.getMainWindow();
		return w;
	}

	void setWindow(B2DialogWindow window) {
		this.window = window;
	}

	public B2DialogController getController() {
		return controller;
	}

	public B2Action getAction() {
		return action;
	}

	public void setAction(B2Action action) {
		this.action = action;
	}

	public void setCaption(String caption) {
		this.caption = caption == null ? "" : caption;
	}

	public String getCaption() {
		return caption;
	}

	public void setFocusCandidateName(String name) {
		this.focusCandidateName = name;
	}

	public String getFocusCandidateName() {
		return focusCandidateName;
	}

	public void setModeInsert() {
		dialogMode = MODE_INSERT;
	}

	public void setModeUpdate() {
		dialogMode = MODE_UPDATE;
	}

	public void setModeDelete() {
		dialogMode = MODE_DELETE;
	}

	public void setModeShow() {
		dialogMode = MODE_SHOW;
	}

	public boolean isModeInsert() {
		return dialogMode == MODE_INSERT;
	}

	public boolean isModeUpdate() {
		return dialogMode == MODE_UPDATE;
	}

	public boolean isModeDelete() {
		return dialogMode == MODE_DELETE;
	}

	public boolean isModeShow() {
		return dialogMode == MODE_SHOW;
	}

	public void setMode(int mode) {
		this.dialogMode = mode;
	}

	public int getMode() {
		return dialogMode;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	boolean isInitialized() {
		return initialized;
	}

	/** Die Komponente, in der die Anzeige steht (das innere Fenster bei Dialog-Kontexten). */
	protected Component getViewContainer() {
		return viewContainer;
	}

	void setViewContainer(Component viewContainer) {
		this.viewContainer = viewContainer;
	}

	/** true: wird als inneres Fenster ueber dem darunterliegenden Kontext angezeigt. */
	protected boolean isInternalFrame() {
		return false;
	}

	/** Erzeugt die Anzeige des Kontexts. */
	protected B2DialogView createView() {
		return new PanelView(this);
	}

	/**
	 * Anzeige ueber die Panel-Klasse: der Konstruktor (Kontext) baut das Panel; es wird bei jedem
	 * Auffrischen neu aufgebaut, weil die Panels ihren Inhalt vom Zustand abhaengig machen.
	 */
	private static class PanelView implements B2DialogView {
		private final B2DialogContext context;
		private final JPanel holder = new JPanel(new java.awt.BorderLayout());
		private JComponent panel;
		private boolean disabled;

		PanelView(B2DialogContext context) {
			this.context = context;
			holder.setOpaque(false);
			holder.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		}

		public JComponent getComponent() {
			return holder;
		}

		/**
		 * Builds the new panel before removing the old one, so a failing constructor leaves the
		 * current display in place.
		 */
		public void refresh() {
			try {
				Constructor<?> ctor = null;
				// Takes the first declared one-argument constructor that accepts this context,
				// which may declare a supertype. Which one comes first is not fixed if several
				// match.
				for (Constructor<?> c : context.panelClass.getDeclaredConstructors()) {
					if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(context)) {
						ctor = c;
						break;
					}
				}
				if (ctor == null)
					throw new IllegalStateException("Panel " + context.panelClass.getName() + " hat keinen Konstruktor fuer "
							+ context.getClass().getName());
				ctor.setAccessible(true);
				JComponent newPanel = (JComponent) ctor.newInstance(context);
				holder.removeAll();
				panel = newPanel;
				holder.add(panel, java.awt.BorderLayout.NORTH);
				// A panel rebuilt while controls are disabled must be disabled again, because the
				// new components start enabled.
				if (disabled)
					setAllEnabled(panel, false);
				holder.revalidate();
				holder.repaint();
			} catch (InvocationTargetException e) {
				// Rethrows the panel constructor's own exception rather than the reflective
				// wrapper.
				throw B2DialogController.sneaky(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw B2DialogController.sneaky(e);
			}
		}

		public boolean focus(String name) {
			Component c = findNamed(holder, name);
			if (c != null) {
				c.requestFocusInWindow();
				return true;
			}
			return false;
		}

		/**
		 * Red borders last only until the next refresh, which replaces the panel with a new one.
		 */
		public void markErrors(Collection<String> names) {
			if (names == null)
				return;
			for (String name : names) {
				Component c = findNamed(holder, name);
				if (c instanceof JComponent)
					((JComponent) c).setBorder(BorderFactory.createLineBorder(java.awt.Color.red, 2));
			}
		}

		public void setControlsDisabled(boolean disabled) {
			this.disabled = disabled;
			if (panel != null)
				setAllEnabled(panel, !disabled);
		}

		public JButton getDefaultButton() {
			return null;
		}
	}

	/**
	 * Recurses through the whole tree, so nested panels are disabled as well as direct children.
	 */
	private static void setAllEnabled(Container c, boolean enabled) {
		for (Component child : c.getComponents()) {
			child.setEnabled(enabled);
			if (child instanceof Container)
				setAllEnabled((Container) child, enabled);
		}
	}

	/**
	 * When a named container holds a descendant with the same name, the deepest match is returned.
	 * The search is depth first in component order.
	 */
	private static Component findNamed(Container c, String name) {
		if (name == null)
			return null;
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName()) && !(child instanceof Container && ((Container) child).getComponentCount() > 0
					&& findNamed((Container) child, name) != null))
				return child;
			if (child instanceof Container) {
				Component found = findNamed((Container) child, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
