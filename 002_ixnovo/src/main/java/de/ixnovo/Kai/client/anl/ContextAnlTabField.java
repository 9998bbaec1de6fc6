/*
 * Holds the state of the dialog for one asset tableau field, which is bound to PanelAnlTabField:
 * the owning tableau, the edited field with its extension record and an original reference, the
 * mode, flags for write protection and field kind, and lookup maps plus cache-filter modes.
 */
package de.ixnovo.Kai.client.anl;

import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldExt;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ContextAnlTabField extends B2DialogContext {
			public DtaAnlTab dtaAnlTab = null;
	        /**
	         * editItem and origItem are separate references; which objects they point to is
	         * decided by whoever fills the context.
	         */
	        public DtaAnlTabField editItem = null;
	        public DtaAnlTabFieldExt editErw = null;
	        public DtaAnlTabField origItem = null;
	        public int mode;
	        /**
	         * Unlike the flags below, this field has no initialiser, so it starts as Java's
	         * default false.
	         */
	        public boolean writeProtected;
	        public boolean onlyadmin = false;
	        public boolean ismodeprotected = false;
	        public boolean isquelleprotected = false;
	        public boolean isvirtual = false;
	        public boolean isControlField = false;
	        public boolean isDialog = false;

	        public Map<String,String> modesAndRefs = null;
	        public TreeMap<String,FreeItem> globalFiMap = null;
	        /**
	         * This field is not initialised, so it stays null until something assigns it.
	         */
	        public List<CacheFilterModes> cacheFilterModesList;

	        public Map<Object,String> anlbuUpdModes;

			public ContextAnlTabField(DialogController dialogController) {
				super(dialogController, PanelAnlTabField.class);
			}
}
