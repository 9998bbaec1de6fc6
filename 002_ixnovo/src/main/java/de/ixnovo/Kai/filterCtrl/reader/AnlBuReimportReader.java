/*
 * Feeds pages of inventory rows for re-import from the server to the generic reader interface.
 * Unlike the undo reader, it asks for nothing, and the query adds the application ID, the anlkey
 * and the iskoppelnummer conditions together, so all three must hold. getNextRecord pages through
 * the results with the request token.
 */
package de.ixnovo.Kai.filterCtrl.reader;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Translator.ReaderAdapter;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.awt.Component;

/**
 * Adaption des AnlBu-Reimport Reader an die generische Schnittstelle IReader.
 * Der Konstruktor entspricht open()
 */
public class AnlBuReimportReader extends ReaderAdapter {

	/**
	 * Built in open and reused for every page, so its token carries the paging position between
	 * calls.
	 */
	protected B3MessageQryRequest req;

	@Override
	public boolean open(Component parent, Object source) throws Exception {
		return open(parent, source, false);
	}
	
	@Override
	public boolean open(Component parent, Object source, boolean withHeadline) throws Exception {
		DialogController dc = DialogController.getInstance();

		// Bereich für Templates
		String[] templateRange = Methods.getTemplateRange();

		// Anfrage vorbereiten
		req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
		((DtaInvSKey01) req.sKey).manHH.copyFrom(dc.user.getManHH());
		((DtaInvSKey01) req.sKey).whereKlausel.setContent(
				" and i.noaanlbu=' ' and i.aapplid='"
				+ B2Convert.fill(AnlBuProxy.getInstance().getApplID(), 4)
				+ "\' and i.anlkey<>' ' and not i.anlkey is null and i.iskoppelnummer='X'"
				+ " and not (i.nummer>='" + templateRange[0] + "' and i.nummer<='" + templateRange[1] + "') ");
		// Always succeeds, since nothing is asked of the user.
		return true;
	}

	@Override
	public Object getNextRecord(String sheetName) throws Exception {
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
		DialogController dc = DialogController.getInstance();
		// Null ends reading both on an empty page and on a failed call.
		if (dc.con.anfragen3("INVQRY", "IQRY", req, resp) == 0) {
			if (resp.count.getContent() == 0) {
				return null;
			} else {
				req.token.copyFrom(resp.token);
				return resp;
			}
		} else {
			return null;
		}
	}

	@Override
	public String getName() {
		return "Reimport Anlagenbuchhaltung";
	}

	public Object getRecord() {
		return req;
	}

}
