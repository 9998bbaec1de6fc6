/*
 * Reads Tabelle entries of a Mandant from the tabellen table by SQL and writes them through TABPUT
 * messages sent by putTabelle, which both save and delete use. Read results are cached under
 * TABELLEN. Save and delete run transactionally and clear every entry of that cache, so later
 * reads see the change. deleteTabelle uses getKeys to compare the six key columns when it also
 * removes the entries below the given one.
 */
package de.ixnovo.Kai.server.services.tabellenService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Tabellen.
 */
@Service
@Primary
@CacheConfig(cacheNames = "TABELLEN")
public class TabellenServiceImpl extends AbstractKaiServiceImpl implements TabellenService {

  @Cacheable
  @WebCacheMethod
  @Override
  public List<Tabelle> getAllTabellen(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
    return getAllPojos(buckr, Tabelle.class, extended);
  }

  @Cacheable
  @Override
  public boolean hasInfoDefs(User user, Buchungskreis buckr, String... xKeys) throws ServiceException {
    StringBuilder sb = new StringBuilder();
    // Haushalt is always bound to "0000", not to the Buchungskreis of buckr. With null or empty
    // xKeys the count covers every key1 of that Haushalt.
    sb.append("select count(*) from tabellen where mandant=? and haushalt=?");
    if(xKeys != null && xKeys.length > 0) {
      sb.append(" and key1 IN (");
      // One placeholder is added per key and the trailing comma is then dropped, so three keys
      // give "key1 IN (?,?,?)".
      for(int i=0;i<xKeys.length;i++)
        sb.append("?,");
      sb.deleteCharAt(sb.length()-1);
      sb.append(")");
    }

    try {
      ResultSet rs = getSql().executeQuery(sb.toString(), buckr.getMandant(), "0000", xKeys);
      try {
        // If the query returns no row the result is false; otherwise it is true once the count is
        // at least one.
        if(!rs.next())
          return false;
        return rs.getInt(1) > 0;
      }
      finally {
        getSql().close(rs);
      }
    }
    catch (ParseException | SQLException e) {
      // Parse and SQL failures leave as an unchecked SQLRuntimeException rather than as the
      // declared ServiceException.
      throw new SQLRuntimeException(e);
    }
  }

  @Cacheable
  @Override
  public List<Tabelle> getAllInfos(User user, Buchungskreis buckr, boolean extended, String... xKeys) throws ServiceException {
    List<Object> parmList = new ArrayList<>();
    parmList.add(buckr.getMandant());
    StringBuilder sb = new StringBuilder();
    sb.append("select").append(SQLHelper.createSelectString(Tabelle.class)).append("from tabellen where mandant=?");
    // A Buchungskreis other than "0000" returns the entries of Haushalt 0000 together with its
    // own. For "0000" itself, extended drops the Haushalt filter so every Haushalt of the Mandant
    // matches; without extended only Haushalt 0000 matches.
    if(!buckr.getBuckr().equals("0000")) {
      sb.append(" and (haushalt='0000' or haushalt=?)");
      parmList.add(buckr.getBuckr());
    }
    else {
      if(!extended) {
        sb.append(" and haushalt=?");
        parmList.add(buckr.getBuckr());
      }
    }
    if(xKeys != null && xKeys.length > 0) {
      sb.append(" and key1 IN (");
      for(String xKey : xKeys) {
        // Only keys ending in "-X" are bound, with that suffix removed: "ABC-X" binds "ABC", while
        // a plain "ABC" is skipped.
        if(xKey.endsWith("-X")) {
          sb.append("?,");
          parmList.add(xKey.substring(0, xKey.length()-2));
        }
      }
      // Removes the last "?,"-comma; if no key ended in "-X", a typed NULL is listed instead (Derby
      // refuses a bare NULL here) so that no row matches.
      if(sb.charAt(sb.length()-1) == ',')
        sb.deleteCharAt(sb.length()-1);
      else
        sb.append("CAST(NULL AS VARCHAR(1))");
      sb.append(")");
    }
    return SQLHelper.selectAll(getSql(), sb.toString(), parmList, Tabelle.class);
  }

