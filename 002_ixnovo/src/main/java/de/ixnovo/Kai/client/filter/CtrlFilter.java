/*
 * Drives three filter dialogs: the filter selection list (ContextFilterQry), the filter run screen
 * (ContextXmlFilter) and the rubric selection (ContextRubrikAuswahl). GOGO on the list builds a
 * ContextXmlFilter with a FilterCtrl for the chosen filter, pushes it and queues START. START then
 * either shows a preliminary dialog first or runs the filter later on the AWT event queue. The run
 * screen's table model is rebuilt from the FilterCtrl protocol list, and the workMode string
 * decides whether reader or writer and import or export names are shown.
 */
package de.ixnovo.Kai.client.filter;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.filter.IImportFilter;
import de.ixnovo.Kai.filterCtrl.DtaFilter;
import de.ixnovo.Kai.filterCtrl.DtaProto;
import de.ixnovo.Kai.filterCtrl.FilterCtrl;
import de.ixnovo.Kai.print.layouts.LayoutDatenImpExp;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.javaPrint.output.Preview;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Stack;

import org.springframework.stereotype.Component;

@Component
public class CtrlFilter extends SubCtrl
{

    /** Konstruktor */
    public CtrlFilter()
    {
        //  weise diesem Controller den dazu gehörenden Kontext zu
        super(ContextXmlFilter.class, ContextFilterQry.class);
    }

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext)
    {
        if ( newContext instanceof ContextXmlFilter){
            ContextXmlFilter context = (ContextXmlFilter)newContext;
            // The user's manHH is the default. When the screen is opened from the filter selection
            // list, that list's manHH is used instead, and a null there becomes a newly
            // constructed DtaMandantPKey.
            context.manHH = DialogController.getInstance().user.getManHH();
            if ( oldContext instanceof ContextFilterQry){
                ContextFilterQry contextFilterQry = (ContextFilterQry) oldContext;
                if ( contextFilterQry.manHH != null )   context.manHH = contextFilterQry.manHH;
                else context.manHH = new DtaMandantPKey();
            }
        }
    }

    public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception
    {
        if ( newContext instanceof ContextXmlFilter){
            ContextXmlFilter context = (ContextXmlFilter)newContext;
            context.manHH = DialogController.getInstance().user.getManHH();
            // On return from rubric selection, EXP reruns the filter with the chosen rubrics,
            // while any other operation pops the window's context.
            if ( oldContext instanceof ContextRubrikAuswahl){
                ContextRubrikAuswahl contextRubrikAuswahl = (ContextRubrikAuswahl) oldContext;
                if ( opecod.equals("EXP")) {
                    context.undoList.clear();
                    Object[] oldParams = (Object[]) context.params;
                    // params is rebuilt with three elements: the old first entry, the selected
                    // rubric map, and the old third entry, or null if the old array was shorter.
                    // For example, {x} becomes {x, map, null}. The old params must be a non-empty
                    // Object[].
                    context.params = new Object[]{oldParams[0], contextRubrikAuswahl.selectedRubrikMap, oldParams.length>2?oldParams[2]:null};
                    context.filterCtrl.process(context.getWindow(), context.workMode, context.params);
                } else context.getWindow().popContext();
            }
        }
    }

    @Override
    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception
    {
        if ( contextStack.peek() instanceof ContextXmlFilter) {
            ContextXmlFilter context = (ContextXmlFilter) contextStack.peek();
            if (opecod.equals("START")) {
                ContextXmlFilter finalContext = context;
                // When a preliminary dialog exists and the filter allows one, only that dialog is
                // pushed. Otherwise the run is deferred with EventQueue.invokeLater, so it
                // executes after the current event has been handled.
                if ( context.vorschaltDialogContext != null && context.filterCtrl.getFilter().canVorschaltDialog()) {
                    //  nur mehr Anzeige des Dialogs, Start des Filters erst nach Auswahl...
                    contextStack.push(context.vorschaltDialogContext);
                }
                else {
                    EventQueue.invokeLater(
                            new Runnable() {
                                @Override
                                public void run() {

                                    finalContext.undoList.clear();
                                    finalContext.filterCtrl.process(finalContext.getWindow(), finalContext.workMode, finalContext.params);
                                }
                            });
                }
            } else if (opecod.equals("UNDO")) {
                // Undo runs the FilterCtrl in mode 'Undo' without params, then rebuilds the table
                // from the updated protocol list.
                context.filterCtrl.process(context.getWindow(), "Undo", null);
                context.model = new XmlTableModel(context.filterCtrl.protocolList);
            } else if (opecod.equals("ENDE")) {
                // ENDE hands the filter's status to dc.setFehlermeldung and shows the final
                // protocol; CANCL hands over the status too but pops the context instead.
                dc.setFehlermeldung(context.filterCtrl.status);
                context.model = new XmlTableModel(context.filterCtrl.protocolList);
            } else if (opecod.equals("CANCL")) {
                dc.setFehlermeldung(context.filterCtrl.status);
                contextStack.pop();
            } else if (opecod.equals("CHFIL")) {
                // With showErrorsOnly set, only protocol entries whose trimmed type is '***' are
                // kept. For example, types '***', ' *** ' and 'OK' keep the first two.
                if (context.showErrorsOnly.isTrue()) {
                    final ArrayList<DtaProto> filterValues = new ArrayList<DtaProto>();
                    for (int i = 0; i < context.filterCtrl.protocolList.size(); i++) {
                        final DtaProto item = context.filterCtrl.protocolList.get(i);
                        if (item.getType().trim().equals("***")) {
                            filterValues.add(item);
                        }
                    }
                    context.model = new XmlTableModel(filterValues);
                } else {
                    context.model = new XmlTableModel(context.filterCtrl.protocolList);
                }
            } else if (opecod.equals("DRUK")) {
                // Import and Reimport print under the reader's name; every other mode prints under
                // the writer's name.
                if (context.workMode.equals("Import") || context.workMode.equals("Reimport")) {
                    new Preview().execute(null, context.filterCtrl.getReader().getName(), 1, 1, -1, new LayoutDatenImpExp(context));
                } else {
                    new Preview().execute(null, context.filterCtrl.getWriter().getName(), 1, 1, -1, new LayoutDatenImpExp(context));
                }
            } else {
                return false;
            }
        } else if ( contextStack.peek() instanceof ContextFilterQry){
            ContextFilterQry context = (ContextFilterQry) contextStack.peek();

            if ( opecod.equals("GO")){
                // GO only remembers the clicked filter for a later GOGO.
                context.selectedItem = (DtaFilter) currentDataItem;
            }
            else if ( opecod.equals("GOGO")){
                DtaFilter dtaFilter;
                // A filter remembered by GO takes precedence over the current item.
                if ( context.selectedItem != null)  dtaFilter = context.selectedItem;
                else dtaFilter = (DtaFilter) currentDataItem;
                // The new run context takes over workMode, params and the preliminary dialog from
                // the list, and START is queued right after the push, so the run begins without
                // further input.
                ContextXmlFilter contextFilter = new ContextXmlFilter();
                contextFilter.workMode = context.workMode;
                contextFilter.filterCtrl = FilterCtrl.createFilterCtrl(dtaFilter);
                contextFilter.params = context.params;
                contextFilter.vorschaltDialogContext = context.vorschaltDialogContext;
                contextStack.push(contextFilter);
                B2ActionQueue.getInstance().addAndExecute(new B2Action(contextFilter, "START", null));
            }
        } else if ( contextStack.peek() instanceof ContextRubrikAuswahl){
            // Any operation on the rubric selection just pops it from the stack.
            contextStack.pop();
        } else {
            return false;
        }
        return true;
    }

    public String getFilterLabelText(ContextXmlFilter contextXmlFilter)     { return contextXmlFilter.workMode+" Filter";}
    /**
     * Import and Reimport show the import name, Export and Zuordnung the export name, and other
     * modes an empty string; getDatenQuelleName applies the same split to reader and writer.
     */
    public String getFilterName(ContextXmlFilter contextXmlFilter)          {
        if ( contextXmlFilter.workMode.equals("Import") || contextXmlFilter.workMode.equals("Reimport")) return contextXmlFilter.filterCtrl.getFilter().getImportName();
        else if ( contextXmlFilter.workMode.equals("Export") || contextXmlFilter.workMode.equals("Zuordnung")) return contextXmlFilter.filterCtrl.getFilter().getExportName();
        else return "";
    }
    public String getDatenQuelleName(ContextXmlFilter contextXmlFilter)     {
        if ( contextXmlFilter.workMode.equals("Import") || contextXmlFilter.workMode.equals("Reimport")) return contextXmlFilter.filterCtrl.getReader().getName();
        else if ( contextXmlFilter.workMode.equals("Export") || contextXmlFilter.workMode.equals("Zuordnung")) return contextXmlFilter.filterCtrl.getWriter().getName();
        else return "";
    }

    /**
     * Undo is offered only when the FilterCtrl's undo list is non-empty and its filter is an
     * IImportFilter with import mode 1.
     */
    public boolean isRueckgaengigVisible(ContextXmlFilter contextXmlFilter) { return contextXmlFilter.filterCtrl.undoList.size() > 0 &&
            contextXmlFilter.filterCtrl.getFilter() instanceof IImportFilter &&
            ((IImportFilter)contextXmlFilter.filterCtrl.getFilter()).getImportMode() == 1;}


}
