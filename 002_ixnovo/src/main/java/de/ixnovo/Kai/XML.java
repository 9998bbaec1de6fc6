package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathFactory;

/**
 * Die Tableau-Definitionen der Anlagenbuchhaltungen: je Anwendung (applid) und Tableau (Dialog,
 * Export, Import, Statistik) ein XML-Dokument, im Classpath unter /de/ixnovo/&lt;applid&gt;/&lt;Tableau&gt;.xml.
 * Jedes Feld ist ein Element &lt;feld name=".." isPKey/isSKey/isData/isQueryDisplay/isKoppelNummer/
 * isMandantField="X"&gt; mit &lt;dbfieldname&gt; und der Definition &lt;definition&gt; (datatyp, len, scale, ...).
 * Aus den Feldern werden die Datensätze der Nachrichten an die Anwendung gebaut.
 */
public class XML {

	/** Name des Feldes, das in den Anfragen die Verbindungsparameter trägt */
	public static final String CONFIG_PARAMS = "configParams";

	/** Zeilen einer Suchantwort */
	private static final int QRY_MAX_ZEILEN = 100;

	/**
	 * The key is the lower-case "applid/tableau", so lookups ignore case and surrounding blanks.
	 */
	private static final Map<String, Cached> documents = new ConcurrentHashMap<>();

	/** Dokument oder "nicht vorhanden" im Cache */
	private static final class Cached {
		final Document document;

		Cached(Document document) {
			this.document = document;
		}
	}

	private XML() {
	}

	/**
	 * Leert den Cache der geladenen Dokumente.
	 */
	public static void clearCaches() {
		documents.clear();
	}

	// --------------------------------------------------------------- Dokumente

	/**
	 * Das Dokument eines Tableaus oder null, wenn es keines gibt.
	 */
	public static Document getAnlTabDocument(String applid, String tableau) {
		if (applid == null || tableau == null || applid.isBlank() || tableau.isBlank())
			return null;
		String key = applid.trim().toLowerCase() + "/" + tableau.trim().toLowerCase();
		// If loading throws, no entry is stored and the next call tries again. The first caller's
		// spelling of the tableau decides which resource names are tried.
		return documents.computeIfAbsent(key, k -> new Cached(loadDocument(applid.trim().toLowerCase(), tableau.trim()))).document;
	}

	private static Document loadDocument(String applid, String tableau) {
		// Tried in order: capitalized, as given, lower case. "DIALOG" tries "Dialog", "DIALOG",
		// "dialog". The tableau is trimmed and not blank, so substring(0, 1) cannot fail.
		String capitalized = tableau.substring(0, 1).toUpperCase() + tableau.substring(1).toLowerCase();
		for (String name : new String[] { capitalized, tableau, tableau.toLowerCase() }) {
			String resource = "/de/ixnovo/" + applid + "/" + name + ".xml";
			try (InputStream is = XML.class.getResourceAsStream(resource)) {
				if (is != null) {
					SAXBuilder builder = new SAXBuilder();
					// Entity references in the definition stay unexpanded.
					builder.setExpandEntities(false);
					return builder.build(is);
				}
			} catch (IOException | JDOMException e) {
				throw new IllegalStateException("Tableau-Definition " + resource + " fehlerhaft: " + e.getMessage(), e);
			}
		}
		B2Protocol.getInstance().info("Keine Tableau-Definition für " + applid + "/" + tableau + ".");
		return null;
	}

	private static Document requireDocument(String applid, String tableau) {
		Document doc = getAnlTabDocument(applid, tableau);
		if (doc == null)
			throw new IllegalArgumentException("Tableau-Definition " + applid + "/" + tableau + " nicht vorhanden.");
		return doc;
	}

	/**
	 * Die Elemente zum XPath-Ausdruck (z.B. "//feld").
	 */
	public static List<Element> getResultList(String applid, String tableau, String xpath) {
		Document doc = requireDocument(applid, tableau);
		// Copied into a modifiable list.
		return new ArrayList<>(XPathFactory.instance().compile(xpath, Filters.element()).evaluate(doc));
	}

	/**
	 * Die Elemente zum XPath-Ausdruck, nach ihrem Attribut name.
	 */
	public static Map<String, Element> getResultMap(String applid, String tableau, String xpath) {
		Map<String, Element> result = new LinkedHashMap<>();
		for (Element e : getResultList(applid, tableau, xpath))
			result.put(e.getAttributeValue("name"), e);
		return result;
	}

	/**
	 * Das Feld mit dem Namen oder null.
	 */
	public static Element getElement(String applid, String tableau, String fieldName) {
		Document doc = getAnlTabDocument(applid, tableau);
		if (doc == null)
			return null;
		for (Element e : XPathFactory.instance().compile("//feld", Filters.element()).evaluate(doc))
			if (fieldName.equals(e.getAttributeValue("name")))
				return e;
		return null;
	}

