/*
 * Wraps one label type record as a list row. It takes its key, Haushalt and sort key from the
 * primary key, and it keeps the text of its expand button, which starts as "+" and can be set by
 * callers.
 */
package de.ixnovo.Kai.client.etiketten;

import de.ixnovo.Kai.data.DtaEtiTyp;

/**
 * Zeile eines Etikettentyps; der Knopf "+"/"-" klappt seine Layouts auf und zu.
 */
public class EtiTyp extends AbstractEtiValue<DtaEtiTyp> {

	private String buttonText = "+";

	public EtiTyp(DtaEtiTyp dtaEtiTyp) {
		super(dtaEtiTyp);
	}

	@Override
	public String getKey() {
		return getValue().pKey.etityp.getContent();
	}

	@Override
	public String getHaushalt() {
		return getValue().pKey.manHH.getBucKr();
	}

	@Override
	String getSortKey() {
		// The trailing "|0" sorts below "|1|", so this row comes before its layouts, whose keys
		// share the same type and Haushalt prefix.
		return getValue().pKey.etityp.toCompareString() + "|" + getHaushalt() + "|0";
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getBezeichnung() {
		return getValue().data.bezeichnung.toString().trim();
	}
}
