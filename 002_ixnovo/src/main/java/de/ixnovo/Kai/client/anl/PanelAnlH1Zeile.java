/*
 * Builds a header panel by walking a JDOM element tree recursively. A feld element becomes a label
 * and value pair for the AnlTabField with the same name. A button element becomes an action
 * button. Any other element is descended into. The first field also gets a heading taken from the
 * "text" attribute of its parent element. The constructor starts the walk with firstField set to
 * true.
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

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public class PanelAnlH1Zeile extends B2CustSubPanel {

   static int[] myColumns = new int[]{1,32,1,64,2};
   static int[] myRows = new int[]{6,8};

   /**
    * Handles one element and recurses into its children. firstField is true only for the first
    * element reached along the path from the root.
    */
   public void createDisplayLine(Element element,boolean firstField,int origin,ContextAnlDlg context) {
      String type = element.getName();
      // Feld-Element
      if (type.equals("feld")) {
         String name = element.getAttributeValue("name");
         // The heading is the parent's "text" attribute, or "" when that attribute is absent.
         String caption = element.getParentElement().getAttributeValue("text","");
         AnlTabField atf = context.mAtf.get(name);
         if (atf != null) {
            String key = "{" + atf.getName() + "}";
            // The field's own mode for the origin is used directly, with no "Z" check; only in a
            // format dialog does getAtfMode decide.
            String mode = context.formatDlg ? KaiClient.getInstance().getCtrlAnl().getAtfMode(atf,origin,context.mAtf) : atf.getMode(origin);
            // anzeigen
            if (!mode.equals("A")) {
               // The first field is glued at offset 0 for both its label and its value. Later
               // fields use offsets 1 for the label and 4 for the value.
               int lefte1 = firstField ? 0 : 1;
               int lefte2 = firstField ? 0 : 4;
               // Ueberschrift
               if (firstField) registerItem("lblAnlH1Ueberschrift" + key,new B2CustPlainText(1,1,1,1,
                  caption,1,context));
               // Bezeichnung
               registerItem("lblAnlH1Bezeichnung" + key,new B2CustPlainText(3,0,1,1,
                  atf.getBezeichnung(),1,context)).glueTo(lefte1);
               // B2DataElement
               if (context.mode == 1 && !mode.equals("B")) {
                  String action = atf.getAction();
                  // An empty action defaults to "REFR".
                  if (action.length() == 0) action = "REFR";
                  if (atf.getKategorie().equals("Werte")) {
                     registerItem("cbxAnlH1Value" + key,new B2CustComboBox(3,1,1,1,
                        atf.getDataItem(0),4,context).fuellen(atf.getWerteVorrat(0),false)).
                        defineAction(action).glueTo(lefte2);
                  }
                  else if (atf.getKategorie().equals("Werte2")) {
                     Object obj = atf.getWerteVorrat(0);
                     registerItem("cbxAnlH1Value" + key,new B2CustComboBox(3,1,1,1,
                        atf.getDataItem(0),4,context).fuellen(obj,false)).defineAction(action).glueTo(lefte2);
                  }
                  else {
                     if (atf.getDataItem() instanceof B2DataElementBooleanItem) {
                        registerItem("chbAnlH1Value" + key,new B2CustCheckBox(3,1,1,1,
                           atf.getDataItem(),"",1,context)).glueTo(lefte2).defineAction(action);
                     }
                     else {
                        registerItem("edtAnlH1Value" + key,new B2CustInputField(3,1,1,1,
                           atf.getDataItem(),1,4,context)).glueTo(lefte2).defineAction(action);
                     }
                  }
               }
               else {
                  // In read-only display, boolean items stay checkboxes but are locked with
                  // sperren(true); other items become output fields.
                  if (atf.getDataItem() instanceof B2DataElementBooleanItem) {
                     registerItem("chbAnlH1Value" + key,new B2CustCheckBox(3,1,1,1,
                        atf.getDataItem(),"",1,context)).glueTo(lefte2).sperren(true);
                  }
                  else {
                     registerItem("edtAnlH1Value" + key,new B2CustOutputField(3,1,1,1,
                        atf.getDataItem(),1,4,context)).glueTo(lefte2);
                  }
               }
            }
         }
      }
      // Action-Knopf
      else if (type.equals("button")) {
         // Every button in one panel is registered under the same fixed name "btnAnlH1{action}".
         // Its caption and action come from the element's attributes.
         registerItem("btnAnlH1{action}",new B2CustButton(3,1,1,1,
            element.getAttributeValue("caption"), 3, 3,context)).
            defineAction(element.getAttributeValue("action"));
      }
      // naechsten SubItem untersuchen
      else {
         // firstField is cleared after the first child, whatever that child produced. If the first
         // child is a hidden field, an unknown name or a button, no later field gets the heading.
         List children = element.getChildren();
         Iterator it = children.iterator();
         while (it.hasNext()) {
            createDisplayLine((Element) it.next(),firstField,origin,context);
            firstField = false;
         }
      }
   }

   public PanelAnlH1Zeile(int x,int y,int w,int h,
      String caption,Element element,int origin,ContextAnlDlg context) {

      super(x,y,w,h,myRows,myColumns,context);
      // The walk starts at the given element with firstField set to true.
      createDisplayLine(element,true,origin,context);
   }
}
