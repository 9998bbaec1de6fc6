/*
 * Dialog context for the print selection, created from druckAuswahl.xml; CtrlDruckAuswahl reads
 * its preViewTitel and layoutDef when printing.
 */
package de.ixnovo.Kai.client.druckAuswahlStammInfo;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.javaPrint.B2LayoutDef;

public class ContextDruckAuswahl extends B2XmlInternalFrameContext
{
    public B2DataElementBooleanItem mitInfo;
    public String preViewTitel;
    public B2LayoutDef layoutDef;

    public ContextDruckAuswahl() throws Exception {
        super(DialogController.getInstance(), "druckAuswahl.xml");
    }
}
