/*
 * Holds the single client-side connection to the asset accounting application set up for one
 * booking area and builds that application's request messages from its XML tableau definitions.
 * init resolves the booking area and its named connection through the service provider, opens a
 * B2Connection, and keeps applID, configparams and the connected key. reset clears that state. A
 * failed init leaves an error that makes later init calls throw until resetError is called.
 * anfragen3 sends requests and keeps the last message; the can methods call static boolean methods
 * of the application's Application class by reflection; getAnlCombo pages through ANLBOX lists for
 * formula lookups.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaComboBoxSKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Verbindung des Clients zur Anlagenbuchhaltung des Buchungskreises: die Verbindung (conname
 * des Buchungskreises) unter "Verbindungen" bestimmt die Anwendung (applID, z.B. "sap3") und den
 * Weg dorthin. Die Anfragesätze werden aus den Tableau-Definitionen der Anwendung gebaut (XML),
 * die Fähigkeiten der Anwendung fragt der Proxy bei ihrer Klasse de.ixnovo.&lt;applID&gt;.Application
 * ab.
 */
public class AnlBuProxy {

	/**
	 * Created lazily by getInstance and shared by all callers.
	 */
	private static AnlBuProxy instance;

	/**
	 * The key init last connected for; init compares against it to skip reconnecting to an equal
	 * booking area.
	 */
	private DtaMandantPKey manHH;
	private B2Connection con;
	private String applID = "";
	private String configparams = "";
	private String message = "";
	/**
	 * Non-null after a failed init; while set, every init call throws it again.
	 */
	private String error;
	/**
	 * Set only by getExportString and setLastBatchNum; reset() leaves it alone.
	 */
	private String lastBatchNum = "";

	private AnlBuProxy() {
	}

	public static synchronized AnlBuProxy getInstance() {
		if (instance == null)
			instance = new AnlBuProxy();
		return instance;
	}

	// --- Verbindung -------------------------------------------------------------------------

	/**
	 * Stellt die Verbindung zur Anlagenbuchhaltung des Buchungskreises her. Ohne Verbindung im
	 * Buchungskreis bleibt der Proxy uninitialisiert. Ein Fehler bleibt bestehen, bis resetError
	 * gerufen wird.
	 *
	 * @param reconnect auch neu verbinden, wenn schon eine Verbindung zu diesem Buchungskreis besteht
	 */
	public synchronized void init(DtaMandantPKey manHH, boolean reconnect) {
		// A stored error takes precedence over every argument, including a null manHH.
		if (error != null)
			throw new RuntimeException(error);
		if (manHH == null) {
			reset();
			return;
		}
		// An existing connection is kept when it was made for an equal key and no reconnect is
		// requested.
		if (!reconnect && isInitialized() && this.manHH != null && this.manHH.isContentEqual(manHH))
			return;
		reset();
		try {
			DialogController dc = DialogController.getInstance();
			ServiceProvider serviceProvider = KaiClient.getInstance().getServiceProvider();
			Buchungskreis buckr;
			// For the user's own booking area the parameters already held by the dialog controller
			// are used; otherwise the booking area and then its parameters are loaded through the
			// mandant service.
			if (dc.user.getManHH().isContentEqual(manHH)) {
				buckr = dc.user.getBuckrParams();
			} else {
				buckr = serviceProvider.getMandantenService().getBuchungskreis(dc.user.getUser(), manHH.getMandant().trim(), manHH.getBucKr().trim());
				if (buckr != null)
					buckr = serviceProvider.getMandantenService().getBuchungskreisParams(dc.user.getUser(), buckr);
			}
			String conname = buckr == null ? "" : Optional.ofNullable(buckr.getConname()).orElse("").trim();
			// Without a connection name the method returns with the proxy reset and no error
			// recorded, so isInitialized stays false.
			if (conname.isEmpty())
				return;
			Connection c = serviceProvider.getConnectionService().getConnection(dc.user.getUser(), buckr, conname);
			if (c == null)
				throw new RuntimeException("Verbindung \"" + conname + "\" nicht vorhanden.");
			con = createConnection(c, dc.user.getUserID(), serviceProvider);
			applID = Optional.ofNullable(c.getApplid()).orElse("").trim();
			configparams = getConfigparams(c);
			this.manHH = (DtaMandantPKey) manHH.clone();
		} catch (RuntimeException e) {
			reset();
			error = "Verbindung zur Anlagenbuchhaltung nicht möglich: " + (e.getMessage() != null ? e.getMessage() : e.toString());
			B2Protocol.getInstance().error(e);
			throw new RuntimeException(error, e);
		} catch (Exception e) {
			reset();
			error = "Verbindung zur Anlagenbuchhaltung nicht möglich: " + (e.getMessage() != null ? e.getMessage() : e.toString());
			B2Protocol.getInstance().error(e);
			throw new RuntimeException(error, e);
		}
	}

