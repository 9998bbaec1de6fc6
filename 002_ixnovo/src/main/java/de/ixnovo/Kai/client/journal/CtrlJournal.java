/*
 * Loads the journal of the user's mandant when a ContextJournal is set up, and on selection the
 * field changes of one entry, each into an XmlTableModel kept in the context. Both reads call
 * anfragen3 repeatedly with the same request and response objects until the call returns non-zero
 * or delivers zero lines, appending a clone of each delivered line. getBereich turns a transaction
 * code into readable text via Const.tacTextMapping.
 */
package de.ixnovo.Kai.client.journal;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Controller der Journal-Anzeige: liest die Journaleintraege (JOUQRY/IQRY) und zu einem
 * Eintrag seine Feldaenderungen (JOUQRY/IDET).
 */
@Component
public class CtrlJournal extends SubCtrl {

	public CtrlJournal() {
		super(ContextJournal.class);
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		if (newContext instanceof ContextJournal) {
			ContextJournal context = (ContextJournal) newContext;
			context.setCaption("Journal");

			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryJournalReq);
			// The query key is the user's mandant as given by getManHH.
			req.sKey.copyFrom(dc.user.getManHH());
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryJournalResp);
			List<DtaJournal> list = new ArrayList<DtaJournal>();
			// The loop does not change req itself; it ends on a non-zero return or an empty block,
			// and each line is cloned because resp is filled again by the next call.
			while (dc.con.anfragen3("JOUQRY", "IQRY", req, resp) == 0 && resp.count.getContent() != 0) {
				for (int i = 0; i < resp.count.getContent(); i++)
					list.add((DtaJournal) resp.getZeile(i).clone());
			}
			// The connection's message is shown whether the loop ended on an empty block or on an
			// error.
			context.getWindow().setStatusText(dc.con.getMessage());
			context.model = new XmlTableModel<DtaJournal>(list);
			// Selection and detail table start empty, so nothing from an earlier opening is shown.
			context.selectedValue = null;
			context.detailModel = new XmlTableModel<DtaJournalDetail>(new ArrayList<DtaJournalDetail>());
		}
	}

	/** Auswahl eines Eintrags: seine Feldaenderungen lesen. */
	public void selectionChanged(ContextJournal context) {
		List<DtaJournalDetail> list = new ArrayList<DtaJournalDetail>();
		// No server call when nothing is selected or the entry's hasdetail is false; the detail
		// table then gets an empty model.
		if (context.selectedValue != null && context.selectedValue.data.hasdetail.isTrue()) {
			B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryJournalDetailReq);
			req.sKey.copyFrom(context.selectedValue.pKey);
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryJournalDetailResp);
			while (dc.con.anfragen3("JOUQRY", "IDET", req, resp) == 0 && resp.count.getContent() != 0) {
				for (int i = 0; i < resp.count.getContent(); i++)
					list.add((DtaJournalDetail) resp.getZeile(i).clone());
			}
		}
		context.detailModel = new XmlTableModel<DtaJournalDetail>(list);
	}

	/** Bereich der Transaktion (z.B. "Inventar" fuer INVPUT). */
	public String getBereich(DtaJournal dtaJournal) {
		// The code is trimmed before the lookup, so "INVPUT " finds the mapping for "INVPUT"; an
		// unmapped code is returned trimmed as it is.
		String text = Const.tacTextMapping.get(dtaJournal.data.tac.toString().trim());
		return text == null ? dtaJournal.data.tac.toString().trim() : text;
	}
}
