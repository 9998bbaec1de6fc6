package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anfrage nach den Werten einer Auswahlliste der Anlagenbuchhaltung.
 */
public class DtaComboBoxSKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Same width, 32000, as the configparams column in DtaConnection.
	 */
	public B2DataElementStringItem configParams = new B2DataElementStringItem(32000);
}
