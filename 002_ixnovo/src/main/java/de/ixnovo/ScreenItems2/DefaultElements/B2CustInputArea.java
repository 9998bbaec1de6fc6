/*
 * Edits a data element as wrapping multi-line text inside a scroll pane. Each insertion or removal
 * writes the whole text back through B2CustItemValue.set, and no action is fired.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Mehrzeiliges Eingabefeld fuer ein Datenelement (laenge: Breite in Zeichen).
 */
public class B2CustInputArea extends B2CustElement {

	private static final long serialVersionUID = 1L;

	private final JTextArea textArea;
	private final B2DataElementItem item;

	public B2CustInputArea(int x, int y, int w, int laenge, int h, B2DataElementItem item, int style, int art, B2DialogContext context) {
		super(x, y, w, h, context);
		this.item = item;
		// Four visible rows and at least ten columns; a laenge below 10 is raised to 10.
		textArea = new JTextArea(B2CustItemValue.text(item), 4, Math.max(10, laenge));
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		nameComponent(textArea);
		textArea.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				B2CustItemValue.set(B2CustInputArea.this.item, textArea.getText());
			}

			public void removeUpdate(DocumentEvent e) {
				B2CustItemValue.set(B2CustInputArea.this.item, textArea.getText());
			}

			// Attribute changes leave the text unchanged, so nothing is written.
			public void changedUpdate(DocumentEvent e) {
			}
		});
		add(new JScrollPane(textArea), BorderLayout.CENTER);
	}

	@Override
	protected B2DataItem getDataItem() {
		return item;
	}

	/** Der Text liegt in einer Bildlaufleiste: gesperrt wird er selbst (grau wie ein Eingabefeld). */
	@Override
	public void setEnabled(boolean enabled) {
		// The inherited setEnabled reaches only the direct child, which is the scroll pane, and
		// not the text area nested in its viewport. So the text area is switched here, and its
		// background takes the text-area or inactive text-field colour from UIManager.
		super.setEnabled(enabled);
		textArea.setEnabled(enabled);
		textArea.setBackground(javax.swing.UIManager.getColor(enabled ? "TextArea.background" : "TextField.inactiveBackground"));
	}

	@Override
	public B2CustInputArea sperren(boolean sperren) {
		super.sperren(sperren);
		// Besides disabling the area, sperren also makes the text read-only.
		textArea.setEditable(!sperren);
		return this;
	}
}
