package de.ixnovo.Kai.client.verbindungen;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.List;
import java.util.Map;

/**
 * Zustand des Dialogs einer Verbindung (verbindung.xml). Kennwort und Parameter werden
 * unverschluesselt bzw. entpackt bearbeitet; die orig-Felder halten den Stand beim Oeffnen.
 */
public class ContextVerbindung extends B2XmlInternalFrameContext {

	public DtaConnection dtaConnection;
	/**
	 * This keeps the record as opened, so changes can be detected against it.
	 */
	public DtaConnection origDtaConnection;
	public String dialogTitle;

	public boolean proxy;
	public String parameter = "";
	public String password = "";
	public String password2 = "";
	public boolean origProxy;
	public String origParameter;
	public String origPassword;
	public String origPassword2;

	// Aktion, mit der der Dialog verlassen wurde (VADD, VUPD, VDEL, UP)
	public String returnCode = "";

	// Auswahllisten
	public Map<String, String> applids = Const.anlBuNames;
	public List<String> conTypes = Const.anlBuConTypes;

	public boolean isBtnVerbindungHinzufuegenVisible;
	public boolean isBtnVerbindungAendernVisible;
	public boolean isBtnVerbindungLoeschenVisible;
	/**
	 * All visibility flags default to false, so buttons stay hidden until set.
	 */
	public boolean isBtnVerbindungHttpsVisible;

	public ContextVerbindung() {
		super(DialogController.getInstance(), "verbindung.xml");
	}
}
