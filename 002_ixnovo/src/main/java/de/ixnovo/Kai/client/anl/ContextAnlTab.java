/*
 * Holds the state of the asset tableau dialog, which is bound to PanelAnlTab: the tableau being
 * edited and its original, the list mode, the filter text, the scroll panel, and lookup maps.
 * PanelAnlTabBody reads editItem, mode and filterText to decide which rows to list.
 */
package de.ixnovo.Kai.client.anl;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.Map;
import java.util.TreeMap;

public class ContextAnlTab extends B2DialogContext {
			/**
			 * PanelAnlTabBody reads applid, applmode and pKey from this item and lists no rows
			 * while applid or applmode is empty.
			 */
			public DtaAnlTab editItem = null;
	        public DtaAnlTab origItem = null;
	        public Object selectedItem = null;
	        /**
	         * Mode 1 lists the feld elements of the predefined XML tableau; any other value lists
	         * the cached free fields, filtered by filterText.
	         */
	        public int mode;
	        public String[] applModes = new String[] {""};
	        /**
	         * Holds up to 50 characters. The body trims and upper-cases it before matching, and an
	         * empty value shows every cached field.
	         */
	        public B2DataElementStringItem filterText = new B2DataElementStringItem(50);
	        public B2CustScrollAndSlidePanel scrollPanel = null;
	        public Map modesAndRefs = null;
	        public TreeMap<String,FreeItem> globalFiMap = null;
	        public Map<Object,String> anlbuUpdModes = null;

			public ContextAnlTab(DialogController dialogController) {
				super(dialogController, PanelAnlTab.class);
			}
}
