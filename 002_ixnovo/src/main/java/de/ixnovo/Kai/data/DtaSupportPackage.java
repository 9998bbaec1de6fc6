/*
 * Description of a support package: the source mandant/haushalt, a target mandant/haushalt, the
 * user key, the resourceid, a version string, the file name, date and time, file size and a
 * comment, plus boolean flags for the kinds of content included and an isInvalid marker.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Beschreibung eines Wartungspakets.
 */
public class DtaSupportPackage extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	/**
	 * A second DtaMandantPKey, so the source scope and the target scope are kept apart.
	 */
	public DtaMandantPKey targetManHH = new DtaMandantPKey();
	public DtaUserPKey userPKey = new DtaUserPKey();
	public B2DataElementStringItem resourceid = new B2DataElementStringItem(8);
	public B2DataElementStringItem version = new B2DataElementStringItem(10);
	public B2DataElementStringItem dateiname = new B2DataElementStringItem(255);
	/**
	 * Date and time are stored separately: datum is a date item and uhrzeit is a string item built
	 * with 8.
	 */
	public B2DataElementDateItem datum = new B2DataElementDateItem(4);
	public B2DataElementStringItem uhrzeit = new B2DataElementStringItem(8);
	/**
	 * dateigroesse is an integer item built with 12, which is more than the 9 used for the
	 * counters elsewhere.
	 */
	public B2DataElementIntegerItem dateigroesse = new B2DataElementIntegerItem(12);
	public B2DataElementStringItem kommentar = new B2DataElementStringItem(255);
	public B2DataElementBooleanItem flagConfig = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem flagLogfiles = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem flagStammdaten = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem flagInventare = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem flagInventuren = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem flagHistorie = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem flagFotos = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem flagJournal = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem flagBenutzer = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem flagBerechtigungen = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem isInvalid = new B2DataElementBooleanItem();
}
