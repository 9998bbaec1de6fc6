package de.ixnovo.Kai.client.filter;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.Map;
import java.util.Set;

/**
 * Auswahl der Rubriken fuer einen Export mit Freifeldern (rubrikAuswahl.xml), in zwei Spalten.
 */
public class ContextRubrikAuswahl extends B2XmlInternalFrameContext {

	/**
	 * All fields are null until the opener fills them. Each of the two sets feeds one column.
	 */
	public Map<String, DtaRubrik> rubrikList;
	public Set<DtaRubrik> availableRubriken1;
	public Set<DtaRubrik> availableRubriken2;
	// gewaehlte Rubriken (Buchungskreis + Rubrik)
	public Map<String, DtaRubrik> selectedRubrikMap;

	public ContextRubrikAuswahl() {
		super(DialogController.getInstance(), "rubrikAuswahl.xml");
	}
}
