/*
 * Holds one look per process, chosen by the class name in the parameter and created by reflection
 * on first use. Before it is stored, install writes the default font into the Swing UIManager for
 * the listed component types. Subclasses supply colours and styling; the plain, bold and italic
 * fonts all derive from one 12-point sans-serif font.
 */
package de.ixnovo.jGoodies.look;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;

/**
 * Oberflaeche der Dialoge. Die Klasse der Oberflaeche steht im Parameter "BtfLookAndFeel"
 * (Vorgabe BtfLookAndFeel); getInstance legt sie beim ersten Aufruf an.
 */
public abstract class LookAndFeel {

	/**
	 * Set only inside the synchronized getInstance, after install has run.
	 */
	private static LookAndFeel instance;

	private final Font defaultFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	public static synchronized LookAndFeel getInstance() {
		if (instance == null) {
			String className = B2Parameter.getInstance().get("BtfLookAndFeel", BtfLookAndFeel.class.getName());
			LookAndFeel laf;
			try {
				// Any failure, such as an unknown class, no accessible no-argument constructor or
				// a class that is not a LookAndFeel, is logged and replaced by BtfLookAndFeel.
				laf = (LookAndFeel) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				B2Protocol.getInstance().error(e);
				laf = new BtfLookAndFeel();
			}
			// If install throws, instance stays null and the next call tries again.
			laf.install();
			instance = laf;
		}
		return instance;
	}

	protected LookAndFeel() {
	}

	/** Setzt die Swing-Vorgaben (Schrift) fuer alle danach erzeugten Komponenten. */
	protected void install() {
		FontUIResource font = new FontUIResource(getDefaultFont());
		for (String key : new String[] { "Label.font", "Button.font", "TextField.font", "PasswordField.font", "TextArea.font",
				"ComboBox.font", "CheckBox.font", "RadioButton.font", "List.font", "Table.font", "TableHeader.font", "Tree.font",
				"TabbedPane.font", "OptionPane.messageFont", "OptionPane.buttonFont", "InternalFrame.titleFont", "EditorPane.font" })
			UIManager.put(key, font);
	}

	public Font getDefaultFont() {
		return defaultFont;
	}

	public Font getDefaultFontBold() {
		// Each call derives a new Font with the same family and size.
		return getDefaultFont().deriveFont(Font.BOLD);
	}

	public Font getDefaultFontItalic() {
		return getDefaultFont().deriveFont(Font.ITALIC);
	}
}
