/*
 * Describes how one tableau field is typed, formatted and filled. It holds bezeichnung, datatyp
 * with len and scale, four boolean format switches, key, fill, alignment and date formats, and the
 * modus, kategorie, formel, werte, source and updatemode strings.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Definition eines Feldes im Anlagen-Tableau.
 */
public class DtaAnlTabFieldData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
	public B2DataElementStringItem datatyp = new B2DataElementStringItem(10);
	/**
	 * len and scale are integer items of length 9 each, the same as version in DtaAnlTabData.
	 */
	public B2DataElementIntegerItem len = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem scale = new B2DataElementIntegerItem(9);
	public B2DataElementBooleanItem withthousandseparator = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem withleadingzeroes = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem blankwhenzeroes = new B2DataElementBooleanItem();
	public B2DataElementBooleanItem withsign = new B2DataElementBooleanItem();
	public B2DataElementStringItem keyformat = new B2DataElementStringItem(12);
	/**
	 * fillchar and updatemode are string items of length 1, so each holds one character.
	 */
	public B2DataElementStringItem fillchar = new B2DataElementStringItem(1);
	public B2DataElementStringItem alignment = new B2DataElementStringItem(12);
	public B2DataElementStringItem dateformat = new B2DataElementStringItem(10);
	public B2DataElementStringItem modus = new B2DataElementStringItem(8);
	public B2DataElementStringItem kategorie = new B2DataElementStringItem(8);
	/**
	 * formel and werte have length 255, the longest items in this group.
	 */
	public B2DataElementStringItem formel = new B2DataElementStringItem(255);
	public B2DataElementStringItem werte = new B2DataElementStringItem(255);
	public B2DataElementStringItem source = new B2DataElementStringItem(8);
	public B2DataElementStringItem updatemode = new B2DataElementStringItem(1);
}
