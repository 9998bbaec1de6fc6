package de.ixnovo.sap3;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.halloServer.messages.MsgPrefix3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * STAND-IN (Stub) für das SAP-System hinter der Anbindung "sap3" (und "sapa", siehe dort).
 * <p>
 * Das SAP-System ist ein fremder Host, den es hier nicht gibt. Diese Klasse ersetzt den
 * Zugang dorthin: sie beantwortet die Anfragen, die die Anbindung (Application) weiterreicht,
 * aus eigenen Daten. Die Anlagen stehen im Speicher dieses Prozesses, je Anwendung, mit den
 * Feldern des Tableaus "Dialog" der Anwendung; sie gehen beim Beenden verloren.
 * <ul>
 * <li>ANLQRY IQRY/EQRY: Anlagen, deren Felder mit den gesetzten Suchfeldern beginnen (seitenweise),
 * ICNT: ihre Anzahl,</li>
 * <li>ANLGET IANZ, ANLDLG STAT, ANLACTION: die Anlage zum Schlüssel,</li>
 * <li>ANLPUT IWRT (ohne Anlagennummer wird eine erzeugt), IUPD, IDEL,</li>
 * <li>ANLBOX &lt;Feld&gt;: die vorkommenden Werte eines Feldes als Auswahlliste.</li>
 * </ul>
 * Andere Anfragen (z.B. ANLIMP, ein Spiegel-Import, den SAP nicht hat) werden abgelehnt.
 */
public class SAPApplication {

	private static final int RC_NICHT_VORHANDEN = 96;
	private static final int RC_VORHANDEN = 97;
	private static final int RC_FEHLER = 99;

	/**
	 * Die Anlagen je Anwendung: Schlüssel -> Feldname -> interner Wert.
	 */
	private static final Map<String, TreeMap<String, Map<String, String>>> ANLAGEN = new LinkedHashMap<>();

	private final String applid;

	public SAPApplication() {
		this("sap3");
	}

	protected SAPApplication(String applid) {
		this.applid = applid;
	}

	private static class Fehler extends Exception {
		private static final long serialVersionUID = 1L;
		final int rc;

		Fehler(int rc, String message) {
			super(message);
			this.rc = rc;
		}
	}

	public void destroy() {
		// die Anlagen bleiben für die nächste Instanz erhalten
	}

