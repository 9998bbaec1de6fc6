/*
 * Fills the scrollable body of the asset tableau dialog with one PanelAnlTabZeile per field, and a
 * flag toggles from row to row. Nothing is listed until the edited tableau has both an application
 * id and an application mode. In mode 1, every feld element of the matching XML definition becomes
 * a row. In any other mode, the cached tableau fields become rows, filtered by the context's
 * filter text and paired with their XML elements by field name. The grid then gets at least as
 * many rows as were requested.
 */
package de.ixnovo.Kai.client.anl;

import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollPanel;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.border.LineBorder;

import org.jdom2.Element;

class PanelAnlTabBody extends B2CustScrollPanel {

	static int[] myColumns = new int[]{1};
    static int[] myRows = new int[]{1};

	/**
	 * Exceptions from the XML and cache calls are passed to the caller, and no rows are added
	 * after a failure.
	 */
	public PanelAnlTabBody(int x,int y,int w,int h,int zeilen,ContextAnlTab context) throws Exception {
		super(x,y,w,h,myRows,myColumns,zeilen,1,context);
	    // evenOdd is flipped before each use, so the first row receives false, the second true,
	    // and so on.
	    boolean evenOdd = true;
	    int rows = 0;
	    DtaAnlTabField field;

	    DialogController dialogController = DialogController.getInstance();
	    // nur bei gesetzter Anwendung und gesetztem Anwendungsmodus
	    if (!context.editItem.data.applid.isContentEmpty()) {
	      if (!context.editItem.data.applmode.isContentEmpty()) {
	         // vordefiniertes Anlagetableau
	         if (context.mode == 1) {
                // The XPath "//feld" selects feld elements at any depth of the definition chosen
                // by the trimmed applid and applmode. A null result lists nothing.
                List<Element> elements = XML.getResultList(
	               context.editItem.data.applid.toString().trim(),
	               context.editItem.data.applmode.toString().trim(),
	               "//feld");

                if (elements != null) {
                  Iterator it = elements.iterator();
                  Element element;
                  // Loads the free-item definitions for the tableau's mandant and haushalt; only
                  // the key set of that map is used, when each field is built from its element.
                  Map<String,DtaFreeItem> mFid =
	             FidMethods.getFreeItemsDef(dialogController.cacheManager,context.editItem.pKey.manHH.mandant.toString(),context.editItem.pKey.manHH.haushalt.toString(),
	   	            "   ","   ",null);
	               while (it.hasNext()) {
	                  element = (Element) it.next();
	                  field = XML.createDtaAnlTabFieldFromXml(context.editItem.pKey,element,mFid.keySet());
	                  registerItem(new PanelAnlTabZeile(0,rows++,1,1,field,element,(evenOdd = !evenOdd),context));
	               }
	            }
	         }
	         // frei definierbare Felder
	         else {
	            // Gets all cached fields for the tableau key, in the map's key order.
	            Map<String, DtaAnlTabField> m = dialogController.cacheManager.get
	        	    (AnlTableauFieldCache.class).getAll(context.editItem.pKey);

                Map<String, Element> me =
	               XML.getResultMap(context.editItem.data.applid.toString().trim(),context.editItem.data.applmode.toString().trim(),"//feld");

                Iterator it = m.keySet().iterator();
                  while (it.hasNext()) {
                     field = m.get(it.next());
                     // A field is listed when its filter text contains the trimmed, upper-cased
                     // filter, or when the filter is empty. For example, the filter " inv "
                     // matches any filter text that contains "INV".
                     String filterText = CtrlAnl.getFilterText(context,field);
	                 if (filterText.indexOf(context.filterText.toString().trim().toUpperCase()) != -1 ||
		               context.filterText.isContentEmpty()) {
	                     // The lookup gives null when a cached field has no feld element in the
	                     // XML definition, and the row is then built with a null element.
	                     Element element = me.get(field.pKey.fieldName.toString().trim());
	                     PanelAnlTabZeile panelAnlTabZeile = new PanelAnlTabZeile(0,rows++,1,1,field,element,(evenOdd = !evenOdd),context);
	                     // Only rows built from the cache get the action "GOGO;GO"; rows from the
	                     // predefined tableau get no action here.
	                     registerItem(panelAnlTabZeile).defineAction("GOGO;GO");
	                 }
	            }
	         }
	      }
	   }
	   // The grid keeps at least the requested number of rows; for example, 3 listed fields with
	   // zeilen 10 give 10 rows.
	   setRows(Math.max(rows,zeilen));
	   setBorder(new LineBorder(Color.darkGray));
	   setContextID("PanelAnlTab_SCROL_singleMark");
    }
}
