/*
 * Resolves asset tableaus for a booking area, merges each tableau's stored field definitions with
 * the application's XML tableau definition, and writes tableaus and fields through put messages.
 * Lookups by name try the booking area first and then area "0000". Stored rows are read through
 * SQLHelper search keys. Every write builds a B3 put request from the converted data group and
 * sends it with anfragen3, and the saves then read the row back. getAnlTabFeldDefs and
 * getAnlTabFormatList both work on a clone of the definition from getDefinition, so the fields one
 * call appends stay in that copy. Each write evicts the whole ANLAGENTABLEAU cache.
 */
package de.ixnovo.Kai.server.services.anlagenTableauService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldExt;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlTabFormat;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ApplMode;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathFactory;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "ANLAGENTABLEAU")
public class AnlagenTableauServiceImpl extends AbstractKaiServiceImpl implements AnlagenTableauService {

	/**
	 * Looks up the tableau named by the booking area's dialog tableau setting, with getTableau's
	 * fallback; the import and export entry points below differ only in which setting supplies the
	 * name.
	 */
	@Override
	@Cacheable
	public AnlTab getDialogTableau(User user, Buchungskreis buckr) throws ServiceException {
		return getTableau(user, buckr, buckr.getDialogtab());
	}

	@Override
	@Cacheable
	public AnlTab getImportTableau(User user, Buchungskreis buckr) throws ServiceException {
		return getTableau(user, buckr, buckr.getImporttab());
	}

	@Override
	@Cacheable
	public AnlTab getExportTableau(User user, Buchungskreis buckr) throws ServiceException {
		return getTableau(user, buckr, buckr.getExporttab());
	}

	/**
	 * Searches by mandant, booking area and tabname on SKEY_MANDANT_BUCKR_TABNAME. For example,
	 * area 0100 with name STD tries 0100/STD and then 0000/STD; null comes back when neither
	 * exists.
	 */
	private AnlTab getTableau(User user, Buchungskreis buckr, String tabname) throws ServiceException {
		AnlTab search = new AnlTab();
		search.setMandant(buckr.getMandant());
		search.setBuckr(buckr.getBuckr());
		search.setTabname(tabname);
		AnlTab result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_TABNAME");
		// The check on 0000 keeps the same query from running twice when the caller already asked
		// for that area.
		if (result == null && !"0000".equals(buckr.getBuckr())) {
			search.setBuckr("0000");
			result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_TABNAME");
		}
		return result;

	}

	@Override
	@Cacheable
	public AnlTab getAnlTab(User user, Buchungskreis buckr, String tabname) throws ServiceException {
		return getTableau(user, buckr, tabname);
	}

	@Override
	@Cacheable
	public AnlTab getAnlTabById(User user, Long id) throws ServiceException {
		// Loads by primary id through the base class; no booking-area fallback applies here.
		return getPojoById(id, AnlTab.class);
	}

