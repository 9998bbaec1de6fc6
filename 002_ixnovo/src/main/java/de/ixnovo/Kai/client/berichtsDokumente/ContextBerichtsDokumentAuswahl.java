/*
 * Holds the state of the report-document selection dialog laid out by berichtsDokumentAuswahl.xml.
 * It keeps a public and a private template list, each with its own table model, selected template
 * and document properties; docSelectionType decides which one is active. Further fields hold print
 * options, page choices, the available and used field trees, sorting and group settings, and flags
 * for visible or enabled controls.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.PrintFieldProperties;
import de.ixnovo.Kai.pojo.PrintOptions;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.DocSelectionType;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Office.word.DocumentProperty;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ContextBerichtsDokumentAuswahl extends B2XmlContext {
    public Buchungskreis buckr;
    public User user;
    public String userDocPath;

    /**
     * Selects the active list; null counts as the public list.
     */
    public DocSelectionType docSelectionType;
    public DocumentCategory docCat;
    /**
     * Free-form parameters stored as Object values for the dialog.
     */
    public Object[] param;
    public XmlTableModel<DocumentTemplate> publicTableModel;
    public DocumentTemplate publicSelectedTemplate;
    public List<DocumentProperty> publicDocumentPropertyList;
    public XmlTableModel<DocumentTemplate> privateTableModel;
    public DocumentTemplate privateSelectedTemplate;
    public List<DocumentProperty> privateDocumentPropertyList;

    /**
     * The save-document option is shown by default but starts unchecked.
     */
    public boolean showSaveDoc = true;
    public boolean saveDoc = false;

    /**
     * Holds a ServiceException on the dialog's state.
     */
    public ServiceException exception;

    public PrintOptions selectedPrintOptions;
    public Collection<PrintOptions> printOptions;

    public String selectedPage;
    public Map<String, String> pageList;

    public String includeFile;

    /**
     * The available and used field trees each carry their own path, model, selection model and
     * renderer.
     */
    public TreePath availableFieldsTreePath;
    public RubrikFreifeldDefTreeModel availableFieldsTreeModel;
    public TreeSelectionModel availableFieldsTreeSelectionModel;
    public RubrikFreifelDefTreeCellRenderer availableFieldsTreeCellRenderer;
    public TreePath usedFieldsTreePath;
    public RubrikFreifeldDefTreeModel usedFieldsTreeModel;
    public TreeSelectionModel usedFieldsTreeSelectionModel;
    public RubrikFreifelDefTreeCellRenderer usedFieldsTreeCellRenderer;
    /**
     * Print field properties of the used fields, keyed by string.
     */
    public Map<String, PrintFieldProperties> usedFieldsPrintFieldPropertiesMap;
    public Map<String, String> sortMap;
    /**
     * The available sort choices form a map of maps keyed by integer; selectedSortMap is a
     * TreeMap, so its entries iterate in ascending key order.
     */
    public Map<Integer, Map<String, String>> availableSortMap;
    public TreeMap<Integer, String> selectedSortMap;
    public Integer maxGwIdx;
    public Boolean nurgefuelltefelder;
    public Boolean mitallghist;

    public boolean isBtnExecEnabled;
    public boolean isDocTypeSelectionVisible;
    public boolean isBtnCopyDokumentEnabled;
    public boolean isBtnPubDokumentEnabled;
    public boolean isBtnAddDokumentEnabled;
    public boolean isBtnUpdDokumentEnabled;
    public boolean isBtnDelDokumentEnabled;
    public boolean isBtnRenDokumentEnabled;
    public boolean isBtnLodDokumentEnabled;
    public boolean isCbxPrintOptionsVisible;
    public boolean isCbxPrintOptionsEnabled;
    public boolean isBtnSavePrintOptionsVisible;
    public boolean isBtnSavePrintOptionsEnabled;
    public boolean isBtnDeletePrintOptionsVisible;
    public boolean isBtnDeletePrintOptionsEnabled;
    public boolean isTpPrintOptionsVisible;
    public boolean isBtnAddFieldEnabled;
    public boolean isBtnAddAllFieldsEnabled;
    public boolean isBtnDelFieldEnabled;
    public boolean isBtnDelAllFieldsEnabled;
    public boolean isBtnMitHistorieEnabled;
    public boolean isSortierungVisible;
    public boolean isGruppenwechselVisible;
    public boolean isHistorieVisible;
    public boolean isFeldauswahlVisible;

    public ContextBerichtsDokumentAuswahl() {
        super(DialogController.getInstance(), "berichtsDokumentAuswahl.xml");
    }


    /** Die Liste der oeffentlichen Vorlagen ist die aktive (berichtsDokumentAuswahl.xml). */
    public boolean isPublicSichtbar() {
        // With null or PUBLIC this returns true and isPrivateSichtbar returns false. With PRIVATE
        // the reverse holds. For any other value, both return false.
        return docSelectionType == null || docSelectionType == DocSelectionType.PUBLIC;
    }

    /** Die Liste der eigenen Vorlagen ist die aktive (berichtsDokumentAuswahl.xml). */
    public boolean isPrivateSichtbar() {
        return docSelectionType == DocSelectionType.PRIVATE;
    }
}
