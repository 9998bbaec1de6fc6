package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.look.LookAndFeel;

/**
 * Gemeinsame Grundlage der Bildschirmelemente: Lage im Raster des umgebenden Panels (Spalte x,
 * Zeile y, Breite w, Hoehe h in Rasterzellen), Kontext und Aktion.
 */
public abstract class B2CustElement extends JPanel {

	private static final long serialVersionUID = 1L;

	final int gridX, gridY, gridW, gridH;
	protected final B2DialogContext context;
	private String[] actions = new String[0];
	boolean glued = false;
	int glueGap = 0;
	protected String contextID;

	protected B2CustElement(int x, int y, int w, int h, B2DialogContext context) {
		super(new BorderLayout());
		this.gridX = x;
		this.gridY = y;
		// Width and height are at least one cell; 0 or negative values become 1.
		this.gridW = Math.max(1, w);
		this.gridH = Math.max(1, h);
		this.context = context;
		setOpaque(false);
	}

	/** Aktionscode(s) des Elements; mehrere durch ";" (Doppelklick;Klick). */
	public B2CustElement defineAction(String action) {
		// Null or empty clears the codes. split drops trailing empty parts: "a;" gives one code,
		// "a;b" gives two.
		this.actions = action == null || action.isEmpty() ? new String[0] : action.split(";");
		return this;
	}

	/**
	 * The base has nothing to underline; elements with a button override this.
	 */
	public B2CustElement setMnemonic(int mnemonic) {
		return this;
	}

	/** true sperrt das Element fuer Eingaben. */
	public B2CustElement sperren(boolean sperren) {
		setEnabled(!sperren);
		return this;
	}

	/** Kennung, unter der das Element seinen Anzeigezustand im Kontext ablegt. */
	public B2CustElement setContextID(String contextID) {
		this.contextID = contextID;
		return this;
	}

	/** Das Element steht in derselben Zelle rechts neben dem vorigen (Abstand in Rasterspalten). */
	public B2CustElement glueTo(int gap) {
		this.glued = true;
		this.glueGap = gap;
		return this;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only direct children; setAllEnabled reaches the whole tree.
		for (Component c : getComponents())
			c.setEnabled(enabled);
	}

	boolean hasAction() {
		return actions.length > 0;
	}

	/** Loest die Aktion aus (index 0: Hauptaktion, 1: zweite Aktion, sonst die erste). */
	protected void fire(int index, Object sender, Object actionObject) {
		if (actions.length == 0)
			return;
		// An index past the end uses the last code. With two codes, index 5 fires the second; with
		// one code, every index fires it.
		String code = actions[Math.min(index, actions.length - 1)];
		B2ActionQueue.getInstance().addAndExecute(new B2Action(context, sender, code, actionObject));
	}

	/** Loest die Aktion aus; in einer Zeile eines rollbaren Panels mit deren Datenelement. */
	protected void fire() {
		// The nearest enclosing row wins.
		for (java.awt.Container p = getParent(); p != null; p = p.getParent())
			if (p instanceof B2CustScrollZeilePanel) {
				B2DataItem item = ((B2CustScrollZeilePanel) p).getDataItem();
				fire(0, item, item);
				return;
			}
		fire(0, this, null);
	}

	/** Den Namen des Elements auf die eigentliche Komponente uebertragen (Fokus, Fehler). */
	protected void nameComponent(final JComponent c) {
		c.setFont(LookAndFeel.getInstance().getDefaultFont());
		c.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// The name is read when focus is gained, so a setName after construction still
				// counts. Unnamed elements record nothing.
				if (getName() != null && context != null)
					context.setFocusCandidateName(getName());
			}
		});
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		// Nested elements keep their own names.
		for (Component c : getComponents())
			if (c instanceof JComponent && !(c instanceof B2CustElement))
				c.setName(name);
	}

	/** Datenelement, fuer das dieses Element steht (Ausloeser der Aktion) oder null. */
	protected B2DataItem getDataItem() {
		return null;
	}

	static void setAllEnabled(Container c, boolean enabled) {
		for (Component child : c.getComponents()) {
			child.setEnabled(enabled);
			if (child instanceof Container)
				setAllEnabled((Container) child, enabled);
		}
	}
}
