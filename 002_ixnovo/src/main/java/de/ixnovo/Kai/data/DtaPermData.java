/*
 * Permission profile: five integer flag items built with 1, followed by ten orgeinheit/bereich
 * pairs held in the arrays oe and be.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Berechtigungsprofil und die berechtigten Organisationseinheiten/Bereiche (oe01..oe10, be01..be10).
 */
public class DtaPermData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementIntegerItem p_online = new B2DataElementIntegerItem(1);
	public B2DataElementIntegerItem p_offline = new B2DataElementIntegerItem(1);
	public B2DataElementIntegerItem p_anl = new B2DataElementIntegerItem(1);
	public B2DataElementIntegerItem p_config = new B2DataElementIntegerItem(1);
	public B2DataElementIntegerItem p_admin = new B2DataElementIntegerItem(1);
	/** Berechtigte Organisationseinheiten und die zugehörigen Bereiche, paarweise. */
	public B2DataElementKeyItem[] oe = new B2DataElementKeyItem[10];
	public B2DataElementKeyItem[] be = new B2DataElementKeyItem[10];

	/**
	 * The constructor fills both arrays with items registered under generated names: i = 0 gives
	 * oe01 and be01, and i = 9 gives oe10 and be10. The loop is bounded by oe.length, so be must
	 * be at least as long. Array elements stay null until this loop has run.
	 */
	public DtaPermData() {
		for (int i = 0; i < oe.length; i++) {
			oe[i] = registerItem(String.format("oe%02d", i + 1), new B2DataElementKeyItem(10));
			be[i] = registerItem(String.format("be%02d", i + 1), new B2DataElementKeyItem(4));
		}
	}
}