	/**
	 * Wert zum zweiten, relativen XPath-Ausdruck (z.B. "./@name" oder "./dbfieldname") im ersten
	 * Element zum XPath-Ausdruck; null, wenn es das Dokument, das Element oder den Wert nicht gibt.
	 */
	public static String getValueFromDocument(String applid, String tableau, String xpath, String valueXpath) {
		Document doc = getAnlTabDocument(applid, tableau);
		if (doc == null)
			return null;
		Element element = XPathFactory.instance().compile(xpath, Filters.element()).evaluateFirst(doc);
		if (element == null)
			return null;
		// Compiled without a filter, so the result may be an attribute, an element, text or a
		// number; anything else is returned via toString.
		Object value = XPathFactory.instance().compile(valueXpath).evaluateFirst(element);
		if (value instanceof Attribute)
			return ((Attribute) value).getValue().trim();
		if (value instanceof Element)
			return ((Element) value).getTextTrim();
		return value == null ? null : value.toString().trim();
	}

	/**
	 * Zuordnung Feldname -> Ausgabename der Felder mit Datenbankfeld (Element &lt;fn&gt;, sonst der Name).
	 */
	public static Map<String, String> getATF2FNMapping(String applid, String tableau) {
		Map<String, String> result = new LinkedHashMap<>();
		Document doc = getAnlTabDocument(applid, tableau);
		if (doc == null)
			return result;
		for (Element e : XPathFactory.instance().compile("//feld", Filters.element()).evaluate(doc)) {
			// Fields without dbfieldname are left out of the mapping.
			String dbFieldName = e.getChildTextTrim("dbfieldname");
			if (dbFieldName == null || dbFieldName.isEmpty())
				continue;
			String name = e.getAttributeValue("name");
			String fn = e.getChildTextTrim("fn");
			result.put(name, fn == null || fn.isEmpty() ? name : fn);
		}
		return result;
	}

	// --------------------------------------------------------------- Tableau-Felder

	/**
	 * Feld-Satz des Tableaus aus der XML-Definition eines Feldes; null ohne gültige Definition.
	 * Eine Quelle (source), die auf ein nicht vorhandenes Freifeld verweist, wird nicht übernommen.
	 */
	public static DtaAnlTabField createDtaAnlTabFieldFromXml(DtaAnlTabPKey tabKey, Element feld, Set<String> fidNames) {
		Element def = feld.getChild("definition");
		String name = feld.getAttributeValue("name");
		// A field needs a name, a definition and a datatyp.
		if (def == null || name == null || def.getChildTextTrim("datatyp") == null)
			return null;
		DtaAnlTabField result = new DtaAnlTabField();
		result.pKey.tabKey.copyFrom(tabKey);
		result.pKey.fieldName.fromExternalString(name.trim());
		setText(result.data.bezeichnung, def.getChildTextTrim("bezeichnung"));
		setText(result.data.datatyp, def.getChildTextTrim("datatyp"));
		result.data.len.setContent(toInt(def.getChildTextTrim("len")));
		result.data.scale.setContent(toInt(def.getChildTextTrim("scale")));
		result.data.withthousandseparator.setContent("X".equals(def.getChildTextTrim("withthousandseparator")));
		result.data.withleadingzeroes.setContent("X".equals(def.getChildTextTrim("withleadingzeroes")));
		result.data.blankwhenzeroes.setContent("X".equals(def.getChildTextTrim("blankwhenzeroes")));
		result.data.withsign.setContent("X".equals(def.getChildTextTrim("withsign")));
		setText(result.data.keyformat, def.getChildTextTrim("keyformat"));
		// Not trimmed, so a blank fill character is kept.
		setText(result.data.fillchar, def.getChildText("fillchar"));
		setText(result.data.alignment, def.getChildTextTrim("alignment"));
		setText(result.data.dateformat, def.getChildTextTrim("dateformat"));
		String modus = feld.getChildTextTrim("modus");
		// A modus on the field itself overrides the one in the definition.
		setText(result.data.modus, modus == null ? def.getChildTextTrim("modus") : modus);
		String kategorie = def.getChildTextTrim("kategorie");
		setText(result.data.kategorie, kategorie == null ? "Manuell" : kategorie);
		setText(result.data.formel, def.getChildTextTrim("formel"));
		setText(result.data.werte, def.getChildTextTrim("werte"));
		String source = def.getChildTextTrim("source");
		// "#name" refers to a free field. It is dropped only when fidNames is given, not empty and
		// lacks the name; a null or empty set keeps every source.
		if (source != null && source.startsWith("#") && fidNames != null && !fidNames.isEmpty()
				&& !fidNames.contains(source.substring(1)))
			source = null;
		setText(result.data.source, source);
		setText(result.data.updatemode, def.getChildTextTrim("updatemode"));
		return result;
	}