	private static B2Connection createConnection(Connection c, String userid, ServiceProvider serviceProvider) {
		// A missing type defaults to local, and the type client is also treated as local.
		String type = Optional.ofNullable(c.getType()).orElse("local").trim();
		if (type.equalsIgnoreCase("client"))
			type = "local";
		Properties conProps = new Properties();
		conProps.setProperty("Connection", type);
		// Only IpLen5 and IpLen10 get an address of the form url:port and a timeout, which is 0
		// when the connection has none.
		if (type.equalsIgnoreCase("IpLen5") || type.equalsIgnoreCase("IpLen10")) {
			conProps.setProperty("Ip-Adresse", c.getUrl() + ":" + c.getPort());
			conProps.setProperty("Timeout", "" + Optional.ofNullable(c.getTimeout()).orElse(0));
		}
		B2Connection result = new B2Connection(conProps, c.getApplid().trim(), "03.00");
		result.setUser(userid, null);
		B2ConnectionClient client = result.getConnectionClient();
		// Only a RmiDispatcher client is routed through the provider's IpLen10Service.
		if (client instanceof RmiDispatcher)
			((RmiDispatcher) client).setService(serviceProvider.getIpLen10Service());
		return result;
	}

	/**
	 * Die Konfigurationsparameter der Verbindung; ein Anwendungsbenutzer geht ihnen voran.
	 */
	private static String getConfigparams(Connection c) {
		// The stored parameters are compressed; to put user and password in front they are
		// decompressed, joined and compressed again. For example, user A, no password and
		// parameters P give compress("user=A\npassword=\n" + decompress(P)).
		String params = Optional.ofNullable(c.getConfigparams()).orElse("").trim();
		if (!Optional.ofNullable(c.getUserid()).orElse("").trim().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("user=").append(c.getUserid()).append("\n");
			sb.append("password=").append(Optional.ofNullable(c.getPasswd()).orElse("")).append("\n");
			if (!params.isEmpty())
				sb.append(B2Utils.decompress(params));
			return B2Utils.compress(sb.toString());
		}
		// Without a user id the stored parameters are returned unchanged.
		return params;
	}

	public synchronized boolean isInitialized() {
		return con != null;
	}

	/**
	 * Trennt die Verbindung.
	 */
	public synchronized void reset() {
		if (con != null)
			con.close();
		// Clears every connection-related field but leaves error and lastBatchNum as they are.
		con = null;
		manHH = null;
		applID = "";
		configparams = "";
	}

	/**
	 * Vergisst den letzten Verbindungsfehler, so dass init wieder verbindet.
	 */
	public synchronized void resetError() {
		error = null;
	}

