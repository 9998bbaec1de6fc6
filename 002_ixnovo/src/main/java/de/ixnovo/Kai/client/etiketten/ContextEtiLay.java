package de.ixnovo.Kai.client.etiketten;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Zustand des Dialogs eines Etikettenlayouts mit seinen Positionen (etiLay.xml). modus: 1 neu,
 * 2 aendern, 3 anzeigen. Layouts des Typs "@Datei" beschreiben die Felder einer Barcode-Datei.
 */
public class ContextEtiLay extends B2XmlContext {

	/**
	 * Both records exist from the start, so the dialog never reads a null type or layout.
	 * ContextEtiPos instead leaves its layout null.
	 */
	public DtaEtiTyp dtaEtiTyp = new DtaEtiTyp();
	public DtaEtiLay dtaEtiLay = new DtaEtiLay();
	/**
	 * Starts at 0, which is none of the modes, so isNeu and isEditierbar are both false until the
	 * opener sets 1, 2 or 3.
	 */
	public int modus;
	public boolean isDatei;

	public XmlTableModel<DtaEtiPos> model;
	public DtaEtiPos selectedValue;

	public boolean isEtiLaySpeichernSichtbar;
	public boolean isEtiLayBearbeitenSichtbar;
	public boolean isEtiLayTypEnabled;
	public boolean isEtiLayTestenSichtbar;
	public boolean isPosNeuSichtbar;
	public boolean isPosAnzSichtbar;
	public boolean isPosAenSichtbar;
	public boolean isPosDelSichtbar;

	public ContextEtiLay() {
		super(DialogController.getInstance(), "etiLay.xml");
	}

	/** Der Schluessel ist nur beim Anlegen eingebbar. */
	public boolean isNeu() {
		return modus == 1;
	}

	/** Eingaben sind im Modus neu und aendern moeglich. */
	public boolean isEditierbar() {
		return modus == 1 || modus == 2;
	}
}
