package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anfrage nach einem Teil eines Wartungspakets ab Position pos.
 */
public class DtaDownloadSuppRequest extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaSupportPackage dtaSupportPackage = new DtaSupportPackage();
	/**
	 * Position within the package to continue from; width 12.
	 */
	public B2DataElementIntegerItem pos = new B2DataElementIntegerItem(12);
}
