/*
 * Bridges the application's asset dialogs to an external asset accounting system that is reached
 * through a B2Connection. Most public methods follow the same path. They resolve the booking
 * circle's parameters, look up its configured Connection and load the dialog tableau's field
 * definitions chosen by an XPath filter. They wrap those definitions as AnlTabField values filled
 * from the caller's map, build a request message and send it with anfragen3 under a message type
 * and function code; a nonzero return code becomes a ServiceException. What the remote application
 * supports is found by reflection on a class named after its application id, and private helpers
 * build connections, config parameters, messages and import data groups.
 */
package de.ixnovo.Kai.server.services.anlagenService;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaComboBoxSKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaReqContainer;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.exception.AnlbuException;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptor;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptorFactory;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig
public class AnlagenServiceImpl extends AbstractKaiServiceImpl implements AnlagenService {

  /**
   * Results go into the CONNECTION cache, so a changed capability in the application class only
   * shows up once that cache entry is evicted.
   */
  @Cacheable(cacheNames = "CONNECTION")
  @WebCacheMethod
  @Override
  public AnlbuMetaData getAnlBuMetaData(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
    // The passed booking circle is replaced by its fully loaded parameters, because noanlbu,
    // conname and dialogtab are read from that object; every public method below that uses buckr
    // does the same first.
    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
    // Null means the booking circle has no asset accounting or names no connection; callers get no
    // metadata object in that case.
    if (buckr.getNoanlbu() || buckr.getConname() == null) {
      return null;
    }
    Connection anlbuCon = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (anlbuCon != null) {
      AnlbuMetaData result = new AnlbuMetaData();
      // The application id is the link to everything else: the display name, the Application class
      // below and the XML documents used for messages.
      result.setApplid(anlbuCon.getApplid());
      result.setName(Const.anlBuNames.get(anlbuCon.getApplid()));
      try {
        // The application class is found by convention from the application id, so the id must
        // match a package name below "de.ixnovo".
        Class cl = Class.forName("de.ixnovo." + anlbuCon.getApplid() + ".Application");
        // Each name is both a static no-argument method looked up on the Application class and,
        // with "set" and a capital first letter, a Boolean setter on AnlbuMetaData, e.g.
        // "canStatistik" is read from canStatistik() and written with setCanStatistik(Boolean). A
        // name added here without a matching setter makes every call fail with a wrapped
        // NoSuchMethodException.
        for (String methodName : new String[]{
            "canDialogNeuanlage",
            "canAnlagenAbgleich",
            "canVerschrottung",
            "canDialogVerbinden",
            "canDirektUeberleitung",
            "canDateiUeberleitung",
            "canGDPdUImport",
            "canFileImport",
            "doesFileImportWithHeadline",
            "canExportNeuerfassungen",
            "doesNeuanlageWithExportTableau",
            "supportsNummernKreis",
            "canStatistik",
            "canReimport"
        }) {
          Method setM = AnlbuMetaData.class.getMethod("set" + B2Convert.capitalize(methodName), Boolean.class);
          try {
            // invoke(null) only works for a static method, and its result is handed straight to
            // the Boolean setter, so the capability method must return a boolean.
            Method getM = cl.getMethod(methodName);
            setM.invoke(result, getM.invoke(null));
          } catch (NoSuchMethodException e) {
            // A capability the application class does not declare is stored as FALSE, so every
            // flag on the result is set and none stays null.
            setM.invoke(result, Boolean.FALSE);
          }
        }
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
        throw new ServiceException(e);
      }
      return result;
    } else {
      return null;
    }
  }

  /**
   * Returns one page of records that match the search-key values in skMap. Its last element
   * carries a "__TOKEN" entry holding either the continuation token for the next call or "__EOL"
   * when there is nothing more to read.
   */
  @Override
  public List<Map<String, Object>> getAnlagen(User user, Buchungskreis buckr, Map<String, Object> skMap, List<String> order, String token, int limit) throws ServiceException {
    List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con != null) {
      B2Connection b2con = getConnection(user, con);

      AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
      // Only fields flagged isSKey in the dialog tableau take part in the search.
      List<AnlTabFeldDef> atfSKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isSKey='X']", true);
      // The TreeMap keeps fields sorted by name and the merge function keeps the first definition
      // when a name repeats. A field gets a value only when skMap holds a non-null entry under its
      // name, and that value is passed in as toString(). FreeItemException is wrapped in
      // RuntimeException because the lambda cannot throw a checked exception, so it leaves this
      // method unchecked rather than as a ServiceException.
      Map<String, AnlTabField> atfMap = atfSKeyList.stream().collect(
          Collectors.toMap(k -> k.getFieldname(), v -> {
            try {
              AnlTabField atf = new AnlTabField(v);
              Object value = skMap.get(atf.getName());
              if (value != null)
                atf.setStringValue(value.toString());
              return atf;
            } catch (FreeItemException e) {
              throw new RuntimeException(e);
            }
          }, (k1, k2) -> k1, TreeMap::new)
      );

      B3MessageQryRequest req = createQryReq(con, atfMap);
      B3MessageQryResponse resp = createQryResp(con);

      // A null or blank token starts the query from the first match; otherwise the caller's token
      // continues where the previous page stopped.
      if (token != null && !token.isBlank()) {
        req.token.setContent(token);
      }

