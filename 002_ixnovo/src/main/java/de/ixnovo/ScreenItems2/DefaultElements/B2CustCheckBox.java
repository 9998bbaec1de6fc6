/*
 * Shows a data element as a check box. The first tick comes from B2CustItemValue.isTrue, and each
 * click by the user writes the new state back through setTrue, then fires the element's first
 * action with the data element as sender. The overrides at the end only narrow the return type, so
 * chained calls keep the check box type.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Ankreuzfeld fuer ein (boolesches) Datenelement.
 */
public class B2CustCheckBox extends B2CustElement {

	private static final long serialVersionUID = 1L;

	private final JCheckBox checkBox;
	private final B2DataElementItem item;

	public B2CustCheckBox(int x, int y, int w, int h, B2DataElementItem item, String text, int style, B2DialogContext context) {
		super(x, y, w, h, context);
		this.item = item;
		checkBox = new JCheckBox(text, B2CustItemValue.isTrue(item));
		// Transparent like the element panel itself, so the background behind the grid shows
		// through.
		checkBox.setOpaque(false);
		nameComponent(checkBox);
		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The value is written before the action fires, so the action already sees the new
				// state.
				B2CustItemValue.setTrue(B2CustCheckBox.this.item, checkBox.isSelected());
				fire(0, B2CustCheckBox.this.item, null);
			}
		});
		add(checkBox, BorderLayout.CENTER);
	}

	@Override
	protected B2DataItem getDataItem() {
		return item;
	}

	@Override
	public B2CustCheckBox defineAction(String action) {
		super.defineAction(action);
		return this;
	}

	@Override
	public B2CustCheckBox sperren(boolean sperren) {
		super.sperren(sperren);
		return this;
	}

	@Override
	public B2CustCheckBox glueTo(int gap) {
		super.glueTo(gap);
		return this;
	}
}
