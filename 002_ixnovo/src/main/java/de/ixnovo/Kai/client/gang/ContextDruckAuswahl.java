/*
 * Holds the print choices for one gang as public flags plus the gang key, bound to the dialog
 * description druckAuswahl.xml through the DialogController singleton.
 */
package de.ixnovo.Kai.client.gang;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

/**
 * Druckauswahl eines Gangs (druckAuswahl.xml): Barcodes (neue / vorhandene), Kontrollblatt und
 * die Zaehllisten mit ihren Optionen.
 */
public class ContextDruckAuswahl extends B2XmlInternalFrameContext {

	/**
	 * Not set by the constructor; the caller must assign it before the choices are used.
	 */
	public DtaGangPKey dtaGangPKey;

	public boolean barcodesNeue;
	public boolean barcodesVorhandene;
	public boolean kontrollblatt;
	public boolean zaehlListeListe;
	public boolean zaehlListeListeMitLeerSeiten;
	public boolean leereZaehlListe;
	public boolean zaehlListeMitAenderungen;

	public boolean zaehlListeMitBemerkung;
	public boolean zaehlListeSortiert;
	public boolean zaehlListeMitBeschreibung;

	public ContextDruckAuswahl() {
		super(DialogController.getInstance(), "druckAuswahl.xml");
	}
}
