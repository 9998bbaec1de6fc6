/*
 * Static helper functions for the Kai client and server. They handle string work (padding,
 * splitting, wildcard matching, key numbering), version and environment data, the local login
 * properties and password conversion. They also merge a Buchungskreis with Buchungskreis 0000,
 * build history entries, describe the Grunddaten as Freifeld definitions, evaluate formulas for
 * Rubrik visibility and label text, load label defaults from the Etiketten service, split asset
 * keys and compute the inventory control number. getDiffs collects Hisdetail items through getDiff
 * and then converts them to record form. Every formula method follows the same order: create a
 * transient formula item, add it to a copied map, init the parser, set variables, call
 * computeAllFormeln and read the item's value. The only mutable shared state is lastDateTime,
 * guarded by the synchronized getCurrentDateTime, and the public flag useXMLDialog.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiLayPKey;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaHisDetailData;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.formatter.StandardPattern;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FeldDef;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteMode;
import de.ixnovo.spring.PojoHelper;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Allgemeine Hilfsfunktionen von Kai (Client und Server).
 */
public class Methods {

	/**
	 * Dialoge aus XML-Beschreibungen aufbauen (Parameter useXMLDialog).
	 */
	public static boolean useXMLDialog = true;

	/**
	 * Setzt die gespeicherte Lizenz in JSON um. Die Lizenz ist verschlüsselt abgelegt; einen Schlüssel
	 * dafür gibt es hier nicht, darum wird jede Lizenz abgelehnt (nichts ist lizenziert).
	 */
	public static final Function<String, String> convertLicenseToJSON = lic -> {
		throw new IllegalArgumentException("Lizenzdaten können nicht entschlüsselt werden.");
	};

	/**
	 * Anzeigetexte der Feldnamen in der Historie.
	 */
	public static final Map<String, String> hisFieldNameMappings = new HashMap<>();

	/**
	 * Feldnamen der Historie, die mehrere Druckfelder der Grunddaten umfassen ("A|B|C").
	 */
	public static final Map<String, String> hisFieldNameMappings2 = new HashMap<>();

	/** Name der Rubrik der Grunddaten eines Inventars */
	private static final String GRUNDDATEN = "@GRUND";

	/** Muster-(Vorlagen-)Nummern liegen in diesem Bereich */
	private static final String[] TEMPLATE_RANGE = { "#", "#zzzzzzzzzzzzzzzzzzzzzzzzzzzzz" };

	/** letzter vergebener Zeitstempel, siehe getCurrentDateTime */
	private static long lastDateTime = 0;

	static {
		// The keys are the field names that getDiffs passes to getDiff, so a stored history entry
		// can be shown with a readable label. Free-field entries are named "#" plus the field name
		// and have no entry here.
		hisFieldNameMappings.put("HAUSHALT", "Buchungskreis");
		hisFieldNameMappings.put("NUMMER", "Inventarnummer");
		hisFieldNameMappings.put("FREMDSCHLUESSEL", "Fremdschlüssel");
		hisFieldNameMappings.put("BEZEICHNUNG", "Bezeichnung");
		hisFieldNameMappings.put("BESCHREIBUNG", "Beschreibung");
		hisFieldNameMappings.put("MENGE", "Menge");
		hisFieldNameMappings.put("EINHEIT", "Einheit");
		hisFieldNameMappings.put("DATUMZUGANG", "Zugangsdatum");
		hisFieldNameMappings.put("KZABGANG", "Status");
		hisFieldNameMappings.put("DATUMABGANG", "Abgangsdatum");
		hisFieldNameMappings.put("GRUNDABGANG", "Abgangsgrund");
		hisFieldNameMappings.put("INVMUSTER", "Vorlage");
		hisFieldNameMappings.put("STANDORT", "Standort");
		hisFieldNameMappings.put("ORGANISATION", "Organisation");
		hisFieldNameMappings.put("TYP", "Typ");
		hisFieldNameMappings.put("ANLKEY", "Anlagengut");
		hisFieldNameMappings.put("ISKOPPELNUMMER", "Koppelnummer");
		hisFieldNameMappings.put("FOTO", "Foto");

		// The order of the names matches the order in which getDiffs joins the values. For
		// STANDORT, the old value "G - E - R" holds gebaeude, etage and raum, which here
		// correspond to STANDORT1, STANDORT2 and STANDORT3.
		hisFieldNameMappings2.put("STANDORT", "STANDORT1|STANDORT2|STANDORT3");
		hisFieldNameMappings2.put("ORGANISATION", "ORGEINHEIT|BEREICH");
		hisFieldNameMappings2.put("TYP", "HAUPTTYP|UNTERTYP");
		hisFieldNameMappings2.put("ANLKEY", "APPLID|ANLKEY|NOAANLBU");
	}

	/**
	 * Only static members, so no instances.
	 */
	private Methods() {
	}

	// --------------------------------------------------------------- Zeichenketten

	/**
	 * Entfernt die Leerzeichen am Ende.
	 */
	public static String trimRight(String s) {
		// Null passes through. Character.isWhitespace also strips tabs and line breaks, so "ab \t"
		// becomes "ab"; leading blanks stay.
		if (s == null)
			return null;
		int len = s.length();
		while (len > 0 && Character.isWhitespace(s.charAt(len - 1)))
			len--;
		return s.substring(0, len);
	}

