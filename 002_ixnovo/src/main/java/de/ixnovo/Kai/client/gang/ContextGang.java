package de.ixnovo.Kai.client.gang;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ein Gang einer Inventur: Personen, Zeitraum, Nummernkreis der neuen Inventare und die Standorte
 * (Baum mit Auswahl). mode: 1 neu, 2 aendern, 3 anzeigen.
 * @category GUI
 */
public class ContextGang extends B2DialogContext {

	/**
	 * 1 new, 2 change, 3 display.
	 */
	public int mode;
	public DtaGang editItem;
	public DtaAbiStamm abiStamm;
	public DtaMandant dtaMandant;
	public boolean isBK0000;
	// der Gang fuer die ganze Inventur
	public boolean isGlobal;

	// Nummernkreis ohne Pruefziffer und die Pruefziffern
	public B2DataElementKeyItem numvon = nummer();
	public B2DataElementKeyItem numbis = nummer();
	/**
	 * Holds the single check digit computed for numvon; numbispz does the same for numbis.
	 */
	public B2DataElementStringItem numvonpz = new B2DataElementStringItem(1);
	public B2DataElementStringItem numbispz = new B2DataElementStringItem(1);

	// Standorte: aufgeklappt, gewaehlt, je Standort die der naechsten Ebene
	public List<CacheableData> openLines = new ArrayList<CacheableData>();
	public List<CacheableData> selectedStandorte = new ArrayList<CacheableData>();
	/**
	 * Maps a location to the locations of the next level below it.
	 */
	public Map<CacheableData, List<CacheableData>> standorteMap = new HashMap<CacheableData, List<CacheableData>>();

	/** Eingabefeld einer Nummer: bei Pruefziffer ohne sie, mit fuehrenden Nullen (wie die Barcodes der Auswahl) */
	private static B2DataElementKeyItem nummer() {
		IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
		// With a check digit the input is one position shorter, because the digit is shown
		// separately. For example, size 8 gives 7 input positions plus 1 check digit.
		return formatter.hasCheckSum() ? new B2DataElementKeyItem(formatter.getSize() - 1, '9', '0', 1, true, false) : new B2DataElementKeyItem(formatter.getSize());
	}

	public ContextGang(DialogController dialogController) {
		super(dialogController, PanelGang.class);
	}
}
