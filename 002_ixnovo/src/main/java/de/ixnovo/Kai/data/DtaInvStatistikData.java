/*
 * Counter group of an inventory statistics row: nine integer items, each built with 9, one for
 * each count (anzIG, counted, not counted, unknown, new, ex, ignored, ignored new, unexplained).
 * The counts are independent items, and nothing in this group makes them add up to anzIG.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Zählerstände einer Inventur oder eines Gangs.
 */
public class DtaInvStatistikData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementIntegerItem anzIG = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzCounted = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzNotCounted = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzUnknown = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzNew = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzEx = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzIgnored = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzIgnoredNew = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem anzUnexplained = new B2DataElementIntegerItem(9);
}
