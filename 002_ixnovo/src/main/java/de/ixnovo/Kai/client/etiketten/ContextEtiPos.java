package de.ixnovo.Kai.client.etiketten;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.Arrays;
import java.util.List;

/**
 * Zustand des Dialogs einer Etikettenposition (etiPos.xml): Lage, Breite, Ausrichtung, Schrift
 * (oder Barcode/QR-Code) und Formel des gedruckten Textes.
 */
public class ContextEtiPos extends B2XmlInternalFrameContext {

	/** Ausrichtungen in der Reihenfolge ihrer Codes (dtaEtiPos.data.ausrichtung). */
	public static final List<String> AUSRICHTUNGEN = Arrays.asList("links", "zentriert", "rechts");

	/**
	 * Shares the AUSRICHTUNGEN list object. Arrays.asList allows set, so replacing an entry here
	 * changes it for every dialog.
	 */
	public List<String> ausrichtungen = AUSRICHTUNGEN;
	/**
	 * The last two entries are not fonts; they select barcode or QR-code output for the position.
	 */
	public List<String> schriften = Arrays.asList("Arial", "Courier New", "Times New Roman", "Barcode", "QR-Code");

	public DtaEtiLay dtaEtiLay;
	public DtaEtiPos dtaEtiPos;
	// die bearbeitete Zeile der Positionsliste (null bei neuen Positionen)
	public DtaEtiPos original;
	public XmlTableModel<DtaEtiPos> model;
	public int modus;
	public boolean isDatei;
	/**
	 * Defaults to the first entry, the one with the lowest code.
	 */
	public String ausrichtung = AUSRICHTUNGEN.get(0);

	public boolean isBtnUebernehmenSichtbar;

	public ContextEtiPos() {
		super(DialogController.getInstance(), "etiPos.xml");
	}
}