	private static void setText(B2DataElementItem item, String value) {
		item.fromExternalString(value == null ? "" : value);
	}

	private static int toInt(String s) {
		// Missing or empty gives 0; non-numeric text throws NumberFormatException.
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	/**
	 * Registriert die Felder des Tableaus (Name = Feldname, Datenbankfeld = dbfieldname) in der
	 * Gruppe: die Schlüsselfelder (isPKey), die Suchfelder (isSKey), die Datenfelder (isData); ein
	 * Feld wird nur einmal registriert.
	 */
	public static void registerItemsFromResource(String applid, String tableau, B3DataGroupItem grp, boolean withPKey, boolean withSKey,
			boolean withData) {
		for (Element e : getResultList(applid, tableau, "//feld")) {
			boolean use = (withPKey && isX(e, "isPKey")) || (withSKey && isX(e, "isSKey")) || (withData && isX(e, "isData"));
			String name = e.getAttributeValue("name");
			// Checking by field name keeps configParams, added first, from being replaced. A field
			// flagged as both key and data is registered only once.
			if (use && grp.getItemByFieldName(name) == null)
				grp.registerItem(createItem(e));
		}
	}

	private static boolean isX(Element e, String attribute) {
		return "X".equals(e.getAttributeValue(attribute));
	}

	/**
	 * Datenfeld eines Tableau-Feldes (wie AnlTabField es aus der Definition baut).
	 */
	private static B2DataItem createItem(Element e) {
		try {
			return new AnlTabField(e).getDataItem();
		} catch (FreeItemException ex) {
			throw new IllegalArgumentException("Feld " + e.getAttributeValue("name") + ": " + ex.getMessage(), ex);
		}
	}

	private static void fillGroup(B3DataGroupItem grp, String applid, String tableau, boolean withPKey, boolean withSKey, boolean withData,
			String configParams) {
		// Registered before the fields so the parameters come first. Requests pass "" for null, so
		// the field is always there; responses pass null and get none.
		if (configParams != null)
			addConfigParams(grp, configParams);
		registerItemsFromResource(applid, tableau, grp, withPKey, withSKey, withData);
	}

	private static void addConfigParams(B3DataGroupItem grp, String configParams) {
		// Length 32000 for the connection parameters.
		B2DataElementStringItem item = new B2DataElementStringItem(32000);
		item.setFieldName(CONFIG_PARAMS);
		// No database field, so the db-field-name lookup never matches it.
		item.setDbFieldName(null);
		item.fromExternalString(configParams);
		grp.registerItem(CONFIG_PARAMS, item);
	}

	// --------------------------------------------------------------- Nachrichten

	/**
	 * Suchanfrage: Suchschlüssel aus den Suchfeldern (isSKey) mit den Verbindungsparametern vorweg.
	 */
	public static B3MessageQryRequest createQryReq(String applid, String tableau, String configParams) {
		B3MessageQryRequest req = new B3MessageQryRequest(B3DataGroupItem.class);
		fillGroup(req.sKey, applid, tableau, false, true, false, configParams == null ? "" : configParams);
		return req;
	}

	/**
	 * Suchantwort: Zeilen aus den Schlüsselfeldern und den Anzeigefeldern der Suche (isQueryDisplay).
	 */
	public static B3MessageQryResponse createQryResp(String applid, String tableau) {
		B3MessageQryResponse resp = new B3MessageQryResponse(B3DataGroupItem.class, QRY_MAX_ZEILEN, true);
		// Each of the QRY_MAX_ZEILEN rows gets its own items; the definition is read from the
		// cache each time.
		for (B3DataGroupItem zeile : resp.zeile) {
			for (Element e : getResultList(applid, tableau, "//feld"))
				if ((isX(e, "isPKey") || isX(e, "isQueryDisplay")) && zeile.getItemByFieldName(e.getAttributeValue("name")) == null)
					zeile.registerItem(createItem(e));
		}
		return resp;
	}

	/**
	 * Suchantwort; mit withData bestehen die Zeilen aus den Schlüssel- und allen Datenfeldern.
	 */
	public static B3MessageQryResponse createQryResp(String applid, String tableau, boolean withData) {
		if (!withData)
			return createQryResp(applid, tableau);
		B3MessageQryResponse resp = new B3MessageQryResponse(B3DataGroupItem.class, QRY_MAX_ZEILEN, true);
		for (B3DataGroupItem zeile : resp.zeile)
			fillGroup(zeile, applid, tableau, true, false, true, null);
		return resp;
	}

	/**
	 * Leseanfrage: die Schlüsselfelder mit den Verbindungsparametern vorweg.
	 */
	public static B3MessageGetRequest createGetReq(String applid, String tableau, String configParams) {
		B3MessageGetRequest req = new B3MessageGetRequest(B3DataGroupItem.class);
		fillGroup(req.pKey, applid, tableau, true, false, false, configParams == null ? "" : configParams);
		return req;
	}

	/**
	 * Leseantwort: Schlüssel- und Datenfelder.
	 */
	public static B3MessageGetResponse createGetResp(String applid, String tableau) {
		B3MessageGetResponse resp = new B3MessageGetResponse(B3DataGroupItem.class);
		fillGroup(resp.data, applid, tableau, true, false, true, null);
		return resp;
	}

	/**
	 * Schreibanfrage für einen Satz: Schlüsselfelder (mit den Verbindungsparametern vorweg) und
	 * Datenfelder.
	 */
	public static B3MessagePutRequest createPutReq(String applid, String tableau, String configParams) {
		// One row for one record; count is set to match.
		B3MessagePutRequest req = new B3MessagePutRequest(B3DataGroupItem.class, B3DataGroupItem.class, 1, true);
		fillGroup(req.getPKeyZeile(0), applid, tableau, true, false, false, configParams == null ? "" : configParams);
		fillGroup(req.getDataZeile(0), applid, tableau, false, false, true, null);
		req.count.setContent(1);
		return req;
	}

	/**
	 * Schreibantwort: Schlüssel- und Datenfelder des geschriebenen Satzes.
	 */
	public static B3MessagePutResponse createPutResp(String applid, String tableau) {
		B3MessagePutResponse resp = new B3MessagePutResponse(B3DataGroupItem.class);
		fillGroup(resp.data, applid, tableau, true, false, true, null);
		return resp;
	}

	// --------------------------------------------------------------- Werte übertragen

	/**
	 * Überträgt die Werte der Felder (AnlTabField/FreeItem oder einfache Werte) in die gleichnamigen
	 * Datenfelder der Gruppe (Name oder Datenbankfeld).
	 */
	public static void mapAtf2AnlDta(Map<String, ?> fields, B2DataGroupItem grp) {
		for (Map.Entry<String, ?> entry : fields.entrySet()) {
			Object value = entry.getValue();
			B2DataElementItem target = grp.deepSearchItemByName(entry.getKey());
			B2DataElementItem source = null;
			if (value instanceof FreeItem) {
				source = ((FreeItem) value).getDataItem();
				// If a free field's name has no match, its database field name is tried.
				if (target == null && source != null && source.getDbFieldName() != null)
					target = findByDbFieldName(grp, source.getDbFieldName());
			}
			if (target == null)
				continue;
			// Items are copied in internal form to keep the format. Plain values go through the
			// external form, with null giving "".
			if (source != null)
				target.fromInternalString(source.toInternalString());
			else if (value instanceof B2DataElementItem)
				target.fromInternalString(((B2DataElementItem) value).toInternalString());
			else
				target.fromExternalString(value == null ? "" : value.toString());
		}
	}

	/**
	 * Überträgt die Werte eines Datensatzes der Anwendung in die gleichnamigen Felder.
	 */
	public static void mapAnlDta2Atf(B2DataItem data, Map<String, AnlTabField> fields) {
		if (!(data instanceof B2DataGroupItem))
			return;
		B2DataGroupItem grp = (B2DataGroupItem) data;
		for (Map.Entry<String, AnlTabField> entry : fields.entrySet()) {
			B2DataElementItem target = entry.getValue().getDataItem();
			B2DataElementItem source = grp.deepSearchItemByName(entry.getKey());
			// Falls back to the database field name when no item has the field's name.
			if (source == null && target.getDbFieldName() != null)
				source = findByDbFieldName(grp, target.getDbFieldName());
			if (source != null)
				target.fromInternalString(source.toInternalString());
		}
	}

	private static B2DataElementItem findByDbFieldName(B2DataGroupItem grp, String dbFieldName) {
		for (B2DataItem item : grp.getFields()) {
			if (item instanceof B2DataGroupItem) {
				B2DataElementItem r = findByDbFieldName((B2DataGroupItem) item, dbFieldName);
				if (r != null)
					return r;
			} else if (item instanceof B2DataElementItem && dbFieldName.equalsIgnoreCase(((B2DataElementItem) item).getDbFieldName())) {
				return (B2DataElementItem) item;
			}
		}
		return null;
	}

}