	public String getApplID() {
		return applID;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Die zuletzt bei einer Dateiüberleitung vergebene Batch-Nummer.
	 */
	public String getLastBatchNum() {
		return lastBatchNum;
	}

	public void setLastBatchNum(String lastBatchNum) {
		this.lastBatchNum = lastBatchNum;
	}

	/**
	 * Stellt die Anfrage an die Anlagenbuchhaltung.
	 */
	public int anfragen3(String tac, String opc, de.ixnovo.DataItems.B2DataGroupItem req, de.ixnovo.DataItems.B2DataGroupItem resp) {
		// Without a connection nothing is sent; the caller gets the communication-error code and
		// getMessage explains the cause.
		if (con == null) {
			message = "Keine Verbindung zur Anlagenbuchhaltung.";
			return B2Connection.RC_KOMMUNIKATIONSFEHLER;
		}
		int rc = con.anfragen3(tac, opc, req, resp);
		// message takes the connection's text after every request, so getMessage reflects the most
		// recent call.
		message = con.getMessage();
		return rc;
	}

	// --- Nachrichten ---------------------------------------------------------------------

	public B3MessageQryRequest createQryReq(Map<String, AnlTabField> mAtf) {
		// The request layout comes from the Dialog tableau of the current applID; mapAtf2AnlDta
		// then fills the search key from the field map.
		B3MessageQryRequest req = XML.createQryReq(applID, "Dialog", configparams);
		XML.mapAtf2AnlDta(mAtf, req.sKey);
		return req;
	}

	public B3MessageQryResponse createQryResp() {
		return XML.createQryResp(applID, "Dialog");
	}

	public B3MessageQryResponse createQryResp(boolean withData) {
		return XML.createQryResp(applID, "Dialog", withData);
	}

	public B3MessageGetRequest createGetReq(Map<String, AnlTabField> mAtf) {
		B3MessageGetRequest req = XML.createGetReq(applID, "Dialog", configparams);
		XML.mapAtf2AnlDta(mAtf, req.pKey);
		return req;
	}

	public B3MessageGetResponse createGetResp() {
		return XML.createGetResp(applID, "Dialog");
	}

	public B3MessagePutRequest createPutReq(Map<String, AnlTabField> mAtf) {
		return createPutReq(mAtf, "Dialog");
	}

	/**
	 * Schreibanfrage über das Tableau mode ("Dialog" oder "Export").
	 */
	public B3MessagePutRequest createPutReq(Map<String, AnlTabField> mAtf, String mode) {
		// The first key row and the first data row are both filled from the same field map.
		B3MessagePutRequest req = XML.createPutReq(applID, mode, configparams);
		XML.mapAtf2AnlDta(mAtf, req.getPKeyZeile(0));
		XML.mapAtf2AnlDta(mAtf, req.getDataZeile(0));
		return req;
	}

	public B3MessagePutResponse createPutResp() {
		return createPutResp("Dialog");
	}

	public B3MessagePutResponse createPutResp(String mode) {
		return XML.createPutResp(applID, mode);
	}

	// --- Fähigkeiten der Anwendung -----------------------------------------------------------

	private Class<?> getApplicationClass() throws ClassNotFoundException {
		return Class.forName("de.ixnovo." + applID + ".Application");
	}

	/**
	 * Fragt eine Fähigkeit der Anwendung ab: ihre statische Methode ohne Parameter liefert true.
	 */
	private boolean can(String methodName) {
		// Only a Boolean.TRUE result counts as the ability being present. A missing class or
		// method means false, and any other reflection error is logged and also gives false.
		if (!isInitialized() || applID.isEmpty())
			return false;
		try {
			Method m = getApplicationClass().getMethod(methodName);
			return Boolean.TRUE.equals(m.invoke(null));
		} catch (NoSuchMethodException | ClassNotFoundException e) {
			return false;
		} catch (Exception e) {
			B2Protocol.getInstance().error(e);
			return false;
		}
	}

	public boolean canDialogNeuanlage() {
		return can("canDialogNeuanlage");
	}

	public boolean canDialogVerbinden() {
		return can("canDialogVerbinden");
	}

	public boolean canDirektUeberleitung() {
		return can("canDirektUeberleitung");
	}

	public boolean canDateiUeberleitung() {
		return can("canDateiUeberleitung");
	}

	public boolean canAnlagenImport() {
		return can("canAnlagenImport");
	}

	public boolean canReimport() {
		return can("canReimport");
	}

	public boolean canGDPdUImport() {
		return can("canGDPdUImport");
	}

	public boolean canFileImport() {
		return can("canFileImport");
	}

	public boolean doesNeuanlageWithExportTableau() {
		return can("doesNeuanlageWithExportTableau");
	}

	/**
	 * Der Satz für die Exportdatei der Anwendung; bei einer Dateiüberleitung merkt sich der Proxy
	 * die Batch-Nummer des Satzes.
	 */
	public String[] getExportString(int lineNr, Map<String, AnlTabField> mAtf) throws Exception {
		// The field marked isKoppelNummer in the Export tableau is handed by name to the
		// application's static getExportString, which builds the lines.
		String koppelFieldName = XML.getValueFromDocument(applID, "Export", "//feld[@isKoppelNummer='X']", "./@name");
		Method m = getApplicationClass().getMethod("getExportString", int.class, Map.class, String.class);
		String[] result = (String[]) m.invoke(null, lineNr, mAtf, koppelFieldName);
		String batchFieldName = XML.getValueFromDocument(applID, "Export", "//feld[dbfieldname='BATCHNUM']", "./@name");
		// lastBatchNum changes only when the tableau names a BATCHNUM field and the map contains
		// that field.
		if (batchFieldName != null && mAtf.get(batchFieldName) != null)
			lastBatchNum = mAtf.get(batchFieldName).getStringValue().trim();
		return result;
	}

	/**
	 * Kopfzeile der Exportdatei, wenn die Anwendung eine vorsieht, sonst null.
	 */
	public String getExportHeaderString() {
		try {
			Method m = getApplicationClass().getMethod("getExportHeaderString");
			return (String) m.invoke(null);
		} catch (NoSuchMethodException | ClassNotFoundException e) {
			// A missing class or method means the application provides no header line.
			return null;
		} catch (Exception e) {
			B2Protocol.getInstance().error(e);
			return null;
		}
	}

	/**
	 * Name des Feldes mit dem Mandanten der Anlagenbuchhaltung im Dialog-Tableau.
	 */
	public String getMandantFieldName() {
		return XML.getValueFromDocument(applID, "Dialog", "//feld[@isMandantField='X']", "./@name");
	}

	// --- Auswahllisten für die Formeln -----------------------------------------------------

	/**
	 * Die Auswahlliste der Anlagenbuchhaltung (ANLBOX) zum ersten Parameter, mit den weiteren
	 * Parametern; sortiert nach Schlüssel oder in der gelieferten Reihenfolge.
	 */
	public Map<String, String> getAnlCombo(Object[] oa, boolean sorted) throws Exception {
		// The map type sets the order: TreeMap sorts by key, while LinkedHashMap keeps the order
		// of the responses.
		Map<String, String> result = sorted ? new TreeMap<>() : new LinkedHashMap<>();
		// Nothing is requested when disconnected or when no list name is given.
		if (!isInitialized() || oa == null || oa.length == 0)
			return result;
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAnlComboReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlComboResp);
		DtaComboBoxSKey sKey = (DtaComboBoxSKey) req.sKey;
		sKey.configParams.setContent(configparams);
		// oa[0] is the list name, sent as the opcode; the other entries become string parameters
		// P1, P2, and so on, each sized to its value with a minimum of 1. For example, {"KST",
		// "01", null} registers P1="01" and P2="".
		for (int i = 1; i < oa.length; i++) {
			String value = oa[i] == null ? "" : oa[i].toString();
			B2DataElementStringItem item = new B2DataElementStringItem(Math.max(value.length(), 1));
			item.setContent(value);
			sKey.registerItem("P" + i, item);
		}
		int rc;
		// Requests repeat while they succeed with at least one row; a page with fewer rows than
		// the response can hold is the last one, otherwise the response token is copied into the
		// request to fetch the next page.
		for (rc = anfragen3("ANLBOX", oa[0].toString().trim(), req, resp); rc == 0 && resp.count.getContent() > 0; rc = anfragen3("ANLBOX",
				oa[0].toString().trim(), req, resp)) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				DtaComboBox box = (DtaComboBox) resp.getZeile(i);
				result.put(box.pKey.iD.toString().trim(), box.data.bez.toString().trim());
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
		}
		// A failed request, even after earlier pages succeeded, throws with the proxy's message
		// instead of returning a partial list.
		if (rc != 0)
			throw new Exception(message);
		return result;
	}

	/**
	 * Die Bezeichnung zu einem Schlüssel aus einer Auswahlliste; params sind die mit ";"
	 * abgeschlossenen Parameter der Liste.
	 */
	public String getAnlLookup(String params, String key) throws Exception {
		// For example, "KST;01;" splits into {"KST","01"} because split drops trailing empty
		// strings, so list KST is queried with P1="01".
		String[] p = params.split(";");
		String result = getAnlCombo(p, false).get(key);
		return result == null ? "" : result;
	}

	/**
	 * Übersetzt einen Wert über eine Auswahlliste: (Liste[, Parameter...], Wert); ohne Treffer
	 * bleibt der Wert.
	 */
	public String getTranslatedValue(Object[] oa) {
		if (oa == null || oa.length < 2)
			return "";
		// The last element is the value to translate and the elements before it are the list name
		// and parameters; {"KST", "01", "100"} queries KST with P1="01" and looks up "100".
		String value = oa[oa.length - 1].toString().trim();
		Object[] params = new Object[oa.length - 1];
		System.arraycopy(oa, 0, params, 0, params.length);
		try {
			String result = getAnlCombo(params, false).get(value);
			return result == null ? value : result;
		} catch (Exception e) {
			B2Protocol.getInstance().error(e);
			return value;
		}
	}
}
