/*
 * Controls the list of document templates for one buckr: it loads them into an XmlTableModel,
 * tracks the selected row, toggles subscriptions and opens the detail dialog. onInitContext takes
 * user and buckr from a ContextSelect, creates the row filter on the same context and builds the
 * model. onUpdateContext rebuilds the model after the detail dialog returns and repairs the
 * selection. The handlers end in initButtons, which derives button visibility from the selection,
 * its doctype and the subscription state of the rows. The getters supply table cells, with
 * STANDARD templates in the normal font and all others in italic.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Images;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.DocumentTemplateComparator;
import de.ixnovo.Kai.shared.enumeration.DocumentType;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.awt.Font;

import javax.swing.ImageIcon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Controller für Verwalten der Dokumentenvorlagen
 */
@Controller
public class CtrlBerichtsDokumentVerwaltung extends B2SubCtrl {

    private static final Font FONT_NORMAL = new Font("Dialog", Font.PLAIN, 14);
    private static final Font FONT_KURSIV = new Font("Dialog", Font.ITALIC, 14);

    @Autowired
    private ServiceProvider serviceProvider;

    public CtrlBerichtsDokumentVerwaltung() {
        super(ContextBerichtsDokumentVerwaltung.class);
    }

    /**
     * Initialisiere alle Komponenten...
     * @param newContext B2DialogContext
     * @throws Throwable Alle möglichen
     */
    @Override
    public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
        if(newContext instanceof ContextBerichtsDokumentVerwaltung) {
            ContextBerichtsDokumentVerwaltung context = (ContextBerichtsDokumentVerwaltung) newContext;

            if(action.getContext() instanceof ContextSelect) {
                ContextSelect contextSelect = (ContextSelect)action.getContext();

                context.user = contextSelect.user;
                // For buckr "0000" the Erweitert toggle is visible and starts off, so the row
                // filter hides rows of other buckr values. For any other buckr the toggle is
                // hidden and starts on, which skips the filter's buckr check.
                context.buckr = serviceProvider.getMandantenService().getBuchungskreis(context.user, contextSelect.dtaMan.getMandant(), contextSelect.dtaMan.getBucKr());
                context.isErweitertVisible = context.buckr.getBuckr().equals("0000");
                context.isErweitert = !context.buckr.getBuckr().equals("0000");
            }

            // The filter holds this context and reads isErweitert and filter each time include
            // runs, so later changes take effect without a new filter.
            context.rowFilter = new BerichtsDokumentRowFilter(context);

            // initModel has to come before initButtons, which iterates context.model.
            initModel(context);
            initButtons(context);
        }
    }

    /**
     * Nach InsertProc, UpdateProc und DeleteProc den Datenbankpuffer neu aufbauen...
     * @param action Eingangsaktion
     */
    @Override
    public void onUpdateContext(B2Action action, B2DialogContext newContext) throws Throwable {
        if(newContext instanceof ContextBerichtsDokumentVerwaltung) {
            ContextBerichtsDokumentVerwaltung contextBerichtsDokumentVerwaltung = (ContextBerichtsDokumentVerwaltung)newContext;

            if(action.getContext() instanceof ContextBerichtsDokument) {
                // The row index is read from the old model before initModel replaces it.
                int selectedRow = contextBerichtsDokumentVerwaltung.model.getRowIndexFrom(contextBerichtsDokumentVerwaltung.selectedValue);

                initModel(contextBerichtsDokumentVerwaltung);

                // After an insert the selection is cleared. Otherwise it moves to the equal row of the
                // new model, because the old selectedValue object belongs to the replaced model.
                if("!insert".equals(action.getActionCode())) {
                    contextBerichtsDokumentVerwaltung.selectedValue = null;
                } else if("!delete".equals(action.getActionCode())) {
                    if (contextBerichtsDokumentVerwaltung.model.getRowCount() > 0) {
                        // Selects the row above the deleted one in the reloaded model: deleting
                        // row 3 selects row 2, deleting row 0 selects row 0, and an index of -1
                        // (value not found) also clamps to 0.
                        if (--selectedRow < 0) selectedRow = 0;
                        contextBerichtsDokumentVerwaltung.selectedValue = contextBerichtsDokumentVerwaltung.model.getRowValue(selectedRow);
                    } else {
                        contextBerichtsDokumentVerwaltung.selectedValue = null;
                    }
                } else {
                    selectedRow = contextBerichtsDokumentVerwaltung.model.getRowIndexFrom(contextBerichtsDokumentVerwaltung.selectedValue);
                    // An index of -1 in the new model drops the selection.
                    contextBerichtsDokumentVerwaltung.selectedValue = selectedRow < 0 ? null : contextBerichtsDokumentVerwaltung.model.getRowValue(selectedRow);
                }
            }

            initButtons(contextBerichtsDokumentVerwaltung);
        }
    }

    /**
     * Model mit Datasource für JTable initialisieren
     * @throws ServiceException Alle möglichen
     */
    private void initModel(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
        // Each call fetches all templates for the buckr from the service and replaces the model,
        // so any selectedValue from before belongs to the old model.
        context.model = new XmlTableModel<>(
                serviceProvider.getBerichtsDokumentService().getAllDocumentTemplates(context.buckr),
                DocumentTemplateComparator.getInstance()
        );
    }

    /**
     * Buttons ein- / ausblenden analog Abo-Status und Dokumenttyp
     */
    private void initButtons(ContextBerichtsDokumentVerwaltung context) {
        boolean hasSubsciption = false;
        // Stops at the first subscribed template. With no rows hasSubsciption stays false, so only
        // the "select all" button shows.
        for (DocumentTemplate dt : context.model.rowValues()) {
            if(dt.isSubscribed()) {
                hasSubsciption = true;
                break;
            }
        }

        // For a selection, exactly one of select and deselect is visible, matching its
        // subscription. Insert shows only with no selection, show only for STANDARD templates, and
        // update and delete only for non-STANDARD ones.
        context.isBtnAuswaehlenVisible = context.selectedValue!=null && !context.selectedValue.isSubscribed();
        context.isBtnAbwaehlenVisible = context.selectedValue!=null && context.selectedValue.isSubscribed();
        context.isBtnAlleAuswaehlenVisible = !hasSubsciption;
        context.isBtnAlleAbwaehlenVisible = hasSubsciption;
        context.isBtnShowVisible = context.selectedValue!=null && context.selectedValue.getDoctype()== DocumentType.STANDARD;
        context.isBtnInsertVisible = context.selectedValue == null;
        context.isBtnUpdateVisible = context.selectedValue!=null && context.selectedValue.getDoctype()!= DocumentType.STANDARD;
        context.isBtnDeleteVisible = context.selectedValue!=null && context.selectedValue.getDoctype()!= DocumentType.STANDARD;
    }

    /*
     *  -------------------------------------------------
     *  | Methoden für Zugriff auf Daten in der TableView
     *  -------------------------------------------------
     */

    public ImageIcon getAboIcon(DocumentTemplate documentTemplate) {
        return documentTemplate.isSubscribed()
                ? Images.IMG_ABOHAKEN_16x16
                : null;
    }

    public String getTitle(DocumentTemplate documentTemplate) {
        return documentTemplate.getTitle() == null
                ? ""
                : documentTemplate.getTitle();
    }

    public String getDescription(DocumentTemplate documentTemplate) {
        if(documentTemplate.getDescription()!=null) {
            StringBuilder sb = new StringBuilder(255);
            // Limit -1 keeps trailing empty lines, and each line is followed by a space, so "a\nb"
            // becomes "a b " and "a\n" becomes "a  ".
            for(String s : documentTemplate.getDescription().split("\n", -1)) {
                sb.append(s).append(" ");
            }
            return sb.toString();
        }
        else
            return "";
    }

    public String getFilesize(DocumentTemplate documentTemplate) {
        return documentTemplate.getFilesize() == null || documentTemplate.getFilesize()==0
                ? ""
                : documentTemplate.getFilesize() / 1024 + " KB";
    }

    public String getLastmodified(DocumentTemplate document) {
        if(document.getLastmodified()!=null)
            return Const.SDF_ddMMyyyyHHmmss.format(document.getLastmodified());
        else
            return "";
    }

    public String getFilename(DocumentTemplate document) {
        // STANDARD templates give null here rather than "".
        return document.getDoctype()== DocumentType.STANDARD
                ? null
                : document.getFilename();
    }

    public Font getFont(DocumentTemplate document) {
        return (document.getDoctype()== DocumentType.STANDARD) ? FONT_NORMAL : FONT_KURSIV;
    }

    public String getBuckr(ContextBerichtsDokumentVerwaltung context, DocumentTemplate documentTemplate) {
        // Null for rows of the context's own buckr, so only other buckr values appear in the cell.
        return context.buckr.getBuckr().equals(documentTemplate.getBuckr())
                ? null
                : documentTemplate.getBuckr();
    }

    /*
     *  -----------------------------
     *  | Eventhandler für die Buttons
     *  -----------------------------
     */

    public void search(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
        // A selection no longer found in the model (index -1) is cleared before the buttons are
        // recomputed.
        if (context.selectedValue != null && context.model.getRowIndexFrom(context.selectedValue) == -1)
            context.selectedValue = null;

        initButtons(context);
    }

    public void selectionChanged(ContextBerichtsDokumentVerwaltung context) {
        initButtons(context);
    }

    /**
     * Toggles the subscription of the selected template; it does nothing without a selection.
     */
    public void abonnieren(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
        if (context.selectedValue != null) {
            if(context.selectedValue.isSubscribed())
                abwaehlen(context);
            else
                auswaehlen(context);
        }
    }

    public void abwaehlen(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
        if(context.selectedValue!=null) {
            if(context.selectedValue.isSubscribed()) {
                // The row is changed locally first, and that new value is what the service
                // receives.
                context.selectedValue.setSubscribed(false);
                serviceProvider.getBerichtsDokumentService().updateDocumentTemplateSubscriptionState(context.selectedValue, context.selectedValue.isSubscribed());
                initButtons(context);
            }
        }
    }

    public void auswaehlen(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
        if(context.selectedValue!=null ) {
            if(!context.selectedValue.isSubscribed()) {
                context.selectedValue.setSubscribed(true);
                serviceProvider.getBerichtsDokumentService().updateDocumentTemplateSubscriptionState(context.selectedValue, context.selectedValue.isSubscribed());
                initButtons(context);
            }
        }
    }

    public void alleAbwaehlen(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
        for (DocumentTemplate dt : context.model.rowValues()) {
            if(dt.isSubscribed()) {
                // Here the service is called before the local flag changes. If a call throws, that
                // row keeps its state and later rows are not visited, while earlier rows stay
                // changed.
                serviceProvider.getBerichtsDokumentService().updateDocumentTemplateSubscriptionState(dt, false);
                dt.setSubscribed(false);
            }
        }
        initButtons(context);
    }

    public void alleAuswaehlen(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
        for (DocumentTemplate dt : context.model.rowValues()) {
            if(!dt.isSubscribed()) {
                serviceProvider.getBerichtsDokumentService().updateDocumentTemplateSubscriptionState(dt, true);
                dt.setSubscribed(true);
            }
        }
        initButtons(context);
    }

    public void show(ContextBerichtsDokumentVerwaltung context) {
        // All four handlers push the same new ContextBerichtsDokument.
        // CtrlBerichtsDokument.onInitContext then reads selectedValue from this context and
        // chooses the mode from its opecod.
        context.getWindow().pushContext(new ContextBerichtsDokument());
    }

    public void insert(ContextBerichtsDokumentVerwaltung context) {
        context.getWindow().pushContext(new ContextBerichtsDokument());
    }

    public void update(ContextBerichtsDokumentVerwaltung context) {
        context.getWindow().pushContext(new ContextBerichtsDokument());
    }

    public void delete(ContextBerichtsDokumentVerwaltung context) {
        context.getWindow().pushContext(new ContextBerichtsDokument());
    }

    public void toggleErweitert(ContextBerichtsDokumentVerwaltung context) throws ServiceException {
        // Only recomputes the buttons; the row filter reads isErweitert directly from the context.
        initButtons(context);
    }
}
