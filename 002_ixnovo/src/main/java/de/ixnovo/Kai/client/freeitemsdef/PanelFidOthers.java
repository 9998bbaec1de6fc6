/*
 * Builds the free-item sub-panel of labelled fields for the item being edited in the context:
 * search field, pattern and check. With zu set, each field is a read-only output field; otherwise
 * it is a combo box bound to the same item data. The search field and pattern rows appear only
 * when conditions on the item hold. The check options are assembled in order just before their
 * combo box is filled.
 */
package de.ixnovo.Kai.client.freeitemsdef;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustSubPanel;

import java.util.LinkedHashMap;
import java.util.Map;

class PanelFidOthers extends B2CustSubPanel{
    /**
     * Nine column widths alternating 12 and 2; the three field groups take 0, 2 and 4 as their
     * first constructor argument.
     */
    static int[] myColumns = new int[] { 12, 2, 12, 2, 12, 2, 12, 2, 12 };
    static int[] myRows = new int[] { 4, 6 };

    public PanelFidOthers(int x, int y, int width, int height,
                          boolean zu, Map<String, DtaRubrik> mapRubrik,
                          ContextFid context) {
        super(x, y, width, height, myRows, myColumns, context);

        DialogController dc = DialogController.getInstance();

        // The search field is left out when pflichtfeld holds 2, or when the item's rubrik is
        // found in mapRubrik with bewegung not false; a rubrik missing from the map counts like
        // bewegung false.
        if (context.editItem.data.pflichtfeld.getContent() != 2
                && (mapRubrik.get(context.editItem.data.rubrik.toExternalString()) == null
                || mapRubrik.get(context.editItem.data.rubrik.toExternalString()).data.bewegung.isFalse())) {

            // Suchfeld
            this.registerItem("lblSuchfeld", new B2CustPlainText( 0, 0, 1, 1, "Suchfeld", 1, context));
            if (zu) {
                this.registerItem("edtSuchfeld", new B2CustOutputField( 0, 1, 1, 1, context.editItem.data.suchfeldnr, 1, 4, context));
            } else {
                String[] suchFeldNr;
                // The choices are fetched from the free-item controller, keyed by the user's
                // mandant and buckr strings and the item's name, main type and subtype.
                suchFeldNr = KaiClient.getInstance().getCtrlFid().getAvailableSuchfelder(context,
                        dc.user.getMandantString(), dc.user.getBucKreisString(),
                        context.editItem.pKey.name.toString(),
                        context.editItem.pKey.typeKey.hauptTypeKey.haupttyp.toString(),
                        context.editItem.pKey.typeKey.untertyp.toString());
                this.registerItem("cbxSuchfeld", new B2CustComboBox( 0, 1, 1, 1, context.editItem.data.suchfeldnr, 4, context))
                       .fuellen(suchFeldNr);
            }
        }

        // Trimming first means a category stored as "Formel " still hides the pattern row.
        if (!context.editItem.data.kategorie.toString().trim().equals("Formel") &&
                !context.editItem.data.kategorie.toString().trim().equals("Werte2"))
        {
            // Muster
            this.registerItem("lblMuster", new B2CustPlainText(2, 0, 1, 1, "Muster", 1, context));
            if(zu){
                this.registerItem("edtMuster", new B2CustOutputField(2, 1, 1, 1, context.editItem.data.musterflag, 1, 4, context));
            }
            else{
                this.registerItem("cbxMuster", new B2CustComboBox(2, 1, 1, 1, context.editItem.data.musterflag, 4, context))
                        .fuellen(Const.fidMusterFlag, false);
            }
        }

        // Pruefung
        Map<String, String> mapPflicht = new LinkedHashMap<>();
        mapPflicht.put("1", Const.pflichtBez[0]);
        // Option "2" is offered only for a Text item whose category is Formel; any other item gets
        // option "1" alone.
        if (context.editItem.data.datatyp.toString().trim().equals("Text")
                && context.editItem.data.kategorie.toString().trim().equals("Formel"))
            mapPflicht.put("2", Const.pflichtBez[1]);

        this.registerItem("lblPflichtfeld",new B2CustPlainText(4, 0, 1, 1, "Prüfung", 1, context));
        if(zu){
            this.registerItem("edtPflichtfeld", new B2CustOutputField(4, 1, 1, 1, context.editItem.data.pflichtfeld, 1, 4, context));
        }
        else{
            // The search field block depends on pflichtfeld not being 2, and this is the only
            // combo box in the panel given an action.
            this.registerItem("cbxPflichtfeld", new B2CustComboBox(4, 1, 1, 1, context.editItem.data.pflichtfeld, 4, context))
                    .fuellen(mapPflicht)
                    .defineAction("REFR");
        }
    }
}
