/*
 * Renders one data item as a row whose background stripes with the gerade flag and switches to a
 * selection color through setSelected; a click on an enabled row calls fire with an index chosen
 * by the click count.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.look.BtfLookAndFeel;
import de.ixnovo.jGoodies.look.LookAndFeel;

/**
 * Eine Zeile eines rollbaren Panels fuer ein Datenelement. Ein Klick loest die zweite, ein
 * Doppelklick die erste Aktion aus ("GOGO;GO"); das Datenelement ist das aktuelle Datenelement der
 * Aktion.
 */
public class B2CustScrollZeilePanel extends B2CustContainer {

	private static final long serialVersionUID = 1L;

	private final B2DataItem dataItem;
	private final boolean gerade;

	public B2CustScrollZeilePanel(int x, int y, int w, int h, int[] rows, int[] cols, boolean gerade, B2DataItem dataItem, B2DialogContext context) {
		super(x, y, w, h, rows, cols, context);
		this.dataItem = dataItem;
		this.gerade = gerade;
		setOpaque(true);
		setBackground(background(false));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!isEnabled())
					return;
				// AWT reports a double click as two events, first with count 1 and then with count
				// 2, so a double click calls fire with 1 and then with 0.
				fire(e.getClickCount() >= 2 ? 0 : 1, B2CustScrollZeilePanel.this.dataItem, B2CustScrollZeilePanel.this.dataItem);
			}
		});
	}

	/**
	 * Only a BtfLookAndFeel supplies a selection color; with any other look and feel, a selected
	 * row keeps its stripe color.
	 */
	Color background(boolean selected) {
		LookAndFeel laf = LookAndFeel.getInstance();
		if (selected && laf instanceof BtfLookAndFeel)
			return ((BtfLookAndFeel) laf).getDefaultTableSelectionBackground();
		return gerade ? new Color(245, 245, 245) : Color.white;
	}

	void setSelected(boolean selected) {
		setBackground(background(selected));
	}

	@Override
	protected B2DataItem getDataItem() {
		return dataItem;
	}
}
