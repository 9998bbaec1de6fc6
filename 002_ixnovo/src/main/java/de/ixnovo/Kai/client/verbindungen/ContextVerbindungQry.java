/*
 * Holds the state of the connection list loaded from verbindungQry.xml. It keeps a table model of
 * DtaConnection rows, the selected connection, the extended-view flag with its list of cache
 * filter modes, and visibility flags for the show, add, change and delete buttons.
 */
package de.ixnovo.Kai.client.verbindungen;

import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Zustand der Verbindungsliste (verbindungQry.xml).
 */
public class ContextVerbindungQry extends B2XmlContext {

	public XmlTableModel<DtaConnection> model;
	public DtaConnection selectedItem;

	// erweiterte Ansicht: auch die Verbindungen der anderen Buchungskreise
	public boolean erweitert;
	public List<CacheFilterModes> cacheFilterModesList = new ArrayList<CacheFilterModes>();

	public boolean isBtnVerbindungAnzeigenVisible;
	public boolean isBtnVerbindungHinzufuegenVisible;
	public boolean isBtnVerbindungAendernVisible;
	public boolean isBtnVerbindungLoeschenVisible;

	public ContextVerbindungQry() {
		super(DialogController.getInstance(), "verbindungQry.xml");
	}
}