	@Override
	@Cacheable
	@WebCacheMethod
	public List<AnlTab> getAllAnlTabs(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
		// Only the booking area is marked as WebCacheParam; user and the extended flag are not,
		// and extended is passed to getAllPojos unchanged.
		return getAllPojos(buckr, AnlTab.class, extended);
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public AnlTab saveAnlTab(User user, AnlTab anlTab) throws ServiceException {
		try {
			// Copies the converted primary key and data into row 0 of an ATBPUT request and sends
			// IWRT when the pojo has no id yet, otherwise IUPD.
			DtaAnlTab dtaAnlTab = PojoConverter.convertToDataGroup(anlTab, DtaAnlTab.class);
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabReq);
			B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabResp);
			req.getPKeyZeile(0).copyFrom(dtaAnlTab.pKey);
			req.getDataZeile(0).copyFrom(dtaAnlTab.data);
			anfragen3(user.getUserid(), "ATBPUT", anlTab.getId() == null ? "IWRT" : "IUPD", req, resp);
			// Reads the row back by mandant, booking area and name without the 0000 fallback, so
			// the caller gets the stored row rather than its own argument.
			return SQLHelper.selectSearchKey(getSql(), anlTab, "SKEY_MANDANT_BUCKR_TABNAME");
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public Boolean deleteAnlTab(User user, AnlTab anlTab) throws ServiceException {
		try {
			// Sends the key converted from the passed pojo; the result is true whenever anfragen3
			// returns without throwing, with no read-back.
			DtaAnlTab dtaAnlTab = PojoConverter.convertToDataGroup(anlTab, DtaAnlTab.class);
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabReq);
			B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabResp);
			req.getPKeyZeile(0).copyFrom(dtaAnlTab.pKey);
			req.getDataZeile(0).copyFrom(dtaAnlTab.data);
			// ADEL löscht die Felddefinitionen des Tableaus mit.
			anfragen3(user.getUserid(), "ATBPUT", "ADEL", req, resp);
			return true;
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	@Override
	@Cacheable
	public List<AnlTabFeldDef> getAnlTabFeldDefs(User user, Buchungskreis buckr, AnlTab anlTab, String xpath, boolean withXZ) throws ServiceException {
		// A null tableau is rejected up front because the definition lookup below needs its
		// application id and mode.
		if (anlTab == null)
			throw new ServiceException("Anlagen-Tableau nicht vorhanden.");

		// gespeicherte Felder des Tableaus
		Map<String, AnlTabFeldDef> storedMap = new LinkedHashMap<>();
		// A null or blank tabname skips the stored lookup, so every field is then built fresh from
		// the definition. The LinkedHashMap keeps read order, which is also the order in which
		// free fields are appended below.
		if (anlTab.getTabname() != null && !anlTab.getTabname().isBlank()) {
			AnlTabFeldDef search = new AnlTabFeldDef();
			search.setMandant(anlTab.getMandant());
			search.setBuckr(anlTab.getBuckr());
			search.setTabname(anlTab.getTabname());
			// Keys are trimmed field names; if two stored rows trim to the same name, the later
			// one replaces the earlier.
			SQLHelper.selectAllSearchKey(getSql(), search, AnlTabFeldDef.SKEY_MANDANT_BUCKR_TABNAME)
				.forEach(atfd -> storedMap.put(atfd.getFieldname().trim(), atfd));
		}

		// Tableau-Definition der Anwendung; frei definierte Felder werden als Datenfelder ergänzt
		Document document = getDefinition(anlTab.getApplid(), anlTab.getApplmode());
		Set<String> definedNames = new HashSet<>();
		// Names are collected before free fields are appended, so definedNames holds only the
		// definition's own fields, and ispredefined below depends on that order.
		document.getRootElement().getDescendants(Filters.element("feld")).forEach(e -> definedNames.add(e.getAttributeValue("name", "").trim()));
		// Each stored name absent from the definition gets a bare feld element with isData X at
		// the end of the root, so the XPath below can select it; without withXZ such stored rows
		// never reach the result.
		if (withXZ) {
			for (String name : storedMap.keySet()) {
				if (!definedNames.contains(name)) {
					Element feld = new Element("feld");
					feld.setAttribute("name", name);
					feld.setAttribute("isData", "X");
					document.getRootElement().addContent(feld);
				}
			}
		}

		List<AnlTabFeldDef> result = new ArrayList<>();
		// A null or blank expression selects every feld at any depth. A caller's expression may
		// select elements of any name; each is handled as a field, with an empty name when it
		// lacks a name attribute.
		String expression = xpath == null || xpath.isBlank() ? "//feld" : xpath;
		for (Element feld : XPathFactory.instance().compile(expression, Filters.element()).evaluate(document)) {
			String name = feld.getAttributeValue("name", "").trim();
			AnlTabFeldDef stored = storedMap.get(name);
			// A stored entry goes through PojoHelper.createPojoClone before the setters below; a
			// field with no stored entry is built from the definition by createAnlTabFeldDef.
			AnlTabFeldDef atfd = stored != null ? PojoHelper.createPojoClone(stored) : createAnlTabFeldDef(anlTab, name, feld);
			atfd.setApplId(anlTab.getApplid());
			atfd.setApplMode(anlTab.getApplmode());
			// From here on the values come from the definition element, whatever was stored. A
			// free field appended above has none of these attributes, so its flags and
			// ispredefined come out false.
			atfd.setIspredefined(definedNames.contains(name));
			atfd.setIspkey(isX(feld.getAttributeValue("isPKey")));
			atfd.setIsquerydisplay(isX(feld.getAttributeValue("isQueryDisplay")));
			atfd.setIsadditiv(isX(feld.getAttributeValue("isadditiv")));
			atfd.setOnlyadmin(isX(feld.getAttributeValue("onlyadmin")));
			atfd.setIsvirtualmarker(isX(feld.getAttributeValue("isVirtualMarker")));
			// These two are true for any non-blank value, so ismodeprotected="N" gives true while
			// isPKey="N" gives false.
			atfd.setIsmodeprotected(!feld.getAttributeValue("ismodeprotected", "").isBlank());
			atfd.setIsquelleprotected(!feld.getAttributeValue("isquelleprotected", "").isBlank());
			// getChildTextTrim gives null when the child is missing, and that null is set as it
			// is.
			atfd.setDbfieldname(feld.getChildTextTrim("dbfieldname"));
			atfd.setAction(feld.getChildTextTrim("action"));
			Element visibility = feld.getChild("visibility");
			// Without a visibility child the four modus values keep whatever the stored entry or
			// the new pojo already had.
			if (visibility != null) {
				atfd.setModusskey(visibility.getAttributeValue("skey"));
				atfd.setModuspkeyzuord(visibility.getAttributeValue("pkeyZuord"));
				atfd.setModuspkeyinv(visibility.getAttributeValue("pkeyInv"));
				atfd.setModuspkeyanl(visibility.getAttributeValue("pkeyAnl"));
			}
			result.add(atfd);
		}
		return result;
	}

	/**
	 * Felddefinition eines noch nicht gespeicherten Felds aus der Tableau-Definition.
	 */
	private static AnlTabFeldDef createAnlTabFeldDef(AnlTab anlTab, String name, Element feld) {
		// A definition child, when present, holds the format settings; otherwise they are read
		// from the feld element itself. Missing children give null, and the flags come out false.
		Element def = feld.getChild("definition") != null ? feld.getChild("definition") : feld;
		AnlTabFeldDef result = new AnlTabFeldDef();
		result.setMandant(anlTab.getMandant());
		result.setBuckr(anlTab.getBuckr());
		result.setTabname(anlTab.getTabname());
		result.setFieldname(name);
		result.setBezeichnung(def.getChildTextTrim("bezeichnung"));
		result.setDatatyp(def.getChildTextTrim("datatyp"));
		// len and scale go through toInteger, so non-numeric text there throws
		// NumberFormatException out of getAnlTabFeldDefs.
		result.setLen(toInteger(def.getChildTextTrim("len")));
		result.setScale(toInteger(def.getChildTextTrim("scale")));
		result.setWithsign(isX(def.getChildTextTrim("withsign")));
		result.setWiththousandseparator(isX(def.getChildTextTrim("withthousandseparator")));
		result.setWithleadingzeroes(isX(def.getChildTextTrim("withleadingzeroes")));
		result.setBlankwhenzeroes(isX(def.getChildTextTrim("blankwhenzeroes")));
		result.setKeyformat(def.getChildTextTrim("keyformat"));
		result.setFillchar(def.getChildTextTrim("fillchar"));
		result.setAlignment(def.getChildTextTrim("alignment"));
		result.setDateformat(def.getChildTextTrim("dateformat"));
		result.setKategorie(def.getChildTextTrim("kategorie"));
		// modus falls back to the feld's own modus child when the definition child has none; with
		// no definition child both reads hit the same element.
		result.setModus(Optional.ofNullable(def.getChildTextTrim("modus")).orElse(feld.getChildTextTrim("modus")));
		result.setFormel(def.getChildTextTrim("formel"));
		result.setWerte(def.getChildTextTrim("werte"));
		result.setSource(def.getChildTextTrim("source"));
		result.setUpdatemode(def.getChildTextTrim("updatemode"));
		return result;
	}

	/**
	 * Accepts X or true in any case, with surrounding blanks: " x " and "TRUE" give true, while
	 * null, "1" or "Y" give false.
	 */
	private static boolean isX(String value) {
		return value != null && (value.trim().equalsIgnoreCase("X") || value.trim().equalsIgnoreCase("true"));
	}

	/**
	 * Null and blank give null, and " 12 " gives 12; other text raises the unchecked
	 * NumberFormatException, which is not caught here.
	 */
	private static Integer toInteger(String value) {
		return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
	}

	/**
	 * Kopie der Tableau-Definition der Anwendung im Modus (Dialog, Import, Export, Statistik).
	 */
	private static Document getDefinition(String applid, ApplMode applmode) throws ServiceException {
		// A null applid or applmode counts as a missing definition, and the message then shows
		// null in its place.
		Document document = applid == null || applmode == null ? null : XML.getAnlTabDocument(applid.trim(), applmode.name());
		if (document == null)
			throw new ServiceException("Tableau-Definition " + applid + "/" + applmode + " nicht vorhanden.");
		// The clone lets getAnlTabFeldDefs append free fields without touching the document
		// returned by XML.getAnlTabDocument.
		return document.clone();
	}

	@Override
	@Cacheable
	public AnlTabFeldDef getAnlTabFeldDef(User user, Buchungskreis buckr, String tabname, String fieldname) throws ServiceException {
		// Exact lookup on all four key parts. Unlike getTableau there is no fallback to area 0000,
		// and fieldname is used as given, without the trimming done in getAnlTabFeldDefs.
		AnlTabFeldDef search = new AnlTabFeldDef();
		search.setMandant(buckr.getMandant());
		search.setBuckr(buckr.getBuckr());
		search.setTabname(tabname);
		search.setFieldname(fieldname);
		return getPojoByName(search, AnlTabFeldDef.SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME);
	}

	@Override
	@Cacheable
	public AnlTabFeldDef getAnlTabFeldDefById(User user, Long id) throws ServiceException {
		return getPojoById(id, AnlTabFeldDef.class);
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public AnlTabFeldDef saveAnlTabFeldDef(User user, AnlTabFeldDef anlTabFeldDef) throws ServiceException {
		try {
			DtaAnlTabField dtaAtf = PojoConverter.convertToDataGroup(anlTabFeldDef, DtaAnlTabField.class);
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsReq);
			B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsResp);
			req.getPKeyZeile(0).copyFrom(dtaAtf.pKey);
			req.getDataZeile(0).copyFrom(dtaAtf.data);
			// Same IWRT or IUPD choice as saveAnlTab.
			String opCode = anlTabFeldDef.getId() == null ? "IWRT" : "IUPD";
			anfragen3(user.getUserid(), "ATFPUT", opCode, req, resp);

			// Bemerkung als erweiterte Daten
			if (anlTabFeldDef.getBemerkung() != null) {
				DtaAnlTabFieldExt dtaAte = PojoConverter.convertToDataGroup(anlTabFeldDef, DtaAnlTabFieldExt.class);
				B3MessagePutRequest reqExt = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsErwReq);
				B3MessagePutResponse respExt = MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsErwResp);
				reqExt.getPKeyZeile(0).copyFrom(dtaAte.pKey);
				reqExt.getDataZeile(0).copyFrom(dtaAte.data);
				anfragen3(user.getUserid(), "ATEPUT", "IUPD", reqExt, respExt);
			}
			// Reads the field back by the full four-part key after both puts.
			return SQLHelper.selectSearchKey(getSql(), anlTabFeldDef, AnlTabFeldDef.SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public Boolean deleteAnlTabFeldDef(User user, AnlTabFeldDef anlTabFeldDef) throws ServiceException {
		try {
			DtaAnlTabField dtaAtf = PojoConverter.convertToDataGroup(anlTabFeldDef, DtaAnlTabField.class);
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsReq);
			B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsResp);
			req.getPKeyZeile(0).copyFrom(dtaAtf.pKey);
			req.getDataZeile(0).copyFrom(dtaAtf.data);
			// Deletes only the base field row with IDEL; no ATEPUT request is sent for the remark
			// data.
			anfragen3(user.getUserid(), "ATFPUT", "IDEL", req, resp);
			return true;
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	@Override
	@Cacheable
	public List<AnlTabFormat> getAnlTabFormatList(User user, Buchungskreis buckr, AnlTab anlTab, String applid, ApplMode applmode) throws ServiceException {
		// The given tableau's application id and mode take precedence; applid and applmode are
		// used only when anlTab is null.
		Document document = anlTab != null ? getDefinition(anlTab.getApplid(), anlTab.getApplmode()) : getDefinition(applid, applmode);
		List<AnlTabFormat> result = new ArrayList<>();
		// Lists every feld of the definition in document order, nested ones included, with no free
		// fields or stored settings added as in getAnlTabFeldDefs.
		for (Element feld : document.getRootElement().getDescendants(Filters.element("feld"))) {
			Element def = feld.getChild("definition") != null ? feld.getChild("definition") : feld;
			AnlTabFormat format = new AnlTabFormat();
			format.setFormat(feld.getAttributeValue("name", "").trim());
			format.setBezeichnung(def.getChildTextTrim("bezeichnung"));
			result.add(format);
		}
		return result;
	}

	@Override
	@Cacheable
	public List<String> getApplModes(User user, String applid) throws ServiceException {
		List<String> result = new ArrayList<>();
		// The result follows the order of ApplMode.values(). Any exception, including the
		// NullPointerException from a null applid, is logged at fine level and the mode counts as
		// absent, so the list may be empty.
		for (ApplMode mode : ApplMode.values()) {
			try {
				if (XML.getAnlTabDocument(applid.trim(), mode.name()) != null)
					result.add(mode.name());
			} catch (Exception e) {
				// keine Definition für diesen Modus
				B2Protocol.getInstance().fine("Keine Tableau-Definition " + applid + "/" + mode + ": " + e.getMessage());
			}
		}
		return result;
	}

	@Override
	@Cacheable
	public List<String> getAnlTabFeldUpdateModes(User user, String applid) throws ServiceException {
		List<String> result = new ArrayList<>();
		// A missing class or method gives an empty list, but a null applid is not caught here,
		// since its NullPointerException is no ReflectiveOperationException.
		try {
			// For example, applid ABC loads de.ixnovo.ABC.Application and calls its static
			// canAnlagenAbgleich without arguments; only Boolean TRUE adds A and M, and false,
			// null or any other value leaves the list empty.
			Class<?> cl = Class.forName("de.ixnovo." + applid.trim() + ".Application");
			if (Boolean.TRUE.equals(cl.getMethod("canAnlagenAbgleich").invoke(null))) {
				result.add("A");
				result.add("M");
			}
		} catch (ReflectiveOperationException e) {
			// Anwendung ohne Anlagenabgleich
			B2Protocol.getInstance().fine("Kein Anlagenabgleich für " + applid + ": " + e);
		}
		return result;
	}
}
