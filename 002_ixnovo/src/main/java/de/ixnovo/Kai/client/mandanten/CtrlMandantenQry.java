/*
 * Controls the Mandanten query dialog, a single table model that holds Mandant rows and
 * Buchungskreis rows. A Buchungskreis row is shown only while its Mandant's key is in
 * openMandantLines, or when the text filter matches. The insert, update, delete and copy methods
 * only push a child context (ContextMandant, ContextBuchungskreis or ContextMandantCopy).
 * onUpdateContext then applies that child's result to the model according to the action code
 * "!insert", "!update", "!delete" or "!copy". After each change, initButtons recomputes button
 * visibility and enablement from the user's rights and the current selection. The class also
 * prints, exports to a two-sheet Excel file, and expands or collapses groups.
 */
package de.ixnovo.Kai.client.mandanten;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Images;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.print.layouts.LayoutStammMandanten;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.MandantBuckrComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.table.XmlTableSettings;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.javaPrint.output.Preview;
import de.ixnovo.spring.PojoHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CtrlMandantenQry extends SubCtrl {
  @Autowired
  private ServiceProvider serviceProvider;
  
  public CtrlMandantenQry(){
    super(ContextMandantenQry.class);
  }
  
  @Override
  public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
    if (newContext instanceof ContextMandantenQry) {
      ContextMandantenQry context = (ContextMandantenQry)newContext;
      
      // init controller context
      if(action.getContext() instanceof ContextSelect){
        // Rights and user are taken only from a ContextSelect caller.
        ContextSelect contextSelect = (ContextSelect)action.getContext();
        context.user = contextSelect.user;
        context.darfMandantenVerwalten = contextSelect.darfMandantenVerwalten;
        context.darfBuchungskreiseVerwalten = contextSelect.darfBuchungskreiseVerwalten;
      }
      
      // init dialog
      initDialog(context);
      // init group data
      initModel(context);
      // init buttons
      initButtons(context);
    }
  }

  @Override
  public void onUpdateContext(B2Action action, B2DialogContext newContext) throws Throwable {
    if (newContext instanceof ContextMandantenQry) {
      ContextMandantenQry context = (ContextMandantenQry)newContext;

      if(action.getContext() instanceof ContextMandant){
        ContextMandant contextMandant = (ContextMandant)action.getContext();
        // A new Mandant is added together with its Buchungskreis "0000" when the service returns
        // one, so the new group shows its default Buchungskreis at once.
        if(action.getActionCode().equals("!insert")){
          context.model.addRowValue(contextMandant.editValue);
          // take bk 0000
          Buchungskreis bk0000 = serviceProvider.getMandantenService().getBuchungskreis(context.user, contextMandant.editValue.getMandant(), "0000");
          if(bk0000 != null)
            context.model.addRowValue(bk0000);
          XmlTableSettings.clear("tblMandanten");
        } else if(action.getActionCode().equals("!update")){
          context.model.updateRowValue(context.selectedValue, contextMandant.editValue);
          context.selectedValue = contextMandant.editValue;

          XmlTableSettings.clear("tblMandanten");
        } else if(action.getActionCode().equals("!delete")){
          // The index must be read before any removal, because it is the lower bound of the loop
          // below.
          int selectedRow = context.model.getRowIndexFrom(context.selectedValue);
          
          // remove buchungskreise
          int i = context.model.getRowCount();
          // Walks from the last row down to the row just after the Mandant, so each removal leaves
          // the indices still to be visited unchanged. With the Mandant at row 2 of 6 rows, it
          // visits rows 5, 4 and 3.
          while(i-->selectedRow + 1){
            Object o = context.model.getRowValue(i);
            if(o instanceof Buchungskreis){
              if(((Buchungskreis)o).getMandant().equals(((Mandant)context.selectedValue).getMandant()))
                context.model.removeRow(i);
            }
          }          
          // remove mandant
          context.model.removeRow(selectedRow);
          
          // select previous line
          if(context.model.getRowCount() > 0){
            // Moves up to the nearest Mandant row above the deleted group. If there is none, for
            // example when the first group was deleted, row 0 is used.
            while(--selectedRow >= 0){
              Object o = context.model.getRowValue(selectedRow);
              if(o instanceof Mandant){
                break;
              }
            }
            if(selectedRow < 0)
              selectedRow = 0;
            context.selectedValue = context.model.getRowValue(selectedRow);
          } else {
            context.selectedValue = null;
          }
          XmlTableSettings.clear("tblMandanten");
        }
      } else if(action.getContext() instanceof ContextBuchungskreis){
        ContextBuchungskreis contextBuckr = (ContextBuchungskreis)action.getContext();
        if(action.getActionCode().equals("!insert")){
          context.model.addRowValue(contextBuckr.editValue);
          XmlTableSettings.clear("tblMandanten");
        } else if(action.getActionCode().equals("!update")){
          context.model.updateRowValue(context.selectedValue, contextBuckr.editValue);
          context.selectedValue = contextBuckr.editValue;

          XmlTableSettings.clear("tblMandanten");
        
          // update the client object if current buckr is updated
          if(contextBuckr.editValue.equals(dc.user.getBuckr())){
            dc.user.setMandant(serviceProvider, dc.con, contextBuckr.editValue.getMandant(), contextBuckr.editValue.getBuckr(), true);
          }
        } else if(action.getActionCode().equals("!delete")){
          int selectedRow = context.model.getRowIndexFrom(context.selectedValue);
          
          // remove buchungskreis
          context.model.removeRow(selectedRow);
          
          // select previous line
          if(context.model.getRowCount() > 0){
              // Selects the row directly above the deleted Buchungskreis, which is either a
              // sibling or its Mandant, or row 0 when it was the first row.
              if(--selectedRow < 0)
                selectedRow = 0;
            context.selectedValue = context.model.getRowValue(selectedRow);
          } else {
            context.selectedValue = null;
          }
          XmlTableSettings.clear("tblMandanten");
        }
      } else if(action.getContext() instanceof ContextMandantCopy){
        ContextMandantCopy contextMandantCopy = (ContextMandantCopy)action.getContext();
        if(action.getActionCode().equals("!copy")){
          // Only the target Mandant row is added. Its Buchungskreise appear after search reloads
          // the model.
          context.model.addRowValue(contextMandantCopy.targetMandant);
          XmlTableSettings.clear("tblMandanten");
        }
      }
      // init buttons
      initButtons(context);
    }
  }
  
  /**
   * Setze alles auf null bzw. leer
   * 
   * @param context
   * @throws DatabaseException
   */
  private void initDialog(ContextMandantenQry context) throws DatabaseException {
    // filtermanager
    context.rowFilter = new MandantRowFilter(context);
    
    // initialisiere die offenen/geschlossenen mandanten - per default sind alle geschlossen.
    context.openMandantLines = new ArrayList<>();
    
    // selektierten wert entfernen
    context.selectedValue = null;
    
    // get user license
    try {
      // The license is parsed from JSON returned by the license service. If that fails, the
      // message goes to the status bar and an empty Lizenz is used, so getLizenzText still has an
      // object to query.
      context.lizenz = PojoHelper.deserializeJSON2Object(Lizenz.class, serviceProvider.getLizenzService().getEncryptedLizenz());
    } catch (Exception e) {
      context.getWindow().setStatusText(e.getMessage());
      // no licence available, create an empty one
      context.lizenz = new Lizenz();
    }
  }
  
  /**
   * Mandanten and Buchungskreise are loaded in ADMIN mode into one list sorted by
   * MandantBuckrComparator. The delete step in onUpdateContext and MandantRowFilter treat the rows
   * that follow a Mandant as its Buchungskreise.
   */
  private void initModel(ContextMandantenQry context) throws ServiceException {
    // Daten holen
    List<Serializable>modelData = new ArrayList<>();
    modelData.addAll(serviceProvider.getMandantenService().getAllMandanten(context.user, ManBuckrMode.ADMIN));
    modelData.addAll(serviceProvider.getMandantenService().getAllBuchungskreise(context.user, ManBuckrMode.ADMIN));

    // und die Daten dem Model zuweisen
    context.model = new XmlTableModel(modelData, MandantBuckrComparator.getInstance());
  }
  
  /**
   * Clears a selection that the filter would hide, for example a Buchungskreis whose group was
   * just collapsed, so the buttons do not act on an invisible row.
   */
  private void initSelection(ContextMandantenQry context){
    if(context.selectedValue != null){
      if(!context.rowFilter.matchesFilter(context, context.selectedValue))
        context.selectedValue = null;
    }
  }

  /**
   * Mandant buttons depend on darfMandantenVerwalten and Buchungskreis buttons on
   * darfBuchungskreiseVerwalten. Each is enabled only when the selection has the type it acts on.
   */
  private void initButtons(ContextMandantenQry context) {
    context.isBtnInsertMandantVisible = context.darfMandantenVerwalten;
    context.isBtnInsertMandantEnabled = context.isBtnInsertMandantVisible;
    context.isBtnUpdateMandantVisible = context.darfMandantenVerwalten;
    context.isBtnUpdateMandantEnabled = context.isBtnUpdateMandantVisible && context.selectedValue instanceof Mandant;
    context.isBtnDeleteMandantVisible = context.darfMandantenVerwalten;
    context.isBtnDeleteMandantEnabled = context.isBtnDeleteMandantVisible && context.selectedValue instanceof Mandant;
    context.isBtnCopyMandantVisible = context.darfMandantenVerwalten;
    context.isBtnCopyMandantEnabled = context.isBtnCopyMandantVisible && context.selectedValue instanceof Mandant;

    context.isBtnInsertBuckrVisible = context.darfBuchungskreiseVerwalten;
    // Inserting a Buchungskreis needs any selection, whether a Mandant or a Buchungskreis.
    context.isBtnInsertBuckrEnabled = context.isBtnInsertBuckrVisible && context.selectedValue != null;
    context.isBtnUpdateBuckrVisible = context.darfBuchungskreiseVerwalten;
    context.isBtnUpdateBuckrEnabled = context.isBtnUpdateBuckrVisible && context.selectedValue instanceof Buchungskreis;
    context.isBtnDeleteBuckrVisible = context.darfBuchungskreiseVerwalten;
    // Buchungskreis "0000" can never be deleted through this button.
    context.isBtnDeleteBuckrEnabled = context.isBtnDeleteBuckrVisible && (
        context.selectedValue instanceof Buchungskreis &&
            !((Buchungskreis)context.selectedValue).getBuckr().equals("0000")
    );

    context.isBtnPrintEnabled = !context.model.isEmpty();

    context.isBtnImportVisible = false;
    context.isBtnImportEnabled = context.isBtnImportVisible;
    // Matches exportMandanten: with no selection it exports everything, with a Mandant selected it
    // exports only that Mandant, and a selected Buchungskreis would make it throw.
    context.isBtnExportEnabled = (!context.model.isEmpty() && context.selectedValue == null)
        || context.selectedValue instanceof Mandant;
  }
  
  /**
   * Insert a Mandant on database
   * 
   * @param context
   */
  public void insertMandant(ContextMandantenQry context) {
    // push the mandant context -> enables other controller
    context.getWindow().pushContext(new ContextMandant());
  }


  /**
   * Update a Mandant on database
   * 
   * @param context
   */
  public void updateMandant(ContextMandantenQry context){
    if(context.selectedValue instanceof Mandant){
      // push the mandant context -> enables other controller
      context.getWindow().pushContext(new ContextMandant());
    }
  }
  
  /**
   * Delete a Mandant on database
   * 
   * @param context
   */
  public void deleteMandant(ContextMandantenQry context){
    if(context.selectedValue instanceof Mandant){
      // The user's active Mandant is refused here. Otherwise the delete happens in the pushed
      // dialog and comes back as "!delete" in onUpdateContext.
      if(((Mandant)context.selectedValue).getMandant().equals(dc.user.getMandantString()))
        context.getWindow().setStatusText("Der aktive Mandant kann nicht gelöscht werden.");
      else
        context.getWindow().pushContext(new ContextMandant());
    }
  }

  /**
   * Copy a Mandant on database
   *
   * @param context
   */
  public void copyMandant(ContextMandantenQry context){
    if(context.selectedValue instanceof Mandant){
      context.getWindow().pushContext(new ContextMandantCopy());
    }
  }

  /**
   * Insert a Buchungskreis on database
   * 
   * @param context
   */
  public void insertBuckr(ContextMandantenQry context) {
    // push the mandant context -> enables other controller
    context.getWindow().pushContext(new ContextBuchungskreis());
  }
  
  /**
   * Delete a Buchungskreis on database
   * 
   * @param context
   */
  public void deleteBuckr(ContextMandantenQry context){
    if(context.selectedValue instanceof Buchungskreis){
      // Refused only when both the Mandant key and the Buckr key match the user's active ones.
      if(((Buchungskreis)context.selectedValue).getMandant().equals(dc.user.getMandantString())
          && ((Buchungskreis)context.selectedValue).getBuckr().equals(dc.user.getBucKreisString()))
        context.getWindow().setStatusText("Der aktive Buchungskreis kann nicht gelöscht werden.");
      else
        context.getWindow().pushContext(new ContextBuchungskreis());
    }
  }

  /**
   * Update a Buchungskreis on database
   * 
   * @param context
   */
  public void updateBuckr(ContextMandantenQry context){
    if(context.selectedValue instanceof Buchungskreis){
      // push the mandant context -> enables other controller
      context.getWindow().pushContext(new ContextBuchungskreis());
    }
  }

  /**
   * Show the print preview
   * 
   * @param context
   * @throws ServiceException 
   */
  public void print(ContextMandantenQry context) throws Exception {
    // With no selection, the layout receives null. With a Mandant selected, it receives that
    // Mandant. A selected Buchungskreis prints nothing.
    if(context.selectedValue == null || context.selectedValue instanceof Mandant)
      new Preview().execute(null, "Mandanten", 1, 1, -1, new LayoutStammMandanten(context.selectedValue));
  }

  public void importMandanten(ContextMandantenQry context) throws ServiceException, IOException {
    throw new RuntimeException("NOT IMPLEMENTED!!!");
  }

  /**
   * Writes the file in two passes. First the "Mandanten" sheet goes to the chosen file. That file
   * is then read back and written together with a "Buchungskreise" sheet into a temp file, which
   * finally replaces the chosen file.
   */
  public void exportMandanten(ContextMandantenQry context) throws ServiceException, IOException {
    // get default export file name
    String title;
    String subtitle;
    // Title and subtitle are passed to the file dialog, so the suggested file name reflects
    // whether everything or one Mandant is exported.
    if(context.selectedValue == null){
      title = "Mandanten-Buchungskreise";
      subtitle = null;
    } else if(context.selectedValue instanceof Mandant){
      title = "Buchungskreise";
      subtitle = ((Mandant)context.selectedValue).getMandant();
    } else
      throw new ServiceException("Ungültige Auswahl");
    String fileName = Methods2.showExportFileOpenDialog(
        context,
        context.user,
        title, subtitle,
        "Export",
        "xlsx;xls", true, true, null
    );

    if(fileName != null){
      List<Mandant> manList = new ArrayList<>();
      List<Buchungskreis> bkList = new ArrayList<>();

      try(OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName))){
        context.model.rowValues().forEach((Object o) -> {
          // When a Mandant is selected, it is matched by its mandant key against the model row, so
          // only that Mandant is exported.
          if(o instanceof Mandant && (context.selectedValue == null
              || ((Mandant)context.selectedValue).getMandant().equals(((Mandant)o).getMandant())))
            manList.add((Mandant)o);
          else if (o instanceof Buchungskreis
              && (
                  context.selectedValue == null ||
                      (  context.selectedValue instanceof Mandant &&
                          ((Mandant)context.selectedValue).getMandant().equals(((Buchungskreis)o).getMandant())
                      )
          ))
            bkList.add((Buchungskreis)o);
        });

        // The format follows the file extension, ignoring case. Any name not ending in ".XLSX" is
        // written as XLS.
        ExcelPojoExport<Mandant> epe = new ExcelPojoExport<>(
            os,
            fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS
        );
        epe.run("Mandanten", manList);
      } catch(Exception e){
        throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
      }
      // add the second sheet into a temp file, then copy the temp file over the actual file
      File tmpFile = File.createTempFile("kai", null);
      try(InputStream is = new BufferedInputStream(new FileInputStream(fileName));
          OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile))
      ){
        ExcelPojoExport<Buchungskreis> epe = new ExcelPojoExport<>(
            is,
            os,
            fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS
        );
        epe.run("Buchungskreise", bkList);
      } catch(Exception e){
        throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
      } finally {
        // Runs after success and after failure alike: it deletes the chosen file and copies the
        // temp file over it.
        File newFile = new File(fileName);
        newFile.delete();
        B2Utils.copyFile(tmpFile.getAbsolutePath(), newFile.getAbsolutePath());
      }
      context.getWindow().setStatusText("Datei " + fileName + " erstellt.");
      Methods.openDocument(fileName);
    } else {
      context.getWindow().setStatusText("Vorgang abgebrochen.");
    }
  }

  public void selectionChanged(ContextMandantenQry context){
    // init buttons
    initButtons(context);
  }
  
  /**
   * Erzeugt die Gruppe neu
   * 
   * @param context
   * @throws ServiceException
   */
  public void search(ContextMandantenQry context) throws ServiceException {
    // Daten holen
    initModel(context);
    
    initSelection(context);

    // init buttons
    initButtons(context);
  }
  
  /**
   * Funktion zum öffnen bzw. schliessen aller Mandanten 
   * 
   * @param context
   */
  public void toggleAll(ContextMandantenQry context){
    // With no group open, every Mandant in the model is opened. With one or more open, all are
    // closed. So a single click either expands everything or collapses everything.
    if(context.openMandantLines.isEmpty()){
      for(int i=0; i<context.model.getRowCount(); i++){
        Object o = context.model.getRowValue(i);
        if(o instanceof Mandant){
          context.openMandantLines.add(((Mandant)o).getMandant());
        }
      }
    } else {
      context.openMandantLines.clear();
    }
    
    // Collapsing may hide a selected Buchungskreis, so the selection is rechecked before the
    // buttons are updated.
    initSelection(context);

    // init buttons
    initButtons(context);
  }

  /**
   * Funktion zum öffnen bzw. schliessen des aktuellen Mandanten 
   * 
   * @param context
   */
  public void toggleDetail(ContextMandantenQry context){
    Object o;
    // Toggles the Mandant of the clicked row, taken from the action object, not the current
    // selection.
    if((o = context.getAction().getActionObject()) instanceof Mandant){
      Mandant m = (Mandant)o;
      if(context.openMandantLines.contains(m.getMandant()))
        context.openMandantLines.remove(m.getMandant());
      else
        context.openMandantLines.add(m.getMandant());
    }

    initSelection(context);

    // init buttons
    initButtons(context);
  }

  public String getDbClickAction(ContextMandantenQry context){
    // A double click opens the matching update dialog only when its button is enabled. Otherwise
    // it falls back to "REFR".
    if(context.selectedValue instanceof Mandant && context.isBtnUpdateMandantEnabled){
      return "!updateMandant";
    } else if(context.selectedValue instanceof Buchungskreis && context.isBtnUpdateBuckrEnabled){
      return "!updateBuckr";
    }
    return "REFR";
  }

  public Icon getButtonIconAll(ContextMandantenQry context){
    // The icon shows plus when everything is collapsed, matching what toggleAll will do next.
    return context.openMandantLines.isEmpty()?Images.IMG_PLUS_8x8:Images.IMG_MINUS_8x8;
  }
  
  public Icon getButtonIcon(ContextMandantenQry context, Mandant value){
    return context.openMandantLines.contains(value.getMandant())?Images.IMG_MINUS_8x8:Images.IMG_PLUS_8x8;
  }
  public String getButtonName(Mandant mandant){
    return "btn"+mandant.hashCode();
  }

  public boolean isMandant(Object value){
    return value instanceof Mandant;
  }

  public boolean isBuckr(Object value){
    return value instanceof Buchungskreis;
  }

  public String getLizenzText(ContextMandantenQry context, Mandant mandant){
    if(mandant != null){
      // The status text comes from the MAIN feature of the Mandant's license entry. A null Mandant
      // yields an empty string.
      LizenzMandant lv2m = context.lizenz.getMandant(mandant);
      if(lv2m != null)
        return Lizenz.getStatusText(lv2m.getFeature(LizenzFeature.MAIN));
      else
        return "nicht lizenziert";
    }
    return "";
  }
}
