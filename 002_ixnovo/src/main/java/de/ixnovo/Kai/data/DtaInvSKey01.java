/*
 * Search key of the inventory query: a mandant/haushalt scope, where and join clause text,
 * kennzDatumVon/kennzDatumBis strings with their date items, list type, status and the placeholder
 * values. setWerte and getWerte pack a list of values into the tab-terminated werte string and
 * unpack it again.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.util.Arrays;
import java.util.List;

/**
 * Suchschlüssel der Inventarabfrage.
 */
public class DtaInvSKey01 extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementStringItem whereKlausel = new B2DataElementStringItem(32000);
	public B2DataElementStringItem joinKlausel = new B2DataElementStringItem(32000);
	public B2DataElementStringItem kennzDatumVon = new B2DataElementStringItem(3);
	public B2DataElementDateItem datumVon = new B2DataElementDateItem(4);
	public B2DataElementStringItem kennzDatumBis = new B2DataElementStringItem(3);
	public B2DataElementDateItem datumBis = new B2DataElementDateItem(4);
	public B2DataElementStringItem listArt = new B2DataElementStringItem(21);
	public B2DataElementStringItem status = new B2DataElementStringItem(14);
	/** Die Werte der Platzhalter (?) der Where-Klausel, jeder mit einem Tabulator abgeschlossen. */
	public B2DataElementStringItem werte = new B2DataElementStringItem(32000);

	/**
	 * A tab is appended after every value, so [a, b] is stored as a, tab, b, tab; a value that
	 * itself contains a tab comes back as two values.
	 */
	public void setWerte(List<String> werte) {
		StringBuilder sb = new StringBuilder();
		for (String w : werte)
			sb.append(w).append('\t');
		this.werte.setContent(sb.toString());
	}

	public List<String> getWerte() {
		// Limit -1 keeps empty pieces, so a, tab, b, tab splits into [a, b, ""], and subList drops
		// that last empty piece; the returned list has a fixed size.
		String[] w = werte.toString().split("\t", -1);
		return Arrays.asList(w).subList(0, w.length - 1);
	}
}
