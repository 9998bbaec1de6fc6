/*
 * Holds the state of the query screen laid out in mandantenQry.xml: filter text, table model and
 * row filter, the selected row, open lines, the licence, two permission flags and visible and
 * enabled flags for the Mandant, Buckr, print, import and export buttons, all as public fields
 * without logic.
 */
package de.ixnovo.Kai.client.mandanten;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.io.Serializable;
import java.util.List;

public class ContextMandantenQry extends B2XmlContext
{
    public User user;
    public String filter;
    public XmlTableModel<Serializable> model;
    public MandantRowFilter rowFilter;
    /**
     * Typed Serializable like the table model's rows, so it can hold whatever kind of row is
     * selected.
     */
    public Serializable selectedValue;
    public List<String> openMandantLines;
    public Lizenz lizenz;

    /**
     * These flags and all button flags below start false until something sets them, because the
     * constructor only passes the controller and layout name.
     */
    public boolean darfMandantenVerwalten;
    public boolean darfBuchungskreiseVerwalten;

    public boolean isBtnInsertMandantVisible;
    public boolean isBtnInsertMandantEnabled;
    public boolean isBtnUpdateMandantVisible;
    public boolean isBtnUpdateMandantEnabled;
    public boolean isBtnDeleteMandantVisible;
    public boolean isBtnDeleteMandantEnabled;
    public boolean isBtnCopyMandantVisible;
    public boolean isBtnCopyMandantEnabled;

    public boolean isBtnInsertBuckrVisible;
    public boolean isBtnInsertBuckrEnabled;
    public boolean isBtnUpdateBuckrVisible;
    public boolean isBtnUpdateBuckrEnabled;
    public boolean isBtnDeleteBuckrVisible;
    public boolean isBtnDeleteBuckrEnabled;

    public boolean isBtnPrintEnabled;

    public boolean isBtnImportVisible;
    public boolean isBtnImportEnabled;
    public boolean isBtnExportEnabled;

    public ContextMandantenQry()
    {
        super(DialogController.getInstance(), "mandantenQry.xml");
    }
}
