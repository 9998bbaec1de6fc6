package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel der Raumliste eines Gangs: modus 0 alle Standorte, 1 nur die Räume.
 */
public class DtaRaumListeSKey01 extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaGangPKey gangkey = new DtaGangPKey();
	/**
	 * 0 selects every location of the Gang, 1 only the rooms.
	 */
	public B2DataElementIntegerItem modus = new B2DataElementIntegerItem(1);
}
