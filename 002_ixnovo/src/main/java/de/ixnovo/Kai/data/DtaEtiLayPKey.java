/*
 * Keys a layout by nesting the whole DtaEtiTypPKey, with its manHH and etityp, and adding the
 * etilay key item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Etikettenlayouts.
 */
public class DtaEtiLayPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaEtiTypPKey etiTypPKey = new DtaEtiTypPKey();
	public B2DataElementKeyItem etilay = new B2DataElementKeyItem(20);
}
