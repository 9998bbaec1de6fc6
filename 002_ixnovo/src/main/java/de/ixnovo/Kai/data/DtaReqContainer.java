package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anfrage an eine Anlagenbuchhaltung; der Satz selbst wird zur Laufzeit aus dem Tableau aufgebaut.
 */
public class DtaReqContainer extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * One text field carries the parameters; the whole content must fit in 32000 characters.
	 */
	public B2DataElementStringItem configParams = new B2DataElementStringItem(32000);
}
