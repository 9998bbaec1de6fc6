/*
 * Holds the print options chosen in the dialog laid out by selectPrintOptions.xml.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.PrintOptions;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

public class ContextSelectPrintOptions extends B2XmlInternalFrameContext {
    public PrintOptions printOptions;

    public ContextSelectPrintOptions() {
        super(DialogController.getInstance(), "selectPrintOptions.xml");
    }

}
