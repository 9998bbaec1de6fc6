/*
 * Holds the state of the support package list dialog described by "support.xml". It keeps the
 * user, the action code the list was opened with (modus), a filter text, the table model of
 * DtaSupportPackage rows with the selected row, and six flags for which buttons are visible.
 */
package de.ixnovo.Kai.client.support;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Zustand der Liste der Wartungspakete (support.xml). modus ist der Aktionscode, mit dem die
 * Liste geoeffnet wurde.
 */
public class ContextSupport extends B2XmlContext {

	public User user;
	public String modus;

	public B2DataElementStringItem filterText = new B2DataElementStringItem(50);
	public XmlTableModel<DtaSupportPackage> model;
	public DtaSupportPackage selectedItem;

	public boolean isBtnImportVisible;
	public boolean isBtnExportVisible;
	public boolean isBtnDownloadVisible;
	public boolean isBtnUploadVisible;
	public boolean isBtnLoeschenVisible;
	public boolean isBtnInhaltVisible;

	public ContextSupport() {
		// Takes its controller from the DialogController singleton instead of a parameter, so the
		// context can be created without arguments.
		super(DialogController.getInstance(), "support.xml");
	}
}
