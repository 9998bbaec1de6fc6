/*
 * Holds the state of the dialog for a single report document, laid out by berichtsDokument.xml.
 * Public fields carry the template being edited beside its original, the raw file bytes, the
 * category list with its renderer, and flags for which inputs and buttons are editable or enabled.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.gui.renderer.DoccatListCellRenderer;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.List;

public class ContextBerichtsDokument extends B2XmlInternalFrameContext {
    public User user;
    public Buchungskreis buckr;
    public DocumentTemplate editValue;
    public DocumentTemplate origValue;
    public byte[] fileData;

    public DoccatListCellRenderer doccatRenderer;
    public List<DocumentCategory> doccatList;
    public boolean isNameEditable;
    public boolean isDoccatEnabled;
    public boolean isTitleEditable;
    public boolean isDescriptionEditable;
    public boolean isBtnLoadEnabled;
    public boolean isBtnSaveEnabled;
    public boolean isBtnImportVarEnabled;
    public boolean isBtnExportVarEnabled;

    public ContextBerichtsDokument() {
        // Hands the shared DialogController instance and the layout file to the base context.
        super(DialogController.getInstance(), "berichtsDokument.xml");
    }

}
