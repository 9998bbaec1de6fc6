/*
 * Server settings held as one properties text in a single string item built with 32000.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Server-Einstellungen als Properties-Text.
 */
public class DtaServerMetaData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem properties = new B2DataElementStringItem(32000);
}
