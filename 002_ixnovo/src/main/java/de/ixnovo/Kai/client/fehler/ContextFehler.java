/*
 * Holds the state of the error list dialog built from fehler.xml: a table model of exception data,
 * plus flags for whether the export button and the reference are shown.
 */
package de.ixnovo.Kai.client.fehler;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Liste der Fehler eines Imports oder einer Dokumenterstellung (fehler.xml, Tabelle tblFehler).
 */
public class ContextFehler extends B2XmlInternalFrameContext {

	public XmlTableModel<ServiceException.ExceptionData> tableModel;

	public boolean isBtnExportVisible;
	public boolean isReferenzVisible;

	public ContextFehler() {
		super(DialogController.getInstance(), "fehler.xml");
	}
}
