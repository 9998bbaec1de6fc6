/*
 * Prepares and closes the dialog for saving or deleting a named set of print options, opened from
 * the report document selection. onInitContext reads the calling ContextBerichtsDokumentAuswahl
 * and fills the new ContextSelectPrintOptions with a PrintOptions object and an insert, update or
 * delete mode. beforeRemoveContext then refuses a save whose name is blank, and save and delete
 * only pop the context.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.pojo.PrintOptions;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.spring.PojoHelper;

import java.util.Optional;

import org.springframework.stereotype.Controller;

@Controller
public class CtrlSelectPrintOptions extends SubCtrl {

    public CtrlSelectPrintOptions() {
        super(ContextSelectPrintOptions.class);
    }

    @Override
    public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
        if (action.getContext() instanceof ContextBerichtsDokumentAuswahl) {
            ContextBerichtsDokumentAuswahl contextBDA = (ContextBerichtsDokumentAuswahl) action.getContext();
            if (newContext instanceof ContextSelectPrintOptions) {
                ContextSelectPrintOptions context = (ContextSelectPrintOptions) newContext;
                // On save with no selected options, a new record is built from the caller's
                // Mandant, Buckr, user and document category; otherwise the dialog edits what
                // PojoHelper.createPojoClone returns for the selected entry.
                if (action.getActionCode().equals("!savePrintOptions")) {
                    if (contextBDA.selectedPrintOptions == null) {
                        context.setModeInsert();
                        context.printOptions = new PrintOptions();
                        context.printOptions.setMandant(contextBDA.buckr.getMandant());
                        context.printOptions.setBuckr(contextBDA.buckr.getBuckr());
                        context.printOptions.setUserid(contextBDA.user.getUserid());
                        context.printOptions.setDoccat(contextBDA.docCat);
                    } else {
                        context.setModeUpdate();
                        context.printOptions = (PrintOptions) PojoHelper.createPojoClone(contextBDA.selectedPrintOptions);
                    }

                    // Feldeinstellungen und Sortierung werden pauschal mitgespeichert.
                    context.printOptions.setFieldsandhist(PojoHelper.serializeObject(contextBDA.usedFieldsPrintFieldPropertiesMap));
                    context.printOptions.setSortfields(PojoHelper.serializeObject(contextBDA.selectedSortMap));
                    // These selection flags are copied as plain values in both insert and update
                    // mode, so an update always overwrites them with the current state of the
                    // selection dialog.
                    context.printOptions.setMaxgwidx(contextBDA.maxGwIdx);
                    context.printOptions.setMitallghist(contextBDA.mitallghist);
                    context.printOptions.setNurgefuelltefelder(contextBDA.nurgefuelltefelder);
                } else if (action.getActionCode().equals("!deletePrintOptions")) {
                    // Delete copies none of the current selection settings; the dialog shows the
                    // clone of the selected entry as it is.
                    context.setModeDelete();
                    context.printOptions = (PrintOptions) PojoHelper.createPojoClone(contextBDA.selectedPrintOptions);
                }
            }
        }
    }

    @Override
    public boolean beforeRemoveContext(B2DialogContext context) throws Throwable {
        if (context.getAction().getActionCode().equals("!save")) {
            if (context instanceof ContextSelectPrintOptions) {
                // A null name counts as empty and trimming makes whitespace-only names fail too,
                // e.g. "  "; the exception names the field edtPrintOptionsName. Any other action
                // code passes without this check.
                if (Optional.ofNullable(((ContextSelectPrintOptions) context).printOptions.getName()).orElse("").trim().isEmpty()) {
                    throw new ServiceException("Name erforderlich.", new String[]{"edtPrintOptionsName"});
                }
            }
        }
        return true;
    }

    /**
     * Closes the dialog by popping its context from the window; nothing else happens here.
     */
    public void save(ContextSelectPrintOptions context) {
        context.getWindow().popContext();
    }

    public void delete(ContextSelectPrintOptions context) {
        context.getWindow().popContext();
    }
}
