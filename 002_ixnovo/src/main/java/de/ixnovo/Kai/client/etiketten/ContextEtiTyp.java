package de.ixnovo.Kai.client.etiketten;

import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.Arrays;
import java.util.List;

/**
 * Zustand des Dialogs eines Etikettentyps (etiTyp.xml). modus: 1 neu, 2 aendern, 3 anzeigen.
 * Der letzte Eintrag der Papierformate ist das benutzerdefinierte Format.
 */
public class ContextEtiTyp extends B2XmlInternalFrameContext {

	public DtaEtiTyp dtaEtiTyp;
	/**
	 * Starts at 0, so isEditierbar stays false until a mode is set.
	 */
	public int modus;

	public List<String> papierFormate = Arrays.asList("A4", "benutzerdefiniert");
	/**
	 * The default must match an entry of papierFormate, and the orientation default must match
	 * papierOrientierungen, or nothing is preselected.
	 */
	public String papierFormat = "A4";
	public List<String> papierOrientierungen = Arrays.asList("Hochformat", "Querformat");
	public String papierOrientierung = "Hochformat";

	// berechnete Groesse eines Etiketts (1/10 mm)
	public B2DataElementDecimalItem etikettenBreite = new B2DataElementDecimalItem(7, 2, 0);
	public B2DataElementDecimalItem etikettenHoehe = new B2DataElementDecimalItem(7, 2, 0);
	/**
	 * Starts valid; it only becomes false once the computed size is rejected.
	 */
	public boolean isValidEtikett = true;

	public boolean isEtiTypHinzufuegenSichtbar;
	public boolean isEtiTypAendernSichtbar;
	public boolean isEtiTypOeffnenSichtbar;

	public ContextEtiTyp() {
		super(DialogController.getInstance(), "etiTyp.xml");
	}

	/** Eingaben sind im Modus neu und aendern moeglich. */
	public boolean isEditierbar() {
		return modus == 1 || modus == 2;
	}
}
