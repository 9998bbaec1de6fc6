/*
 * Shows the connections of the user's manHH from the connection cache and opens the connection
 * dialog to show, add, change or delete a row. The list model and selectedItem live in
 * ContextVerbindungQry, which the connection dialog reads when it is initialised. When that dialog
 * closes, onUpdateContext applies its return code to the model, so the list is not reloaded after
 * each change. Change and delete are offered only for connections whose manHH equals the user's;
 * others can only be shown.
 */
package de.ixnovo.Kai.client.verbindungen;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.cache.ConnectionCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.awt.Font;
import java.util.Stack;

import org.springframework.stereotype.Component;

@Component
public class CtrlVerbindungQry extends SubCtrl {

    public CtrlVerbindungQry() {
        super(ContextVerbindungQry.class);
    }

    // -----------------------------------------------------------------
    //
    // Initialisierung des neuen Contexts
    //
    // -----------------------------------------------------------------

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {

        if(newContext instanceof ContextVerbindungQry) {
            ContextVerbindungQry contextVerbindungQry = (ContextVerbindungQry) newContext;
            initModel(contextVerbindungQry);
            initButtons(contextVerbindungQry);
        }
    }

    // -----------------------------------------------------------------
    //
    // Update des Contexts wenn ein Kindfenster wieder geschlossen wird
    //
    // -----------------------------------------------------------------

    @Override
    public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception {

        if(newContext instanceof ContextVerbindungQry) {
            ContextVerbindungQry context = (ContextVerbindungQry) newContext;
            if(oldContext instanceof ContextVerbindung) {
                ContextVerbindung contextVerbindung = (ContextVerbindung) oldContext;

                // The new row is a copy so it shares no state with the closed dialog's record.
                if(contextVerbindung.returnCode.equals("VADD")) {
                    DtaConnection dtaConnection = new DtaConnection();
                    dtaConnection.copyFrom(contextVerbindung.dtaConnection);
                    context.model.addRowValue(dtaConnection);
                }
                else
                if(contextVerbindung.returnCode.equals("VUPD")) {
                    context.selectedItem.copyFrom(contextVerbindung.dtaConnection);
                    // When the user's own connection was changed, the proxy's error state is reset
                    // as well.
                    if(context.selectedItem.pKey.manHH.isContentEqual(dc.user.getManHH()))
                        // eigene Verbindung geändert
                        AnlBuProxy.getInstance().resetError();
                }
                else
                if(contextVerbindung.returnCode.equals("VDEL")) {
                    // The index is taken before removal and the new selection is the row above the
                    // deleted one, or the first row. Example: deleting row 3 selects the new row
                    // 2, deleting row 0 selects the row that moved up to 0; an emptied list has no
                    // selection.
                    int idx = context.model.getRowIndexFrom(context.selectedItem);
                    context.model.removeRowValue(context.selectedItem);

                    // jetzt noch den neuen selectedItem besorgen
                    if(--idx < 0) idx = 0;
                    if(!context.model.isEmpty())
                        context.selectedItem = context.model.getRowValue(idx);
                    else
                        context.selectedItem = null;
                }
                else
                if(contextVerbindung.isModeUpdate() && opecod.equals("UP")) {
                    // Leaving a change dialog without saving copies the record as it was when the
                    // dialog opened back into the selected row.
                    context.selectedItem.copyFrom(contextVerbindung.origDtaConnection);
                }
                initButtons(context);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initModel(ContextVerbindungQry context) {
        // Loads all connections of the user's manHH that pass the current filter modes, sorted by
        // name through DtaConnectionComparator.
        context.model = new XmlTableModel<>(
                dc.cacheManager.get(ConnectionCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList).values(), DtaConnectionComparator.getInstance());
    }

    private void initButtons(ContextVerbindungQry context) {
        // "Show" is offered for rows of another manHH, "change" and "delete" only for the user's
        // own rows, and "add" in every case.
        context.isBtnVerbindungAnzeigenVisible = context.selectedItem!=null &&  !context.selectedItem.pKey.manHH.isContentEqual(dc.user.getManHH());
        context.isBtnVerbindungHinzufuegenVisible = true;
        context.isBtnVerbindungAendernVisible = context.selectedItem!=null &&  context.selectedItem.pKey.manHH.isContentEqual(dc.user.getManHH());
        context.isBtnVerbindungLoeschenVisible = context.selectedItem!=null &&  context.selectedItem.pKey.manHH.isContentEqual(dc.user.getManHH());
    }


    // -----------------------------------------------------------------
    //
    // Hier werden die Benutzereingaben bearbeitet
    //
    // -----------------------------------------------------------------

    @Override
    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {

        if(contextStack.peek() instanceof ContextVerbindungQry) {
            ContextVerbindungQry context = (ContextVerbindungQry)contextStack.peek();

            if(opecod.equals("SELE")) {
                // A selection change only recomputes the button flags.
                initButtons(context);
            }
            else if(opecod.equals("SHOW")) {
                context.getWindow().pushContext(new ContextVerbindung());
            }
            else if(opecod.equals("ADD")) {
                // The new dialog reads the current selection in its onInitContext; with no
                // selection it starts from an empty record.
                context.getWindow().pushContext(new ContextVerbindung());
            }
            else if (opecod.equals("UPD")) {
                // Change and delete need a selection, because the dialog copies its record from
                // it.
                if(context.selectedItem != null)
                    context.getWindow().pushContext(new ContextVerbindung());
            }
            else if (opecod.equals("DEL")) {
                if(context.selectedItem != null)
                    context.getWindow().pushContext(new ContextVerbindung());
            }
            else if (opecod.equals("ERWE")) {
                // The erweitert flag is read as already switched; the extended-view filter mode is
                // added or removed to match, and the list is reloaded from the cache.
                if (context.erweitert)
                    context.cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
                else
                    context.cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);
                initModel(context);
            }
            else return false;
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------
    //
    // Hilfsmethoden
    //
    // -----------------------------------------------------------------

    public boolean isBk0000() {
        return dc.user.getBucKreisString().equals("0000");
    }

    public Font getFont(DtaConnection connection) {
        // Rows whose haushalt equals dc.user.getBucKreisString() use the default font and all
        // others italic; showBucKr marks those other rows.
        if(connection.pKey.manHH.haushalt.toString().equals(dc.user.getBucKreisString())) {
            return LookAndFeel.getInstance().getDefaultFont();
        } else {
            return LookAndFeel.getInstance().getDefaultFontItalic();
        }
    }

    public boolean showBucKr(DtaConnection value) {
        return !value.pKey.manHH.haushalt.toString().equals(dc.user.getBucKreisString());
    }

    public String getDblClickAction(ContextVerbindungQry context) {
        // A double-click edits where the change button would be offered and only shows otherwise.
        if(context.isBtnVerbindungAendernVisible)
            return "UPD";
        else
            return "SHOW";
    }
}
