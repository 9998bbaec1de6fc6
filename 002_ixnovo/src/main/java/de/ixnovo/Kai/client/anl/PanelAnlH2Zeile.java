/*
 * Builds a row panel by walking a JDOM element tree recursively. A feld element becomes a value
 * control for the AnlTabField with the same name, and the first field shown also gets a label. A
 * button element becomes an action button. Any other element is descended into. A one-element
 * boolean array reports back to the caller whether any field was actually shown. An alternative
 * caption, when given, replaces the first field's own label.
 */
package de.ixnovo.Kai.client.anl;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustCheckBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustSubPanel;

import java.util.List;

import org.jdom2.Element;

public class PanelAnlH2Zeile extends B2CustSubPanel {

   static int[] myColumns = new int[]{1,32,1,64,2};
   static int[] myRows = new int[]{0,1};

   /**
    * dataContent is a one-element array because Java passes a boolean by value; each call sets
    * dataContent[0] only when it or one of its descendants shows a field.
    */
   public void createDisplayLine(Element element,boolean firstField,boolean[] dataContent,String altCaption,int origin,ContextAnlDlg context) {
      String type = element.getName();
      // Feld-Element
      if (type.equals("feld")) {
         String name = element.getAttributeValue("name");
         AnlTabField atf = context.mAtf.get(name);
         if (atf != null) {
            String key = "{" + atf.getName() + "}";
            // Mode comes from getAtfMode only in a format dialog; otherwise the field's own mode
            // for the origin is used.
            String mode = context.formatDlg ? KaiClient.getInstance().getCtrlAnl().getAtfMode(atf,origin,context.mAtf) : atf.getMode(origin);
            // anzeigen
            if (!mode.equals("A")) {
               // The value is glued at offset 0 for the first field and at offset 1 for later
               // ones.
               int lefte2 = firstField ? 0 : 1;
               // Bezeichnung
               if (firstField) {
                  firstField = false;
                  // A null altCaption falls back to the field's trimmed Bezeichnung; otherwise the
                  // given caption is used as is.
                  if (altCaption == null) registerItem("lblAnlH2Bezeichnung" + key,new B2CustPlainText(1,1,1,1,
                     atf.getBezeichnung().trim(),1,context));
                  else registerItem("lblAnlH2Bezeichnung" + key,new B2CustPlainText(1,1,1,1,
                     altCaption,1,context));
               }
               // B2DataElement
               if (context.mode == 1 && !mode.equals("B")) {
                  String action = atf.getAction();
                  if (action.length() == 0) action = "REFR";
                  if (atf.getKategorie().equals("Werte")) {
                     registerItem("cbxAnlH2Value" + key,
                        new B2CustComboBox(3,1,1,1,atf.getDataItem(0),4,context).fuellen(atf.getWerteVorrat(0),false)).
                        glueTo(lefte2).defineAction(action);
                  }
                  else if (atf.getKategorie().equals("Werte2")) {
                     Object obj = atf.getWerteVorrat(0);
                     registerItem("cbxAnlH2Value" + key,new B2CustComboBox(3,1,1,1,
                        atf.getDataItem(0),4,context).fuellen(obj,false)).glueTo(lefte2).defineAction(action);
                  }
                  else {
                     if (atf.getDataItem() instanceof B2DataElementBooleanItem) {
                        // The editable checkbox is registered with the prefix "cbxAnlH2Value",
                        // while the locked one below uses "chbAnlH2Value". Lookups by name have to
                        // use the matching prefix.
                        registerItem("cbxAnlH2Value" + key,new B2CustCheckBox(3,1,1,1,
                           atf.getDataItem(),"",1,context)).glueTo(lefte2).defineAction(action);
                     }
                     else {
                        registerItem("edtAnlH2Value" + key,new B2CustInputField(3,1,1,1,
                           atf.getDataItem(),1,4,context)).glueTo(lefte2).defineAction(action);
                     }
                  }
               }
               else {
                  if (atf.getDataItem() instanceof B2DataElementBooleanItem) {
                     registerItem("chbAnlH2Value" + key,new B2CustCheckBox(3,1,1,1,
                        atf.getDataItem(),"",1,context)).glueTo(lefte2).sperren(true);
                  }
                  else {
                     registerItem("edtAnlH2Value" + key,new B2CustOutputField(3,1,1,1,
                        atf.getDataItem(),1,4,context)).glueTo(lefte2);
                  }
               }
               // Reached only when the field exists and is not hidden, so this records that this
               // call showed something.
               dataContent[0] = true;
            }
         }
      }
      // Action-Knopf
      else if (type.equals("button")) {
         // Every button in one panel is registered under the same fixed name "btnAnlH2{action}".
         // Buttons do not set dataContent.
         registerItem("btnAnlH2{action}",new B2CustButton(3,1,1,1,
            element.getAttributeValue("caption"), 3, 3,context)).
            defineAction(element.getAttributeValue("action"));
      }
      // naechsten SubItem untersuchen
      else {
         List<Element> children = element.getChildren();
         for (Element ch : children) {
            // Each child gets a fresh flag, so firstField is cleared only after a child that
            // really showed a field. For example, with the children [hidden field, X, Y], X still
            // counts as first and gets the label, and Y does not.
            boolean[] shown = new boolean[]{false};
            createDisplayLine(ch,firstField,shown,altCaption,origin,context);
            if (shown[0]) {
               firstField = false;
               dataContent[0] = true;
            }
         }
      }
   }

   public PanelAnlH2Zeile(int x,int y,int w,int h,
	      Element element,String caption,int origin,ContextAnlDlg context,boolean[] dataContent) {

      super(x,y,w,h,myRows,myColumns,context);
      // The caption becomes altCaption. After construction, the caller can read from
      // dataContent[0] whether the panel shows any field.
      createDisplayLine(element,true,dataContent,caption,origin,context);
   }
}
