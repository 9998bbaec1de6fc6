/*
 * Holds the state of the document-template management dialog laid out by
 * berichtsDokumentVerwaltung.xml. BerichtsDokumentRowFilter reads buckr, isErweitert and filter on
 * every row it checks.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

public class ContextBerichtsDokumentVerwaltung extends B2XmlContext {
    public User user;
    public Buchungskreis buckr;
    public DocumentTemplate selectedValue;
    public XmlTableModel<DocumentTemplate> model;
    public BerichtsDokumentRowFilter rowFilter;
    /**
     * When false, only templates of buckr are listed.
     */
    public boolean isErweitert;
    public boolean isErweitertVisible;
    public String filter;

    /**
     * The remaining flags control whether each button is shown.
     */
    public boolean isBtnAuswaehlenVisible;
    public boolean isBtnAbwaehlenVisible;
    public boolean isBtnAlleAuswaehlenVisible;
    public boolean isBtnAlleAbwaehlenVisible;
    public boolean isBtnShowVisible;
    public boolean isBtnInsertVisible;
    public boolean isBtnUpdateVisible;
    public boolean isBtnDeleteVisible;

    public ContextBerichtsDokumentVerwaltung() {
        super(DialogController.getInstance(), "berichtsDokumentVerwaltung.xml");
    }

}
