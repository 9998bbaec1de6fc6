/*
 * Drives a dialog for choosing a .docx report template and generating a document from it, keeping
 * all dialog state in a ContextBerichtsDokumentAuswahl passed to every method. onInitContext
 * derives the document category and a six-slot parameter array from the calling dialog, then
 * builds the public template table (from the service), the private table (scanned from a per-user
 * directory), the two field trees and the sort slots. Selecting a template loads its document
 * properties, which preselect fields and show or hide UI parts. exec fills the remaining
 * parameters and starts createDokument under a progress bar, which calls createDocument to resolve
 * the template bytes and process them in two stages. initButtons recomputes the enabled and
 * visible flags and is called again after most state changes.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.anl.ContextAnlTabQry;
import de.ixnovo.Kai.client.fehler.ContextFehler;
import de.ixnovo.Kai.client.inventar.ContextInv;
import de.ixnovo.Kai.client.inventar.ContextInvQry;
import de.ixnovo.Kai.client.mengeneinheiten.ContextMengenEinheit;
import de.ixnovo.Kai.client.orgeinheit.ContextOrgEinheit;
import de.ixnovo.Kai.client.rubriken.ContextRubrik;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.client.standort.ContextStandort;
import de.ixnovo.Kai.client.tabellen.ContextTabellen;
import de.ixnovo.Kai.client.typen.ContextTypen;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentResult;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.PrintFieldProperties;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print2.inventare.Inventare;
import de.ixnovo.Kai.print2.standorte.Standorte;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.DocumentTemplateComparator;
import de.ixnovo.Kai.shared.comparator.FreifeldDefComparator;
import de.ixnovo.Kai.shared.comparator.PrintOptionsComparator;
import de.ixnovo.Kai.shared.comparator.RubrikComparator;
import de.ixnovo.Kai.shared.enumeration.DocSelectionType;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Kai.shared.enumeration.DocumentType;
import de.ixnovo.Kai.shared.stringConverter.DefaultStringConverter;
import de.ixnovo.Office.word.DocumentProcessor;
import de.ixnovo.Office.word.DocumentPropReader;
import de.ixnovo.Office.word.DocumentProperty;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.spring.PojoHelper;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageProperties;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Spring controller whose only instance state is the injected service provider. Per-dialog data
 * lives in the context object that every public handler receives, so one controller instance can
 * serve several open dialogs.
 */
@Controller
public class CtrlBerichtsDokumentAuswahl extends SubCtrl {

    /**
     * Used by getFont for templates of type STANDARD; FONT_KURSIV is used for every other document
     * type.
     */
    private static final Font FONT_NORMAL = new Font("Dialog", Font.PLAIN, 14);
    private static final Font FONT_KURSIV = new Font("Dialog", Font.ITALIC, 14);

    /**
     * Single entry point for the mandant, report-document, free-field and rubric services used
     * throughout this controller.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Keys of context.pageList and the only values setSelectedPage stores besides null; matching
     * in setSelectedPage is by substring.
     */
    private static final String TP_OPTIONEN = "Optionen";
    private static final String TP_FELDAUSWAHL = "Feldauswahl";

    /**
     * Binds this controller to ContextBerichtsDokumentAuswahl via the base class.
     */
    public CtrlBerichtsDokumentAuswahl()
    {
        super(ContextBerichtsDokumentAuswahl.class);
    }

