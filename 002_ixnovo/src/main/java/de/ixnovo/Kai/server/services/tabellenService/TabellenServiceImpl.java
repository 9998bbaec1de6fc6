package de.ixnovo.Kai.server.services.tabellenService;

import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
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
    // Haushalt is always bound to "0000" here, whatever Buchungskreis is passed; only the Mandant
    // of buckr is used.
    sb.append("select count(*) from tabellen where mandant=? and haushalt=?");
    // Without keys the count covers every table of the Mandant in Haushalt 0000; one "?" is
    // emitted per key, e.g. three keys give "IN (?,?,?)".
    if(xKeys != null && xKeys.length > 0) {
      sb.append(" and key1 IN (");
      for(int i=0;i<xKeys.length;i++)
        sb.append("?,");
      // Drops the trailing comma after the last placeholder.
      sb.deleteCharAt(sb.length()-1);
      sb.append(")");
    }

    try {
      // The parameter count must match the placeholders: Mandant, "0000", then each xKey in order.
      ResultSet rs = getSql().executeQuery(sb.toString(), buckr.getMandant(), "0000", xKeys);
      try {
        // A count query normally returns one row; the empty case is still answered with false.
        if(!rs.next())
          return false;
        return rs.getInt(1) > 0;
      }
      finally {
        // Closes the result set on both the return and the exception path.
        getSql().close(rs);
      }
    }
    catch (ParseException | SQLException e) {
      // Parse and SQL failures leave as unchecked SQLRuntimeException, not ServiceException.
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
    // A non-0000 Buchungskreis always sees its own rows plus the shared Haushalt 0000 rows, so
    // extended only matters when buckr itself is 0000.
    if(!buckr.getBuckr().equals("0000")) {
      sb.append(" and (haushalt='0000' or haushalt=?)");
      parmList.add(buckr.getBuckr());
    }
    else {
      // For Buchungskreis 0000 with extended true no Haushalt filter is added, so rows of every
      // Haushalt of the Mandant are returned.
      if(!extended) {
        sb.append(" and haushalt=?");
        parmList.add(buckr.getBuckr());
      }
    }
    if(xKeys != null && xKeys.length > 0) {
      sb.append(" and key1 IN (");
      for(String xKey : xKeys) {
        // Only keys ending in "-X" are used, with the suffix removed: "ABC-X" binds "ABC". Other
        // keys are skipped.
        if(xKey.endsWith("-X")) {
          sb.append("?,");
          parmList.add(xKey.substring(0, xKey.length()-2));
        }
      }
      // Removes the last "?,"-comma; if no key ended in "-X", this removes the "(" instead and the
      // statement becomes malformed.
      sb.deleteCharAt(sb.length()-1);
      sb.append(")");
    }
    return SQLHelper.selectAll(getSql(), sb.toString(), parmList, Tabelle.class);
  }

}
