/*
 * Wraps a JTabbedPane whose tabs carry logical names, kept in names at the same index as the tab.
 * addTab puts each panel in a transparent, borderless scroll pane and reselects the tab whose name
 * is stored in the context hash under contextID. When the user changes the tab, the new name is
 * written there and fire is called.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.look.BtfLookAndFeel;
import de.ixnovo.jGoodies.look.LookAndFeel;

/**
 * Reiter. Der Name des gewaehlten Reiters steht im Kontext (hash) unter der Kontext-ID; ein
 * Reiterwechsel loest die Aktion aus.
 */
public class B2CustTabbedPanel extends B2CustElement {

	private static final long serialVersionUID = 1L;

	private final JTabbedPane tabbedPane = new JTabbedPane();
	private final List<String> names = new ArrayList<String>();
	/**
	 * Stays true while addTab runs, so selection events caused by adding or restoring a tab
	 * neither overwrite the stored name nor trigger the action.
	 */
	private boolean adding = false;

	public B2CustTabbedPanel(int x, int y, int w, int h, B2DialogContext context) {
		super(x, y, w, h, context);
		LookAndFeel laf = LookAndFeel.getInstance();
		if (laf instanceof BtfLookAndFeel)
			((BtfLookAndFeel) laf).standard(tabbedPane);
		add(tabbedPane, BorderLayout.CENTER);
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adding)
					return;
				int i = tabbedPane.getSelectedIndex();
				if (i >= 0 && contextID != null && B2CustTabbedPanel.this.context != null)
					B2CustTabbedPanel.this.context.hash.put(contextID, names.get(i));
				if (i >= 0)
					fire();
			}
		});
	}

	public void addTab(String name, String caption, Component panel) {
		adding = true;
		try {
			names.add(name);
			JScrollPane sp = new JScrollPane(panel);
			sp.setBorder(null);
			sp.setOpaque(false);
			sp.getViewport().setOpaque(false);
			tabbedPane.addTab(caption, sp);
			// Example: the hash holds "adr" and the third added tab is named adr, so index 2 is
			// selected.
			if (contextID != null && context != null && name.equals(context.hash.get(contextID)))
				tabbedPane.setSelectedIndex(names.size() - 1);
		} finally {
			adding = false;
		}
	}

	public String getTabNameAt(int index) {
		return names.get(index);
	}
}
