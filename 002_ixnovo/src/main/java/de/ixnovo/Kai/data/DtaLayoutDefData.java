/*
 * Grouping and field lists of a layout definition: a name, the integer pagebreaklevel, eight
 * grouping levels level0 to level7, three freeitems strings and three hisFelder strings. The
 * constructor does nothing except map the column names of the hisFelder items.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Gruppierung und Felder einer Listendefinition.
 */
public class DtaLayoutDefData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem name = new B2DataElementStringItem(50);
	public B2DataElementIntegerItem pagebreaklevel = new B2DataElementIntegerItem(9);
	public B2DataElementStringItem level0 = new B2DataElementStringItem(50);
	public B2DataElementStringItem level1 = new B2DataElementStringItem(50);
	public B2DataElementStringItem level2 = new B2DataElementStringItem(50);
	public B2DataElementStringItem level3 = new B2DataElementStringItem(50);
	public B2DataElementStringItem level4 = new B2DataElementStringItem(50);
	public B2DataElementStringItem level5 = new B2DataElementStringItem(50);
	public B2DataElementStringItem level6 = new B2DataElementStringItem(50);
	public B2DataElementStringItem level7 = new B2DataElementStringItem(50);
	public B2DataElementStringItem freeitems = new B2DataElementStringItem(255);
	public B2DataElementStringItem freeitems2 = new B2DataElementStringItem(255);
	public B2DataElementStringItem freeitems3 = new B2DataElementStringItem(255);
	public B2DataElementStringItem hisFelder1 = new B2DataElementStringItem(255);
	public B2DataElementStringItem hisFelder2 = new B2DataElementStringItem(255);
	public B2DataElementStringItem hisFelder3 = new B2DataElementStringItem(255);

	/**
	 * hisFelder1 to hisFelder3 are the only fields here with upper-case letters in their Java
	 * names. Each one is bound explicitly to its lower-case column name, and the other fields get
	 * no explicit mapping.
	 */
	public DtaLayoutDefData() {
		hisFelder1.setDbFieldName("hisfelder1");
		hisFelder2.setDbFieldName("hisfelder2");
		hisFelder3.setDbFieldName("hisfelder3");
	}
}
