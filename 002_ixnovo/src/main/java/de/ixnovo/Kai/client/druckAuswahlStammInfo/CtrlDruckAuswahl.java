/*
 * Controller for the print selection dialog. On the DRU operation it opens a print preview titled
 * with the context's preViewTitel using its layoutDef, then closes the dialog by popping its
 * context.
 */
package de.ixnovo.Kai.client.druckAuswahlStammInfo;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.javaPrint.output.Preview;

import java.util.Stack;

import org.springframework.stereotype.Component;

@Component
public class CtrlDruckAuswahl extends SubCtrl
{
    /** Konstruktor */
    public CtrlDruckAuswahl()
    {
        //  weise diesem Controller den dazu gehörenden Kontext zu
        super(ContextDruckAuswahl.class);
    }

    @Override
    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception
    {
        ContextDruckAuswahl contextDruckAuswahl = (ContextDruckAuswahl) contextStack.peek();

        if ( opecod.equals("DRU") ) {
            new Preview().execute(null, contextDruckAuswahl.preViewTitel,1,1,-1,contextDruckAuswahl.layoutDef);
            contextDruckAuswahl.getWindow().popContext();
        }

        // Every operation code is reported as handled, including unknown ones.
        return true;
    }

}
