package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.LizenzVersion;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.io.Serializable;
import java.util.List;

/**
 * Zustand des Lizenz-Dialogs (lizenz.xml): die Lizenz als Baum Mandant - Lizenzart - Komponente,
 * flach in der Tabelle; die Zeilen aufgeklappter Mandanten und Lizenzarten sind sichtbar.
 */
public class ContextLizenz extends B2XmlInternalFrameContext {

	public User user;
	public boolean darfLizenzErstellen;
	public boolean darfLizenzVerwalten;
	// Version des Servers (Teil der Revision vor dem ersten "-")
	public String version;

	public Lizenz lizenz;
	// Stand beim Oeffnen bzw. nach dem Uebernehmen
	public Lizenz origLizenz;
	// zuletzt gespeicherter oder geladener Stand
	public Lizenz lastSavedLizenz;
	public boolean isLicImported;

	/**
	 * Rows of different types share one table, hence Serializable. The filter hides children of
	 * closed lines.
	 */
	public XmlTableModel<Serializable> model;
	public LizenzRowFilter<Serializable> rowFilter;
	public Serializable selectedValue;
	/**
	 * Read by LizenzRowFilter. A change shows only after the table is filtered again.
	 */
	public List<LizenzMandant> openMandantenLines;
	public List<LizenzVersion> openVersionenLines;

	/**
	 * Visibility of each dialog button, one flag per button.
	 */
	public boolean btnAddMandantVisible;
	public boolean btnUpdMandantVisible;
	public boolean btnDelMandantVisible;
	public boolean btnUpdVersionVisible;
	public boolean btnUpdAlleVersionenVisible;
	public boolean btnDelVersionVisible;
	public boolean btnShowFeatureVisible;
	public boolean btnAddFeatureVisible;
	public boolean btnUpdFeatureVisible;
	public boolean btnDelFeatureVisible;
	public boolean btnExportLicReqVisible;
	public boolean btnImportLicReqVisible;
	public boolean btnExportLicVisible;
	public boolean btnImportLicVisible;
	public boolean btnApplyLicVisible;
	public boolean btnResetLicVisible;
	public boolean btnClearLicVisible;
	public boolean btnExportExcelLicVisible;

	public ContextLizenz() {
		super(DialogController.getInstance(), "lizenz.xml");
	}
}
