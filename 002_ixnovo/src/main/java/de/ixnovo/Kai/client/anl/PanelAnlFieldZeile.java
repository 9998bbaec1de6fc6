/*
 * Builds one grid row of the asset dialog for a single field. The field's label goes in column 1.
 * Column 3 gets either an editable control or a read-only output field, and which one depends on
 * the context mode and the field's resolved mode. For a field of category "Werte2" whose value
 * list is a map, a detail output field also shows the description of the current value. Every
 * component name ends in the field name in braces, which keeps the keys of different rows apart.
 */
package de.ixnovo.Kai.client.anl;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustCheckBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustSubPanel;

import java.util.Map;

public class PanelAnlFieldZeile extends B2CustSubPanel {

   static int[] myColumns = new int[]{1,32,1,64,2};
   static int[] myRows = new int[]{0,1};

   public PanelAnlFieldZeile(int x,int y,int w,int h,AnlTabField atf,int origin,ContextAnlDlg context) {
      super(x,y,w,h,myRows,myColumns,context);
      // zu means read-only: it is false only when context.mode is 1.
      boolean zu = context.mode == 1 ? false : true;
      // With formatDlg set, the mode always comes from getAtfMode. Otherwise getAtfMode is asked
      // only when the field's own mode starts with "Z" (for example "Z1"), and every other own
      // mode, "B" included, becomes "C". So outside a format dialog a plain "B" field is still
      // editable when context.mode is 1.
      String mode = context.formatDlg ? KaiClient.getInstance().getCtrlAnl().getAtfMode(atf,origin,context.mAtf) : (atf.getMode(origin).startsWith("Z") ? KaiClient.getInstance().getCtrlAnl().getAtfMode(atf,origin,context.mAtf): "C");
      String key = "{" + atf.getName() + "}";
      // Bezeichnung
      registerItem("lblAnlFieldBezeichnung" + key,
    		  new B2CustPlainText(1,1,1,1,
           atf.getBezeichnung(),1,context));
      // B2DataElement
      if (!zu && !mode.equals("B")) {
         // An empty action is replaced by "REFR", so every editable control in this row triggers
         // some action.
         String action = atf.getAction();
         if (action.length() == 0) action = "REFR";
         // For category "Werte" the combo box is filled from the first value list.
         if (atf.getKategorie().equals("Werte")) {
            registerItem("cbxAnlFieldValue" + key,new B2CustComboBox(3,1,1,1,
               atf.getDataItem(0),4,context).fuellen(atf.getWerteVorrat(0),false)).defineAction(action);
         }
         else if (atf.getKategorie().equals("Werte2")) {
            // The value list is read once and used both to fill the combo box and for the detail
            // lookup below.
            Object obj = atf.getWerteVorrat(0);
            registerItem("cbxAnlFieldValue" + key,new B2CustComboBox(3,1,1,1,
               atf.getDataItem(0),4,context).fuellen(obj,false)).defineAction(action);
            // Detailfeld
            if (!atf.getDataItem(0).isContentEmpty()) {
               if (obj instanceof Map) {
                  Map wv = (Map) obj;
                  String wvValue = (String) wv.get(atf.getDataItem(0).toString());
                  if (wvValue != null) {
                     registerItem("edtAnlFieldValueDetail" + key,new B2CustOutputField(3,1,2,1,
                        wvValue.trim(),1,4,context)).glueTo(1);
                  }
               }
            }
         }
         else {
            // Any other category gets a checkbox for boolean items and an input field for
            // everything else.
            if (atf.getDataItem() instanceof B2DataElementBooleanItem) {
               registerItem("chbAnlFieldValue" + key,new B2CustCheckBox(3,1,1,1,
                  atf.getDataItem(),"",1,context)).defineAction(action);
            }
            else {
               registerItem("edtAnlFieldValue" + key,new B2CustInputField(3,1,1,1,
                  atf.getDataItem(),1,4,context)).defineAction(action);
            }
         }
      }
      else {
         // DataElement
         registerItem("edtAnlFieldValue" + key,new B2CustOutputField(3,1,1,1,
            atf.getDataItem(),1,4,context));
         // Detailfeld
         if (atf.getKategorie().equals("Werte2")) {
            // The read-only branch repeats the "Werte2" detail lookup, so the description also
            // appears when the value cannot be edited.
            Object obj = atf.getWerteVorrat(0);
            if (!atf.getDataItem(0).isContentEmpty()) {
               if (obj instanceof Map) {
                  Map wv = (Map) obj;
                  String wvValue = (String) wv.get(atf.getDataItem(0).toString());
                  if (wvValue != null) {
                     registerItem("edtAnlFieldValueDetail" + key,new B2CustOutputField(3,1,2,1,
                       wvValue.trim(),1,4,context)).glueTo(1);
                  }
               }
            }
         }
      }
   }
}
