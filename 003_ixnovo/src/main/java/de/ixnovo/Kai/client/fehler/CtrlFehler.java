/*
 * Fills an error-list context from the exception data of the calling context. onInitContext clears
 * the stored table settings for "tblFehler". For a user query context or a document selection
 * context, it sets the caption, builds the table model from the exception rows, hides the export
 * button and shows the reference column. Any other calling context raises a RuntimeException.
 * getReferenz turns a row's source into display text, and exportieren sets a status text when the
 * table is empty.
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

/**
 * Controller für Kontext ContextFehler
 */
@Component
public class CtrlFehler extends SubCtrl {
	
	public CtrlFehler() {
		super(ContextFehler.class);
	}

	@Override
	public void onInitContext(B2Action action, B2DialogContext newContext)
			throws Throwable {
		// The cast is unchecked, so a new context of another type fails here with
		// ClassCastException.
		ContextFehler contextFehler = (ContextFehler) newContext;
		XmlTableSettings.clear("tblFehler");
		
		if (action.getContext() instanceof ContextBenutzerQry) {
			ContextBenutzerQry context = (ContextBenutzerQry) action.getContext();
			contextFehler.setCaption("Fehler beim Import von Benutzern");
			contextFehler.tableModel = new XmlTableModel<>(context.exception.getExceptionData());
			contextFehler.isBtnExportVisible = false;
			contextFehler.isReferenzVisible = true;
			
		} else if (action.getContext() instanceof ContextBerichtsDokumentAuswahl) {
			ContextBerichtsDokumentAuswahl context = (ContextBerichtsDokumentAuswahl) action.getContext();
			contextFehler.setCaption("Fehler beim Import von Benutzern");
			contextFehler.tableModel = new XmlTableModel<>(context.exception.getExceptionData());
			contextFehler.isBtnExportVisible = false;
			contextFehler.isReferenzVisible = true;
			
		} else {
			throw new RuntimeException("Fehler-Anzeige: Context " + action.getContext().getClass().getName() + " wird nicht unterstützt!");
		}
	}
	
	/**
	 * A null source gives "?". Otherwise the key comes from DefaultStringConverter, falling back
	 * to the source's toString when the conversion throws.
	 */
	public String getReferenz(ServiceException.ExceptionData row) {
		try {
			if (row.getSource() == null) return "?"; 
			return DefaultStringConverter.getInstance().getKey(row.getSource());
		} catch (Exception e) {
			return row.getSource().toString(); 
		}
	}
	
	public void exportieren(ContextFehler context) throws ServiceException, IOException, JDOMException {
		
		// When rows are present, the method returns without doing anything else.
		if (context.tableModel.isEmpty()) {
			context.getWindow().setStatusText("Keine Fehler vorhanden.");
			return;
		}

	}

}
