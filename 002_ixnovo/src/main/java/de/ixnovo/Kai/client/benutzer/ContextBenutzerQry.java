/*
 * Holds the state of the user query dialog in public fields and passes the shared DialogController
 * and benutzerQry.xml to its base class. BenutzerRowFilter reads the filter field each time it
 * tests a row. A null or blank filter lets every user through; otherwise a row passes when its
 * user id, name and permission parent, joined with "|", contain the filter text, ignoring case.
 */
package de.ixnovo.Kai.client.benutzer;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.Map;

import javax.swing.table.TableRowSorter;

/**
 * Hier sind alle Daten verfügbar, die für die Benutzerabfrage erforderlich sind.
 */
public class ContextBenutzerQry extends B2XmlContext {
    public User adminUser;
    public Mandant mandant;
    public XmlTableModel<User> model;
    public TableRowSorter<XmlTableModel<User>> rowSorter;
    public BenutzerRowFilter rowFilter;
    /**
     * Example: filter "lag" matches a row whose joined text is "U7|LAGER|ROOT", because both sides
     * are upper-cased before the contains check.
     */
    public String filter;
    public boolean isGlobalAdmin;
    public Mandant selectedMandant;
    public User selectedValue;
    public Map<String, Mandant> manMap;
    public Map<String, Map<String,Buchungskreis>> bucKrMap;
    public ServiceException exception;

    /**
     * Each of the seven user buttons has a visible flag here and a matching enabled flag in the
     * block below.
     */
    public boolean isBtnShowUserVisible;
    public boolean isBtnInsertUserVisible;
    public boolean isBtnUpdateUserVisible;
    public boolean isBtnDeleteUserVisible;
    public boolean isBtnImportUserVisible;
    public boolean isBtnExportUserVisible;
    public boolean isBtnPrintUserVisible;

    public boolean isBtnShowUserEnabled;
    public boolean isBtnInsertUserEnabled;
    public boolean isBtnUpdateUserEnabled;
    public boolean isBtnDeleteUserEnabled;
    public boolean isBtnImportUserEnabled;
    public boolean isBtnExportUserEnabled;
    public boolean isBtnPrintUserEnabled;

    public ContextBenutzerQry() {
        super(DialogController.getInstance(), "benutzerQry.xml");
    }

}