      int rc = b2con.anfragen3("ANLQRY", "IQRY", req, resp);
      if (rc == 0) {
        // Every row's fields are copied as strings under their field names; the token read inside
        // the loop is the same response token each time, so it ends up as the one this page
        // returned.
        if (resp.count.getContent() > 0) {
          for (int i = 0; i < resp.count.getContent(); i++) {
            B3DataGroupItem item = resp.getZeile(i);
            Map<String, Object> record = new HashMap<>();
            item.getFields().forEach(v -> {
              record.put(v.getFieldName(), v.toString());
            });
            result.add(record);
            token = resp.token.getContent();
          }
        }
        // An empty result still yields one element holding only "__TOKEN" = "__EOL", so the caller
        // always finds the token in the last element.
        if (result.isEmpty()) {
          Map<String, Object> tokenRecord = new HashMap<>();
          tokenRecord.put("__TOKEN", "__EOL");
          result.add(tokenRecord);
        } else {
          // limit is used only for this comparison: with limit 50, a page of 37 rows ends the list
          // with "__EOL", while a full page of 50 returns the token so the caller asks again.
          result.getLast().put("__TOKEN", result.size() < limit ? "__EOL" : token);
        }
        return result;
      } else {
        throw new ServiceException(b2con.getMessage());
      }
    } else {
      throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");
    }
  }

  /**
   * Reads one record by its primary key. The request uses key and data fields, and the result
   * merges the key fields sent with the data fields returned.
   */
  @Override
  public Map<String, Object> getAnlage(User user, Buchungskreis buckr, Map<String, Object> pkMap) throws ServiceException {
    Map<String, Object> result = null;

    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con != null) {
      B2Connection b2con = getConnection(user, con);

      AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
      // Key and data fields are both loaded, so pkMap may also carry data values that are mapped
      // into the request.
      List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
      Map<String, AnlTabField> atfMap = atfList.stream().collect(
          Collectors.toMap(k -> k.getFieldname(), v -> {
            try {
              AnlTabField atf = new AnlTabField(v);
              Object value = pkMap.get(atf.getName());
              if (value != null)
                atf.setStringValue(value.toString());
              return atf;
            } catch (FreeItemException e) {
              throw new RuntimeException(e);
            }
          }, (k1, k2) -> k1, TreeMap::new)
      );

      B3MessageGetRequest req = createGetReq(con, atfMap);
      B3MessageGetResponse resp = createGetResp(con);

      int rc = b2con.anfragen3("ANLGET", "IANZ", req, resp);
      if (rc == 0) {
        B3DataGroupItem item = resp.data;
        // Key fields come from the request, skipping the CONFIGPARAMS entry so connection
        // configuration is not returned; data fields are put afterwards and win when a name
        // appears in both.
        result = new TreeMap<>();
        for (B2DataItem field : req.pKey.getFields()) {
          if (!"CONFIGPARAMS".equalsIgnoreCase(field.getFieldName()))
            result.put(field.getFieldName(), field.toString());
        }
        for (B2DataItem field : item.getFields()) {
          result.put(field.getFieldName(), field.toString());
        }
        return result;
      } else {
        throw new ServiceException(b2con.getMessage());
      }
    } else {
      throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");
    }
  }

  /**
   * Counts the records that match the same search-key filter getAnlagen uses, sending function
   * ICNT with a response built for a single count row.
   */
  @Override
  public Integer getAnlagenCount(User user, Buchungskreis buckr, Map<String, Object> skMap) throws ServiceException {
    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con != null) {
      AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
      List<AnlTabFeldDef> atfSKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isSKey='X']", true);
      Map<String, AnlTabField> atfMap = atfSKeyList.stream().collect(
          Collectors.toMap(k -> k.getFieldname(), v -> {
            try {
              AnlTabField atf = new AnlTabField(v);
              Object value = skMap.get(atf.getName());
              if (value != null)
                atf.setStringValue(value.toString());
              return atf;
            } catch (FreeItemException e) {
              throw new RuntimeException(e);
            }
          }, (k1, k2) -> k1, TreeMap::new)
      );

      B2Connection b2con = getConnection(user, con);

      B3MessageQryRequest req = createQryReq(con, atfMap);
      // The count response is built from MessageFactory rather than from the dialog XML, because
      // it holds a single DtaCountData row whose count field is read below.
      B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);

      int rc = b2con.anfragen3("ANLQRY", "ICNT", req, resp);
      if (rc == 0) {
        return ((DtaCountData) resp.getZeile(0)).count.getContent();
      } else {
        throw new ServiceException(b2con.getMessage());
      }
    } else {
      throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");
    }
  }

  /**
   * Fetches statistics for one record. A put request built from the key fields is sent as
   * ANLDLG/STAT and answered in the get-response layout.
   */
  @Override
  public Map<String, Object> getStatistik(User user, Buchungskreis buckr, Map<String, Object> pkMap) throws ServiceException {
    Map<String, Object> result = null;

    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con != null) {
      B2Connection b2con = getConnection(user, con);

      AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
      List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X']", true);
      Map<String, AnlTabField> atfMap = atfList.stream().collect(
          Collectors.toMap(k -> k.getFieldname(), v -> {
            try {
              AnlTabField atf = new AnlTabField(v);
              Object value = pkMap.get(atf.getName());
              if (value != null)
                atf.setStringValue(value.toString());
              return atf;
            } catch (FreeItemException e) {
              throw new RuntimeException(e);
            }
          }, (k1, k2) -> k1, TreeMap::new)
      );

      B3MessagePutRequest req = createPutReq(con, atfMap, "Dialog");
      B3MessageGetResponse resp = createGetResp(con);

      // The result is merged like in getAnlage, but key values are read from the first key row of
      // the put request and CONFIGPARAMS is left out.
      int rc = b2con.anfragen3("ANLDLG", "STAT", req, resp);
      if (rc == 0) {
        B3DataGroupItem item = resp.data;
        result = new TreeMap<>();
        for (B2DataItem field : req.getPKeyZeile(0).getFields()) {
          if (!"CONFIGPARAMS".equalsIgnoreCase(field.getFieldName()))
            result.put(field.getFieldName(), field.toString());
        }
        for (B2DataItem field : item.getFields()) {
          result.put(field.getFieldName(), field.toString());
        }
        return result;
      } else {
        throw new ServiceException(b2con.getMessage());
      }
    } else {
      throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");
    }
  }

  /**
   * Loads selection-list entries from the remote system. params[0] is the function code and each
   * further parameter is sent as item P1, P2 and so on; e.g. {"KST", "1000"} sends function KST
   * with P1 = "1000" in a string item of length 4.
   */
  @Cacheable(cacheNames = "CONNECTION")
  @WebCacheMethod
  @Override
  public Map<String, String> getAnlbu(@AuthenticationPrincipal User user, @WebCacheParam Buchungskreis buckr, String[] params) throws ServiceException {
    Map<String, String> result = new TreeMap<>();

    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con != null) {
      B2Connection b2con = getConnection(user, con);
      B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAnlComboReq);
      B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlComboResp);

      // The search key carries the connection's config parameters, built by getConfigparams, along
      // with the numbered parameters registered below.
      DtaComboBoxSKey sKey = (DtaComboBoxSKey) req.sKey;
      sKey.configParams.setContent(getConfigparams(con));
      for (int i = 1; i < params.length; i++) {
        B2DataElementStringItem item = new B2DataElementStringItem(params[i].toString().length());
        item.setContent(params[i].toString());
        sKey.registerItem("P" + i, item);
      }

      int returnCode = 0;
      // A nonzero return code on the first request and any exception thrown here end up as a
      // ServiceException; for a return code the cause is an AnlbuException carrying that code.
      try {
        returnCode = b2con.anfragen3("ANLBOX", params[0], req, resp);
        if (returnCode != 0) throw new AnlbuException(b2con.getMessage(), returnCode);
      } catch (Exception e) {
        throw new ServiceException(e);
      }

      // A page that holds fewer rows than maxCount is taken as the last one. The response's row
      // capacity normally sets the limit, but for application id kirp it is fixed at 40 rows.
      int maxCount = resp.zeile.length;
      if (con.getApplid().equalsIgnoreCase("kirp"))
        maxCount = 40;

      // With maxCount 40, pages of 40, 40 and 12 rows take three requests and stop after the 12. A
      // nonzero return code on a follow-up page ends the loop without an exception and keeps what
      // was collected.
      while (returnCode == 0) {
        if (resp.count.getContent() == 0) break;
        for (int ix1 = 0; ix1 < resp.count.getContent(); ix1++) {
          // Trimmed ids map to trimmed descriptions, sorted by id in the TreeMap; a repeated id
          // overwrites the earlier description.
          result.put(((DtaComboBox) resp.getZeile(ix1)).pKey.iD.toString().trim(), ((DtaComboBox) resp.getZeile(ix1)).data.bez.toString().trim());
        }
        if (resp.count.getContent() < maxCount)
          break;
        else
          req.token.copyFrom(resp.token);
        returnCode = b2con.anfragen3("ANLBOX", params[0], req, resp);
      }
    }
    // When no connection is configured the map is returned empty instead of raising an error.
    return result;
  }

  /**
   * Writes a new record with function IWRT after required-field validation, and returns the key of
   * the stored record built from the response.
   */
  @Override
  public String createAnlage(User user, Buchungskreis buckr, Map<String, Object> anlMap) throws ServiceException {
    String result = null;

    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con != null) {
      B2Connection b2con = getConnection(user, con);

      AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
      List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
      Map<String, AnlTabField> atfMap = atfList.stream().collect(
          Collectors.toMap(k -> k.getFieldname(), v -> {
            try {
              AnlTabField atf = new AnlTabField(v);
              Object value = anlMap.get(atf.getName());
              if (value != null)
                atf.setStringValue(value.toString());
              return atf;
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          }, (k1, k2) -> k1, TreeMap::new)
      );

      // Validation runs before any request is built, so a missing required field stops the write
      // without contacting the remote system.
      validateAnlbuFields(atfMap);

      B3MessagePutRequest req = createPutReq(con, atfMap, "Dialog");
      B3MessagePutResponse resp = createPutResp(con, "Dialog");

      int rc = b2con.anfragen3("ANLPUT", "IWRT", req, resp);
      if (rc == 0) {
        result = "";
        // The returned key joins the response values of all key fields in field-name order; with
        // key fields ANLNR = "4711" and UNR = "0" the result is "47110".
        for (AnlTabField atf : atfMap.values()) {
          if (atf.isPKey())
            result += resp.data.getItemByFieldName(atf.getName());
        }
        return result;
      } else {
        throw new ServiceException(b2con.getMessage());
      }
    } else {
      throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");
    }
  }

  /**
   * Updates a record by read-modify-write: the current remote values are fetched first, so fields
   * missing from anlMap keep their stored values and validation sees the complete record.
   */
  @Override
  public void updateAnlage(User user, Buchungskreis buckr, Map<String, Object> anlMap) throws ServiceException {
    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con != null) {
      B2Connection b2con = getConnection(user, con);

      // aktuelle Daten der Anlage, überschrieben mit den Änderungen
      Map<String, Object> updMap = new TreeMap<>(getAnlage(user, buckr, anlMap));
      updMap.putAll(anlMap);

      AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
      List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
      Map<String, AnlTabField> atfMap = atfList.stream().collect(
          Collectors.toMap(k -> k.getFieldname(), v -> {
            try {
              AnlTabField atf = new AnlTabField(v);
              Object value = updMap.get(atf.getName());
              if (value != null)
                atf.setStringValue(value.toString());
              return atf;
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          }, (k1, k2) -> k1, TreeMap::new)
      );

      validateAnlbuFields(atfMap);

      B3MessagePutRequest req = createPutReq(con, atfMap, "Dialog");
      B3MessagePutResponse resp = createPutResp(con, "Dialog");

      int rc = b2con.anfragen3("ANLPUT", "IUPD", req, resp);
      if (rc != 0) {
        throw new ServiceException(b2con.getMessage());
      }
    } else {
      throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");
    }
  }

  /**
   * Imports one record in one of two ways, chosen by the canGDPdUImport capability: a table-based
   * import sent as ANLIMP/IMP, or a field-based path that fills dialog fields and computes their
   * formulas.
   */
  @Override
  public void importAnlage(User user, Buchungskreis buckr, Map<String, Object> anlMap) throws ServiceException {
    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con == null)
      throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

    B2Connection b2con = getConnection(user, con);
    AnlbuMetaData anlbuMetaData = getAnlBuMetaData(user, buckr);

    // getAnlBuMetaData can return null when the booking circle has no asset accounting, so this
    // call relies on the connection checked above.
    if (anlbuMetaData.getCanGDPdUImport()) {
      B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlReq);
      B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlResp);
      DtaReqContainer pKey = (DtaReqContainer) req.getPKeyZeile(0);
      pKey.configParams.setContent(getConfigparams(con));

      // In this branch anlMap carries, besides the column values, the table descriptor under "@TD"
      // and its factory under "@TDF"; both are required.
      TableDescriptor td = (TableDescriptor) anlMap.get("@TD");
      if (td == null)
        throw new ServiceException("Kein TableDescriptor für Datensatz vorhanden.");

      TableDescriptorFactory tdf = (TableDescriptorFactory) anlMap.get("@TDF");
      if (tdf == null)
        throw new ServiceException("Kein TableDescriptorFactory für Datensatz vorhanden.");

      B3DataGroupItem grp = createDataGroup(td, anlMap);
      // The adviser and client fields are added from anlMap when the descriptor's columns did not
      // supply them; those map entries must then be B2DataItem objects, not plain strings, or the
      // cast fails.
      if (tdf.getBeraterFieldName() != null && grp.getItemByFieldName(tdf.getBeraterFieldName()) == null)
        grp.registerItem((B2DataItem) anlMap.get(tdf.getBeraterFieldName()));
      if (tdf.getMandantFieldName() != null && grp.getItemByFieldName(tdf.getMandantFieldName()) == null)
        grp.registerItem((B2DataItem) anlMap.get(tdf.getMandantFieldName()));

      // The table name item is sized to the name's length so it holds the name exactly, and the
      // request key names the table and carries the whole data group.
      B2DataElementStringItem tableName = new B2DataElementStringItem(td.getName().length());
      tableName.fromExternalString(td.getName());
      pKey.registerItem("TABLENAME", tableName);
      pKey.registerItem("TABLEDATA", grp);

      int rc = b2con.anfragen3("ANLIMP", "IMP", req, resp);
      if (rc != 0) {
        throw new ServiceException(b2con.getMessage());
      }
    } else {
      // Without the table-based import the record is mapped onto the dialog tableau's key and data
      // fields by field name.
      AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());

      List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
      Map<String, AnlTabField> atfMap = atfList.stream().collect(
          Collectors.toMap(k -> k.getFieldname(), v -> {
            try {
              AnlTabField atf = new AnlTabField(v);
              Object value = anlMap.get(atf.getName());
              if (value != null) {
                atf.setStringValue(value.toString());
              }
              return atf;
            } catch (FreeItemException e) {
              throw new RuntimeException(e);
            }
          }, (k1, k2) -> k1, TreeMap::new)
      );

      try {
        FormelParser fp = new FormelParser();
        fp.init(atfMap, new FormelFunctions(serviceProvider, user, buckr));
        // Formulas are computed with true as argument; only the first reported error is passed on
        // to the caller.
        List<String> errors = fp.computeAllFormeln(true);
        if (errors != null && !errors.isEmpty()) {
          throw new ServiceException(errors.get(0));
        }

        // Each dialog field name is mapped to its database column name from the application's
        // Dialog XML; "?" marks a field without one, so the lookup below finds no value for it.
        Map<String, String> dbFieldNameMapping = atfMap.keySet().stream().collect(
            Collectors.toMap(k -> k, k -> {
              String r = XML.getValueFromDocument(anlTab.getApplid(), "Dialog", "//feld[@name='" + k + "']", "./dbfieldname");
              return (r == null ? "?" : r);
            }, (k1, k2) -> k1, TreeMap::new)
        );

        // A value in anlMap keyed by the database column name overrides the value set earlier
        // under the dialog field name.
        for (AnlTabField atf : atfMap.values()) {
          String dbFieldName = dbFieldNameMapping.get(atf.getName());
          if (dbFieldName != null) {
            Object value = anlMap.get(dbFieldName);
            if (value != null) {
              atf.setStringValue(value.toString());
            }
          }
        }

      } catch (Exception e) {
        throw new ServiceException(e);
      }
    }
  }

  /**
   * Deletes mirror-table data for one table and the adviser and client of the given record by
   * sending ANLIMP/DEL. Without the canGDPdUImport capability it does nothing after building the
   * request.
   */
  @Override
  public void clearSpiegelTable(User user, Buchungskreis buckr, Map<String, Object> anlMap) throws ServiceException {
    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con == null)
      throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

    B2Connection b2con = getConnection(user, con);
    B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlReq);
    B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlResp);
    DtaReqContainer pKey = (DtaReqContainer) req.getPKeyZeile(0);
    pKey.configParams.setContent(getConfigparams(con));

    AnlbuMetaData anlbuMetaData = getAnlBuMetaData(user, buckr);
    if (anlbuMetaData.getCanGDPdUImport()) {
      TableDescriptor td = (TableDescriptor) anlMap.get("@TD");
      if (td == null)
        throw new ServiceException("Kein TableDescriptor für Datensatz vorhanden.");

      TableDescriptorFactory tdf = (TableDescriptorFactory) anlMap.get("@TDF");
      if (tdf == null)
        throw new ServiceException("Kein TableDescriptorFactory für Datensatz vorhanden.");

      // The data group is built only to get the adviser and client items; unlike the import,
      // TABLEDATA is not registered, so only the table name and these two values form the delete
      // key.
      B3DataGroupItem grp = createDataGroup(td, anlMap);
      if (tdf.getBeraterFieldName() != null && grp.getItemByFieldName(tdf.getBeraterFieldName()) == null)
        grp.registerItem((B2DataItem) anlMap.get(tdf.getBeraterFieldName()));
      if (tdf.getMandantFieldName() != null && grp.getItemByFieldName(tdf.getMandantFieldName()) == null)
        grp.registerItem((B2DataItem) anlMap.get(tdf.getMandantFieldName()));

      B2DataElementStringItem tableName = new B2DataElementStringItem(td.getName().length());
      tableName.fromExternalString(td.getName());
      pKey.registerItem("TABLENAME", tableName);

      if (tdf.getBeraterFieldName() != null)
        pKey.registerItem(tdf.getBeraterFieldName(), grp.getItemByFieldName(tdf.getBeraterFieldName()));
      if (tdf.getMandantFieldName() != null)
        pKey.registerItem(tdf.getMandantFieldName(), grp.getItemByFieldName(tdf.getMandantFieldName()));

      int rc = b2con.anfragen3("ANLIMP", "DEL", req, resp);
      if (rc != 0)
        throw new ServiceException(b2con.getMessage());
    }
  }


  /**
   * Deletes the whole mirror database for one adviser and client by sending ANLIMP/ADEL; both
   * values are worked out from the search-key field formulas rather than passed in.
   */
  @Override
  public void clearSpiegelDB(User user, Buchungskreis buckr) throws ServiceException {
    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

    Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

    if (con == null)
      throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

    AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
    List<AnlTabFeldDef> atfSKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isSKey='X']", true);
    Map<String, AnlTabField> atfMap;
    try {
      // The fields are created without caller values, so whatever they hold comes from
      // computeAllFormeln, run here with false.
      atfMap = atfSKeyList.stream().collect(
          Collectors.toMap(k -> k.getFieldname(), v -> {
            try {
              return new AnlTabField(v);
            } catch (FreeItemException e) {
              throw new RuntimeException(e);
            }
          }, (k1, k2) -> k1, TreeMap::new)
      );
      FormelParser fp = new FormelParser();
      fp.init(atfMap, new FormelFunctions(serviceProvider, user, buckr));
      fp.computeAllFormeln(false);
    } catch (Exception e) {
      throw new ServiceException(e);
    }

    B2Connection b2con = getConnection(user, con);
    B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlReq);
    B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlResp);
    DtaReqContainer pKey = (DtaReqContainer) req.getPKeyZeile(0);
    pKey.configParams.setContent(getConfigparams(con));
    // The adviser and client field names come from the "dav2" Dialog document by their database
    // columns, and both must be among the search-key fields loaded above or the get below returns
    // null.
    String beraterFieldName = XML.getValueFromDocument("dav2", "Dialog", "//feld[dbfieldname='InventarStamm.Bnr']", "./@name");
    pKey.registerItem(beraterFieldName, atfMap.get(beraterFieldName).getDataItem());
    String mandantFieldName = XML.getValueFromDocument("dav2", "Dialog", "//feld[dbfieldname='InventarStamm.Mnr']", "./@name");
    pKey.registerItem(mandantFieldName, atfMap.get(mandantFieldName).getDataItem());
    int rc = b2con.anfragen3("ANLIMP", "ADEL", req, resp);
    if (rc != 0)
      throw new ServiceException(b2con.getMessage());
  }

  /**
   * Sends a delete (ANLPUT/IDEL) for a scrapped asset. It only acts when the disposal flag is "A",
   * the reason contains "SCHROTT" in any case, an asset key is present and the item is not a
   * Koppelnummer; otherwise it returns silently.
   */
  @Override
  public void verschrottung(User user, Buchungskreis buckr, Inventar inv) throws ServiceException {

    if ("A".equals(inv.getKzabgang()) && Optional.ofNullable(inv.getGrundabgang()).orElse("").toUpperCase().contains("SCHROTT") && !Optional.ofNullable(inv.getAnlkey()).orElse("").isBlank() && !Boolean.TRUE.equals(inv.getIskoppelnummer())) {
      buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

      Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

      // Nothing is sent unless the inventory item belongs to the connected application and that
      // application declares canVerschrottung.
      if (con != null && con.getApplid().equals(inv.getApplid()) && can(con, "canVerschrottung")) {
        B2Connection b2con = getConnection(user, con);
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());

        Properties properties = new Properties();
        if (con.getConfigparams() != null)
          try {
            // The stored config parameters are compressed property text; once decompressed they
            // are read as Properties to look up the dialogKoppelnummerFeld setting.
            properties.load(new StringReader(B2Utils.decompress(con.getConfigparams())));
          } catch (IOException e) {
            throw new ServiceException(e);
          }

        // The key field definitions are loaded with false as last argument, unlike the other
        // lookups, and their order drives the key split below.
        List<AnlTabFeldDef> atfdPKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X']", false);
        Map<String, Object> pkMap = new LinkedHashMap<>();

        String anlkey = inv.getAnlkey();

        // split the asset key into the primary key fields by their lengths
        for (AnlTabFeldDef atfd : atfdPKeyList) {
          int atfKeyLen = Math.min(anlkey.length(), atfd.getLen().intValue());
          pkMap.put(atfd.getFieldname(), anlkey.substring(0, atfKeyLen));
          anlkey = anlkey.substring(atfKeyLen);
        }

        Map<String, AnlTabField> atfMap = atfdPKeyList.stream().collect(
            Collectors.toMap(k -> k.getFieldname(), v -> {
              try {
                AnlTabField atf = new AnlTabField(v);
                Object value = pkMap.get(atf.getName());
                if (value != null) {
                  atf.setStringValue(value.toString());
                }
                return atf;
              } catch (FreeItemException e) {
                throw new RuntimeException(e);
              }
            }, (k1, k2) -> k1, TreeMap::new)
        );

        // The configured property wins, but the XML default is evaluated anyway because
        // getProperty receives it as an argument.
        String dialogKoppelNummerFieldName = properties.getProperty("dialogKoppelnummerFeld", XML.getValueFromDocument(con.getApplid(), "Dialog", "//feld[@isKoppelNummer='X']", "./@name"));
        Optional<AnlTabFeldDef> atfdDialogKoppelnummer = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@name='" + dialogKoppelNummerFieldName + "']", false).stream().findFirst();

        if (atfdDialogKoppelnummer.isPresent()) {
          try {
            AnlTabField atf = new AnlTabField(atfdDialogKoppelnummer.get());
            // The disposal date, or today when none is set, is written as dd.MM.yyyy into the
            // Koppelnummer field, which is added to or replaces that entry in the key map.
            atf.setStringValue(Const.SDF_ddMMyyyy.format(inv.getDatumabgang() == null ? new Date() : inv.getDatumabgang()));
            atfMap.put(atf.getName(), atf);
          } catch (FreeItemException e) {
            throw new ServiceException(e);
          }
        }

        B3MessagePutRequest req = createPutReq(con, atfMap, "Dialog");

        // No response object is passed, so only the return code is checked.
        if (b2con.anfragen3("ANLPUT", "IDEL", req, null) != 0) {
          throw new ServiceException(b2con.getMessage());
        }
      }
    }
  }

  /**
   * Turns a stored Connection into a B2Connection by building the Properties its transport
   * expects. The type decides which keys are set, and a null connection yields null.
   */
  private B2Connection getConnection(User user, Connection connection) throws ServiceException {
    B2Connection con = null;
    if (connection != null) {
      String type = connection.getType();
      // Type "client" is handled as "local", so those connections get only the Connection
      // property.
      if (type.equalsIgnoreCase("client"))
        type = "local";
      Properties conProps = new Properties();
      conProps.setProperty("Connection", type);

      if (type.equalsIgnoreCase("http") || type.equalsIgnoreCase("https")) {
        String[] servletUrl = connection.getUrl().split(":", 2);
        if (servletUrl.length == 2) {
          String[] ipPortContext = servletUrl[1].substring(2).split("/", 2);
          String[] ipPort = ipPortContext[0].split(":", 2);
          conProps.setProperty("server.address", ipPort[0]);
          if (ipPort.length == 2)
            conProps.setProperty("server.port", ipPort[1]);
          if (ipPortContext.length == 2) {
            String[] s = ipPortContext[1].split("/", 2);
            conProps.setProperty("server.servlet.contextPath", "/" + s[0]);
          }
        }
        // A proxy is enabled only when a proxy server name is set, and the connection's port field
        // is used as the proxy port.
        conProps.setProperty("proxy.enabled", Boolean.toString(!Optional.ofNullable(connection.getProxyserver()).orElse("").isEmpty()));
        conProps.setProperty("proxy.address", Optional.ofNullable(connection.getProxyserver()).orElse(""));
        conProps.setProperty("proxy.port", "" + connection.getPort());
        conProps.setProperty("client.ssl.enabled", "https".equals(type) ? "true" : "false");
        conProps.setProperty("Timeout", "" + connection.getTimeout());

        // Certificate passphrases are stored encrypted and are decrypted with B2Utils.decryptAES
        // before being handed to the connection.
        conProps.setProperty("ServerCertificate", connection.getServercertificate());
        conProps.setProperty("ServerCertificatePassPhrase", B2Utils.decryptAES(connection.getServercertificatepassphrase()));
        conProps.setProperty("ClientCertificate", connection.getClientcertificate());
        conProps.setProperty("ClientCertificatePassPhrase", B2Utils.decryptAES(connection.getClientcertificatepassphrase()));
      } else if (type.equalsIgnoreCase("IpLen5") || type.equalsIgnoreCase("IpLen10")) {
        // The raw socket types take address and port as a single "url:port" value.
        conProps.setProperty("Ip-Adresse", connection.getUrl() + ":" + connection.getPort());
        conProps.setProperty("Timeout", "" + connection.getTimeout());
      }

      try {
        con = new B2Connection(conProps, connection.getApplid(), "03.00");
      } catch (Exception e) {
        throw new ServiceException(e);
      }
      B2ConnectionClient client = con.getConnectionClient();
      // The user id is set on every connection, and clients dispatched over RMI also get the
      // IpLen10 service to call.
      con.setUser(user.getUserid(), null);
      if (client instanceof RmiDispatcher) {
        ((RmiDispatcher) client).setService(serviceProvider.getIpLen10Service());
      }
    }
    return con;
  }

  /**
   * Builds the compressed config parameters sent with each request. When the connection has a user
   * id, "user=" and "password=" lines are placed before the stored parameters and the text is
   * compressed again; otherwise the stored value is returned unchanged.
   */
  private String getConfigparams(Connection connection) {
    if (!Optional.ofNullable(connection.getUserid()).orElse("").isEmpty()) {
      String appUserId = connection.getUserid();
      String appPasswd = connection.getPasswd();
      StringBuilder sbext = new StringBuilder();
      sbext.append("user=").append(appUserId).append("\n");
      sbext.append("password=").append(appPasswd).append("\n");
      sbext.append(B2Utils.decompress(connection.getConfigparams()));
      return B2Utils.compress(sbext.toString());
    } else {
      return connection.getConfigparams();
    }
  }

  private B3MessageQryRequest createQryReq(Connection con, Map<String, AnlTabField> atfList) {
    // Query requests are built from the application's Dialog layout, and the field map is mapped
    // into the search key through XML.mapAtf2AnlDta.
    B3MessageQryRequest req = XML.createQryReq(con.getApplid(), "Dialog", getConfigparams(con));
    XML.mapAtf2AnlDta(atfList, req.sKey);
    return req;
  }

  private B3MessageQryResponse createQryResp(Connection con) {
    return XML.createQryResp(con.getApplid(), "Dialog");
  }

  private B3MessageQryResponse createQryResp(Connection con, boolean withData) {
    return XML.createQryResp(con.getApplid(), "Dialog", withData);
  }

  /**
   * Chooses the Export layout when the application class declares doesNeuanlageWithExportTableau,
   * otherwise Dialog, and maps the same fields into key row 0 and data row 0.
   */
  private B3MessagePutRequest createPutReq(Connection con, Map<String, AnlTabField> atfList) {
    B3MessagePutRequest req = XML.createPutReq(con.getApplid(), can(con, "doesNeuanlageWithExportTableau") ? "Export" : "Dialog", getConfigparams(con));
    XML.mapAtf2AnlDta(atfList, req.getPKeyZeile(0));
    XML.mapAtf2AnlDta(atfList, req.getDataZeile(0));
    return req;
  }

  private B3MessagePutResponse createPutResp(String applID) {
    return XML.createPutResp(applID, "Dialog");
  }

  /**
   * The caller picks the layout by mode, and the same field map goes into both the first key row
   * and the first data row.
   */
  private B3MessagePutRequest createPutReq(Connection con, Map<String, AnlTabField> atfList, String mode) {
    B3MessagePutRequest req = XML.createPutReq(con.getApplid(), mode, getConfigparams(con));
    XML.mapAtf2AnlDta(atfList, req.getPKeyZeile(0));
    XML.mapAtf2AnlDta(atfList, req.getDataZeile(0));
    return req;
  }

  private B3MessagePutResponse createPutResp(Connection con, String mode) {
    return XML.createPutResp(con.getApplid(), mode);
  }

  /**
   * Get requests carry only the key group, which is filled from the given field map.
   */
  private B3MessageGetRequest createGetReq(Connection con, Map<String, AnlTabField> mAtf) {
    B3MessageGetRequest req = XML.createGetReq(con.getApplid(), "Dialog", getConfigparams(con));
    XML.mapAtf2AnlDta(mAtf, req.pKey);
    return req;
  }

  private B3MessageGetResponse createGetResp(Connection con) {
    return XML.createGetResp(con.getApplid(), "Dialog");
  }

  /**
   * Only checks whether the application class declares the method and never calls it. getMethod
   * either returns a method or throws, so reaching the assignment means the capability exists;
   * other failures, such as an unknown class, are logged and count as unsupported.
   */
  private boolean can(Connection con, String methodName) {
    boolean result = false;
    try {
      Class cl = Class.forName("de.ixnovo." + con.getApplid() + ".Application");
      if (cl.getMethod(methodName) != null) {
        result = true;
      }
    } catch (NoSuchMethodException e) {
      // method not present: capability not supported
    } catch (Exception e) {
      B2Protocol.getInstance().error(e);
    }
    return result;
  }

  /**
   * Returns the field's mode for the given origin. A mode starting with "Z" names another field
   * whose current value becomes the mode, limited to "A" through "D" by string comparison: "F"
   * becomes "D", "" becomes "A" and "B" stays. When no such field exists, the "Z" mode is returned
   * as it is.
   */
  private String getAtfMode(AnlTabField atf, int origin, Map<String, AnlTabField> atfList) {
    String mode = atf.getMode(origin);
    if (mode.startsWith("Z")) {
      AnlTabField zField = atfList.get(mode);
      if (zField != null) {
        mode = zField.getStringValue();
        if (mode.compareTo("A") < 0) mode = "A";
        else if (mode.compareTo("D") > 0) mode = "D";
      }
    }
    return mode;
  }

  /**
   * Mode "D" marks a required field here: a numeric item holding zero or any item with empty
   * content fails. The item's F attribute is set to 'X' before throwing, and checking stops at the
   * first failing field in field-name order.
   */
  private void validateAnlbuFields(Map<String, AnlTabField> fields) throws ServiceException {
    for (AnlTabField atf : fields.values()) {
      if (getAtfMode(atf, 0, fields).equals("D") &&
          (
              (atf.getDataItem() instanceof B2DataElementNumericItem && ((B2DataElementNumericItem) atf.getDataItem()).isContentZero()) ||
                  (atf.getDataItem().isContentEmpty())
          )) {
        atf.getDataItem().setFAttribut('X');
        throw new ServiceException("Feld \"" + atf.getBezeichnung() + "\" erforderlich.");
      }
    }
  }

  private String getRecordAsString(Map record) {
    StringBuffer recordAsString = new StringBuffer();
    for (Object value : record.values()) {
      if (value instanceof String)
        recordAsString.append(value).append(";");
    }
    return recordAsString.toString();
  }

  /**
   * Builds one import data group from a record by cloning each descriptor field's template item
   * and parsing the record value into it. Fields that are missing or null in the record are left
   * out of the group.
   */
  private B3DataGroupItem createDataGroup(TableDescriptor td, Map record) throws ServiceException {
    B3DataGroupItem result = new B3DataGroupItem();
    for (String fieldName : td.getFieldNames()) {
      Object o = record.get(fieldName);
      if (o != null) {
        String value = o.toString();
        // The template is cloned so the descriptor's own item stays unchanged across records.
        B2DataElementItem item = (B2DataElementItem) td.getDataItem(fieldName).clone();

        try {
          // An empty raw value skips the numeric parsing and goes to fromExternalString below.
          if (item instanceof B2DataElementNumericItem && value.length() > 0) {
            // With a decimal comma, dots are taken as thousands separators: "1.234,56" becomes
            // "1234.56".
            if (td.getDecimalSymbol().equals(",")) {
              value = value.replaceAll("\\.", "").replaceAll(",", ".");
            }
            // Apostrophe separators are removed, e.g. "1'234.5" becomes "1234.5", and a value left
            // empty becomes "0".
            value = value.replaceAll("'", "").trim();
            if (value.length() == 0) {
              value = "0";
            }

            BigDecimal bd;
            try {
              bd = new BigDecimal(value.replaceAll("'", "").trim());
            } catch (NumberFormatException nfe) {
              // An unparsable number is logged and rethrown, then turned into a ServiceException
              // by the catch below.
              B2Protocol.getInstance().error(nfe);
              throw nfe;
            }
            // Integer items take the integer part only; "12.9" becomes 12. Values beyond int range
            // are rejected.
            if (item instanceof B2DataElementIntegerItem) {
              ((B2DataElementIntegerItem) item).setContent(bd.setScale(0, RoundingMode.DOWN).intValueExact());
            } else {
              ((B2DataElementDecimalItem) item).setContent(bd);
            }
          } else if (item instanceof B2DataElementDateItem) {
            item.fromExternalString(value);
          } else {
            item.fromExternalString(value);
          }
        } catch (RuntimeException e) {
          B2Protocol.protocol(0, "GDPdUHelper.createDataGroup: (" + item.getClass().getSimpleName() + ") " + item.getDbFieldName() + " = " + value);
          B2Protocol.getInstance().error(e);
          B2Utils.dumpMap("GDPdUHelper.createDataGroup", record);
          throw new ServiceException(e.getMessage() + ": " + getRecordAsString(record), fieldName);
        }

        // Items are registered under the descriptor's field name, so the group's names match the
        // descriptor's columns.
        result.registerItem(fieldName, item);
      }
    }
    return result;
  }
}
