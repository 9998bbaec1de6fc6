package de.ixnovo.Kai.filterCtrl.reader;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.ContextAnlDlg;
import de.ixnovo.Kai.filterCtrl.ImportAbortException;
import de.ixnovo.Translator.IRowListener;
import de.ixnovo.Translator.ReaderAdapter;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.awt.Component;

/**
 * Adaption des Anlagenimports Reader an die generische Schnittstelle IReader.
 * Der Konstruktor entspricht open()
 */
public class AnlagenReader extends ReaderAdapter {

	private B3MessageQryRequest req;
	private B3MessageQryResponse resp;

	@Override
	public boolean open(Component parent, Object source) throws Exception {
		return open(parent, source, false);
	}
	
	@Override
	public boolean open(Component parent, Object source, boolean withHeadline) throws Exception {
		DialogController dc = DialogController.getInstance();

		if (AnlBuProxy.getInstance().isInitialized()) {
			ContextAnlDlg context = KaiClient.getInstance().getCtrlAnl().createAnlContext(dc.user.getManHH(),
					null, // l_context.zNummer
					false, // l_context.localFlag
					true, // l_context.keysearch
					false, // l_context.saveMode
					false, // l_context.ihestria
					0, // l_context.index
					"Dialog", // l_context.xmlObject
					true, // l_context.cExtern
					false, // l_context.createMode
					true // l_context.exportMode
			);
			req = AnlBuProxy.getInstance().createQryReq(context.mAtf);
		} else {
			throw new Exception("Schnittstelle zur Anlagenbuchhaltung ist deaktiviert.");
		}	
		return true;
	}

	/**
	 * Every page returned is passed whole as one row, and the row index advances once per page.
	 * All listeners receive the same index for a page.
	 */
	public void parse(String sheetName) throws Exception {
		Object record;
		int rowIdx = 0;
		while ((record = getNextRecord()) != null) {
			for (IRowListener l : getRowListenerList()) {
				l.getRow(sheetName, rowIdx, record);
			}
			rowIdx++;
		}
	}
	
	@Override
	public String getName() {
		return "Import Anlagen";
	}

	/**
	 * The token is copied before the count is checked. A failed query aborts the import with the
	 * proxy's message instead of ending quietly.
	 */
	public Object getNextRecord() throws Exception {
		resp = AnlBuProxy.getInstance().createQryResp();
		if (AnlBuProxy.getInstance().anfragen3("ANLQRY", "IQRY", req, resp) == 0) {
			req.token.copyFrom(resp.token);
			if (resp.count.getContent() > 0) {
				return resp;
			} else {
				return null;
			}
		} else {
			throw new ImportAbortException("", AnlBuProxy.getInstance().getMessage());
		}
	}

	/**
	 * Returns the last response, including the final empty one once reading has ended.
	 */
	public Object getRecord() {
		return resp;
	}

	public Object getSource() {
		return req;
	}

}
