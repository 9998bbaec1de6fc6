package de.ixnovo.Kai.server.services.anlagenTableauService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlTabFormat;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

import java.util.List;

/**
 * Loads the asset tableau that applies to a booking area, one entry point per use: dialog, import
 * and export. Maintains the tableaus and their field definitions.
 */
public interface AnlagenTableauService {

	AnlTab getDialogTableau(User user, Buchungskreis buckr) throws ServiceException;

	AnlTab getImportTableau(User user, Buchungskreis buckr) throws ServiceException;

	AnlTab getExportTableau(User user, Buchungskreis buckr) throws ServiceException;

	/** Tableau des Buchungskreises (sonst aus 0000) mit dem Namen, null wenn nicht vorhanden */
	AnlTab getAnlTab(User user, Buchungskreis buckr, String tabname) throws ServiceException;

	AnlTab getAnlTabById(User user, Long id) throws ServiceException;

	List<AnlTab> getAllAnlTabs(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

	AnlTab saveAnlTab(User user, AnlTab anlTab) throws ServiceException;

	/** Löscht das Tableau mit seinen Felddefinitionen */
	Boolean deleteAnlTab(User user, AnlTab anlTab) throws ServiceException;

	/**
	 * Felddefinitionen des Tableaus: die Felder der Tableau-Definition der Anwendung (applid,
	 * applmode), die der XPath-Ausdruck auswählt, mit den gespeicherten Angaben des Tableaus; mit
	 * withXZ gehören die frei definierten Felder des Tableaus (als Datenfelder) dazu.
	 */
	List<AnlTabFeldDef> getAnlTabFeldDefs(User user, Buchungskreis buckr, AnlTab anlTab, String xpath, boolean withXZ) throws ServiceException;

	AnlTabFeldDef getAnlTabFeldDef(User user, Buchungskreis buckr, String tabname, String fieldname) throws ServiceException;

	AnlTabFeldDef getAnlTabFeldDefById(User user, Long id) throws ServiceException;

	AnlTabFeldDef saveAnlTabFeldDef(User user, AnlTabFeldDef anlTabFeldDef) throws ServiceException;

	Boolean deleteAnlTabFeldDef(User user, AnlTabFeldDef anlTabFeldDef) throws ServiceException;

	/**
	 * Formate, die frei definierte Felder übernehmen können: die Felder der Tableau-Definition
	 * (Name und Bezeichnung) des Tableaus bzw. der Anwendung applid im Modus applmode.
	 */
	List<AnlTabFormat> getAnlTabFormatList(User user, Buchungskreis buckr, AnlTab anlTab, String applid, ApplMode applmode) throws ServiceException;

	/** Modi, für die die Anwendung eine Tableau-Definition hat */
	List<String> getApplModes(User user, String applid) throws ServiceException;

	/** Änderungsmodi der Felder beim Anlagenabgleich (A automatisch, M manuell), wenn die Anwendung ihn kann */
	List<String> getAnlTabFeldUpdateModes(User user, String applid) throws ServiceException;
}