	public void execute(B2ByteBuffer request, B2ByteBuffer response) {
		MsgPrefix3 prefix = new MsgPrefix3();
		prefix.liesDich(request);
		String tac = prefix.tranZustand.getContent().trim();
		String opc = prefix.opeCode.getContent().trim();
		B2DataGroupItem resp = null;
		int rc = 0;
		String message = "";
		try {
			synchronized (ANLAGEN) {
				switch (tac) {
				case "ANLQRY":
					resp = query(request, opc);
					break;
				case "ANLGET":
					B3MessageGetRequest getReq = XML.createGetReq(applid, "Dialog", "");
					getReq.liesDich(request);
					B3MessageGetResponse getResp = XML.createGetResp(applid, "Dialog");
					toGroup(find(getReq.pKey), getResp.data);
					resp = getResp;
					break;
				case "ANLDLG":
				case "ANLACTION":
					B3MessagePutRequest dlgReq = readPut(request);
					B3MessageGetResponse dlgResp = XML.createGetResp(applid, "Dialog");
					toGroup(find(dlgReq.getPKeyZeile(0)), dlgResp.data);
					resp = dlgResp;
					break;
				case "ANLPUT":
					resp = put(readPut(request), opc);
					message = opc.equals("IDEL") ? "Anlage gelöscht." : opc.equals("IWRT") ? "Anlage angelegt." : "Anlage geändert.";
					break;
				case "ANLBOX":
					resp = box(request, opc);
					break;
				default:
					throw new Fehler(RC_FEHLER, "Anfrage " + tac + "/" + opc + " wird von " + applid + " nicht unterstützt.");
				}
			}
		} catch (Fehler e) {
			rc = e.rc;
			message = e.getMessage();
		} catch (RuntimeException e) {
			B2Protocol.getInstance().error(e);
			rc = RC_FEHLER;
			message = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		prefix.returnCode.setContent(String.valueOf(rc));
		prefix.fehlermeldung.setContent(message);
		prefix.schreibDich(response);
		if (rc == 0 && resp != null)
			resp.schreibDich(response);
	}

	private TreeMap<String, Map<String, String>> anlagen() {
		return ANLAGEN.computeIfAbsent(applid, k -> new TreeMap<>());
	}

	// --- Felder ----------------------------------------------------------------------------

	private static List<B2DataElementItem> leaves(B2DataGroupItem grp) {
		List<B2DataElementItem> result = new ArrayList<>();
		for (B2DataItem item : grp.getFields()) {
			if (item instanceof B2DataGroupItem)
				result.addAll(leaves((B2DataGroupItem) item));
			else if (item instanceof B2DataElementItem && !XML.CONFIG_PARAMS.equals(item.getFieldName()))
				result.add((B2DataElementItem) item);
		}
		return result;
	}

	/**
	 * Schlüssel einer Anlage: die Werte ihrer Schlüsselfelder.
	 */
	private String key(B2DataGroupItem pKey) {
		StringBuilder sb = new StringBuilder();
		for (B2DataElementItem item : leaves(pKey))
			sb.append(item.toInternalString()).append('|');
		return sb.toString();
	}

	private Map<String, String> find(B2DataGroupItem pKey) throws Fehler {
		Map<String, String> anlage = anlagen().get(key(pKey));
		if (anlage == null)
			throw new Fehler(RC_NICHT_VORHANDEN, "Anlage " + pKey.toString().trim() + " nicht vorhanden.");
		return anlage;
	}

	private static void toGroup(Map<String, String> anlage, B2DataGroupItem grp) {
		for (B2DataElementItem item : leaves(grp)) {
			String value = anlage.get(item.getFieldName());
			if (value != null)
				item.fromInternalString(value);
		}
	}

	private static void fromGroup(B2DataGroupItem grp, Map<String, String> anlage) {
		for (B2DataElementItem item : leaves(grp))
			anlage.put(item.getFieldName(), item.toInternalString());
	}

	// --- Anfragen --------------------------------------------------------------------------

	/**
	 * Schreibanfragen kommen über das Tableau "Dialog" oder "Export".
	 */
	private B3MessagePutRequest readPut(B2ByteBuffer request) {
		int position = request.position;
		try {
			B3MessagePutRequest req = XML.createPutReq(applid, "Dialog", "");
			req.liesDich(request);
			return req;
		} catch (RuntimeException e) {
			request.position = position;
			B3MessagePutRequest req = XML.createPutReq(applid, "Export", "");
			req.liesDich(request);
			return req;
		}
	}

	private B2DataGroupItem query(B2ByteBuffer request, String opc) {
		B3MessageQryRequest req = XML.createQryReq(applid, "Dialog", "");
		req.liesDich(request);
		List<Map<String, String>> treffer = new ArrayList<>();
		for (Map<String, String> anlage : anlagen().values()) {
			boolean passt = true;
			for (B2DataElementItem item : leaves(req.sKey)) {
				String gesucht = item.toInternalString().trim();
				String wert = anlage.getOrDefault(item.getFieldName(), "").trim();
				if (!gesucht.isEmpty() && !item.isContentEmpty() && !wert.toUpperCase().startsWith(gesucht.toUpperCase()))
					passt = false;
			}
			if (passt)
				treffer.add(anlage);
		}
		if (opc.equals("ICNT")) {
			B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			((DtaCountData) resp.getZeile(0)).count.setContent(treffer.size());
			resp.count.setContent(1);
			return resp;
		}
		B3MessageQryResponse resp = opc.equals("EQRY") ? XML.createQryResp(applid, "Dialog", true) : XML.createQryResp(applid, "Dialog");
		int start = req.token.getContent().trim().isEmpty() ? 0 : Integer.parseInt(req.token.getContent().trim());
		int n = 0;
		for (int i = start; i < treffer.size() && n < resp.zeile.length; i++)
			toGroup(treffer.get(i), resp.getZeile(n++));
		resp.count.setContent(n);
		resp.token.setContent(String.valueOf(start + n));
		return resp;
	}

	private B2DataGroupItem put(B3MessagePutRequest req, String opc) throws Fehler {
		B3DataGroupItem pKey = req.getPKeyZeile(0);
		B3DataGroupItem data = req.getDataZeile(0);
		String assetField = XML.getValueFromDocument(applid, "Dialog", "//feld[dbfieldname='GENERALDATA_ASSET']", "./@name");
		String subField = XML.getValueFromDocument(applid, "Dialog", "//feld[dbfieldname='GENERALDATA_SUBNUMBER']", "./@name");
		if (opc.equals("IWRT")) {
			// neue Anlagen bekommen ihre Nummer von der Anlagenbuchhaltung
			B2DataElementItem asset = assetField == null ? null : pKey.deepSearchItemByName(assetField);
			if (asset != null && asset.isContentEmpty())
				asset.fromExternalString(createNewAnlNum());
			B2DataElementItem sub = subField == null ? null : pKey.deepSearchItemByName(subField);
			if (sub != null && sub.isContentEmpty())
				sub.fromExternalString("0000");
		}
		String key = key(pKey);
		Map<String, String> anlage = anlagen().get(key);
		switch (opc) {
		case "IWRT":
			if (anlage != null)
				throw new Fehler(RC_VORHANDEN, "Anlage " + pKey.toString().trim() + " bereits vorhanden.");
			anlage = new LinkedHashMap<>();
			fromGroup(pKey, anlage);
			fromGroup(data, anlage);
			anlagen().put(key, anlage);
			break;
		case "IUPD":
			if (anlage == null)
				throw new Fehler(RC_NICHT_VORHANDEN, "Anlage " + pKey.toString().trim() + " nicht vorhanden.");
			fromGroup(data, anlage);
			break;
		case "IDEL":
			if (anlage == null)
				throw new Fehler(RC_NICHT_VORHANDEN, "Anlage " + pKey.toString().trim() + " nicht vorhanden.");
			anlagen().remove(key);
			break;
		default:
			throw new Fehler(RC_FEHLER, "Operation " + opc + " wird von " + applid + " nicht unterstützt.");
		}
		B3MessagePutResponse resp = XML.createPutResp(applid, "Dialog");
		toGroup(anlage, resp.data);
		return resp;
	}

	/**
	 * Neue Anlagennummer der Anbindung.
	 */
	protected String createNewAnlNum() {
		return Application.createNewAnlNum();
	}

	/**
	 * Auswahlliste: die vorkommenden Werte des Feldes (Feldname oder Datenbankfeld) opc. Die
	 * Anfrage trägt außer den Verbindungsparametern bis zu neun Parameter P1.., die hier nicht
	 * gebraucht werden.
	 */
	private B2DataGroupItem box(B2ByteBuffer request, String opc) {
		int position = request.position;
		B3MessageQryRequest req = null;
		for (int params = 0; req == null; params++) {
			B3MessageQryRequest versuch = MessageFactory.newQryReq(MessageFactory.qryAnlComboReq);
			for (int i = 1; i <= params; i++)
				versuch.sKey.registerItem("P" + i, new B2DataElementStringItem(255));
			try {
				request.position = position;
				versuch.liesDich(request);
				req = versuch;
			} catch (RuntimeException e) {
				if (params >= 9)
					throw e;
			}
		}
		String feld = opc;
		String name = XML.getValueFromDocument(applid, "Dialog", "//feld[dbfieldname='" + opc + "']", "./@name");
		if (name != null)
			feld = name;
		TreeSet<String> werte = new TreeSet<>();
		for (Map<String, String> anlage : anlagen().values()) {
			String wert = anlage.getOrDefault(feld, "").trim();
			if (!wert.isEmpty())
				werte.add(wert);
		}
		List<String> liste = new ArrayList<>(werte);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlComboResp);
		int start = req.token.getContent().trim().isEmpty() ? 0 : Integer.parseInt(req.token.getContent().trim());
		int n = 0;
		for (int i = start; i < liste.size() && n < resp.zeile.length; i++) {
			DtaComboBox box = (DtaComboBox) resp.getZeile(n++);
			box.pKey.iD.fromExternalString(liste.get(i));
			box.data.bez.fromExternalString(liste.get(i));
		}
		resp.count.setContent(n);
		resp.token.setContent(String.valueOf(start + n));
		return resp;
	}
}