  @Cacheable
  @Override
  public Tabelle getTabelleById(User user, Long id) throws ServiceException {
    return getPojoById(id, Tabelle.class);
  }

  @Transactional
  @CacheEvict(allEntries = true)
  @Override
  public Tabelle saveTabelle(User user, Tabelle tabelle) throws ServiceException {
    // A missing id marks a new entry, which is sent as IWRT; an existing one is sent as IUPD.
    DtaTabellen resp = putTabelle(user, tabelle, tabelle.getId() == null ? "IWRT" : "IUPD");
    // Neue Einträge werden über ihre Schlüssel mit id gelesen.
    if (tabelle.getId() == null)
      return SQLHelper.selectSearchKey(getSql(), tabelle, "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6");
    // For updates the returned pojo is built from the TABPUT response data together with the given
    // tabelle.
    return PojoConverter.convertToPojo(resp, tabelle);
  }

  @Transactional
  @CacheEvict(allEntries = true)
  @Override
  public Boolean deleteTabelle(User user, Tabelle tabelle, Boolean includeChildren) throws ServiceException {
    if (Boolean.TRUE.equals(includeChildren)) {
      String[] keys = getKeys(tabelle);
      // depth counts the leading non-empty keys, so keys A, B followed by empty ones give depth 2.
      int depth = 0;
      while (depth < keys.length && !keys[depth].isEmpty())
        depth++;
      Tabelle search = new Tabelle();
      search.setMandant(tabelle.getMandant());
      search.setBuckr(tabelle.getBuckr());
      // Every entry of the same Mandant and Buchungskreis is loaded and then filtered in memory.
      for (Tabelle t : SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR")) {
        String[] tKeys = getKeys(t);
        // Kind: gleiche Schlüssel bis zur Tiefe des Eintrags, darunter ein weiterer Schlüssel
        boolean child = depth < tKeys.length && !tKeys[depth].isEmpty();
        // With depth 2 and keys A, B, both A, B, C and A, B, C, D qualify, because only key 3 has
        // to be non-empty. A, X, C does not qualify, and the entry itself fails because its key 3
        // is empty. At depth 6 nothing qualifies.
        for (int i = 0; child && i < depth; i++)
          child = tKeys[i].equals(keys[i]);
        if (child)
          putTabelle(user, t, "IDEL");
      }
    }
    // The given entry is deleted last, after any children, and true is returned whenever no
    // exception occurs.
    putTabelle(user, tabelle, "IDEL");
    return true;
  }

  private static String[] getKeys(Tabelle t) {
    // Always yields six strings, with null turned into empty and whitespace trimmed, so
    // deleteTabelle can index any depth below six.
    return Stream.of(t.getKey1(), t.getKey2(), t.getKey3(), t.getKey4(), t.getKey5(), t.getKey6())
        .map(k -> k == null ? "" : k.trim()).toArray(String[]::new);
  }

  /**
   * Schreibt den Eintrag über das Old-Kai (TABPUT) und liefert die Antwort.
   */
  private DtaTabellen putTabelle(User user, Tabelle tabelle, String opCode) throws ServiceException {
    try {
      DtaTabellen dtaTabellen = PojoConverter.convertToDataGroup(tabelle, DtaTabellen.class);
      B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putTabReq);
      B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putTabResp);
      // Only row 0 of the key part and the data part is filled, one entry per message.
      req.getPKeyZeile(0).copyFrom(dtaTabellen.pKey);
      req.getDataZeile(0).copyFrom(dtaTabellen.data);
      anfragen3(user.getUserid(), "TABPUT", opCode, req, resp);
      return (DtaTabellen) resp.data;
    } catch (ServiceException e) {
      // A ServiceException passes through unchanged; any other failure is wrapped into one via
      // B2Protocol.
      throw e;
    } catch (Exception e) {
      throw new ServiceException(B2Protocol.getInstance().error(e));
    }
  }
}
