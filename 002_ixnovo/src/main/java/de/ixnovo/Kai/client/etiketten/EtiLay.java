/*
 * Wraps one label layout record as a list row. Its key, Haushalt and sort key come from the
 * record's primary key, which also holds the key of the layout's type.
 */
package de.ixnovo.Kai.client.etiketten;

import de.ixnovo.Kai.data.DtaEtiLay;

/**
 * Zeile eines Etikettenlayouts unter seinem Etikettentyp.
 */
public class EtiLay extends AbstractEtiValue<DtaEtiLay> {

	public EtiLay(DtaEtiLay dtaEtiLay) {
		super(dtaEtiLay);
	}

	@Override
	public String getKey() {
		return getValue().pKey.etilay.getContent();
	}

	@Override
	public String getHaushalt() {
		return getValue().pKey.etiTypPKey.manHH.getBucKr();
	}

	@Override
	String getSortKey() {
		// The key is made of type, Haushalt, "|1|" and the layout. A type row with the same prefix
		// ends in "|0", so it sorts before its layouts.
		return getValue().pKey.etiTypPKey.etityp.toCompareString() + "|" + getHaushalt() + "|1|" + getValue().pKey.etilay.toCompareString();
	}

	public String getBezeichnung() {
		return getValue().data.bezeichnung.toString().trim();
	}
}
