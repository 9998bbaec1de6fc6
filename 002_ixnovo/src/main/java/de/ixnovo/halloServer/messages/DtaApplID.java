package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Kopf jeder Anfrage: die Anwendung, die sie bearbeitet (z.B. "Kai", "sap3").
 */
public class DtaApplID extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Sized 4, which fits IDs such as "sap3".
	 */
	public B2DataElementStringItem applID = new B2DataElementStringItem(4);
}
