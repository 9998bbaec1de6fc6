/*
 * Puts the grid items into an inner panel shown in a scroll pane. getItemContainer creates that
 * panel on first call, because B2CustContainer's constructor calls it to set the layout before
 * this constructor body runs; the scroll pane is then built around it. With a context ID, every
 * viewport change stores the view position in context.hash, and addNotify restores it once the
 * panel is shown again.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Rollbares Panel; die Elemente stehen in einem Raster aus "zeilen" Zeilen. Mit einer
 * Kontext-ID bleibt die Rollposition ueber das Neuaufbauen des Dialogs erhalten.
 */
public class B2CustScrollPanel extends B2CustContainer {

	private static final long serialVersionUID = 1L;

	private JPanel inner;
	private JScrollPane scrollPane;
	private final int zeilen;

	public B2CustScrollPanel(int x, int y, int w, int h, int[] rows, int[] cols, int zeilen, int spalten, B2DialogContext context) {
		super(x, y, w, h, rows, cols, context);
		this.zeilen = zeilen;
		// The layout's row count is zeilen, not the length of rows.
		getGrid().setRowCount(zeilen);
		// inner already exists here, because the superclass constructor created it through
		// getItemContainer.
		scrollPane = new JScrollPane(inner);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		add(scrollPane, BorderLayout.CENTER);
		scrollPane.getViewport().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// A position is stored only while inner is on screen, so viewport changes at other
				// times leave the saved position untouched.
				if (contextID != null && B2CustScrollPanel.this.context != null && scrollPane.getViewport().getView() != null
						&& inner.isShowing())
					B2CustScrollPanel.this.context.hash.put(contextID, scrollPane.getViewport().getViewPosition());
			}
		});
	}

	@Override
	protected Container getItemContainer() {
		if (inner == null) {
			inner = new JPanel();
			inner.setOpaque(false);
		}
		return inner;
	}

	/** Anzahl der Rasterzeilen. */
	public void setRows(int rows) {
		getGrid().setRowCount(rows);
		// revalidate makes the grid recompute its row heights with the new count.
		inner.revalidate();
	}

	/** Schrittweite beim Rollen in Pixeln. */
	public void setUnitIncrement(int increment) {
		scrollPane.getVerticalScrollBar().setUnitIncrement(increment);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = inner.getPreferredSize();
		// The height is capped at zeilen × 30 pixels and raised to at least 60; for example, 5
		// rows and an inner height of 400 give 150. The scroll bar width is added so that the bar
		// does not cover content.
		int h = Math.min(d.height, Math.max(zeilen, 1) * B2CustGridLayout.RH * 10);
		java.awt.Insets in = getInsets(); // der Rahmen der Liste
		return new Dimension(d.width + scrollPane.getVerticalScrollBar().getPreferredSize().width + in.left + in.right, Math.max(h, 60) + in.top + in.bottom);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (contextID != null && context != null && context.hash.get(contextID) instanceof Point) {
			final Point p = (Point) context.hash.get(contextID);
			// The restore is queued on the event thread so that it runs after the current events,
			// not during addNotify itself.
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					scrollPane.getViewport().setViewPosition(p);
				}
			});
		}
	}
}
