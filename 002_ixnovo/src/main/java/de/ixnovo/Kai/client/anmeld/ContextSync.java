package de.ixnovo.Kai.client.anmeld;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

/**
 * Datenabgleich des Laptops mit dem Server bzw. ueber eine Datei (sync.xml). actionCode ist die
 * Aktion, mit der der Dialog geoeffnet wurde (!sync, !fileImport, !fileExport).
 */
public class ContextSync extends B2XmlInternalFrameContext {

	public String actionCode;
	/**
	 * Upper-cased when taken from the ResourceID parameter.
	 */
	public String resourceid;
	/**
	 * False only for !fileImport and !fileExport.
	 */
	public boolean isOnline;
	/**
	 * The latest log text reported by the sync listener.
	 */
	public String protokoll;

	public ContextSync() {
		super(DialogController.getInstance(), "sync.xml");
	}
}