	/**
	 * Füllt mit Leerzeichen rechts auf die Länge auf; längere Texte werden abgeschnitten, null wird
	 * zu Leerzeichen.
	 */
	public static String padRight(String s, int len) {
		// Null is treated as "". For example, padRight("abc", 5) gives "abc  " and
		// padRight("abcdef", 3) gives "abc".
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		if (sb.length() > len)
			sb.setLength(len);
		while (sb.length() < len)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * Kürzt auf höchstens len Zeichen.
	 */
	public static String truncate(String s, int len) {
		// Returns the same instance when nothing has to be cut, including null.
		return s == null || s.length() <= len ? s : s.substring(0, len);
	}

	/**
	 * Vergleicht zwei Werte; null und leere Zeichenketten sind gleich, Zeichenketten werden ohne
	 * Leerzeichen am Ende verglichen.
	 */
	public static boolean equals(Object a, Object b) {
		// The string branch is taken when either side is a String or both are null, and non-String
		// values are then compared by toString. So equals("a ", "a"), equals(null, "  ") and
		// equals(1, "1") are all true. Two non-String objects fall back to Objects.equals.
		if (a instanceof String || b instanceof String || (a == null && b == null)) {
			String sa = a == null ? "" : trimRight(a.toString());
			String sb = b == null ? "" : trimRight(b.toString());
			return sa.equals(sb);
		}
		return Objects.equals(a, b);
	}

	/**
	 * Zerlegt den Text an jedem Trennzeichen (leere Teile bleiben erhalten).
	 */
	public static String[] split(String s, char separator) {
		// Null or "" gives a zero-length array instead of one empty element. Pattern.quote makes
		// separators such as '|' or '.' literal, and limit -1 keeps trailing empty parts: "a||"
		// gives ["a", "", ""].
		if (s == null || s.isEmpty())
			return new String[0];
		return s.split(Pattern.quote(String.valueOf(separator)), -1);
	}

	/**
	 * Zerlegt eine Werteliste und bringt jeden Wert in die externe Form des Datenfeldes.
	 */
	public static String[] split(String s, char separator, B2DataElementItem item) {
		// Each value is trimmed and parsed into a clone, so the passed item keeps its content; the
		// clone's external form replaces the raw text. Without an item, the plain split result is
		// returned.
		String[] result = split(s, separator);
		if (item != null) {
			for (int i = 0; i < result.length; i++) {
				B2DataElementItem it = (B2DataElementItem) item.clone();
				it.fromExternalString(result[i].trim());
				result[i] = it.toExternalString();
			}
		}
		return result;
	}

	/**
	 * Zerlegt den Text in höchstens count Teile der Länge len.
	 */
	public static String[] split(String s, int count, int len) {
		String text = s == null ? "" : s;
		// Rounds the part count up, so len must be positive. Length 25 with len 10 gives n = 3;
		// with count 2 this throws, and the message names 20 characters. Empty text gives n = 0
		// and an empty array. The last part may be shorter than len.
		int n = (text.length() + len - 1) / len;
		if (n > count)
			throw new IllegalArgumentException("Text zu lang (" + text.length() + " Zeichen, höchstens " + (count * len) + ").");
		String[] result = new String[n];
		for (int i = 0; i < n; i++)
			result[i] = text.substring(i * len, Math.min(text.length(), (i + 1) * len));
		return result;
	}

	/**
	 * Die Schlüssel einer Werte-Map als Array.
	 */
	public static String[] getKeyArray(Map<?, ?> map) {
		// Null keys become "", and the order follows the map's iteration order.
		List<String> result = new ArrayList<>();
		for (Object k : map.keySet())
			result.add(k == null ? "" : k.toString());
		return result.toArray(new String[0]);
	}

	/**
	 * Prüft einen Wert gegen ein Muster mit den Platzhaltern * (beliebig viele Zeichen) und ? (ein
	 * Zeichen).
	 */
	public static boolean checkPattern(String pattern, String value) {
		// Every other character is quoted, so regex symbols in the pattern match literally.
		// matches() requires the whole value to fit: "A*?" matches "AB" (* empty, ? = B) but not
		// "A".
		if (pattern == null || value == null)
			return false;
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		return value.matches(regex.toString());
	}

	/**
	 * Setzt eine Einschränkung der Suchmaske in den Vergleichsoperator um.
	 */
	public static String translateComparator(String restriction) {
		// "von" and "bis" are matched without regard to case. Null or blank gives "=", and
		// anything else is returned trimmed as the operator itself, for example "<>".
		String r = restriction == null ? "" : restriction.trim();
		if (r.equalsIgnoreCase("von"))
			return ">=";
		if (r.equalsIgnoreCase("bis"))
			return "<=";
		return r.isEmpty() ? "=" : r;
	}

	/**
	 * Erhöht eine Schlüsselnummer um 1 und füllt sie mit führenden Nullen auf len Stellen auf
	 * ("00007" wird "00008", "" wird "00001").
	 */
	public static String createNextKeyNr(String keyNr, int len) {
		// The number is parsed as a long, so non-digit content throws NumberFormatException. For
		// example, "99999" with len 5 gives 100000, which has 6 digits and throws.
		String s = keyNr == null ? "" : keyNr.trim();
		long next = (s.isEmpty() ? 0 : Long.parseLong(s)) + 1;
		String result = Long.toString(next);
		if (result.length() > len)
			throw new IllegalArgumentException("Nummernkreis erschöpft (" + len + " Stellen).");
		return "0".repeat(len - result.length()) + result;
	}

	/**
	 * Liefert den Wert einer Eigenschaft (Getter oder Feld) eines Objekts.
	 */
	public static Object getValue(Object bean, String name) {
		return B2Utils.getValue(bean, name);
	}

	// --------------------------------------------------------------- Versionen, Umgebung

	/**
	 * Revision des Programms (Implementation-Version des Pakets), "0.0" ohne Angabe.
	 */
	public static String getRevision() {
		// getPackage can be null, and the version comes from the manifest's
		// Implementation-Version; a missing or blank version becomes "0.0", which the other
		// methods read as "no revision".
		String rev = Methods.class.getPackage() == null ? null : Methods.class.getPackage().getImplementationVersion();
		return rev == null || rev.isBlank() ? "0.0" : rev;
	}

	/**
	 * Zusatz zur Versionsnummer für Titel und Anzeigen ("-Revision" bzw. leer ohne Revision).
	 */
	public static String getImplVersion() {
		// "0.0" gives an empty suffix, and for example "1234" gives "-1234".
		String rev = getRevision();
		return rev.equals("0.0") ? "" : "-" + rev;
	}

	/**
	 * Zeitstempel jjjjMMttHHmmssSSS plus laufende Ziffer, 18 Stellen, streng aufsteigend.
	 */
	public static synchronized String getCurrentDateTime() {
		// The millisecond reading is multiplied by 10, which frees a last digit as a counter. A
		// second call in the same millisecond gets the previous value + 1, so the stamps stay
		// strictly ascending. After ten calls in one millisecond the counter carries into the
		// millisecond digits. 18 digits stay below Long.MAX_VALUE.
		long value = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())) * 10;
		if (value <= lastDateTime)
			value = lastDateTime + 1;
		lastDateTime = value;
		return Long.toString(value);
	}

	/**
	 * Nummernbereich der Muster (Vorlagen): {von, bis}.
	 */
	public static String[] getTemplateRange() {
		// A clone, so callers cannot change the constant bounds.
		return TEMPLATE_RANGE.clone();
	}

	/**
	 * Prüft, ob die Nummer im Bereich der Muster (Vorlagen) liegt.
	 */
	public static boolean isInTemplateRange(String nummer) {
		if (nummer == null)
			return false;
		String n = nummer.trim();
		// The comparison is lexicographic on the trimmed value. "#ABC" lies in the range because
		// it starts with "#" and 'A' sorts before 'z'. "1234" lies outside because '1' sorts after
		// '#', which puts it above the upper bound "#zzz…". Blank numbers are never in the range.
		return !n.isEmpty() && n.compareTo(TEMPLATE_RANGE[0]) >= 0 && n.compareTo(TEMPLATE_RANGE[1]) <= 0;
	}

	/**
	 * Angaben zum Client: die Angaben des Servers, ersetzt um Version, Revision, Profil, Verbindung,
	 * Java, Speicher und Verzeichnisse des Clients.
	 */
	public static InstanceInfo getClientInstanceInfo(InstanceInfo serverInfo) {
		// The server's data passes through PojoHelper.createPojoClone before the client values are
		// set, and null starts from an empty InstanceInfo. Fields not set below keep the server's
		// values.
		InstanceInfo result = serverInfo == null ? new InstanceInfo() : PojoHelper.createPojoClone(serverInfo);
		B2Parameter p = B2Parameter.getInstance();
		result.setVersion("02.03");
		result.setRevision(getRevision());
		result.setProfile(p.get("spring.profiles.active", ""));
		result.setConnection(getConnectionString());
		result.setCharSetName(Charset.defaultCharset().displayName());
		result.setJavaVersion(System.getProperty("java.vendor") + " - " + System.getProperty("java.version"));
		result.setWorkingDirectory(new File(".").getAbsolutePath());
		result.setLogDir(p.get("LogDir", "../logs"));
		result.setDumpDir(p.get("DumpDir", "../dump"));
		result.setDownloadDir(p.get("Download", "../download"));
		Runtime rt = Runtime.getRuntime();
		result.setFreeMemory(rt.freeMemory());
		result.setTotalMemory(rt.totalMemory());
		result.setMaxMemory(rt.maxMemory());
		return result;
	}

	/**
	 * Speicherangaben als Text.
	 */
	public static String getMemInfo(InstanceInfo info) {
		// Integer division by 1 MiB truncates each figure, and "belegt" is total minus free.
		long mb = 1024L * 1024L;
		return (info.getTotalMemory() - info.getFreeMemory()) / mb + " MB belegt, " + info.getFreeMemory() / mb + " MB frei, "
				+ info.getTotalMemory() / mb + " MB reserviert, " + info.getMaxMemory() / mb + " MB maximal";
	}

	/**
	 * Adresse des Servers aus den Parametern (Connection, server.address, server.port,
	 * server.servlet.contextPath), "local" im Einzelplatz.
	 */
	public static String getConnectionString() {
		B2Parameter p = B2Parameter.getInstance();
		String con = p.get("Connection", "local");
		if (!con.equalsIgnoreCase("http") && !con.equalsIgnoreCase("https"))
			return con;
		StringBuilder sb = new StringBuilder(con.toLowerCase()).append("://").append(p.get("server.address", "localhost"));
		String port = p.get("server.port", "");
		if (!port.isBlank())
			sb.append(":").append(port.trim());
		sb.append(p.get("server.servlet.contextPath", ""));
		return sb.toString();
	}

	/**
	 * Prüft vor dem Abgleich, ob der Server erreichbar ist und zur Version des Clients passt.
	 */
	public static void checkServerSettings(ServiceProvider serviceProvider) throws ServiceException {
		// A null reply means the server is unreachable. The revision check only applies when both
		// sides report a real revision; "0.0" on either side or a null server revision skips it.
		InstanceInfo info = serviceProvider.getServerInfoService().getServerInfo3(null, getRevision());
		if (info == null)
			throw new ServiceException("Server antwortet nicht.");
		String rev = getRevision();
		if (!rev.equals("0.0") && info.getRevision() != null && !info.getRevision().equals("0.0") && !info.getRevision().equals(rev))
			throw new ServiceException("Client/Server-Versionen sind unterschiedlich: " + rev + " / " + info.getRevision());
	}

	/**
	 * Öffnet das Dokument mit dem zugeordneten Programm des Systems.
	 */
	public static void openDocument(String fileName) {
		try {
			// On headless systems or without the OPEN action, a warning is logged instead of an
			// exception being thrown. IOExceptions are also only logged, so callers get no error
			// back.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(new File(fileName));
			} else {
				B2Protocol.getInstance().warning("Dokument kann nicht geöffnet werden: " + fileName);
			}
		} catch (IOException e) {
			B2Protocol.getInstance().error(e);
		}
	}

	private static File getLoginPropertiesFile() {
		// The file is per user, in the .kai folder of the home directory.
		return new File(System.getProperty("user.home"), ".kai/login.properties");
	}

	/**
	 * Angaben der letzten Anmeldung (Mandant, Benutzer) des Anwenders an diesem Rechner.
	 */
	public static Properties loadLoginProperties() {
		// A missing file gives an empty Properties object, and read errors are logged, not thrown.
		Properties result = new Properties();
		File file = getLoginPropertiesFile();
		if (file.isFile()) {
			try (InputStream is = new FileInputStream(file)) {
				result.load(is);
			} catch (IOException e) {
				B2Protocol.getInstance().error(e);
			}
		}
		return result;
	}

	public static void saveLoginProperties(Properties props) {
		// mkdirs creates .kai on first save, and its result is not checked. Write errors are only
		// logged.
		File file = getLoginPropertiesFile();
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			props.store(os, "Kai Anmeldung");
		} catch (IOException e) {
			B2Protocol.getInstance().error(e);
		}
	}

	/**
	 * Prüfziffer (SHA-256, hexadezimal) des Dateiinhalts.
	 */
	public static String getPruefzifferFromFile(File file) throws IOException {
		// The file is read in 8 KiB blocks, so large files are never held in memory whole, and
		// read returns -1 at the end. Each digest byte becomes two lowercase hex digits, 64
		// characters in all. Every Java platform must provide SHA-256, so the catch turns the
		// checked exception into an unchecked one.
		try (InputStream is = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			for (int n = is.read(buffer); n >= 0; n = is.read(buffer))
				md.update(buffer, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// --------------------------------------------------------------- Passwörter

	/**
	 * Passwort aus einem Web-Client (Klartext) in die Form, in der Kai Passwörter übergibt
	 * (verschlüsselt wie beim Swing-Client).
	 */
	public static String convertWeb2KaiPassword(String password) {
		// Null passes through unencrypted.
		return password == null ? null : B2Utils.encryptAES(password);
	}

	/**
	 * Umkehrung von convertWeb2KaiPassword für die Ausgabe an Web-Clients.
	 */
	public static String convertKai2WebPassword(String password) {
		// Null and "" are returned as they are. If decryption fails, for example on text that was
		// never encrypted, the input is returned unchanged instead of an exception being raised.
		if (password == null || password.isEmpty())
			return password;
		try {
			return B2Utils.decryptAES(password);
		} catch (Exception e) {
			return password;
		}
	}

	// --------------------------------------------------------------- Buchungskreise, Prüfziffern

	/**
	 * Ergänzt die leeren Parameter eines Buchungskreises aus dem Buchungskreis 0000 des Mandanten.
	 * Liefert eine Kopie; ist einer der beiden null, den anderen.
	 */
	public static Buchungskreis mergeBuckr(Buchungskreis bk0000, Buchungskreis bk) {
		// With bk null, bk0000 itself is returned, not a clone.
		if (bk == null)
			return bk0000;
		Buchungskreis result = PojoHelper.createPojoClone(bk);
		if (bk0000 == null)
			return result;
		// Walks Buchungskreis and its superclasses up to Object, so inherited fields are filled
		// too.
		for (Class<?> c = Buchungskreis.class; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Static fields are shared constants and must not be overwritten.
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
					continue;
				f.setAccessible(true);
				try {
					Object v = f.get(result);
					// Only null or blank values are taken from bk0000. Primitive fields are never
					// null, so a 0 or false in bk stays.
					if (v == null || (v instanceof String && ((String) v).isBlank()))
						f.set(result, f.get(bk0000));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// Schlüssel und Bezeichnung bleiben die des Buchungskreises
		result.setId(bk.getId());
		// The fill loop may have copied bk0000's key into a key field that was null or blank in
		// bk. Setting them back keeps the result under bk's own key.
		result.setMandant(bk.getMandant());
		result.setBuckr(bk.getBuckr());
		if (bk.getBezeichnung() != null && !bk.getBezeichnung().isBlank())
			result.setBezeichnung(bk.getBezeichnung());
		return result;
	}

	/**
	 * Prüft, ob der Haushalt compareHaushalt vom Haushalt haushalt (Buchungskreis 0000) erbt.
	 */
	public static boolean checkHaushaltIsInherit(String compareHaushalt, String haushalt) {
		// ("0001", "0000") gives true; ("0000", "0000") and any null give false.
		return haushalt != null && compareHaushalt != null && haushalt.trim().equals("0000") && !compareHaushalt.trim().equals("0000");
	}

	/**
	 * Setzt die Prüfziffer an die letzte Stelle der Nummer (Platzhalter "0").
	 */
	public static String calcCheckSum(String s) {
		return StandardPattern.calcCheckSum(s);
	}

	// --------------------------------------------------------------- Historie

	/**
	 * Vergleicht Wertepaare (alt1, neu1, alt2, neu2, ...); unterscheiden sich die zusammengesetzten
	 * Werte, wird ein Historieneintrag für das Feld angehängt.
	 */
	public static void getDiff(List<Hisdetail> result, String fieldname, Object... o) {
		// s[0] collects the old values and s[1] the new ones. The arguments are read in steps of
		// two, and an odd trailing element is ignored. Null values are skipped without adding " -
		// ". For example, getDiff(list, "TYP", "A", "A", "1", "2") compares "A - 1" with "A - 2"
		// and adds an entry.
		String[] s = new String[2];
		for (int i = 0; i + 1 < o.length; i += 2) {
			for (int j = 0; j < 2; j++) {
				if (o[i + j] != null) {
					String value = toHistoryString(o[i + j]);
					s[j] = (s[j] == null) ? value : s[j] + " - " + value;
				}
			}
		}
		// Null counts as "", and both sides are trimmed, so trailing blanks never create an entry.
		if (!Optional.ofNullable(s[0]).orElse("").trim().equals(Optional.ofNullable(s[1]).orElse("").trim())) {
			Hisdetail hisDetail = new Hisdetail();
			// Lfdnr is the list size before adding, so within one list the numbers run 0, 1, 2…
			hisDetail.setLfdnr(result.size());
			hisDetail.setFeldname(fieldname);
			hisDetail.setOldvalue(s[0]);
			hisDetail.setNewvalue(s[1]);
			result.add(hisDetail);
		}
	}

	/**
	 * Timestamps use dd.MM.yyyy. toPlainString turns 1E+2 into "100". Boolean false becomes "", so
	 * false and null compare as equal in getDiff.
	 */
	private static String toHistoryString(Object o) {
		if (o instanceof Freifeld)
			return ((Freifeld) o).getStringValue();
		if (o instanceof Timestamp)
			return new SimpleDateFormat("dd.MM.yyyy").format((Timestamp) o);
		if (o instanceof BigDecimal)
			return ((BigDecimal) o).toPlainString();
		if (o instanceof Boolean)
			return ((Boolean) o) ? "X" : "";
		return o.toString();
	}

	/**
	 * Historieneinträge zwischen zwei Inventarständen (Satzform); Freifelder werden aus den
	 * Freifelddaten einzeln verglichen.
	 */
	public static ArrayList<DtaHisDetailData> getDiffs(DtaInvPKey pKey, DtaInvData oldData, DtaInvData newData,
			Map<String, DtaFreeItem> fidMap, Map<String, DtaRubrik> rubrikMap, String userId) {
		List<Hisdetail> list = new ArrayList<>();
		// ext always gives non-null trimmed strings, so for the composite fields empty parts still
		// take part in the join: "G", "", "R" give "G -  - R".
		getDiff(list, "FREMDSCHLUESSEL", ext(oldData.fremdschluessel), ext(newData.fremdschluessel));
		getDiff(list, "BEZEICHNUNG", ext(oldData.bez), ext(newData.bez));
		getDiff(list, "BESCHREIBUNG", ext(oldData.beschreib), ext(newData.beschreib));
		getDiff(list, "MENGE", ext(oldData.menge), ext(newData.menge));
		getDiff(list, "EINHEIT", ext(oldData.einheit), ext(newData.einheit));
		getDiff(list, "DATUMZUGANG", ext(oldData.datumZugang), ext(newData.datumZugang));
		getDiff(list, "KZABGANG", ext(oldData.kzAbgang), ext(newData.kzAbgang));
		getDiff(list, "DATUMABGANG", ext(oldData.datumAbgang), ext(newData.datumAbgang));
		getDiff(list, "GRUNDABGANG", ext(oldData.grundabgang), ext(newData.grundabgang));
		getDiff(list, "INVMUSTER", ext(oldData.invMuster), ext(newData.invMuster));
		getDiff(list, "STANDORT", ext(oldData.gebaeude), ext(newData.gebaeude), ext(oldData.etage), ext(newData.etage),
				ext(oldData.raum), ext(newData.raum));
		getDiff(list, "ORGANISATION", ext(oldData.orgEinheit), ext(newData.orgEinheit), ext(oldData.bereich), ext(newData.bereich));
		getDiff(list, "TYP", ext(oldData.hauptTyp), ext(newData.hauptTyp), ext(oldData.unterTyp), ext(newData.unterTyp));
		getDiff(list, "ANLKEY", ext(oldData.applid), ext(newData.applid), ext(oldData.anlkey), ext(newData.anlkey),
				ext(oldData.noaAnlBu), ext(newData.noaAnlBu));
		getDiff(list, "ISKOPPELNUMMER", ext(oldData.iskoppelnummer), ext(newData.iskoppelnummer));
		// Free-field data is compared as XML after decompression. The per-field comparison only
		// runs when fidMap is given and the XML differs.
		String oldFfd = freeItemsXml(oldData.freeItemsData.toString());
		String newFfd = freeItemsXml(newData.freeItemsData.toString());
		if (fidMap != null && !oldFfd.equals(newFfd)) {
			// The TreeSet sorts the field names, so free-field history entries come in
			// alphabetical order, each named "#" plus the field name.
			for (String name : new TreeSet<>(fidMap.keySet())) {
				getDiff(list, "#" + name, FreeItem.extractDataFromXmlString(name, oldFfd), FreeItem.extractDataFromXmlString(name, newFfd));
			}
		}
		// Record form caps the field name at 15 characters and the values at 50; null values
		// become "".
		ArrayList<DtaHisDetailData> result = new ArrayList<>();
		for (Hisdetail hd : list) {
			DtaHisDetailData data = new DtaHisDetailData();
			data.feldname.fromExternalString(truncate(hd.getFeldname(), 15));
			data.oldvalue.fromExternalString(truncate(Optional.ofNullable(hd.getOldvalue()).orElse(""), 50));
			data.newvalue.fromExternalString(truncate(Optional.ofNullable(hd.getNewvalue()).orElse(""), 50));
			result.add(data);
		}
		return result;
	}

	private static String ext(B2DataElementItem item) {
		return item.toExternalString().trim();
	}

	/**
	 * Freifelddaten eines Inventars als XML (die Daten sind in der Regel komprimiert abgelegt).
	 */
	private static String freeItemsXml(String data) {
		// Content that already starts with "<" is taken as XML, and anything else is decompressed.
		// If decompression fails, the input is returned unchanged.
		String s = data == null ? "" : data.trim();
		if (s.isEmpty() || s.startsWith("<"))
			return s;
		try {
			return B2Utils.decompress(s);
		} catch (RuntimeException e) {
			return s;
		}
	}

	// --------------------------------------------------------------- Freifelder, Rubriken

	/**
	 * Die Rubrik der Grunddaten eines Inventars (steht vor allen anderen Rubriken).
	 */
	public static Rubrik createGrunddatenRubrik() {
		Rubrik result = new Rubrik();
		result.setRubrik(GRUNDDATEN);
		result.setBezeichnung("Grunddaten");
		// Position -1 sorts before any Rubrik with a positive position.
		result.setPos(-1);
		result.setBewegung(false);
		return result;
	}

	/**
	 * Definitionen der Grunddaten eines Inventars als Freifelder (für Berichtsdokumente), die
	 * Standort- und Organisationsbezeichnungen aus den Parametern des Buchungskreises.
	 */
	public static TreeSet<FreifeldDef> createGrunddatenFreifeldDefs(Buchungskreis buckrParams) {
		// Definitions are ordered by position, then by name, with a null position counting as 0.
		// The comparator also decides identity in the TreeSet, so two definitions with the same
		// position and name would merge into one.
		TreeSet<FreifeldDef> result = new TreeSet<>((a, b) -> {
			int c = Integer.compare(Optional.ofNullable(a.getPos()).orElse(0), Optional.ofNullable(b.getPos()).orElse(0));
			return c != 0 ? c : a.getName().compareTo(b.getName());
		});
		// Each of the 26 Grunddaten rows becomes one definition.
		for (Object[] gd : grunddaten(buckrParams)) {
			FreifeldDef ffd = new FreifeldDef();
			// Without Buchungskreis parameters, mandant and buckr stay null.
			ffd.setMandant(buckrParams == null ? null : buckrParams.getMandant());
			ffd.setBuckr(buckrParams == null ? null : buckrParams.getBuckr());
			ffd.setHaupttyp("");
			ffd.setUntertyp("");
			ffd.setName((String) gd[0]);
			ffd.setBezeichnung((String) gd[1]);
			ffd.setDatatyp((String) gd[2]);
			ffd.setLen((Integer) gd[3]);
			ffd.setScale((Integer) gd[4]);
			// The sample date "31.12.2004" stands for a day-month-year format.
			// freifeldDef2ColumnFormatString maps any value other than "12.2004" and "2004" to
			// dd.MM.yyyy.
			ffd.setDateformat("Datum".equals(gd[2]) ? "31.12.2004" : "");
			ffd.setWiththousandseparator("Zahlen".equals(gd[2]));
			ffd.setWithsign(false);
			ffd.setWithleadingzeroes(false);
			ffd.setBlankwhenzeroes(false);
			ffd.setKategorie("Manuell");
			ffd.setRubrik(GRUNDDATEN);
			// Positions are assigned in list order, running from 1 to 26.
			ffd.setPos(result.size() + 1);
			ffd.setPflichtfeld(0);
			ffd.setLaptoppflichtfeld(0);
			ffd.setLaptopsyncfeld(false);
			ffd.setSuchfeldnr(0);
			ffd.setFormel("");
			ffd.setWerte("");
			result.add(ffd);
		}
		return result;
	}

	/**
	 * Die Grunddaten eines Inventars als Freifelder mit ihren Werten (für Berichtsdokumente).
	 */
	public static List<Freifeld> createGrunddatenFreifelder(Inventar inv, Buchungskreis buckr) {
		Rubrik rubrik = createGrunddatenRubrik();
		// Names that are missing here, or map to null, give a Freifeld with a null value.
		Map<String, Object> values = new HashMap<>();
		values.put("NUMMER", inv.getNummer());
		values.put("HAUSHALT", inv.getBuckr());
		values.put("FREMDSCHLUESSEL", inv.getFremdschluessel());
		values.put("BEZEICHNUNG", inv.getBez());
		values.put("BESCHREIBUNG", inv.getBeschreib());
		values.put("HAUPTTYP", inv.getHaupttyp());
		values.put("UNTERTYP", inv.getUntertyp());
		values.put("STANDORT1", inv.getStandort1());
		values.put("STANDORT2", inv.getStandort2());
		values.put("STANDORT3", inv.getStandort3());
		values.put("ORGEINHEIT", inv.getOrgeinheit());
		values.put("BEREICH", inv.getBereich());
		values.put("INVMUSTER", inv.getInvmuster());
		values.put("MENGE", inv.getMenge());
		values.put("EINHEIT", inv.getEinheit());
		// Dates are put in as dd.MM.yyyy strings, not as Timestamps.
		values.put("DATUMZUGANG", formatDate(inv.getDatumzugang()));
		values.put("KZABGANG", inv.getKzabgang());
		values.put("DATUMABGANG", formatDate(inv.getDatumabgang()));
		values.put("GRUNDABGANG", inv.getGrundabgang());
		values.put("APPLID", inv.getApplid());
		values.put("ANLKEY", inv.getAnlkey());
		// A null switch becomes false, so the Freifeld never holds null for it.
		values.put("NOAANLBU", Boolean.TRUE.equals(inv.getNoaanlbu()));
		values.put("ISKOPPELNUMMER", Boolean.TRUE.equals(inv.getIskoppelnummer()));
		values.put("ABINUMMER", inv.getAbinummer());
		values.put("DATUMLETZTEINVENTUR", formatDate(inv.getDatumletzteinventur()));
		values.put("DATUMERFASSUNG", formatDate(inv.getDatumerfassung()));
		List<Freifeld> result = new ArrayList<>();
		// Iterates in position order, so the list follows the order of grunddaten.
		for (FreifeldDef ffd : createGrunddatenFreifeldDefs(buckr)) {
			Freifeld ff = new Freifeld(ffd, rubrik);
			Object v = values.get(ffd.getName());
			// String values lose trailing blanks, and other values are stored as they are.
			ff.setValue(v instanceof String ? trimRight((String) v) : v);
			result.add(ff);
		}
		return result;
	}

	private static String formatDate(Timestamp ts) {
		return ts == null ? null : new SimpleDateFormat("dd.MM.yyyy").format(ts);
	}

	/**
	 * Die Grunddaten: Name, Bezeichnung, Datentyp, Länge, Nachkommastellen.
	 */
	private static List<Object[]> grunddaten(Buchungskreis bk) {
		// The row order decides each field's position and therefore the order in reports. Each row
		// must keep the layout name, label, type, length and scale, because
		// createGrunddatenFreifeldDefs casts by index.
		List<Object[]> result = new ArrayList<>();
		result.add(new Object[] { "NUMMER", "Inventarnummer", "Text", 30, 0 });
		result.add(new Object[] { "HAUSHALT", "Buchungskreis", "Text", 4, 0 });
		result.add(new Object[] { "FREMDSCHLUESSEL", "Fremdschlüssel", "Text", 50, 0 });
		result.add(new Object[] { "BEZEICHNUNG", "Bezeichnung", "Text", 50, 0 });
		result.add(new Object[] { "BESCHREIBUNG", "Beschreibung", "Text", 255, 0 });
		result.add(new Object[] { "HAUPTTYP", "Typ", "Text", 3, 0 });
		result.add(new Object[] { "UNTERTYP", "Untertyp", "Text", 3, 0 });
		// Labels for location and organisation come from the Buchungskreis where it sets them,
		// otherwise from the fixed text.
		result.add(new Object[] { "STANDORT1", caption(bk == null ? null : bk.getBezeichnunggebaeude(), "Gebäude"), "Text", 10, 0 });
		result.add(new Object[] { "STANDORT2", caption(bk == null ? null : bk.getBezeichnungetage(), "Etage"), "Text", 4, 0 });
		result.add(new Object[] { "STANDORT3", caption(bk == null ? null : bk.getBezeichnungraum(), "Raum"), "Text", 6, 0 });
		result.add(new Object[] { "ORGEINHEIT", caption(bk == null ? null : bk.getBezeichnungorgeinheit(), "Org.-Einheit"), "Text", 10, 0 });
		result.add(new Object[] { "BEREICH", caption(bk == null ? null : bk.getBezeichnungbereich(), "U.-Einheit"), "Text", 4, 0 });
		result.add(new Object[] { "INVMUSTER", "Vorlage", "Text", 30, 0 });
		result.add(new Object[] { "MENGE", "Menge", "Zahlen", 12, 2 });
		result.add(new Object[] { "EINHEIT", "Einheit", "Text", 3, 0 });
		result.add(new Object[] { "DATUMZUGANG", "Zugangsdatum", "Datum", 10, 0 });
		result.add(new Object[] { "KZABGANG", "Status", "Text", 1, 0 });
		result.add(new Object[] { "DATUMABGANG", "Abgangsdatum", "Datum", 10, 0 });
		result.add(new Object[] { "GRUNDABGANG", "Abgangsgrund", "Text", 50, 0 });
		result.add(new Object[] { "APPLID", "Anlagenbuchhaltung", "Text", 4, 0 });
		result.add(new Object[] { "ANLKEY", "Anlagengut", "Text", 40, 0 });
		result.add(new Object[] { "NOAANLBU", "Keine Zuordnung zur Anlagenbuchhaltung", "Schalter", 1, 0 });
		result.add(new Object[] { "ISKOPPELNUMMER", "Koppelnummer", "Schalter", 1, 0 });
		result.add(new Object[] { "ABINUMMER", "Inventur", "Text", 10, 0 });
		result.add(new Object[] { "DATUMLETZTEINVENTUR", "Letzte Inventur", "Datum", 10, 0 });
		result.add(new Object[] { "DATUMERFASSUNG", "Erfassungsdatum", "Datum", 10, 0 });
		return result;
	}

	private static String caption(String value, String defaultValue) {
		// The value is trimmed; null or blank gives the default.
		return value == null || value.isBlank() ? defaultValue : value.trim();
	}

	/**
	 * Sortierschlüssel einer Rubrik: nach Position (sortType "Position") oder Name; Felder ohne Rubrik
	 * stehen vorn.
	 */
	public static String getRubrikSortKey(DtaRubrik dtaRubrik, String sortType) {
		// Null gives "000000000" plus 8 blanks. In Position mode this sorts before every positive
		// position.
		if (dtaRubrik == null)
			return "000000000" + padRight("", 8);
		String name = padRight(dtaRubrik.pKey.rubrik.toString().trim(), 8);
		if ("Position".equals(sortType)) {
			int pos = dtaRubrik.data.pos.getContent();
			// Positions of 0 or less become "999999999" and sort last. Others are padded to 9
			// digits, so string order equals numeric order: position 12 with "TECH" gives
			// "000000012TECH    ".
			String p = pos <= 0 ? "999999999" : String.format("%09d", pos);
			return p + name;
		}
		return name;
	}

	/**
	 * Prüft, ob zwei Freifeld-Definitionen gleichen Namens denselben Wert aufnehmen können (Datentyp,
	 * Länge, Nachkommastellen, Format und, wenn angegeben, Bewegungs-Rubrik).
	 */
	public static boolean checkFIDIsCompatible(DtaFreeItemData fid1, DtaRubrik rubrik1, DtaFreeItemData fid2, DtaRubrik rubrik2) {
		// Type, length and scale must always match. The date format is compared only for "Datum"
		// and the key format only for "Schlüssel". The Bewegung flag is compared only when both
		// Rubriken are given.
		if (!fid1.datatyp.toString().trim().equals(fid2.datatyp.toString().trim()))
			return false;
		if (fid1.len.getContent() != fid2.len.getContent() || fid1.scale.getContent() != fid2.scale.getContent())
			return false;
		String typ = fid1.datatyp.toString().trim();
		if (typ.equals("Datum") && !fid1.dateformat.toString().trim().equals(fid2.dateformat.toString().trim()))
			return false;
		if (typ.equals("Schlüssel") && !fid1.keyformat.toString().trim().equals(fid2.keyformat.toString().trim()))
			return false;
		if (rubrik1 != null && rubrik2 != null && rubrik1.data.bewegung.isTrue() != rubrik2.data.bewegung.isTrue())
			return false;
		return true;
	}

	/**
	 * Kurzbeschreibung einer Freifeld-Definition für Listen: Datentyp mit Länge und Format.
	 */
	public static String getFreeItemDefinitionAttribute(DtaFreeItemData data) {
		String typ = data.datatyp.toString().trim();
		StringBuilder sb = new StringBuilder(typ);
		// "Zahlen" with len 12 and scale 2 gives "Zahlen (12,2)". An empty "Datum" format gets no
		// bracket.
		if (typ.equals("Text") || typ.equals("Schlüssel"))
			sb.append(" (").append(data.len.getContent()).append(")");
		else if (typ.equals("Zahlen"))
			sb.append(" (").append(data.len.getContent()).append(",").append(data.scale.getContent()).append(")");
		else if (typ.equals("Datum") && !data.dateformat.isContentEmpty())
			sb.append(" (").append(data.dateformat.toString().trim()).append(")");
		String kategorie = data.kategorie.toString().trim();
		// Kategorie "Manuell" or empty is left out, and for example "Formel" adds ", Formel".
		if (!kategorie.isEmpty() && !kategorie.equals("Manuell"))
			sb.append(", ").append(kategorie);
		return sb.toString();
	}

	/**
	 * Ausgabeformat (Excel) einer Freifeld- bzw. Tableau-Definition: Zahlenformat mit
	 * Nachkommastellen, Datumsformat; sonst null.
	 */
	public static String freifeldDef2ColumnFormatString(FeldDef def) {
		String typ = def.getDatatyp();
		if ("Zahlen".equals(typ)) {
			int scale = Optional.ofNullable(def.getScale()).orElse(0);
			String grouping = Boolean.TRUE.equals(def.getWiththousandseparator()) ? "#,##0" : "0";
			// Scale 2 with a thousands separator gives "#,##0.00". Scale 0 without one gives "0".
			return scale > 0 ? grouping + "." + "0".repeat(scale) : grouping;
		}
		if ("Datum".equals(typ)) {
			String f = Optional.ofNullable(def.getDateformat()).orElse("");
			// "12.2004" gives month and year, "2004" gives the year only. Any other format,
			// including an empty one, gives the full date.
			if (f.equals("12.2004"))
				return "MM.yyyy";
			if (f.equals("2004"))
				return "yyyy";
			return "dd.MM.yyyy";
		}
		return null;
	}

	/**
	 * Attribute für das Eingabeelement eines Freifelds in einem XML-Dialog: Art des Elements, Bindung
	 * von Wert und Werteliste, Länge.
	 */
	public static Map<String, String> getXmlComponentAttributesForFreeItem(FreeItem freeItem, String valueBinding, String werteBinding,
			boolean editable) {
		// LinkedHashMap keeps the attributes in insertion order.
		Map<String, String> result = new LinkedHashMap<>();
		String kategorie = Optional.ofNullable(freeItem.getKategorie()).orElse("");
		// "Schalter" is checked first, so a switch with Kategorie "Werte" still becomes a
		// checkbox. Only combobox gets "werte" and only inputfield gets "len".
		if ("Schalter".equals(freeItem.getDataType())) {
			result.put("type", "checkbox");
		} else if (kategorie.equals("Werte") || kategorie.equals("Werte2")) {
			result.put("type", "combobox");
			result.put("werte", werteBinding);
		} else {
			result.put("type", "inputfield");
			result.put("len", Integer.toString(freeItem.getDataItem().extLen()));
		}
		result.put("value", valueBinding);
		// Formula fields are read-only even when the dialog is editable.
		result.put("editable", Boolean.toString(editable && !kategorie.equals("Formel")));
		result.put("datatype", Optional.ofNullable(freeItem.getDataType()).orElse("Text"));
		return result;
	}

	/**
	 * Prüft, ob eine Rubrik für das Inventar sichtbar ist: ohne Sichtbarkeits-Formel immer, sonst wenn
	 * die Formel wahr ergibt.
	 */
	public static boolean isRubrikSichtbar2(DtaRubrik dtaRubrik, DtaInv inv, Map<String, FreeItem> freeItems, String userId) throws Exception {
		if (dtaRubrik == null || dtaRubrik.data.fsichtbar.isContentEmpty())
			return true;
		// The caller's map is copied, so adding the check item leaves it unchanged.
		Map<String, FreeItem> fiMap = new HashMap<>(freeItems == null ? Map.of() : freeItems);
		// The Rubrik's visibility formula is computed into a switch of length 1. "X", in either
		// case, means visible.
		FreeItem check = createFormelItem("Schalter", 1, dtaRubrik.data.fsichtbar.toString().trim());
		fiMap.put(check.getName(), check);
		FormelParser fp = new FormelParser();
		// The parser must be initialised with the inventory and the extended map before
		// computeAllFormeln, otherwise the check item is not among the formulas computed.
		fp.init(inv, fiMap, userId);
		fp.computeAllFormeln(true);
		return "X".equalsIgnoreCase(check.getStringValue().trim());
	}

	/**
	 * Wie isRubrikSichtbar2, mit den Formelfunktionen des Servers (Inventar und Buchungskreis sind
	 * dort gesetzt).
	 */
	public static boolean isRubrikSichtbar2(FormelFunctions formelFunctions, DtaRubrik dtaRubrik, Map<String, FreeItem> freeItems)
			throws Exception {
		if (dtaRubrik == null || dtaRubrik.data.fsichtbar.isContentEmpty())
			return true;
		// Same order as the other variant, but the parser takes its data from formelFunctions
		// instead of an inventory.
		Map<String, FreeItem> fiMap = new HashMap<>(freeItems == null ? Map.of() : freeItems);
		FreeItem check = createFormelItem("Schalter", 1, dtaRubrik.data.fsichtbar.toString().trim());
		fiMap.put(check.getName(), check);
		FormelParser fp = new FormelParser();
		fp.init(fiMap, formelFunctions);
		fp.computeAllFormeln(true);
		return "X".equalsIgnoreCase(check.getStringValue().trim());
	}

	/**
	 * Ein nicht gespeichertes Formel-Freifeld, das eine einzelne Formel berechnet.
	 */
	private static FreeItem createFormelItem(String datatyp, int len, String formel) throws Exception {
		// The item exists only in memory; it is keyed in the maps by the name the FreeItem
		// constructor gives it.
		DtaFreeItem dfi = new DtaFreeItem();
		dfi.data.datatyp.fromExternalString(datatyp);
		dfi.data.len.setContent(len);
		dfi.data.kategorie.fromExternalString("Formel");
		dfi.data.formel.fromExternalString(formel);
		return new FreeItem(dfi);
	}

	// --------------------------------------------------------------- Etiketten

	/**
	 * Text einer Etikettenposition für ein Inventar: die Formel der Position mit den Inventardaten,
	 * den Freifeldern und @BARCODE, @KOPF, @FUSS (Barcode-Kopf und -Fuß des Buchungskreises) und
	 * @DUPLIKAT ("Duplikat" auf den Duplikaten).
	 */
	public static String berechneTextFuerBarcode(DtaInv dtaInv, DtaMandant dtaMandant, Map<String, FreeItem> freeItems, String userId,
			String formel, String barcode, boolean duplikat, boolean etiTest) throws Exception {
		// Read before the try, so errors here are thrown even in test mode.
		String[] kopfFuss = getKopfFuss(dtaMandant);
		try {
			FreeItem fi = createFormelItem("Text", 255, formel);
			Map<String, FreeItem> fiMap = new HashMap<>(freeItems == null ? Map.of() : freeItems);
			fiMap.put(fi.getName(), fi);
			FormelParser fp = new FormelParser();
			fp.init(dtaInv, fiMap, userId);
			// The label variables must be set after init and before computeAllFormeln, so the
			// formula can read them.
			putEtikettVariables(fp, barcode, kopfFuss[0], kopfFuss[1], duplikat);
			fp.computeAllFormeln(true);
			return fi.getStringValue();
		} catch (Exception e) {
			// In test mode the message of the root cause is returned as label text instead of
			// failing the print.
			if (etiTest)
				return B2Utils.getCause(e).getMessage();
			throw e;
		}
	}

	/**
	 * Text einer Etikettenposition für einen Raum (Standort-Etikett).
	 */
	public static String berechneTextFuerBarcode(DtaRaum dtaRaum, DtaMandant dtaMandant, String userId, String formel, String barcode,
			boolean duplikat) throws Exception {
		// Room labels use no free fields; the map holds only the formula item.
		String[] kopfFuss = getKopfFuss(dtaMandant);
		FreeItem fi = createFormelItem("Text", 255, formel);
		Map<String, FreeItem> fiMap = new HashMap<>();
		fiMap.put(fi.getName(), fi);
		FormelParser fp = new FormelParser();
		fp.init(fiMap, userId);
		putEtikettVariables(fp, barcode, kopfFuss[0], kopfFuss[1], duplikat);
		// @GEB/@ETA/@RAU and @STANDORT1–3 carry the same key parts under two names. Without a
		// room, only the label variables are set.
		if (dtaRaum != null) {
			fp.putVariable("@MANDANT", dtaRaum.pKey.etageKey.gebaeudeKey.manHH.mandant);
			fp.putVariable("@BUCKR", dtaRaum.pKey.etageKey.gebaeudeKey.manHH.haushalt);
			fp.putVariable("@GEB", dtaRaum.pKey.etageKey.gebaeudeKey.gebaeude);
			fp.putVariable("@ETA", dtaRaum.pKey.etageKey.etage);
			fp.putVariable("@RAU", dtaRaum.pKey.raum);
			fp.putVariable("@STANDORT1", dtaRaum.pKey.etageKey.gebaeudeKey.gebaeude);
			fp.putVariable("@STANDORT2", dtaRaum.pKey.etageKey.etage);
			fp.putVariable("@STANDORT3", dtaRaum.pKey.raum);
			fp.putVariable("@BEZ", dtaRaum.data.bezeichnung);
		}
		fp.computeAllFormeln(true);
		return fi.getStringValue();
	}

	/**
	 * Text einer Etikettenposition mit den Formelfunktionen des Servers: für Inventare (Inventar in
	 * den Formelfunktionen gesetzt), Standorte (standort) und Anlagen.
	 */
	public static String berechneTextFuerBarcode(FormelFunctions formelFunctions, String kopf, String fuss, Map<String, FreeItem> freeItems,
			Standort3 standort, String formel, String barcode, boolean duplikat, boolean etiTest) throws Exception {
		try {
			FreeItem fi = createFormelItem("Text", 255, formel);
			Map<String, FreeItem> fiMap = new HashMap<>(freeItems == null ? Map.of() : freeItems);
			fiMap.put(fi.getName(), fi);
			FormelParser fp = new FormelParser();
			fp.init(fiMap, formelFunctions);
			putEtikettVariables(fp, barcode, kopf, fuss, duplikat);
			// Null location values become "", so the formula never sees null.
			if (standort != null) {
				fp.putVariable("@MANDANT", Optional.ofNullable(standort.getMandant()).orElse(""));
				fp.putVariable("@BUCKR", Optional.ofNullable(standort.getBuckr()).orElse(""));
				fp.putVariable("@GEB", Optional.ofNullable(standort.getStandort1()).orElse(""));
				fp.putVariable("@ETA", Optional.ofNullable(standort.getStandort2()).orElse(""));
				fp.putVariable("@RAU", Optional.ofNullable(standort.getStandort3()).orElse(""));
				fp.putVariable("@STANDORT1", Optional.ofNullable(standort.getStandort1()).orElse(""));
				fp.putVariable("@STANDORT2", Optional.ofNullable(standort.getStandort2()).orElse(""));
				fp.putVariable("@STANDORT3", Optional.ofNullable(standort.getStandort3()).orElse(""));
				fp.putVariable("@BEZ", Optional.ofNullable(standort.getBezeichnung()).orElse(""));
			}
			fp.computeAllFormeln(true);
			return fi.getStringValue();
		} catch (Exception e) {
			if (etiTest)
				return B2Utils.getCause(e).getMessage();
			throw e;
		}
	}

	private static void putEtikettVariables(FormelParser fp, String barcode, String kopf, String fuss, boolean duplikat) {
		// Null arguments become "". @DUPLIKAT is "Duplikat" only on duplicates.
		fp.putVariable("@BARCODE", Optional.ofNullable(barcode).orElse(""));
		fp.putVariable("@KOPF", Optional.ofNullable(kopf).orElse(""));
		fp.putVariable("@FUSS", Optional.ofNullable(fuss).orElse(""));
		fp.putVariable("@DUPLIKAT", duplikat ? "Duplikat" : "");
	}

	/**
	 * Barcode-Kopf und -Fuß aus den Buchungskreis-Daten (soweit im Satz vorhanden).
	 */
	private static String[] getKopfFuss(DtaMandant dtaMandant) {
		// A record without these fields, or a null mandant, gives "" for head and foot.
		String[] result = { "", "" };
		if (dtaMandant != null) {
			B2DataElementItem kopf = dtaMandant.deepSearchItemByName("barcodehead");
			B2DataElementItem fuss = dtaMandant.deepSearchItemByName("barcodefoot");
			if (kopf != null)
				result[0] = kopf.toExternalString().trim();
			if (fuss != null)
				result[1] = fuss.toExternalString().trim();
		}
		return result;
	}

	/**
	 * Die Standard-Etikettentypen eines neuen Mandanten (wie die Vorgaben des Etiketten-Service).
	 */
	public static List<DtaEtiTyp> getStandartEtiTypen(DtaMandantPKey manHH) throws Exception {
		List<DtaEtiTyp> result = new ArrayList<>();
		// The ServiceProvider must be stored under "serviceProvider" in the B2Parameter properties
		// before this call. The defaults are fetched with BarcodeMode.ALL.
		ServiceProvider sp = (ServiceProvider) B2Parameter.getInstance().getProperties().get("serviceProvider");
		for (de.ixnovo.Kai.pojo.EtikettenTyp et : sp.getEtikettenService().getAllEtikettenTypen(null, null, false,
				de.ixnovo.Kai.shared.enumeration.BarcodeMode.ALL)) {
			// Each default type is assigned to the target mandant and Buchungskreis before
			// conversion to record form.
			et.setMandant(manHH.mandant.toString().trim());
			et.setBuckr(manHH.haushalt.toString().trim());
			result.add(PojoConverter.convertToDataGroup(et, DtaEtiTyp.class));
		}
		return result;
	}

	/**
	 * Die Standard-Layouts eines Etikettentyps.
	 */
	public static List<DtaEtiLay> getStandartEtikettenLayout(DtaEtiTypPKey etiTypKey) throws Exception {
		List<DtaEtiLay> result = new ArrayList<>();
		ServiceProvider sp = (ServiceProvider) B2Parameter.getInstance().getProperties().get("serviceProvider");
		String etityp = etiTypKey.etityp.toString().trim();
		for (de.ixnovo.Kai.pojo.EtikettenLayout el : sp.getEtikettenService().getAllEtikettenLayouts(null, null, false,
				de.ixnovo.Kai.shared.enumeration.BarcodeMode.ALL)) {
			// Only layouts of the requested label type are taken.
			if (!etityp.equals(el.getEtityp()))
				continue;
			el.setMandant(etiTypKey.manHH.mandant.toString().trim());
			el.setBuckr(etiTypKey.manHH.haushalt.toString().trim());
			result.add(PojoConverter.convertToDataGroup(el, DtaEtiLay.class));
		}
		return result;
	}

	/**
	 * Die Standard-Positionen eines Etikettenlayouts.
	 */
	public static List<DtaEtiPos> getStandartEtikettenPositionen(DtaEtiTyp dtaEtiTyp, DtaEtiLayPKey etiLayKey) throws Exception {
		List<DtaEtiPos> result = new ArrayList<>();
		ServiceProvider sp = (ServiceProvider) B2Parameter.getInstance().getProperties().get("serviceProvider");
		String etityp = dtaEtiTyp.pKey.etityp.toString().trim();
		String etilay = etiLayKey.etilay.toString().trim();
		for (de.ixnovo.Kai.pojo.EtikettenPosition ep : sp.getEtikettenService().getAllEtikettenPositionen(null, null, false)) {
			// A position must match both the label type and the layout.
			if (!etityp.equals(ep.getEtityp()) || !etilay.equals(ep.getEtilay()))
				continue;
			ep.setMandant(etiLayKey.etiTypPKey.manHH.mandant.toString().trim());
			ep.setBuckr(etiLayKey.etiTypPKey.manHH.haushalt.toString().trim());
			result.add(PojoConverter.convertToDataGroup(ep, DtaEtiPos.class));
		}
		return result;
	}

	// --------------------------------------------------------------- Anlagenbuchhaltung

	/**
	 * Zerlegt einen Anlagenschlüssel in die Schlüsselfelder des Tableaus (von links nach rechts in
	 * ihrer Länge).
	 */
	public static Map<String, Object> key2Map(String anlKey, Map<String, AnlTabField> atfMap) {
		// Only key fields take part, in the map's iteration order, each taking as many characters
		// as its external length. With lengths 4 and 6, the key "0001ABC" gives "0001" and "ABC";
		// a short key leaves the later fields empty.
		Map<String, Object> result = new LinkedHashMap<>();
		String key = anlKey == null ? "" : anlKey;
		for (Map.Entry<String, AnlTabField> e : atfMap.entrySet()) {
			AnlTabField atf = e.getValue();
			if (!atf.isPKey())
				continue;
			int len = Math.min(key.length(), atf.getDataItem().extLen());
			result.put(e.getKey(), key.substring(0, len));
			key = key.substring(len);
		}
		return result;
	}

	/**
	 * Anzeigeform des Schlüssels eines Anlageguts: die Werte der Schlüsselfelder, durch "-" getrennt;
	 * mit maxFields höchstens so viele Felder.
	 */
	public static String getAnlPrintKey(Map<String, ?> fields, Integer maxFields) {
		List<String> parts = new ArrayList<>();
		for (Object v : fields.values()) {
			// maxFields limits the parts added; skipped non-key fields do not count. {"0001",
			// "ABC"} gives "0001-ABC", and with maxFields 1 it gives "0001".
			if (maxFields != null && parts.size() >= maxFields)
				break;
			if (v instanceof AnlTabField) {
				AnlTabField atf = (AnlTabField) v;
				if (!atf.isPKey())
					continue;
				parts.add(Optional.ofNullable(atf.getStringValue()).orElse("").trim());
			} else {
				parts.add(v == null ? "" : v.toString().trim());
			}
		}
		return String.join("-", parts);
	}

	// --------------------------------------------------------------- Inventur

	/**
	 * Kontrollzahl eines Inventurgangs: Prüfsumme über die Nummern und Sollmengen seiner Zählliste
	 * (vierstellig), damit eine gedruckte Liste dem Datenstand zugeordnet werden kann.
	 */
	public static String getKontrollZahl(ServiceProvider serviceProvider, User user, DtaGangPKey gangKey) throws ServiceException {
		// Mandant, Buchungskreis, Inventur and Gang are loaded in this order, and a missing
		// Inventur or Gang gives "".
		String mandant = gangKey.abikey.manHH.mandant.toString().trim();
		String haushalt = gangKey.abikey.manHH.haushalt.toString().trim();
		Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, mandant, haushalt);
		AbiStamm abiStamm = serviceProvider.getInventurService().getInventur(user, buckr, gangKey.abikey.abinummer.toString().trim());
		if (abiStamm == null)
			return "";
		AbiGang gang = serviceProvider.getInventurService().getInventurGang(user, abiStamm, gangKey.gangnr.toString().trim());
		if (gang == null)
			return "";
		long sum = 0;
		int count = 0;
		for (Raumliste rl : serviceProvider.getInventurService().getRaumList(user, gang)) {
			for (Zaehlliste zl : serviceProvider.getInventurService().getZaehlList(user, rl, ZaehllisteMode.A)) {
				count++;
				// The weights 1–7 restart for each entry. With number "12" and target quantity 3,
				// s is "123", and the sum is 49·1 + 50·2 + 51·3 = 302.
				String s = Optional.ofNullable(zl.getNummer()).orElse("") + Optional.ofNullable(zl.getSollmenge()).orElse(BigDecimal.ZERO).toPlainString();
				for (int i = 0; i < s.length(); i++)
					sum += (long) s.charAt(i) * ((i % 7) + 1);
			}
		}
		// The entry count is added, then reduced to four digits. The example with one entry gives
		// (302 + 1) % 10000 = "0303".
		return String.format("%04d", (sum + count) % 10000);
	}

}
