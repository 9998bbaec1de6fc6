/*
 * Holds the state of a support-package selection dialog: title and mode strings, one enabled flag
 * and one visible flag per data area checkbox, flags for the create button and comment editing,
 * and the selected and current DtaSupportPackage. Only the config and logfile checkboxes start
 * enabled and visible, and every other area starts off.
 */
package de.ixnovo.Kai.client.support;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

public class ContextSupportAuswahl extends B2XmlInternalFrameContext {
    /**
     * The three strings start empty rather than null, so readers of the context can use them
     * before any value is set.
     */
    public String dialogTitle = "";
    public String clientServerModus = "";
    public String betriebsModus = "";
    // Config
    public boolean isChkConfigEnabled = true;
    // Logfiles
    public boolean isChkLogfilesEnabled = true;
    // Historie
    public boolean isChkHistorieEnabled = false;
    // Inventuren
    public boolean isChkInventurenEnabled = false;
    //Fotos
    public boolean isChkFotosEnabled = false;
    //Inventare
    public boolean isChkInventareEnabled = false;
    //Stammdaten
    public boolean isChkStammdatenEnabled = false;
    //Journal
    public boolean isChkJournalEnabled = false;
    //Config Benutzer
    public boolean isChkBenutzerEnabled = false;
    //Benutzer Berechtigungen
    public boolean isChkBerechtigungenEnabled = false;
    //----------------------------------------------
    // Config
    public boolean isChkConfigVisible = true;
    // Logfiles
    public boolean isChkLogfilesVisible = true;
    // Historie
    public boolean isChkHistorieVisible = false;
    // Inventuren
    public boolean isChkInventurenVisible = false;
    //Fotos
    public boolean isChkFotosVisible = false;
    //Inventare
    public boolean isChkInventareVisible = false;
    //Stammdaten
    public boolean isChkStammdatenVisible = false;
    //Journal
    public boolean isChkJournalVisible = false;
    // Benutzer
    public boolean isChkBenutzerVisible = false;
    //Benutzer Berechtigungen
    public boolean isChkBerechtigungenVisible = false;

    /**
     * Unlike the data areas, this checkbox has only a visibility flag and no enabled flag.
     */
    public boolean isChkDeleteAnlbuVerbindungVisible = false;
    //Button "Erstellen"
    public boolean isBtnErstellenEnabled = false;

    public boolean isKommentarEditable = false;

    /**
     * Set independently of dtaSupportPackage; nothing here keeps the two in step.
     */
    public DtaSupportPackage selectedItem;

    public DtaSupportPackage dtaSupportPackage;



    /**
     * Gets the DialogController singleton and the resource name "supportAuswahl.xml" from the
     * superclass constructor, so the controller must exist before this context is built.
     */
    public ContextSupportAuswahl() throws Exception {
        super(DialogController.getInstance(), "supportAuswahl.xml");

    }
}
