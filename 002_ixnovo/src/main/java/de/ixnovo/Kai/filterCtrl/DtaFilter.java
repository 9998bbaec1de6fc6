package de.ixnovo.Kai.filterCtrl;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Eine Filterdefinition (aus filter.csv): Name der Daten, Modus (Import/Export), Bezeichnung und
 * die Klassen von Controller, Filter, Reader und Writer.
 */
public class DtaFilter extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Every column is a string item of fixed width. The four class columns share the widest width,
	 * 255.
	 */
	public B2DataElementStringItem name = new B2DataElementStringItem(50);
	public B2DataElementStringItem modus = new B2DataElementStringItem(10);
	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(100);
	public B2DataElementStringItem ctrlclass = new B2DataElementStringItem(255);
	public B2DataElementStringItem filterclass = new B2DataElementStringItem(255);
	public B2DataElementStringItem readerclass = new B2DataElementStringItem(255);
	public B2DataElementStringItem writerclass = new B2DataElementStringItem(255);
}
