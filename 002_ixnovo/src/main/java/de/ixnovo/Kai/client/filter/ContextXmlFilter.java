package de.ixnovo.Kai.client.filter;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.filterCtrl.DtaProto;
import de.ixnovo.Kai.filterCtrl.FilterCtrl;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lauf eines Import-/Exportfilters (xmlFilter.xml): Filter, Arbeitsweise, Parameter, das
 * Protokoll der Saetze und die Anzeige nur der Fehler.
 */
public class ContextXmlFilter extends B2XmlContext {

	/**
	 * Null until the opener assigns the filter to run.
	 */
	public FilterCtrl<?> filterCtrl;
	// "Import", "Reimport", "Export", "Zuordnung"
	public String workMode = "";
	public Object params;
	/**
	 * Unlike ContextFilterQry, this has no initializer and is null until set.
	 */
	public DtaMandantPKey manHH;
	// Dialog vor dem Start des Filters (z.B. Rubrikauswahl) oder null
	public B2DialogContext vorschaltDialogContext;
	/**
	 * Starts empty, never null.
	 */
	public List<Object> undoList = new ArrayList<Object>();

	public XmlTableModel<DtaProto> model;
	/**
	 * Starts false, so the protocol first shows every record, not only the errors.
	 */
	public B2DataElementBooleanItem showErrorsOnly = new B2DataElementBooleanItem(false);

	public ContextXmlFilter() {
		super(DialogController.getInstance(), "xmlFilter.xml");
	}
}
