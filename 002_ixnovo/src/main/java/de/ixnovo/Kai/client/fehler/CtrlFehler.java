/*
 * Controller for the error display dialog. When the dialog opens, it takes the exception data from
 * the calling user query or report document selection context and shows it in a table, with the
 * reference column visible and the export button hidden. getReferenz turns each row's source
 * object into a display key for that column. exportieren sets a status text when the table holds
 * no errors.
 */
package de.ixnovo.Kai.client.fehler;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.benutzer.ContextBenutzerQry;
import de.ixnovo.Kai.client.berichtsDokumente.ContextBerichtsDokumentAuswahl;
import de.ixnovo.Kai.shared.stringConverter.DefaultStringConverter;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.table.XmlTableSettings;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.io.IOException;

import org.jdom2.JDOMException;
import org.springframework.stereotype.Component;

@Component
public class CtrlFehler extends SubCtrl
{
    /** Konstruktor */
    public CtrlFehler()
    {
        //  weise diesem Controller den dazu gehörenden Kontext zu
        super(ContextFehler.class);
    }

    @Override
    public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable
    {
        ContextFehler contextFehler = (ContextFehler)newContext;
        // Resets the stored settings for the tblFehler table each time a new error list is opened.
        XmlTableSettings.clear("tblFehler");

        // The calling context decides where the exception data comes from; both supported contexts
        // provide it through their exception field, and any other context raises a
        // RuntimeException naming its class.
        if ( action.getContext() instanceof ContextBenutzerQry ){
            ContextBenutzerQry context = (ContextBenutzerQry) action.getContext();
            contextFehler.setCaption("Fehler beim Import von Benutzern");
            contextFehler.tableModel = new XmlTableModel(context.exception.getExceptionData());
            contextFehler.isBtnExportVisible = false;
            contextFehler.isReferenzVisible = true;
        }
        else if ( action.getContext() instanceof ContextBerichtsDokumentAuswahl ){
            ContextBerichtsDokumentAuswahl context = (ContextBerichtsDokumentAuswahl) action.getContext();
            contextFehler.setCaption("Fehler beim Import von Benutzern");
            contextFehler.tableModel = new XmlTableModel(context.exception.getExceptionData());
            contextFehler.isBtnExportVisible = false;
            contextFehler.isReferenzVisible = true;
        }
        else
            throw new RuntimeException("Fehler-Anzeige: Context "+action.getContext().getClass().getName()+" wird nicht unterstützt!");
    }

    /**
     * liefert den Referenzwert zurück (abhängig von der referenzierten Klasse)
     * @param row   row aus dem Fehlertable
     * @return  Fehlerreferenz
     */
    public String getReferenz(ServiceException.ExceptionData row)
    {
        try {
            // A row without a source shows '?'; otherwise the DefaultStringConverter key is used,
            // and if that conversion throws, the source's toString is used instead.
            if ( row.getSource() == null )
                return "?";
            else
                return DefaultStringConverter.getInstance().getKey(row.getSource());
        }
        catch (Exception e){
            return row.getSource().toString();
        }
    }

    /**
     * meldet, wenn keine Fehler zum Exportieren vorhanden sind
     * @param context   TableContext
     * @throws ServiceException     Serverfehler
     * @throws IOException          Dateifehler
     * @throws JDOMException        XML Fehler
     */
    public void exportieren(ContextFehler context) throws ServiceException, IOException, JDOMException
    {
        // With an empty table, only the status text 'Keine Fehler vorhanden.' is set and the
        // method returns.
        if ( context.tableModel.isEmpty() ){
            context.getWindow().setStatusText("Keine Fehler vorhanden.");
            return;
        }

    }

}
