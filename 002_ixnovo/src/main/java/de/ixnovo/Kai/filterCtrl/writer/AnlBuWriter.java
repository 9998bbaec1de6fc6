/*
 * Books asset postings straight through AnlBuProxy requests instead of writing a file, so every
 * open is a no-op returning true. For each record {inventory items, field map, messages, batch
 * number}, write first asks with ANLGET whether the asset already exists, and if so only records
 * the assignment. Otherwise, when creating new assets is allowed, it validates the fields,
 * generates a key, sends ANLPUT, copies the response back into the field map, and records the
 * assignment. If neither branch applies, the record adds no message.
 */
package de.ixnovo.Kai.filterCtrl.writer;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.filterCtrl.ImportException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Translator.WriterAdapter;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

/**
 * Schreibt die Anlagebuchungen direkt ueber AnlBuProxy
 *
 */
public class AnlBuWriter extends WriterAdapter {

	/**
	 * Macht nichts.
	 */
	@Override
	public boolean open(Component parent, Object o, boolean uebeschreiben) throws Exception {
		return true;
	}

	@Override
	public boolean open(Component parent, Object dest) throws Exception {
		return true;
	}

	@Override
	public boolean open(Component parent, Object destination, Map<String, Map<Integer, String>> recordDescriptorList,
						boolean overwrite) throws Exception {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(Object record) throws Exception {
		DialogController dc = DialogController.getInstance();
		Object[] r = (Object[]) record;
		Vector<DtaInv> vInv = (Vector<DtaInv>) r[0];
		Map<String, AnlTabField> mAtf = (Map<String, AnlTabField>) r[1];
		ArrayList<String[]> messages = (ArrayList<String[]>) r[2];
		String batchNum = (String) r[3];

		if (mAtf != null) {
			// Bereits vorhandenes Anlagegut: nur die Zuordnung setzen
			DtaAnlTab dialogTab = CtrlAnl.getDtaAnlTab(dc.cacheManager, dc.user.getBuckrParams(), dc.user.getManHH(),
					"Dialog");
			// The existence check needs the Dialog tableau and a key complete in the sense of
			// isKeyComplete(mAtf, 0); otherwise the method goes straight to creation.
			if (dialogTab != null && CtrlAnl.isKeyComplete(mAtf, 0)) {
				B3MessageGetRequest req = AnlBuProxy.getInstance().createGetReq(mAtf);
				// A result of 0 means the asset was found, so only status "X" is set and the
				// method returns early. Any other result falls through to creation.
				if (AnlBuProxy.getInstance().anfragen3("ANLGET", "IANZ", req, null) == 0) {
					StringBuffer sb = new StringBuffer();
					try {
						KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum, "X", true, true);
						int count = vInv.size();
						sb.append(count);
						// Message grammar follows the count, e.g. "1 Inventargut zugeordnet." or
						// "3 Inventargüter zugeordnet.".
						if (count == 1)
							sb.append(" Inventargut zugeordnet.");
						else
							sb.append(" Inventarg\u00FCter zugeordnet.");
					} catch (Exception e) {
						sb.append("Zuordnung fehlgeschlagen: ").append(e.getMessage());
						// Failures are reported against the first inventory number, so vInv must
						// hold at least one entry.
						throw new ImportException(vInv.get(0).pKey.nummer.toString(), sb.toString());
					}
					messages.add(new String[]{"ZUO", CtrlAnl.getPrintKey(mAtf), sb.toString()});
					r[2] = messages;
					return;
				}
			}
			// Creation needs either dialog creation or export-tableau creation to be enabled; when
			// both are, Export mode wins.
			if (AnlBuProxy.getInstance().canDialogNeuanlage()
					|| AnlBuProxy.getInstance().doesNeuanlageWithExportTableau()) {
				// A non-null validation message stops the record before any key is generated or a
				// request is sent.
				String msg = KaiClient.getInstance().getCtrlAnl().validateAnlbuFields(mAtf);
				if (msg != null) {
					throw new ImportException(CtrlAnl.getPrintKey(mAtf),
							vInv.get(0).pKey.nummer.toString() + ": " + msg);
				}
				StringBuffer sb;
				CtrlAnl.generateKey(mAtf);
				String mode;
				if (AnlBuProxy.getInstance().doesNeuanlageWithExportTableau())
					mode = "Export";
				else
					mode = "Dialog";
				B3MessagePutRequest req = AnlBuProxy.getInstance().createPutReq(mAtf, mode);
				B3MessagePutResponse resp = AnlBuProxy.getInstance().createPutResp(mode);
				if (AnlBuProxy.getInstance().anfragen3("ANLPUT", "IWRT", req, resp) == 0) {
					sb = new StringBuffer();
					// Server-returned values are mapped into mAtf first, so the print keys in the
					// following messages reflect the stored asset.
					XML.mapAnlDta2Atf(resp.data, mAtf);
					messages.add(new String[]{"WRT", CtrlAnl.getPrintKey(mAtf), "Anlagegut angelegt."});
					try {
						KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum,
								(mode.equals("Export") ? "K" : "X"), false, false);
						int count = vInv.size();
						sb.append(count);
						if (count == 1)
							sb.append(" Inventargut zugeordnet.");
						else
							sb.append(" Inventarg\u00FCter zugeordnet.");
					} catch (Exception e) {
						sb.append("Zuordnung fehlgeschlagen: ").append(e.getMessage());
						throw new ImportException(vInv.get(0).pKey.nummer.toString(), sb.toString());
					}
					messages.add(new String[]{"ZUO", CtrlAnl.getPrintKey(mAtf), sb.toString()});
				} else {
					// A nonzero ANLPUT result turns the proxy's last message into an
					// ImportException.
					throw new ImportException(vInv.get(0).pKey.nummer.toString(),
							AnlBuProxy.getInstance().getMessage());
				}
			}
		}
		r[2] = messages;
	}

	@Override
	public String getName() {
		return "Direkte Verbindung";
	}
}
