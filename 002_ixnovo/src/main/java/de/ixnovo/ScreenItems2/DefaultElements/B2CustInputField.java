/*
 * Offers single-line input for a data element. Each document change goes through take, which
 * writes the text into the data element, sets the error attribute to 'X' if the text is rejected
 * or to blank if it is accepted, and marks the field changed. Enter fires the first action if one
 * is defined and otherwise clicks the root pane's default button. Losing focus permanently after a
 * change also fires the action. Both firing paths clear the changed flag, so an edit already fired
 * by Enter does not fire again on focus loss.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Eingabefeld fuer ein Datenelement. Jede Eingabe wird sofort uebernommen; Enter oder das
 * Verlassen eines geaenderten Feldes loest die Aktion aus.
 */
public class B2CustInputField extends B2CustElement {

	private static final long serialVersionUID = 1L;

	private final JTextField textField = new JTextField();
	private final B2DataElementItem item;
	/**
	 * The look-and-feel border is kept so that markError can put it back when the element carries
	 * no error.
	 */
	private final Border normalBorder;
	private boolean changed = false;

	public B2CustInputField(int x, int y, int w, int h, B2DataElementItem item, int style, int art, B2DialogContext context) {
		super(x, y, w, h, context);
		this.item = item;
		nameComponent(textField);
		textField.setHorizontalAlignment(B2CustItemValue.alignment(style));
		// The text is set before the document listener is added, so the initial value neither
		// marks the field changed nor writes back.
		textField.setText(B2CustItemValue.text(item));
		normalBorder = textField.getBorder();
		// The field is framed in red if the data element arrives with error attribute 'X' or 'F'.
		B2CustItemValue.markError(textField, item, normalBorder);
		textField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				take();
			}

			public void removeUpdate(DocumentEvent e) {
				take();
			}

			public void changedUpdate(DocumentEvent e) {
				take();
			}
		});
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (hasAction()) {
					changed = false;
					fire(0, B2CustInputField.this.item, null);
				} else if (textField.getRootPane() != null && textField.getRootPane().getDefaultButton() != null)
					textField.getRootPane().getDefaultButton().doClick();
			}
		});
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Temporary focus losses, for example to a popup or another window, do not fire.
				if (changed && !e.isTemporary()) {
					changed = false;
					fire(0, B2CustInputField.this.item, null);
				}
			}
		});
		add(textField, BorderLayout.CENTER);
	}

	/**
	 * This is called for each single insertion or removal, so while the user types, the data
	 * element is rewritten on every keystroke and the attribute follows each partial text.
	 */
	private void take() {
		changed = true;
		if (item != null) // eine gueltige Eingabe nimmt die Fehlermarke (auch die des Controllers) zurueck
			item.setFAttribut(B2CustItemValue.set(item, textField.getText()) ? ' ' : 'X');
	}

	@Override
	protected B2DataItem getDataItem() {
		return item;
	}

	@Override
	public B2CustInputField sperren(boolean sperren) {
		super.sperren(sperren);
		textField.setEditable(!sperren);
		return this;
	}

	@Override
	public B2CustInputField glueTo(int gap) {
		super.glueTo(gap);
		return this;
	}

	@Override
	public B2CustInputField defineAction(String action) {
		super.defineAction(action);
		return this;
	}
}
