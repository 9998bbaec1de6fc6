package de.ixnovo.Kai.client.abi;

import java.util.ArrayList;
import java.util.List;

import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Raumerfassung eines Inventur-Gangs: die Raeume des Gangs mit ihrem Status, die Zaehlliste des
 * gewaehlten Raums (Soll und Ist) und die Erfassung der gezaehlten Inventargueter.
 * @category GUI
 */
public class ContextRaumSelect extends B2DialogContext {

	public DtaGang gang;
	public DtaAbiStamm abiStamm;
	public DtaMandant dtaMandant;

	public List<DtaRaumListe> raeume = new ArrayList<DtaRaumListe>();
	public DtaRaumListe selectedRaum;
	// Zaehlliste des gewaehlten Raums: Soll- und hier gezaehlte Eintraege
	public List<DtaZaehlListe> zaehlListe = new ArrayList<DtaZaehlListe>();
	public DtaZaehlListe selectedZl;

	// Erfassung
	public B2DataElementStringItem nummer = new B2DataElementStringItem(30);
	/**
	 * Zero or empty means the planned quantity when counting, or 1 if there is none.
	 */
	public B2DataElementDecimalItem menge = new B2DataElementDecimalItem(12, 2, 1);
	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
	public B2DataElementStringItem bemerkung = new B2DataElementStringItem(50);
	/**
	 * Filled from the selected room and saved with it on a room status change.
	 */
	public B2DataElementStringItem raumBemerkung = new B2DataElementStringItem(100);

	public ContextRaumSelect(DialogController dialogController) {
		super(dialogController, PanelRaumSelect.class);
	}
}