    /**
     * Runs when the dialog context is created; the context of the calling dialog decides docCat
     * and the layout of context.param. The param array has six slots: search criteria or
     * Standort1, field map, sort list, group-change list, only-filled-fields flag and all-history
     * flag. exec overwrites slots one to five for INV, and createDocument casts them back in that
     * order.
     */
    @Override
    public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
        if(newContext instanceof ContextBerichtsDokumentAuswahl) {
            ContextBerichtsDokumentAuswahl context = (ContextBerichtsDokumentAuswahl)newContext;
            // User and Buchungskreis are loaded once here; later service calls and the private
            // directory path all use these two values.
            context.user = dc.user.getUser();
            context.buckr = serviceProvider.getMandantenService().getBuchungskreis(context.user, dc.user.getBuckr().getMandant(), dc.user.getBuckr().getBuckr());

            // Called from the inventory query: the search criteria are cloned and then narrowed to
            // the rows the user marked in the result list.
            if(action.getContext() instanceof ContextInvQry) {
                ContextInvQry contextInvQry = (ContextInvQry)action.getContext();
                context.docCat = DocumentCategory.INV;
                Suchkriterium sk = PojoHelper.createPojoClone(contextInvQry.suchkriterien);
                List<String> nummernList = new ArrayList<>();
                // countMarked() bounds the loop and each iteration indexes getAllSelectedItems();
                // numbers are trimmed, and with no marked rows the list stays empty.
                for(int i=0; i < contextInvQry.scrollPanel.countMarked(); i++) {
                    nummernList.add(((DtaInv)contextInvQry.scrollPanel.getAllSelectedItems().get(i)).pKey.nummer.toString().trim());
                }
                sk.setNummernList(nummernList);
                // Sorting is offered only for more than one result and either several or no marked
                // rows. Example: total 5 and 1 marked gives false, 0 marked gives true, 3 marked
                // gives true; total 1 gives false.
                context.isSortierungVisible = contextInvQry.totalRecordCount > 1 && (nummernList.size() > 1 || nummernList.isEmpty());
                // Slot 2 starts with the sort list ["inventar"]; for INV, exec replaces slots 1 to
                // 5 before a document is built.
                context.param = new Object[]{sk, null, Arrays.asList(new String[]{"inventar"}), null, null, null};
            }
            else
            if(action.getContext() instanceof ContextInv) {
                // Called for a single inventory item: the criteria are built from the primary key
                // parts, and sorting is hidden since only one record is printed.
                ContextInv contextInv = (ContextInv)action.getContext();
                context.docCat = DocumentCategory.INV;
                Suchkriterium sk = new Suchkriterium();
                sk.setMandant(contextInv.inv.pKey.manHH.mandant.toString().trim());
                sk.setBuckr(contextInv.inv.pKey.manHH.haushalt.toString().trim());
                sk.setInvnummer(contextInv.inv.pKey.nummer.toString().trim());
                context.isSortierungVisible = false;
                context.param = new Object[]{sk, null, Arrays.asList(new String[]{"inventar"}), null, null, null};
            }
            else
            if(action.getContext() instanceof ContextStandort) {
                // Standort1 is set only when the selected item is a building (DtaGebaeude); for
                // any other selection slot 0 stays null.
                Standort1 selectedStandort1 = null;
                if(((ContextStandort) action.getContext()).selectedItem instanceof DtaGebaeude) {
                    selectedStandort1 = PojoConverter.convertToPojo((DtaGebaeude)((ContextStandort)action.getContext()).selectedItem, new Standort1());
                }
                context.docCat = DocumentCategory.STA;
                context.param = new Object[]{selectedStandort1, null, null, null, null, null};
            }
            else
            if(action.getContext() instanceof ContextRubrik) {
                // The categories from here down to ContextTabellen set only docCat and leave
                // context.param unchanged.
                context.docCat = DocumentCategory.RUB;
            }
            else
            if(action.getContext() instanceof ContextTypen) {
                context.docCat = DocumentCategory.TYP;
            }
            else
            if(action.getContext() instanceof ContextOrgEinheit) {
                context.docCat = DocumentCategory.ORG;
            }
            else
            if(action.getContext() instanceof ContextMengenEinheit) {
                context.docCat = DocumentCategory.MEN;
            }
            else
            if(action.getContext() instanceof ContextAnlTabQry) {
                context.docCat = DocumentCategory.ANL;
            }
            else
            if(action.getContext() instanceof ContextTabellen) {
                context.docCat = DocumentCategory.TAB;
            }
            else
            if(action.getContext() instanceof ContextSelect) {
                // Of the selection modes only "Freifelder" is supported; any other mode throws and
                // aborts the dialog setup.
                ContextSelect contextSelect = (ContextSelect)action.getContext();
                String modus = contextSelect.stammdatenAuswahl.toString().trim();
                if(modus.equals("Freifelder")){
                    context.docCat = DocumentCategory.FRE;
                }
                else
                    throw new Exception("Drucken ist nicht implementiert: " + modus);
            }
            // The print-option combo box and its save and delete buttons exist only for the
            // inventory category.
            context.isCbxPrintOptionsVisible = context.docCat == DocumentCategory.INV;
            context.isBtnSavePrintOptionsVisible = context.docCat == DocumentCategory.INV;
            context.isBtnDeletePrintOptionsVisible = context.docCat == DocumentCategory.INV;

            // The dialog always starts in PUBLIC mode with no private template selected.
            context.privateSelectedTemplate = null;
            context.docSelectionType = DocSelectionType.PUBLIC;
            // Private templates require the parameter MeineDruckvorlagen to be "true" (case
            // ignored, "false" when absent) and a non-blank user document path.
            context.isDocTypeSelectionVisible = B2Parameter.getInstance().get("MeineDruckvorlagen", "false").equalsIgnoreCase("true")
                                              && context.user.getDocpath() != null && !context.user.getDocpath().trim().isEmpty();
            if(context.isDocTypeSelectionVisible) {
                // Directory layout is docpath/mandant/buckr/CATEGORY, e.g. docpath "/vorlagen",
                // mandant "01", buckr "A" and INV give "/vorlagen/01/A/INV" on a Unix system.
                context.userDocPath = context.user.getDocpath() + File.separator + context.buckr.getMandant() +
                        File.separator + context.buckr.getBuckr() + File.separator + context.docCat.name();
                File dir = new File(context.userDocPath);
                // Each of the three checks turns private selection off and reports the reason in
                // the status line: the path is a file, the directory is missing and cannot be
                // created, or it is not readable.
                if(dir.exists() && dir.isDirectory() == false) {
                    context.isDocTypeSelectionVisible = false;
                    context.getWindow().setStatusText("Pfad " + dir.getAbsolutePath() + " ist kein Verzeichnis.");
                }
                else
                if(!dir.exists() && !dir.mkdirs()){
                    // Reached only when the path does not exist; mkdirs also creates any missing
                    // parent directories.
                    context.isDocTypeSelectionVisible = false;
                    context.getWindow().setStatusText("Verzeichnis " + dir.getAbsolutePath() + " kann nicht angelegt werden.");
                }
                else
                if(!dir.canRead()) {
                    context.isDocTypeSelectionVisible = false;
                    context.getWindow().setStatusText("Keine Leserechte für Verzeichnis " + dir.getAbsolutePath() + ".");
                }
            }
            // With a docx viewer present the document is opened from a temporary file by default;
            // without one saveDoc is true and exec always shows the save dialog.
            context.showSaveDoc = Methods2.hasDocumentViewer("docx");
            context.saveDoc = !context.showSaveDoc;
            // Two tab pages, each mapped to its include XML; getIncludeFile looks up the current
            // page here.
            context.pageList = new LinkedHashMap<>();
            context.pageList.put(TP_OPTIONEN, "optionenInclude.xml");
            context.pageList.put(TP_FELDAUSWAHL, "feldauswahlInclude.xml");
            context.selectedPage = TP_OPTIONEN;
            // The same map instance is handed to the used-fields renderer, while the
            // available-fields renderer receives null; the map is keyed by the technical key of a
            // field.
            context.usedFieldsPrintFieldPropertiesMap = new TreeMap<>();
            context.availableFieldsTreeCellRenderer = new RubrikFreifelDefTreeCellRenderer(null);
            context.availableFieldsTreeSelectionModel = new DefaultTreeSelectionModel();
            context.usedFieldsTreeCellRenderer = new RubrikFreifelDefTreeCellRenderer(context.usedFieldsPrintFieldPropertiesMap);
            context.usedFieldsTreeSelectionModel = new DefaultTreeSelectionModel();
            // Insertion order of this map is the order in which sort choices are offered; the
            // labels for building, floor, room, org unit and area come from the Buchungskreis
            // parameters.
            context.sortMap = new LinkedHashMap<>();
            context.sortMap.put("anlkey", "Anlagegut");
            context.sortMap.put("bezeichnung", "Bezeichnung");
            context.sortMap.put("gebaeude", dc.user.getBuckrParams().getBezeichnunggebaeude());
            context.sortMap.put("etage", dc.user.getBuckrParams().getBezeichnungetage());
            context.sortMap.put("raum", dc.user.getBuckrParams().getBezeichnungraum());
            context.sortMap.put("haupttyp", "Typ");
            context.sortMap.put("untertyp", "Untertyp");
            context.sortMap.put("orgeinheit", dc.user.getBuckrParams().getBezeichnungorgeinheit());
            context.sortMap.put("bereich", dc.user.getBuckrParams().getBezeichnungbereich());
            context.sortMap.put("invMuster", "Inventarmuster");
            // selectedSortMap maps slot index to chosen field key, availableSortMap maps slot
            // index to its choices; TreeMap keeps slots ascending so lastEntry is the newest slot.
            context.selectedSortMap = new TreeMap<>();
            context.availableSortMap = new TreeMap<>();
            // Group change, all-history and only-filled-fields start off for every new dialog.
            context.maxGwIdx = null;
            context.mitallghist = false;
            context.nurgefuelltefelder = false;

            // Order matters: initModel needs userDocPath, initPrintfieldsModel creates the tree
            // models that initButtons dereferences, and initAvailableSortAndGroupMap adds the
            // first empty sort slot.
            initModel(context);
            initPrintfieldsModel(context);
            initAvailableSortAndGroupMap(context);
            initButtons(context);
        }
    }

    /**
     * Receives the result of the print-options child dialog opened by savePrintOptions or
     * deletePrintOptions; the action code tells which operation ran.
     */
    @Override
    public void onUpdateContext(B2Action action, B2DialogContext newContext) throws Throwable {
        if(newContext instanceof ContextBerichtsDokumentAuswahl) {
            ContextBerichtsDokumentAuswahl context = (ContextBerichtsDokumentAuswahl)newContext;
            if(action.getContext() instanceof ContextSelectPrintOptions) {
                ContextSelectPrintOptions contextSPO = (ContextSelectPrintOptions) action.getContext();
                if(action.getActionCode().equals("!save")) {
                    // The saved options become the current selection and are added to the set in
                    // one step; the TreeSet uses PrintOptionsComparator, so an entry equal under
                    // that comparator is not added twice.
                    context.printOptions.add(context.selectedPrintOptions = serviceProvider.getBerichtsDokumentService().savePrintOptions(context.user, contextSPO.printOptions));
                }
                else
                if(action.getActionCode().equals("!delete")) {
                    // Removal finds the entry through PrintOptionsComparator, and the selection is
                    // cleared whether or not an entry was removed.
                    context.printOptions.remove(serviceProvider.getBerichtsDokumentService().deletePrintOptions(context.user, contextSPO.printOptions));
                    context.selectedPrintOptions = null;
                }
                initButtons(context);
            }
        }
    }

    /**
     * Rebuilds both template tables: the public one from the subscribed templates of the current
     * category, the private one by scanning userDocPath for .docx files.
     */
    private void initModel(ContextBerichtsDokumentAuswahl context) throws DatabaseException, ServiceException, IOException {
        List<DocumentTemplate> dtList = serviceProvider.getBerichtsDokumentService().getAbonnierteDocumentTemplates(context.buckr);
        // The service returns templates of all categories; only those matching the dialog's
        // category stay in the table.
        dtList.removeIf(dt -> dt.getDoccat() != context.docCat);
        context.publicTableModel = new XmlTableModel<>(dtList, DocumentTemplateComparator.getInstance());

        List<DocumentTemplate> docTemplateList = new ArrayList<>();
        if(context.isDocTypeSelectionVisible) {
            // The filter checks the whole path string: it must end in .DOCX in any case and
            // contain no "~", which also drops lock files such as "~$Liste.docx" and everything
            // under a directory name containing "~".
            try(DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(context.userDocPath),
                    dsf -> { return dsf.toString().toUpperCase().endsWith(".DOCX") && !dsf.toString().contains("~"); })) {
                for(Path path : stream) {
                    // Subdirectories are skipped; a file that cannot be read or parsed is logged
                    // and left out so the remaining files are still listed.
                    if(!Files.isDirectory(path)) {
                        try(InputStream is = new FileInputStream(path.toFile())) {
                            DocumentTemplate dt = new DocumentTemplate();
                            Methods2.initDocumentTemplate(is, dt);
                            String fileName = path.getFileName().toString();
                            dt.setMandant(context.buckr.getMandant());
                            dt.setBuckr(context.buckr.getBuckr());
                            // The name is the file name without its five-character extension, e.g.
                            // "Liste.docx" gives "Liste".
                            dt.setName(fileName.substring(0, fileName.length() - 5));
                            // A fresh random id is generated on each scan, so the same file gets a
                            // different templateid after every initModel call.
                            dt.setTemplateid(UUID.randomUUID().toString());
                            // The full path is kept as filename; privateSelectedTemplateChanged,
                            // getAllPrivateDocTemplates, pubDokument and renDokument read the file
                            // through it.
                            dt.setFilename(path.toString());
                            dt.setSubscribed(true);
                            dt.setDoctype(DocumentType.PRIVATE);
                            dt.setDoccat(context.docCat);
                            docTemplateList.add(dt);
                        }
                        catch(Exception e) {
                            B2Protocol.getInstance().severe(path.toString() + ": " +e.getMessage());
                        }
                    }
                }
            }
        }
        // When private selection is hidden the list is empty, so getAllPrivateDocTemplates later
        // yields an empty map.
        context.privateTableModel = new XmlTableModel<>(docTemplateList, DocumentTemplateComparator.getInstance());
    }

    /**
     * Recomputes every button and visibility flag from the current mode, selections and tree
     * models; it changes nothing but these flags.
     */
    private void initButtons(ContextBerichtsDokumentAuswahl context) {
        // Copying works from a public template into the private folder, publishing from a private
        // template to the server; running needs a selection in the active mode.
        context.isBtnCopyDokumentEnabled = context.docSelectionType == DocSelectionType.PUBLIC && context.publicSelectedTemplate != null;
        context.isBtnPubDokumentEnabled = context.docSelectionType == DocSelectionType.PRIVATE && context.privateSelectedTemplate != null;
        context.isBtnExecEnabled = (context.docSelectionType == DocSelectionType.PUBLIC && context.publicSelectedTemplate != null) ||
                (context.docSelectionType == DocSelectionType.PRIVATE && context.privateSelectedTemplate != null);
        // Adding a private template needs no selection: without one addDokument creates an empty
        // document, with one it copies the selected template.
        context.isBtnAddDokumentEnabled = context.docSelectionType == DocSelectionType.PRIVATE;
        context.isBtnUpdDokumentEnabled = context.docSelectionType == DocSelectionType.PRIVATE && context.privateSelectedTemplate != null;
        context.isBtnDelDokumentEnabled = context.docSelectionType == DocSelectionType.PRIVATE && context.privateSelectedTemplate != null;
        context.isBtnRenDokumentEnabled = context.docSelectionType == DocSelectionType.PRIVATE && context.privateSelectedTemplate != null;
        // Loading a template from disk is possible in both modes.
        context.isBtnLodDokumentEnabled = true;

        // Print-option controls follow the template of the active mode; deleting also needs
        // selected print options.
        DocumentTemplate selectedTemplate = context.docSelectionType == DocSelectionType.PUBLIC ? context.publicSelectedTemplate : context.privateSelectedTemplate;
        context.isCbxPrintOptionsEnabled = selectedTemplate != null;
        context.isBtnSavePrintOptionsEnabled = selectedTemplate != null;
        context.isBtnDeletePrintOptionsEnabled = selectedTemplate != null && context.selectedPrintOptions != null;

        // The print-options tab page is shown only for inventory templates.
        context.isTpPrintOptionsVisible = selectedTemplate != null && selectedTemplate.getDoccat() == DocumentCategory.INV;

        // Single add and remove need a tree selection, the add-all and remove-all buttons need a
        // non-empty model, and the history toggle needs a selection in the used-fields tree.
        context.isBtnAddFieldEnabled = context.availableFieldsTreeSelectionModel != null && !context.availableFieldsTreeSelectionModel.isSelectionEmpty();
        context.isBtnAddAllFieldsEnabled = !context.availableFieldsTreeModel.isEmpty();
        context.isBtnDelFieldEnabled = context.usedFieldsTreeSelectionModel != null && !context.usedFieldsTreeSelectionModel.isSelectionEmpty();
        context.isBtnDelAllFieldsEnabled = !context.usedFieldsTreeModel.isEmpty();
        context.isBtnMitHistorieEnabled = context.usedFieldsTreeSelectionModel != null && !context.usedFieldsTreeSelectionModel.isSelectionEmpty();

        // All three flags are reset and then set from Boolean properties named GRUPPENWECHSEL,
        // FELDAUSWAHL and HISTORIE (case ignored); if a name occurs twice, the last one wins.
        context.isGruppenwechselVisible = false;
        context.isFeldauswahlVisible = false;
        context.isHistorieVisible = false;
        List<DocumentProperty> documentPropertyList = null;
        if(context.docSelectionType == DocSelectionType.PUBLIC)
            documentPropertyList = context.publicDocumentPropertyList;
        else
        if(context.docSelectionType == DocSelectionType.PRIVATE)
            documentPropertyList = context.privateDocumentPropertyList;
        if(documentPropertyList != null) {
            documentPropertyList.forEach(dp -> {
               // The value is unboxed, so it has to be non-null; initProperties replaces null
               // values with the property's default before this runs.
               if(dp.getName().equalsIgnoreCase("GRUPPENWECHSEL") && dp.getType() == Boolean.class) {
                   context.isGruppenwechselVisible = (boolean)dp.getValue();
               }
               if(dp.getName().equalsIgnoreCase("FELDAUSWAHL") && dp.getType() == Boolean.class) {
                   context.isFeldauswahlVisible = (boolean)dp.getValue();
               }
               if(dp.getName().equalsIgnoreCase("HISTORIE") && dp.getType() == Boolean.class) {
                   context.isHistorieVisible = (boolean)dp.getValue();
               }
            });
        }
    }

    /**
     * Reloads the saved print options of user, Buchungskreis and category into a set ordered by
     * PrintOptionsComparator; called after each template selection change.
     */
    private void initPrintOptions(ContextBerichtsDokumentAuswahl context) throws ServiceException {
        context.printOptions = new TreeSet<>(PrintOptionsComparator.getInstance());
        context.printOptions.addAll(serviceProvider.getBerichtsDokumentService().getAllPrintOptions(context.user, context.buckr, context.docCat));
    }

    /**
     * Builds the tree of printable fields: free-field definitions are grouped by rubric key, each
     * rubric object is mapped to its sorted set, and a synthetic Grunddaten rubric is added; the
     * used-fields tree starts empty.
     */
    private void initPrintfieldsModel(ContextBerichtsDokumentAuswahl context) throws ServiceException {
        // Field properties are cleared because the used-fields tree is recreated empty below.
        context.usedFieldsPrintFieldPropertiesMap.clear();
        Map<String, TreeSet<FreifeldDef>> mapFreifeldDef = new TreeMap<>();
        for(FreifeldDef ffd : serviceProvider.getFreifeldDefService().getAllFreifeldDef(context.user, context.buckr, true)) {
            // Creates a sorted set per rubric key on first use, ordered by FreifeldDefComparator.
            TreeSet<FreifeldDef> ffdSet = mapFreifeldDef.get(ffd.getRubrik());
            if(ffdSet == null)
                mapFreifeldDef.put(ffd.getRubrik(), ffdSet = new TreeSet<>(FreifeldDefComparator.getInstance()));
            ffdSet.add(ffd);
        }
        Map<Rubrik, TreeSet<FreifeldDef>> mapRubrik = new TreeMap<>(RubrikComparator.getInstance());
        // Grunddaten is not loaded from the rubric service; its rubric and field definitions are
        // created locally from the Buchungskreis parameters.
        mapRubrik.put(Methods.createGrunddatenRubrik(), Methods.createGrunddatenFreifeldDefs(dc.user.getBuckrParams()));
        for(Rubrik rubrik : serviceProvider.getRubrikService().getAllRubriken(context.user, context.buckr, true)) {
            // A rubric without any field definitions maps to null here.
            mapRubrik.put(rubrik, mapFreifeldDef.get(rubrik.getRubrik()));
        }
        // The names passed to the tree models are the same keys initProperties removes from
        // context.cache.
        context.availableFieldsTreeModel = new RubrikFreifeldDefTreeModel(context, "treAvailableFields");
        context.availableFieldsTreeModel.init(mapRubrik);
        context.usedFieldsTreeModel = new RubrikFreifeldDefTreeModel(context, "treUsedFields");
    }

    /**
     * The mode itself is set by setDocSelectionType; here only the dependent flags are refreshed.
     */
    public void docSelectionTypeChanged(ContextBerichtsDokumentAuswahl context) throws DatabaseException, ServiceException, IOException {
        initButtons(context);
    }

    /**
     * Bold marks the button whose attribute equals the current mode name, e.g. "PUBLIC" while in
     * public mode.
     */
    public Font getDocSelectionTypeButtonFont(ContextBerichtsDokumentAuswahl context, String attrib) {
        if(attrib.equals(context.docSelectionType.name()))
            return LookAndFeel.getInstance().getDefaultFontBold();
        else
            return LookAndFeel.getInstance().getDefaultFont();
    }

    public boolean isDocSelectionType(ContextBerichtsDokumentAuswahl context, String attrib) {
        return attrib.equals(context.docSelectionType.name());
    }

    /**
     * Only a true value switches the mode, so the deselect event of the other option has no
     * effect; valueOf throws IllegalArgumentException for a name that is not a DocSelectionType
     * constant.
     */
    public void setDocSelectionType(ContextBerichtsDokumentAuswahl context, String attrib, boolean value) {
        if(value)
            context.docSelectionType = DocSelectionType.valueOf(attrib);
    }

    /**
     * A missing title is shown as an empty string.
     */
    public String getTitle(DocumentTemplate documentTemplate) {
        return documentTemplate.getTitle() == null ? "" : documentTemplate.getTitle();
    }

    /**
     * Flattens a multi-line description into one line by putting a space after each part, e.g.
     * "a\nb" gives "a b " and "a\n" gives "a  ", because split with -1 keeps the trailing empty
     * part.
     */
    public String getDescription(DocumentTemplate document) {
        if(document.getDescription() != null) {
            StringBuilder sb = new StringBuilder(255);
            for (String s : document.getDescription().split("\n", -1)) {
                sb.append(s).append(" ");
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * A null date is shown as an empty string, anything else through Const.SDF_ddMMyyyyHHmmss.
     */
    public String getLastmodified(DocumentTemplate document) {
        return document.getLastmodified() == null ? "" : Const.SDF_ddMMyyyyHHmmss.format(document.getLastmodified());
    }

    /**
     * Only STANDARD templates use the plain font; every other document type, such as PRIVATE, is
     * shown in italics.
     */
    public Font getFont(DocumentTemplate document) {
        return document.getDoctype() == DocumentType.STANDARD ? FONT_NORMAL : FONT_KURSIV;
    }

    /**
     * Exact Class comparison on the property's declared type; these three tests select how a
     * property is presented.
     */
    public boolean isBoolean(DocumentProperty property) {
        return property.getType() == Boolean.class;
    }
    public boolean isString(DocumentProperty property) {
        return property.getType() == String.class;
    }
    public boolean isBigDecimal(DocumentProperty property) {
        return property.getType() == BigDecimal.class;
    }

    /**
     * Loads the properties of the newly selected public template from the service and applies them
     * to the field trees; with no selection the list is cleared, but print options and buttons are
     * still refreshed.
     */
    public void publicSelectedTemplateChanged(ContextBerichtsDokumentAuswahl context) throws DatabaseException, ServiceException {
        context.publicDocumentPropertyList = null;
        if(context.publicSelectedTemplate != null) {
            context.publicDocumentPropertyList = serviceProvider.getBerichtsDokumentService().getDocumentPropertyList(context.publicSelectedTemplate);
            initProperties(context, context.publicDocumentPropertyList);
        }
        // Print options are reloaded after the properties, since initButtons reads both the
        // property list and the options selection.
        initPrintOptions(context);
        initButtons(context);
    }

    /**
     * Same as the public handler, but the properties are read from the private .docx file itself
     * with Apache POI.
     */
    public void privateSelectedTemplateChanged(ContextBerichtsDokumentAuswahl context) throws DatabaseException, ServiceException, InvalidFormatException, IOException {
        context.privateDocumentPropertyList = null;
        if(context.privateSelectedTemplate != null) {
            File file = new File(context.privateSelectedTemplate.getFilename());
            // The whole file is read into memory first, so the package is opened from a byte
            // stream and not from the file.
            byte[] fileData = Files.readAllBytes(file.toPath());
            // Set to an empty list before parsing: if opening the package fails, the exception
            // propagates and the list stays empty instead of null.
            context.privateDocumentPropertyList = new ArrayList<>();
            try (InputStream is = new ByteArrayInputStream(fileData)) {
                ZipSecureFile.setMinInflateRatio(0.0);
                OPCPackage opcPackage = OPCPackage.open(is);
                XWPFDocument doc = new XWPFDocument(opcPackage);
                try {
                    // The callback passed to the reader does nothing; only the returned property
                    // list is used.
                    context.privateDocumentPropertyList = new DocumentPropReader().processDocument(doc.getBodyElements(), (k, v) -> {});
                } finally {
                    doc.close();
                }
            }
            // initProperties runs only when a template is selected; without a selection the list
            // stays null.
            initProperties(context, context.privateDocumentPropertyList);
        }
        initPrintOptions(context);
        initButtons(context);
    }

    private String getSimpleFieldName(String fieldname) {
        // The limit of 2 splits only at the first "|", so further "|" remain in the second part.
        String[] ss = fieldname.split("\\|", 2);
        String result;
        if(ss.length == 2) {
            result = ss[1];
        }
        else {
            result = ss[0];
        }
        if(!result.startsWith("@"))
            result = "#" + result;
        return result;
    }

    /**
     * Applies template properties: null values are replaced by defaults in the list entries
     * themselves, FELDER lists fields to move into the used tree and mark mandatory, and without
     * FELDER every field is added unless FELDAUSWAHL is true. The tree caches are cleared at the
     * end in every case.
     */
    private void initProperties(ContextBerichtsDokumentAuswahl context, List<DocumentProperty> documentPropertyList) {
        if(documentPropertyList != null) {
            // Stays false when the template has no Boolean FELDAUSWAHL property.
            Boolean feldauswahl = false;
            List<String> felder = new ArrayList<>();
            for(DocumentProperty dp : documentPropertyList) {
                // Writes the default into the shared DocumentProperty, so later readers such as
                // initButtons and createDocument see the default value.
                if(dp.getValue() == null) {
                    dp.setValue(dp.getDefaultValue());
                }
                if(dp.getName().equalsIgnoreCase("FELDAUSWAHL") && dp.getType() == Boolean.class) {
                    feldauswahl = (Boolean) dp.getValue();
                }
                else
                if(dp.getName().equalsIgnoreCase("FELDER") && dp.getType() == String.class && dp.getValue() != null) {
                    // Split with -1 keeps empty entries and nothing is trimmed: "#a,,#b" yields
                    // "#a", "" and "#b", and in "#a, #b" the second entry " #b" matches no field.
                    felder.addAll(Arrays.asList(((String) dp.getValue()).split(",", -1)));
                }
            }
            if(felder != null && !felder.isEmpty()) {
                // Only the field paths whose normalised key appears in FELDER are moved;
                // everything else stays in the available tree.
                List<TreePath> tpList = context.availableFieldsTreeModel.getFreifeldPaths();
                tpList.removeIf(tp -> {
                    String key = DefaultStringConverter.getInstance().getTechKey(((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject());
                    return !felder.contains(getSimpleFieldName(key));
                });
                moveTreeSelection(context, tpList.toArray(new TreePath[0]), context.usedFieldsTreeModel);
                // The mandatory flag is reset on all entries first, so fields required by a
                // previously selected template lose that state.
                context.usedFieldsPrintFieldPropertiesMap.values().forEach(pfp -> pfp.setMandatory(false));
                List<String> usedFieldNames = new ArrayList<>();
                // Walks every field now in the used tree, including ones the user added earlier;
                // only those listed in FELDER become mandatory, and moveTreeSelection will not
                // move them back.
                context.usedFieldsTreeModel.getFreifeldPaths().forEach(tp -> {
                    String key = DefaultStringConverter.getInstance().getTechKey(((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject());
                    usedFieldNames.add(key);
                    PrintFieldProperties pfp = context.usedFieldsPrintFieldPropertiesMap.get(key);
                    if(felder.contains(getSimpleFieldName(key))) {
                        if(pfp == null) {
                            context.usedFieldsPrintFieldPropertiesMap.put(key, pfp = new PrintFieldProperties());
                        }
                        pfp.setMandatory(true);
                    }
                });
                // Removes properties of fields that are no longer in the used tree, so the map and
                // the tree agree.
                context.usedFieldsPrintFieldPropertiesMap.keySet().removeIf(k -> !usedFieldNames.contains(k));
                // Both models are reloaded because moveTreeSelection changes the nodes directly.
                context.availableFieldsTreeModel.reload();
                context.usedFieldsTreeModel.reload();
            }
            else {
                // With FELDAUSWAHL true and no FELDER the trees are left as they are, so the user
                // chooses fields manually.
                if(!feldauswahl) {
                    addAllFields(context);
                }
            }
        }
        // Removing the two cache entries makes the trees be read again from their models.
        context.cache.remove("treAvailableFields");
        context.cache.remove("treUsedFields");
    }

    /**
     * Generates a document from the template of the active mode; for inventories the field, sort
     * and group settings are packed into context.param first, then the file name is chosen and
     * createDokument runs under a progress bar.
     */
    public void exec(ContextBerichtsDokumentAuswahl context) throws IOException, DatabaseException, ServiceValidationException {
        DocumentTemplate docTemplate;
        List<DocumentProperty> propertyList;

        if(context.docSelectionType == DocSelectionType.PUBLIC) {
            docTemplate = context.publicSelectedTemplate;
            propertyList = context.publicDocumentPropertyList;
        }
        else {
            docTemplate = context.privateSelectedTemplate;
            propertyList = context.privateDocumentPropertyList;
        }

        if(docTemplate != null) {
            // Only inventory documents use slots 1 to 5; other categories pass param as set up in
            // onInitContext.
            if(context.docCat == DocumentCategory.INV) {
                // Fields are keyed by their FreifeldDef name in sorted order, and the value is the
                // properties entry under the technical key, which is null for a field without
                // properties.
                Map<String, PrintFieldProperties> fields = new TreeMap<>();
                context.usedFieldsTreeModel.getFreifeldPaths().forEach(tp -> {
                    Object o = tp.getLastPathComponent();
                    if (o instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode lpc = (DefaultMutableTreeNode) o;
                        if (lpc.getUserObject() instanceof FreifeldDef) {
                            FreifeldDef ffd = (FreifeldDef) lpc.getUserObject();
                            String key = DefaultStringConverter.getInstance().getTechKey(ffd);
                            fields.put(ffd.getName(), context.usedFieldsPrintFieldPropertiesMap.get(key));
                        }
                    }
                });
                // Values are taken in slot order, and the null of the trailing empty slot is
                // dropped.
                List<String> sortList = new ArrayList<>(context.selectedSortMap.values());
                sortList.removeIf(s -> s == null);
                List<String> gwList = new ArrayList<>();
                // The group-change list is the first maxGwIdx+1 sort fields: sort fields gebaeude,
                // etage, raum with maxGwIdx 1 give gebaeude, etage.
                if(context.maxGwIdx != null) {
                    for(int i=0; i < sortList.size() && i <= context.maxGwIdx; i++) {
                        gwList.add(sortList.get(i));
                    }
                }
                // "nummer" is appended to the sort list only, as a final sort key after all chosen
                // fields; it is never a group change.
                sortList.add("nummer");
                context.param[1] = fields;
                context.param[2] = sortList;
                context.param[3] = gwList;
                context.param[4] = context.nurgefuelltefelder;
                context.param[5] = context.mitallghist;
            }

            // Non-word characters are removed from the template name, then mandant, Buchungskreis
            // and a timestamp are appended, e.g. "Inventar Liste (A)" with mandant 01 and buckr A
            // gives "InventarListeA-01-A-" plus the timestamp.
            String defaultFileName = docTemplate.getName().trim().replaceAll("\\W", "") +
                    "-" + context.buckr.getMandant() + "-" + context.buckr.getBuckr() + "-" + Const.SDF_yyyyMMddHHmmss.format(new Date());
            String fileName;
            // The save dialog returns null when cancelled, and then nothing is generated.
            if(context.saveDoc) {
                fileName = Methods2.showExportFileOpenDialog(context, context.user, "Dokument erstellen", null,
                        "Erstellen", defaultFileName, "docx", true, false, null);
            }
            else {
                // Without saving, the file goes to the temporary directory and is deleted when the
                // JVM exits.
                fileName = Const.TMPDIR.getAbsolutePath() + "/" + defaultFileName + ".docx";
            }
            if(fileName != null) {
                // The progress bar is given this controller, the method name createDokument and
                // its four arguments in the order createDokument reads them.
                B2ProgressBar pbar = new B2ProgressBar("Dokument erstellen", this, "createDokument",
                        new Object[]{context, docTemplate, propertyList, fileName});
                pbar.start();
                // Checked in order: cancellation, then a returned message (createDokument returns
                // null on success), then an exception the progress bar caught.
                if (pbar.isCancelled()) {
                    context.getWindow().setStatusText("Vorgang abgebrochen.");
                    return;
                }
                if (pbar.getResult() != null) {
                    context.getWindow().setStatusText((String) pbar.getResult());
                    return;
                }
                if (pbar.getLastException() != null) {
                    context.getWindow().setStatusText(pbar.getLastException().getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Runs under the progress bar; returns null when no exception escaped and a status message
     * otherwise. Errors collected in the DocumentResult do not go into the return value; they are
     * shown in a separate error dialog.
     */
    public String createDokument(B2ProgressBar sender, Object[] params) {
        // Set again here because this method runs independently of any earlier template-selection
        // handler.
        ZipSecureFile.setMinInflateRatio(0.0);

        ContextBerichtsDokumentAuswahl context = (ContextBerichtsDokumentAuswahl)params[0];
        DocumentTemplate docTemplate = (DocumentTemplate)params[1];
        List<DocumentProperty> propertyList = (List<DocumentProperty>)params[2];
        String fileName = (String)params[3];
        String result = null;

        try {
            // All private templates are loaded up front, keyed by uppercase name, so includes can
            // be resolved by name during processing without disk access.
            Map<String, byte[]> privateDocumentTemplates = getAllPrivateDocTemplates(context);
            // createDocument catches everything itself, so problems reach this method as entries
            // in the result's error map.
            DocumentResult docResult = createDocument(context.user, context.buckr, docTemplate,
                    privateDocumentTemplates, propertyList, context.param);
            // Only when document bytes were produced is the file written and opened; the temp-file
            // case is registered for deletion after it has been opened.
            if(docResult.getDocumentData() != null) {
                try (FileOutputStream fos = new FileOutputStream(fileName)) {
                    fos.write(docResult.getDocumentData());
                }
                context.getWindow().setStatusText("Datei " + fileName + " erstellt.");
                Methods.openDocument(fileName);
                if(!context.saveDoc) {
                    new File(fileName).deleteOnExit();
                }
            }
            else {
                // No bytes means the template could not be resolved or processing failed; the
                // error is recorded under "DOK", the same key createDocument uses.
                docResult.putError("DOK", new RuntimeException("Keine Daten vorhanden."));
            }
            if(docResult.getErrors().size() > 0) {
                // Resets the status line to the dialog caption, replacing the "created" message
                // set above.
                context.getWindow().setStatusText(context.getCaption());

                // The error map is inverted to message → key: a null message becomes "NULL", for
                // equal messages the first key is kept, and LinkedHashMap keeps the original
                // order. Example: A→"x", B→"x" gives only "x"→A.
                context.exception = new ServiceException("Fehler bei Dokumenterstellung.",
                        docResult.getErrors().entrySet().stream().collect(Collectors.toMap(
                                e -> Optional.ofNullable(e.getValue().getMessage()).orElse("NULL"),
                                Map.Entry::getKey,
                                (k1, k2) -> k1,
                                LinkedHashMap::new)));
                // The error dialog reads context.exception, which is set just above.
                context.getWindow().pushContext(new ContextFehler());
                // Full stack traces are written only when the protocol shows INFO; each error gets
                // a banner numbered from 1.
                if(B2Protocol.getInstance().showLevel(Level.INFO)) {
                    int count = 1;
                    for(Throwable t : docResult.getErrors().values()) {
                        B2Protocol.getInstance().severe("#");
                        B2Protocol.getInstance().severe("#");
                        B2Protocol.getInstance().severe("###################### FEHLER " + count++ + " #############################");
                        B2Protocol.getInstance().severe("#");
                        B2Protocol.getInstance().error(t);
                    }
                }
            }
        }
        catch (Exception e) {
            if(B2Protocol.getInstance().showLevel(Level.INFO)) {
                B2Protocol.getInstance().error(e);
            }
            // The message comes from the cause B2Utils.getCause finds, not from the wrapping
            // exception.
            result = "Bei der Erstellung des Dokuments ist ein Fehler aufgetreten: " + B2Utils.getCause(e).getMessage();
        }
        return result;
    }

    /**
     * Copies the selected public template into the private directory as name.docx, asking before
     * overwriting; null data raises a RuntimeException and write errors become
     * ServiceValidationException.
     */
    public void copyDokument(ContextBerichtsDokumentAuswahl context) throws ServiceException, IOException {
        if(context.publicSelectedTemplate != null) {
            // The target file is named after the template name, not the server-side file name.
            String fileName = context.userDocPath + File.separator + context.publicSelectedTemplate.getName() + ".docx";
            if(fileName != null) {
                if(new File(fileName).exists()) {
                    int mr = JOptionPane.showConfirmDialog(context.getController().getWindow(context).getContainer(),
                            "Die Druckvorlage exisistiert bereits.\n\nÜberschreiben?\n",
                            "Druckvorlage kopieren",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if(mr != JOptionPane.OK_OPTION) {
                        context.getWindow().setStatusText("Vorgang abgebrochen.");
                        return;
                    }
                }
                // Data is fetched only after the overwrite question, so cancelling costs no
                // service call.
                byte[] result = serviceProvider.getBerichtsDokumentService().getDocumentTemplateData(context.publicSelectedTemplate);
                if(result == null)
                    throw new RuntimeException("Keine Daten vorhanden.");

                try(OutputStream os = new FileOutputStream(fileName)) {
                    os.write(result);
                }
                catch(IOException e) {
                    throw new ServiceValidationException(e.getMessage(), e);
                }
                // The private table is rebuilt so the new copy appears.
                initModel(context);
                context.getWindow().setStatusText("Datei " + fileName + " gespeichert.");
            }
        }
    }

    /**
     * Reads every private template file completely; keys are uppercase names, so lookups ignore
     * case and names differing only in case collide, the later one replacing the earlier. Any
     * unreadable file throws and aborts the whole generation.
     */
    private Map<String, byte[]> getAllPrivateDocTemplates(ContextBerichtsDokumentAuswahl context) throws IOException {
        Map<String, byte[]> result = new HashMap<>();
        for(DocumentTemplate dt : context.privateTableModel.rowValues()) {
            File file = new File(dt.getFilename());
            byte[] fileData = Files.readAllBytes(file.toPath());
            result.put(dt.getName().toUpperCase(), fileData);
        }
        return result;
    }

    /**
     * Publishes the selected private template: checks its size against free heap, refreshes
     * metadata from the file, adds size and signature, asks before replacing an existing public
     * template of the same name, then inserts it and adds it to the public table.
     */
    public void pubDokument(ContextBerichtsDokumentAuswahl context) throws FileNotFoundException, IOException, NoSuchAlgorithmException, ServiceException {
        File file = new File(context.privateSelectedTemplate.getFilename());
        if(file.exists()) {
            // Estimated free heap is 80% of max − total + free. Example: max 1024 MB, total 512
            // MB, free 100 MB give 612 MB × 0.8 ≈ 489.6 MB; larger files are rejected and the
            // message shows 489 MB.
            long availMem = (long)((Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()+Runtime.getRuntime().freeMemory()) * 0.8);
            if(file.length() > availMem) {
                throw new ServiceValidationException("Das Dokument ist zu groß. Maximale Größe: " + availMem/(1024*1024) + " MB.");
            }
            // The private template is cloned, so its row in the private table keeps its original
            // values.
            DocumentTemplate dt = PojoHelper.createPojoClone(context.privateSelectedTemplate);
            try(FileInputStream fis = new FileInputStream(file)) {
                Methods2.initDocumentTemplate(fis, dt);
            }
            // The file is read again for the bytes sent to the service; size and signature are
            // derived from these bytes.
            byte[] fileData = Files.readAllBytes(file.toPath());
            dt.setFilename(file.getAbsolutePath());
            dt.setFilesize((long)fileData.length);
            dt.setSignature(Methods2.createSignature(fileData));

            // Public templates are looked up by Buchungskreis and name, so a private template
            // replaces a public one with the same name.
            DocumentTemplate publicDt = serviceProvider.getBerichtsDokumentService().getDocumentTemplate(context.buckr, dt.getName());
            if(publicDt != null) {
                int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
                        "Die Druckvorlage \"" + dt.getName() + "\" existiert bereits. \nSoll die öffentliche Vorlage überschrieben werden?",
                        "Druckvorlage überschreiben?",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                // On Yes the old public template is deleted on the server and removed from the
                // table before the insert below.
                if(rc == JOptionPane.YES_OPTION) {
                    serviceProvider.getBerichtsDokumentService().deleteDocumentTemplate(publicDt);
                    context.publicTableModel.removeRowValue(publicDt);
                }
            }
            // The object returned by the service is the one shown in the public table.
            dt = serviceProvider.getBerichtsDokumentService().insertDocumentTemplate(dt, fileData);
            context.publicTableModel.addRowValue(dt);
            context.getWindow().setStatusText("Druckvorlage \"" + dt.getName() + "\" veröffentlicht.");
        }
        else {
            throw new ServiceValidationException("Datei " + file.getAbsolutePath() + " existiert nicht.", "filepath");
        }
    }

    /**
     * Asks for a name and creates name.docx in the private directory: an empty document with the
     * user as creator when nothing is selected, otherwise a copy of the selected template. The
     * file is then opened for editing and the private table reloaded.
     */
    public void addDokument(ContextBerichtsDokumentAuswahl context) throws DatabaseException, ServiceException, IOException {
        String docTemplateName = (String)JOptionPane.showInputDialog(context.getWindow().getDesktopPane(), "Berichtsname:", "Neue Druckvorlage",
                JOptionPane.PLAIN_MESSAGE, null, null, null);
        // A cancelled input dialog returns null and nothing happens.
        if(docTemplateName != null) {
            try {
                String fileName = context.userDocPath + File.separator + docTemplateName + ".docx";
                // Existing files are never overwritten here; the exception is wrapped again by the
                // catch below.
                if(new File(fileName).exists()) {
                    throw new RuntimeException("Druckvorlage \"" + docTemplateName + "\" existiert bereits.");
                }
                // Without a private selection, a new empty document is written first and its
                // package properties edited afterwards.
                if(context.privateSelectedTemplate == null) {
                    XWPFDocument document = new XWPFDocument();
                    try(OutputStream is = new FileOutputStream(fileName)) {
                        document.write(is);
                    }
                    finally {
                         document.close();
                    }
                    ZipSecureFile.setMinInflateRatio(0.0);
                    // Opened from a path, POI's package is writable, and close() writes the
                    // changed creator property back to the file.
                    OPCPackage opc = OPCPackage.open(fileName);
                    try {
                        PackageProperties pp = opc.getPackageProperties();
                        pp.setCreatorProperty(context.user.getName());
                    }
                    catch(Exception e) {
                        // If setting the property fails, the newly created file is removed before
                        // the exception propagates.
                        new File(fileName).delete();
                        throw e;
                    }
                    finally {
                        opc.close();
                    }
                }
                else {
                    B2Utils.copyFile(context.privateSelectedTemplate.getFilename(), fileName);
                }
                // The new file is opened in the system viewer for editing.
                Methods.openDocument(fileName);

                // The selection is cleared before the table reload, since the selected object will
                // not be among the newly scanned rows.
                context.privateSelectedTemplate = null;
                privateSelectedTemplateChanged(context);
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
            // Runs only after the try block succeeded; any failure above ends in the
            // RuntimeException instead.
            initModel(context);
            initButtons(context);
        }
    }

    /**
     * Opens the private file for external editing; the edits are read the next time the template
     * is selected, because privateSelectedTemplateChanged reads the file again.
     */
    public void updDokument(ContextBerichtsDokumentAuswahl context) {
        if(context.privateSelectedTemplate != null) {
            Methods.openDocument(context.privateSelectedTemplate.getFilename());
        }
    }

    /**
     * Deletes the selected private template after confirmation and selects a neighbouring row in
     * the reloaded table.
     */
    public void delDokument(ContextBerichtsDokumentAuswahl context) throws DatabaseException, ServiceException, IOException, InvalidFormatException {
        if(context.privateSelectedTemplate != null) {
            int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
                    "Soll die Druckvorlage \"" + context.privateSelectedTemplate.getName() + "\" wirklich gelöscht werden?",
                    "Druckvorlage löschen?",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if(rc == JOptionPane.YES_OPTION) {
                // The path is rebuilt from userDocPath and name; a failed delete throws and leaves
                // table and selection unchanged.
                if(!new File(context.userDocPath + File.separator + context.privateSelectedTemplate.getName() + ".docx").delete()) {
                    throw new ServiceException("Druckvorlage \"" + context.privateSelectedTemplate.getName() + "\" konnte nicht gelöscht werden.");
                }
                // The row index is taken before the reload, since initModel replaces the table
                // model.
                int idx = context.privateTableModel.getRowIndexFrom(context.privateSelectedTemplate) - 1;
                initModel(context);
                // The index before the deleted row is clamped to 0 and rowCount−1, e.g. deleting
                // row 3 selects row 2, deleting row 0 selects the new row 0, and an empty table
                // gives −1 and no selection.
                if(idx < 0)
                    idx = 0;
                if(idx >= context.privateTableModel.getRowCount())
                    idx = context.privateTableModel.getRowCount() - 1;

                // privateSelectedTemplateChanged then loads the properties of the newly selected
                // row, or clears them.
                context.privateSelectedTemplate = idx < 0 ? null : context.privateTableModel.getRowValue(idx);
                privateSelectedTemplateChanged(context);
                initButtons(context);
            }
        }
    }

    /**
     * Renames the selected private file to the entered name in userDocPath, updates name and path
     * on the selected object, and reloads the table.
     */
    public void renDokument(ContextBerichtsDokumentAuswahl context) throws DatabaseException, ServiceException, IOException {
        if(context.privateSelectedTemplate != null) {
            // The input field is prefilled with the current name; cancel returns null.
            String docTemplateName = (String)JOptionPane.showInputDialog(context.getWindow().getDesktopPane(), "Neuer Berichtsname:", "Druckvorlage umbenennen",
                    JOptionPane.PLAIN_MESSAGE, null, null, context.privateSelectedTemplate.getName());
            if(docTemplateName != null) {
                String newFileName = context.userDocPath + File.separator + docTemplateName + ".docx";
                File file = new File(context.privateSelectedTemplate.getFilename());
                // renameTo reports failure as false; a RuntimeException is thrown then and nothing
                // else changes.
                if(!file.renameTo(new File(newFileName))) {
                    throw new RuntimeException("Druckvorlage konnte nicht umbenannt werden.");
                }
                context.privateSelectedTemplate.setName(docTemplateName);
                context.privateSelectedTemplate.setFilename(newFileName);
                initModel(context);
                initButtons(context);
            }
        }
    }

    /**
     * Imports a .docx chosen by the user into the private directory under its own file name,
     * asking before overwriting.
     */
    public void lodDokument(ContextBerichtsDokumentAuswahl context) throws DatabaseException, ServiceException, IOException {
        String srcFileName = Methods2.showImportFileOpenDialog(context, context.user, "Druckvorlage laden", "Laden", "docx", true, null);
        if(srcFileName != null) {
            File srcFile = new File(srcFileName);
            if(!srcFile.exists()) {
                context.getWindow().setStatusText("Datei " + srcFile.toString() + " existiert nicht.");
                return;
            }
            // The source file name is kept unchanged in the private directory.
            String dstFileName = context.userDocPath + File.separator + srcFile.getName();
            File dstFile = new File(dstFileName);
            if(dstFile.exists()) {
                int mr = JOptionPane.showConfirmDialog(context.getController().getWindow(context).getContainer(),
                        "Die Druckvorlage exisistiert bereits.\n\nÜberschreiben?\n",
                        "Druckvorlage laden",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if(mr != JOptionPane.OK_OPTION) {
                    context.getWindow().setStatusText("Vorgang abgebrochen.");
                    return;
                }
            }
            // The table is reloaded only if copyFile reports success.
            if(B2Utils.copyFile(srcFile.getAbsolutePath(), dstFile.getAbsolutePath())) {
                initModel(context);
                initButtons(context);
                context.getWindow().setStatusText("Druckvorlage geladen.");
            }
            else {
                context.getWindow().setStatusText("Druckvorlage konnte nicht geladen werden.");
            }
        }
    }

    /**
     * Applies saved print options: used fields are reset, fields and their properties restored
     * from JSON, sort slots rebuilt, group index and flags taken over, and the template properties
     * applied again. A null selection does nothing.
     */
    public void selectedPrintOptionsChanged(ContextBerichtsDokumentAuswahl context) {
        if(context.selectedPrintOptions != null) {
            // Moves all non-mandatory fields back to the available tree before the saved set is
            // applied.
            delAllFields(context);
            // fieldsandhist holds a JSON map from technical field key to its properties; only
            // non-empty strings are applied.
            if(context.selectedPrintOptions.getFieldsandhist() != null && !context.selectedPrintOptions.getFieldsandhist().isEmpty()) {
                context.usedFieldsPrintFieldPropertiesMap.clear();
                context.usedFieldsPrintFieldPropertiesMap.putAll(PojoHelper.deserializeJSON2Object(Map.class, context.selectedPrintOptions.getFieldsandhist()));
                // The available field paths whose key appears in the restored map are moved into
                // the used tree.
                List<TreePath> tpList = context.availableFieldsTreeModel.getFreifeldPaths();
                tpList.removeIf(tp -> !context.usedFieldsPrintFieldPropertiesMap.containsKey(DefaultStringConverter.getInstance().getTechKey(((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject())));
                moveTreeSelection(context, tpList.toArray(new TreePath[0]), context.usedFieldsTreeModel);
            }
            context.availableFieldsTreeModel.reload();
            context.usedFieldsTreeModel.reload();
            // The sort slots are rebuilt only when saved sort fields exist; otherwise the current
            // slots stay.
            if(context.selectedPrintOptions.getSortfields() != null && !context.selectedPrintOptions.getSortfields().isEmpty()) {
                context.selectedSortMap.clear();
                context.availableSortMap.clear();
                // Each entry maps a slot index, read from its string form, to a field key, e.g.
                // {"0":"gebaeude","1":"etage"}.
                for(Map.Entry<?, ?> entry : ((Map<?, ?>) PojoHelper.deserializeJSON2Object(Map.class, context.selectedPrintOptions.getSortfields())).entrySet()) {
                    // Before each put a new empty slot with fitting choices is appended, and the
                    // put then fills it. Trace for the example: slot 0 gets all fields and is set
                    // to gebaeude, slot 1 then offers etage and is set to etage.
                    initAvailableSortAndGroupMap(context);
                    context.selectedSortMap.put(Integer.valueOf(String.valueOf(entry.getKey())), String.valueOf(entry.getValue()));
                }
            }
            // Without a saved value the current group index is kept.
            if(context.selectedPrintOptions.getMaxgwidx() != null) {
                context.maxGwIdx = context.selectedPrintOptions.getMaxgwidx();
            }
            // Missing flags count as false.
            context.mitallghist = Optional.ofNullable(context.selectedPrintOptions.getMitallghist()).orElse(false);
            context.nurgefuelltefelder = Optional.ofNullable(context.selectedPrintOptions.getNurgefuelltefelder()).orElse(false);
            List<DocumentProperty> documentPropertyList = null;
            if(context.docSelectionType == DocSelectionType.PUBLIC)
                documentPropertyList = context.publicDocumentPropertyList;
            else
            if(context.docSelectionType == DocSelectionType.PRIVATE)
                documentPropertyList = context.privateDocumentPropertyList;
            // Applying the template properties last marks the template's FELDER as mandatory again
            // and adds them if the saved set lacked them.
            initProperties(context, documentPropertyList);
            initButtons(context);
        }
    }

    /**
     * The page name compared against is one of the TP_ constants.
     */
    public boolean isPageActive(ContextBerichtsDokumentAuswahl context, String s) {
        return context.selectedPage.equals(s);
    }

    public String getSelectedPage(ContextBerichtsDokumentAuswahl context) {
        return context.selectedPage;
    }

    /**
     * Matching is by substring, so any value containing "Optionen" selects the options page; an
     * unknown value sets null.
     */
    public void setSelectedPage(ContextBerichtsDokumentAuswahl context, String value) {
        if(value.contains(TP_OPTIONEN))
            context.selectedPage = TP_OPTIONEN;
        else if(value.contains(TP_FELDAUSWAHL))
            context.selectedPage = TP_FELDAUSWAHL;
        else
            context.selectedPage = null;
    }

    /**
     * Returns the include file of the current page, or null when no page is selected.
     */
    public String getIncludeFile(ContextBerichtsDokumentAuswahl context) {
        return context.pageList.get(context.selectedPage);
    }

    public void pageChanged(ContextBerichtsDokumentAuswahl context) {
        initButtons(context);
    }

    /**
     * Moves tree nodes between the two field trees. A rubric node is resolved to its field nodes;
     * each field is attached under the rubric of the same user object in the target tree, which is
     * created if missing. Properties are created when moving into the used tree and removed when
     * moving out.
     */
    private void moveTreeSelection(ContextBerichtsDokumentAuswahl context, TreePath[] sourceSelectionPaths, RubrikFreifeldDefTreeModel targetModel) {
        for(TreePath tp : sourceSelectionPaths) {
            DefaultMutableTreeNode sourceNode = (DefaultMutableTreeNode)tp.getLastPathComponent();
            if(sourceNode.getUserObject() instanceof Rubrik) {
                // Child paths are collected first, so that moving a child does not change the list
                // being iterated.
                List<TreePath> tpList = new ArrayList<>();
                Enumeration<?> e = sourceNode.children();
                while(e.hasMoreElements()) {
                    DefaultMutableTreeNode freifeldDefNode = (DefaultMutableTreeNode)e.nextElement();
                    tpList.add(new TreePath(freifeldDefNode.getPath()));
                }
                moveTreeSelection(context, tpList.toArray(new TreePath[0]), targetModel);
            }
            else
            if(sourceNode.getUserObject() instanceof FreifeldDef) {
                // The target rubric is found by equals on the user object of the source node's
                // parent.
                DefaultMutableTreeNode parent = null;
                // A newly created target rubric is appended after the existing rubrics of the
                // root.
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) targetModel.getRoot();
                Enumeration<?> e = root.children();
                while(e.hasMoreElements()) {
                    DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)e.nextElement();
                    if(childNode.getUserObject().equals(((DefaultMutableTreeNode)sourceNode.getParent()).getUserObject())) {
                        parent = childNode;
                        break;
                    }
                }
                if(parent == null) {
                    parent = new DefaultMutableTreeNode(((DefaultMutableTreeNode)sourceNode.getParent()).getUserObject());
                    root.add(parent);
                }
                // Remembered before add, because adding the node to a new parent detaches it from
                // the old one.
                TreeNode sourceParent = sourceNode.getParent();

                // The technical key links a field node to its entry in
                // usedFieldsPrintFieldPropertiesMap.
                String key = DefaultStringConverter.getInstance().getTechKey(sourceNode.getUserObject());
                PrintFieldProperties pfp;
                // mandatory fields stay in the list of used fields
                if(targetModel == context.availableFieldsTreeModel &&
                   (pfp = context.usedFieldsPrintFieldPropertiesMap.get(key)) != null &&
                    Optional.ofNullable(pfp.isMandatory()).orElse(false)) {
                    // Skipped fields stay in the used tree and keep their properties.
                    continue;
                }
                // DefaultMutableTreeNode.add removes the node from its previous parent, which is
                // what makes this a move.
                parent.add(sourceNode);

                // A rubric left without fields is removed from the source tree, e.g. moving both
                // fields of a two-field rubric removes the rubric on the second move.
                if(sourceParent.getChildCount() == 0) {
                    ((DefaultMutableTreeNode)sourceParent).removeFromParent();
                }
                // Existing properties are kept when a field enters the used tree, so history flags
                // survive a move.
                if(targetModel == context.usedFieldsTreeModel){
                    pfp = context.usedFieldsPrintFieldPropertiesMap.get(key);
                    if(pfp == null) {
                        context.usedFieldsPrintFieldPropertiesMap.put(key, pfp = new PrintFieldProperties());
                    }
                }
                else
                if(targetModel == context.availableFieldsTreeModel) {
                    // Properties are discarded when a field leaves the used tree.
                    context.usedFieldsPrintFieldPropertiesMap.remove(key);
                }
            }
        }
    }

    /**
     * Moves the selected available paths into the used tree; both models are reloaded because
     * their nodes were changed directly.
     */
    public void addField(ContextBerichtsDokumentAuswahl context) {
        moveTreeSelection(context, context.availableFieldsTreeSelectionModel.getSelectionPaths(), context.usedFieldsTreeModel);
        context.availableFieldsTreeModel.reload();
        context.usedFieldsTreeModel.reload();
        initButtons(context);
    }

    /**
     * Selects every rubric path, and the recursion in moveTreeSelection then moves every field
     * under them.
     */
    public void addAllFields(ContextBerichtsDokumentAuswahl context) {
        context.availableFieldsTreeSelectionModel.setSelectionPaths(context.availableFieldsTreeModel.getRubrikPaths().toArray(new TreePath[0]));
        addField(context);
    }

    /**
     * Moves the selected used fields back; mandatory fields stay in the used tree.
     */
    public void delField(ContextBerichtsDokumentAuswahl context) {
        moveTreeSelection(context, context.usedFieldsTreeSelectionModel.getSelectionPaths(), context.availableFieldsTreeModel);
        context.availableFieldsTreeModel.reload();
        context.usedFieldsTreeModel.reload();
        initButtons(context);
    }

    /**
     * Selects every rubric in the used tree and removes everything except mandatory fields.
     */
    public void delAllFields(ContextBerichtsDokumentAuswahl context) {
        context.usedFieldsTreeSelectionModel.setSelectionPaths(context.usedFieldsTreeModel.getRubrikPaths().toArray(new TreePath[0]));
        delField(context);
    }

    /**
     * Only the button states depend on the tree selection.
     */
    public void availableFieldSelected(ContextBerichtsDokumentAuswahl context) {
        initButtons(context);
    }

    public void usedFieldSelected(ContextBerichtsDokumentAuswahl context) {
        initButtons(context);
    }

    /**
     * Saving and deleting open the same child dialog; the outcome comes back through
     * onUpdateContext with the action code "!save" or "!delete".
     */
    public void savePrintOptions(ContextBerichtsDokumentAuswahl context) {
        context.getWindow().pushContext(new ContextSelectPrintOptions());
    }

    public void deletePrintOptions(ContextBerichtsDokumentAuswahl context) {
        context.getWindow().pushContext(new ContextSelectPrintOptions());
    }

    /**
     * True only when every selected field, including all fields under selected rubrics, has
     * mitHistorie set to true; false while the button is disabled, so the helper is called with a
     * non-empty selection.
     */
    public boolean isMitHistorie(ContextBerichtsDokumentAuswahl context) {
        if(context.isBtnMitHistorieEnabled)
            return isHistorieTreeSelection(context, context.usedFieldsTreeSelectionModel.getSelectionPaths(), context.usedFieldsTreeModel);
        return false;
    }
    public void setMitHistorie(ContextBerichtsDokumentAuswahl context, boolean value) {
    }

    /**
     * Toggles for the whole selection: if one selected field lacks history, all get it; if all
     * have it, all lose it. Example: two selected fields, one with history, results in both with
     * history.
     */
    public void toggleHistorie(ContextBerichtsDokumentAuswahl context) {
        setHistorieTreeSelection(context, context.usedFieldsTreeSelectionModel.getSelectionPaths(), context.usedFieldsTreeModel, !isMitHistorie(context));
        initButtons(context);
    }

    /**
     * Recurses into rubrics and sets mitHistorie on each field, creating properties where none
     * exist yet.
     */
    private void setHistorieTreeSelection(ContextBerichtsDokumentAuswahl context, TreePath[] selectionPaths, RubrikFreifeldDefTreeModel targetModel, boolean value) {
        for(TreePath tp : selectionPaths) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
            if(node.getUserObject() instanceof Rubrik) {
                Enumeration<?> e = node.children();
                while(e.hasMoreElements()) {
                    setHistorieTreeSelection(context, new TreePath[]{new TreePath(e.nextElement())}, targetModel, value);
                }
            }
            else
            if(node.getUserObject() instanceof FreifeldDef) {
                // Properties are keyed by the technical key, the same key moveTreeSelection uses.
                String key = DefaultStringConverter.getInstance().getTechKey(node.getUserObject());
                PrintFieldProperties pfp = context.usedFieldsPrintFieldPropertiesMap.get(key);
                if(pfp == null) {
                    context.usedFieldsPrintFieldPropertiesMap.put(key, pfp = new PrintFieldProperties());
                }
                pfp.setMitHistorie(value);
            }
        }
    }

    /**
     * Short-circuits with false at the first field without history; rubrics are checked through
     * all their children.
     */
    private boolean isHistorieTreeSelection(ContextBerichtsDokumentAuswahl context, TreePath[] selectionPaths, RubrikFreifeldDefTreeModel targetModel) {
        for(TreePath tp : selectionPaths) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
            if(node.getUserObject() instanceof Rubrik) {
                Enumeration<?> e = node.children();
                while(e.hasMoreElements()) {
                    if(!isHistorieTreeSelection(context, new TreePath[]{new TreePath(e.nextElement())}, targetModel)) {
                        return false;
                    }
                }
            }
            else
            if(node.getUserObject() instanceof FreifeldDef) {
                String key = DefaultStringConverter.getInstance().getTechKey(node.getUserObject());
                PrintFieldProperties pfp = context.usedFieldsPrintFieldPropertiesMap.get(key);
                // Missing properties and a null flag count as without history.
                if(pfp == null || pfp.getMitHistorie() == null || !pfp.getMitHistorie()) {
                    return false;
                }
            }
        }
        // Reached when no field failed the check, including an empty path array.
        return true;
    }

    /**
     * The count includes the trailing empty slot that initAvailableSortAndGroupMap appends.
     */
    public Integer getSortierungCount(ContextBerichtsDokumentAuswahl context) {
        return context.selectedSortMap.size();
    }

    /**
     * Slot indexes map to component names such as "SORT_0"; getGwName does the same with "GW_".
     */
    public String getSortierungName(Integer idx) {
        return "SORT_" + idx;
    }

    public String getSortierung(ContextBerichtsDokumentAuswahl context, Integer idx) {
        return context.selectedSortMap.get(idx);
    }

    /**
     * Only stores the value; sortierungChanged cleans up the slots afterwards.
     */
    public void setSortierung(ContextBerichtsDokumentAuswahl context, Integer idx, String value) {
        context.selectedSortMap.put(idx, value);
    }

    /**
     * Choices are computed per slot when the slot is created, so earlier slots keep their original
     * lists.
     */
    public Map<String, String> getSortierungAuswahl(ContextBerichtsDokumentAuswahl context, Integer idx) {
        return context.availableSortMap.get(idx);
    }

    /**
     * Drops the slots after the changed one and any empty slot, shrinks the group index to fit,
     * and appends a new empty slot. Example: gebaeude, etage, raum, empty with slot 1 changed to
     * bezeichnung leaves gebaeude, bezeichnung; maxGwIdx 2 becomes 1; the new slot 2 offers no
     * raum because etage is no longer chosen.
     */
    public void sortierungChanged(ContextBerichtsDokumentAuswahl context) {
        // The action object carries the index of the slot that changed.
        Integer idx = (Integer) context.getAction().getActionObject();
        context.selectedSortMap.entrySet().removeIf(e -> e.getKey() > idx || e.getValue() == null || e.getValue().isEmpty());
        // The group index cannot point past the last remaining slot; with no slots left it becomes
        // −1.
        if(context.maxGwIdx != null && context.maxGwIdx > (context.selectedSortMap.size() - 1)) {
            context.maxGwIdx = context.selectedSortMap.size() - 1;
        }
        initAvailableSortAndGroupMap(context);
    }

    public String getGwName(Integer idx) {
        return "GW_" + idx;
    }

    /**
     * Group changes form a prefix: every slot up to maxGwIdx is checked.
     */
    public Boolean getGw(ContextBerichtsDokumentAuswahl context, Integer idx) {
        return context.maxGwIdx != null && idx <= context.maxGwIdx;
    }

    public void setGw(ContextBerichtsDokumentAuswahl context, Integer idx, Boolean value) {
    }

    /**
     * The checkbox is shown only for slots that have a field.
     */
    public boolean isGwVisible(ContextBerichtsDokumentAuswahl context, Integer idx) {
        String sortierung = context.selectedSortMap.get(idx);
        return sortierung != null && !sortierung.isEmpty();
    }

    /**
     * A click above the current maximum extends the prefix to that slot, a click at or below it
     * cuts the prefix before that slot. Example: null, click 2 gives 2, click 1 gives 0, click 0
     * gives −1 and thus null.
     */
    public void gwChanged(ContextBerichtsDokumentAuswahl context) {
        Integer idx = (Integer) context.getAction().getActionObject();
        // With no group change yet, the clicked slot becomes the maximum.
        if(context.maxGwIdx == null) {
            context.maxGwIdx = idx;
        }
        else {
            if(context.maxGwIdx < idx) {
                context.maxGwIdx = idx;
            }
            else if(context.maxGwIdx >= idx) {
                context.maxGwIdx = idx - 1;
            }
            // A negative index means no group change.
            if(context.maxGwIdx < 0)
                context.maxGwIdx = null;
        }
    }

    /**
     * Appends an empty sort slot with the fields still available, unless the last slot is already
     * empty; the first choice is an empty entry, and dependent fields are offered only after their
     * parent field has been chosen.
     */
    public void initAvailableSortAndGroupMap(ContextBerichtsDokumentAuswahl context) {
        // This keeps the number of empty slots at one.
        if(!context.selectedSortMap.isEmpty() && context.selectedSortMap.lastEntry().getValue() == null) {
            return;
        }

        // This is a live view of the selected values, read before the new slot is added.
        Collection<String> selectedSortFields = context.selectedSortMap.values();
        Map<String, String> availableSortFieldsMap = new LinkedHashMap<>();

        // The empty entry lets the user clear a slot; it is why a size of 1 means no real choice
        // is left.
        availableSortFieldsMap.put("", null);

        for(Map.Entry<String, String> e : context.sortMap.entrySet()) {
            // etage requires gebaeude, raum requires etage, bereich requires orgeinheit, and
            // untertyp requires haupttyp; fields already chosen in any slot are left out.
            if(!selectedSortFields.contains(e.getKey()) &&
                (!e.getKey().equals("etage") || selectedSortFields.contains("gebaeude")) &&
                (!e.getKey().equals("raum") || selectedSortFields.contains("etage")) &&
                (!e.getKey().equals("bereich") || selectedSortFields.contains("orgeinheit")) &&
                (!e.getKey().equals("untertyp") || selectedSortFields.contains("haupttyp")))
                availableSortFieldsMap.put(e.getKey(), e.getValue());
        }

        // With all fields chosen only the empty entry remains and no slot is added.
        if(availableSortFieldsMap.size() > 1) {
            // The new slot key is the current slot count, e.g. slots 0 and 1 give slot 2.
            int idx = context.selectedSortMap.size();
            context.selectedSortMap.put(idx, null);
            context.availableSortMap.put(idx, availableSortFieldsMap);
        }
    }

    /**
     * Builds the document bytes: resolves the template data, turns the properties into an
     * uppercase parameter map, supplies a loader for included templates, the global variables and
     * the category's data source, then processes the document in two passes. Any Throwable is
     * stored under "DOK" and the document data stays null.
     */
    private DocumentResult createDocument(User user, Buchungskreis buckr, DocumentTemplate documentTemplate,
                                          Map<String, byte[]> privateDocumentTemplates, List<DocumentProperty> documentPropertyList,
                                          Object... param) {

        DocumentResult result = new DocumentResult();
        try {
            byte[] templateData = null;
            // A private template is taken from the preloaded map by uppercase name; public
            // templates and misses go to the service.
            if(privateDocumentTemplates != null && documentTemplate.getDoctype() == DocumentType.PRIVATE) {
                templateData = privateDocumentTemplates.get(documentTemplate.getName().toUpperCase());
            }
            if(templateData == null) {
                // A private template not found locally is looked up as a public template of the
                // same name; if none exists, no data is produced.
                if(documentTemplate.getDoctype() == DocumentType.PRIVATE)
                    documentTemplate = serviceProvider.getBerichtsDokumentService().getDocumentTemplate(buckr, documentTemplate.getName());
                if(documentTemplate != null)
                    templateData = serviceProvider.getBerichtsDokumentService().getDocumentTemplateData(documentTemplate);
            }
            if(templateData != null) {
                Map<Object, Throwable> errors = result.getErrors();
                Map<String, Object> parameter = new HashMap<>();
                // EXTENDED is set before the template properties, so a property named EXTENDED
                // replaces it.
                parameter.put("EXTENDED", true);
                if(documentPropertyList != null) {
                    for(DocumentProperty dp : documentPropertyList) {
                        // Property names are uppercased, so templates can refer to them in any
                        // case.
                        parameter.put(dp.getName().toUpperCase(), dp.getValue());
                    }
                }
                // Resolves an included template by name: private templates first
                // (case-insensitive), then the service; service errors are logged and yield null.
                Function<String, byte[]> templateLoader = new Function<String, byte[]>() {
                    @Override
                    public byte[] apply(String t) {
                        byte[] result = null;
                        if(privateDocumentTemplates != null) {
                            result = privateDocumentTemplates.get(t.toUpperCase());
                        }
                        if(result == null) {
                            try {
                                DocumentTemplate template = serviceProvider.getBerichtsDokumentService().getDocumentTemplate(buckr, t);
                                if(template != null) {
                                    result = serviceProvider.getBerichtsDokumentService().getDocumentTemplateData(template);
                                }
                            } catch (ServiceException e) {
                                B2Protocol.getInstance().error(e);
                            }
                        }
                        return result;
                    }
                };
                // Separate Buchungskreis parameters are passed to the data sources for inventories
                // and locations.
                Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

                // Global variables available in the template: M for the mandant, B for the
                // Buchungskreis, plus the current date and time.
                Map<String, Object> globaleVariablen = new HashMap<>();
                globaleVariablen.put("M", serviceProvider.getMandantenService().getMandant(user, buckr.getMandant()));
                globaleVariablen.put("B", buckr);
                globaleVariablen.put("DATUM", Const.SDF_ddMMyyyy.format(new Date()));
                globaleVariablen.put("UHRZEIT", Const.SDF_HHmmss.format(new Date()));
                // Only inventory and location templates get a data source; other categories are
                // processed with the global variables and parameters alone.
                if(documentTemplate.getDoccat() == DocumentCategory.INV) {
                    // The casts follow the six-slot layout from onInitContext and exec; param[0]
                    // is the search criteria restricted to the marked or single inventory.
                    globaleVariablen.put("INVENTARE", new Inventare(serviceProvider, user, buckrParams, (Suchkriterium)param[0],
                            (Map<String, PrintFieldProperties>)param[1], (List<String>)param[2],
                            (List<String>)param[3], (Boolean)param[4], (Boolean)param[5]));
                }
                else
                if(documentTemplate.getDoccat() == DocumentCategory.STA) {
                    // Location documents receive the parameter map and the selected building,
                    // which may be null.
                    globaleVariablen.put("STANDORTE", new Standorte(serviceProvider, user, buckr, buckrParams,
                            parameter, (Standort1) param[0]));
                }

                // One DocFunctions instance serves both passes.
                DocFunctions docFunctions = new DocFunctions(serviceProvider, user, buckr);

                // Two passes over the document: the output of pass 1 becomes the input of pass 2,
                // and the stage number tells DocumentProcessor which pass it runs.
                for(int stage = 1; stage <= 2; stage++) {
                    try (InputStream is = new ByteArrayInputStream(templateData)) {
                        XWPFDocument doc = new XWPFDocument(is);
                        // Asks the viewing application to update fields when the document is
                        // opened.
                        doc.enforceUpdateFields();
                        try {
                            DocumentProcessor dp = new DocumentProcessor(doc, documentTemplate.getName(), false,
                                    globaleVariablen, parameter, templateLoader, docFunctions, stage);
                            // Errors of both passes are merged into the result; a key repeated in
                            // pass 2 replaces the entry from pass 1.
                            errors.putAll(dp.processDocumentElements(null));

                            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                                // Writing to memory replaces templateData, so the next pass and
                                // the final result use the processed bytes.
                                doc.write(bos);
                                templateData = bos.toByteArray();
                            }
                        } finally {
                            doc.close();
                        }
                    }
                }
                result.setDocumentData(templateData);
            }
        }
        catch(Throwable t) {
            // Any Throwable, including errors, is stored under "DOK" and logged, so the caller
            // always gets a result object.
            result.putError("DOK", t);
            B2Protocol.getInstance().error(t);
        }
        return result;
    }

}
