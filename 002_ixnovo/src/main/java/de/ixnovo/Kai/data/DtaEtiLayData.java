/*
 * Holds a label layout's bezeichnung, the booleans invetikett, raumetikett and anlagenetikett, and
 * a file location split into the strings ordner, dateiname and dateiendung. DtaEtiLay pairs it
 * with DtaEtiLayPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Etikettenlayouts.
 */
public class DtaEtiLayData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(30);
	public B2DataElementBooleanItem invetikett = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem raumetikett = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem anlagenetikett = new B2DataElementBooleanItem();
	public B2DataElementStringItem ordner = new B2DataElementStringItem(255);
	public B2DataElementStringItem dateiname = new B2DataElementStringItem(255);
	public B2DataElementStringItem dateiendung = new B2DataElementStringItem(10);
	/**
	 * veraenderbar is the same kind of boolean flag that DtaEtiTypData carries as its last field.
	 */
	public B2DataElementBooleanItem veraenderbar = new B2DataElementBooleanItem();
}
