/*
 * Resource ID key: a single string item, resourceid, built with 8, as in DtaMeldeClientConfigPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Ressourcen-ID eines Erfassungsgeräts.
 */
public class DtaResIDPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem resourceid = new B2DataElementStringItem(8);
}
