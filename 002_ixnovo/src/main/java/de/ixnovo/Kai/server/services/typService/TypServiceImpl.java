/*
 * Looks up Haupttyp and Untertyp records by id, by name within a Buchungskreis, or as lists and
 * counts, and writes them through HTYPUT and UTYPUT messages. Name lookups try the given
 * Buchungskreis first and fall back to Buchungskreis "0000" of the same Mandant. Each write builds
 * a put request from the key and data parts of the pojo. It picks the operation code from the id
 * or the cascade flag and sends the request with the user id. Reads are cached under TYPEN, while
 * writes run transactionally and evict the whole cache.
 */
package de.ixnovo.Kai.server.services.typService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Haupttyp und Untertyp.
 */
@Service
@Primary
@CacheConfig(cacheNames = "TYPEN")
public class TypServiceImpl extends AbstractKaiServiceImpl implements TypService {

  @Cacheable
  @Override
  public HauptTyp getHaupttypById(User user, Long id) throws ServiceException {
    return getPojoById(id, HauptTyp.class);
  }

  @Cacheable
  @Override
  public UnterTyp getUntertypById(User user, Long id) throws ServiceException {
    return getPojoById(id, UnterTyp.class);
  }

  @Cacheable
  @Override
  public HauptTyp getHaupttyp(User user, Buchungskreis buckr, String name) throws ServiceException {
    HauptTyp search = new HauptTyp();
    search.setMandant(buckr.getMandant());
    search.setBuckr(buckr.getBuckr());
    search.setHaupttyp(name);
    // The first lookup uses Mandant, Buchungskreis and name. If nothing is found, the same search
    // object is retried with Buchungskreis "0000", and null is returned when that also misses.
    HauptTyp result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_HT");
    if(result == null) {
      search.setBuckr("0000");
      result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_HT");
    }
    return result;
  }

  @Cacheable
  @Override
  public UnterTyp getUntertyp(User user, Buchungskreis buckr, HauptTyp ht, String name) throws ServiceException {
    // Only the name of ht is used; Mandant and Buchungskreis come from buckr.
    return getUntertyp(user, buckr, ht.getHaupttyp(), name);
  }

  @Cacheable
  @Override
  public UnterTyp getUntertyp(User user, Buchungskreis buckr, String ht, String name) throws ServiceException {
    UnterTyp search = new UnterTyp();
    search.setMandant(buckr.getMandant());
    search.setBuckr(buckr.getBuckr());
    search.setHaupttyp(ht);
    search.setUntertyp(name);
    // Uses the same two-step lookup as getHaupttyp, additionally keyed by the Untertyp name.
    UnterTyp result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_HT_UT");
    if(result == null) {
      search.setBuckr("0000");
      result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_HT_UT");
    }
    return result;
  }

  @Cacheable
  @WebCacheMethod
  @Override
  public List<HauptTyp> getAllHaupttypen(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
    // extended is passed to getAllPojos in the place of the include0000 option declared by the
    // interface.
    return getAllPojos(buckr, HauptTyp.class, extended);
  }

  @Cacheable
  @WebCacheMethod
  @Override
  public List<UnterTyp> getAllUntertypen(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
    return getAllPojos(buckr, UnterTyp.class, extended);
  }

  @Transactional
  @CacheEvict(allEntries = true)
  @Override
  public HauptTyp saveHaupttyp(User user, HauptTyp haupttyp) throws ServiceException {
    try {
      DtaHType dtaHType = PojoConverter.convertToDataGroup(haupttyp, DtaHType.class);
      B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putHTypeReq);
      B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putHTypeResp);

      req.getPKeyZeile(0).copyFrom(dtaHType.pKey);
      req.getDataZeile(0).copyFrom(dtaHType.data);

      // A missing id means a new Haupttyp, which is sent as IWRT; otherwise the operation is IUPD.
      anfragen3(user.getUserid(), "HTYPUT",
          haupttyp.getId() == null ? "IWRT" : "IUPD",
          req, resp);

      // A new record is read back by Mandant, Buchungskreis and name of the given pojo. Updates
      // are built from the HTYPUT response data instead.
      if(haupttyp.getId() == null)
        return SQLHelper.selectSearchKey(getSql(), haupttyp, "SKEY_MANDANT_BUCKR_HT");
      return PojoConverter.convertToPojo(resp.data, haupttyp);
    }
    catch(ServiceException e) {
      throw e;
    }
    catch(Exception e) {
      // A ServiceException is rethrown as it is; conversion and message failures are wrapped into
      // a ServiceException via B2Protocol.
      throw new ServiceException(B2Protocol.getInstance().error(e));
    }
  }

  @Transactional
  @CacheEvict(allEntries = true)
  @Override
  public UnterTyp saveUntertyp(User user, UnterTyp untertyp) throws ServiceException {
    try {
      DtaUType dtaUType = PojoConverter.convertToDataGroup(untertyp, DtaUType.class);
      B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putUTypeReq);
      B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putUTypeResp);

      req.getPKeyZeile(0).copyFrom(dtaUType.pKey);
      req.getDataZeile(0).copyFrom(dtaUType.data);

      anfragen3(user.getUserid(), "UTYPUT",
          untertyp.getId() == null ? "IWRT" : "IUPD",
          req, resp);

      // As in saveHaupttyp, a new Untertyp is read back by its search key, which here also
      // includes the Untertyp name, and the response data is not used for it.
      if(untertyp.getId() == null)
        return SQLHelper.selectSearchKey(getSql(), untertyp, "SKEY_MANDANT_BUCKR_HT_UT");
      return PojoConverter.convertToPojo(resp.data, untertyp);
    }
    catch(ServiceException e) {
      throw e;
    }
    catch(Exception e) {
      throw new ServiceException(B2Protocol.getInstance().error(e));
    }
  }

  @Transactional
  @CacheEvict(allEntries = true)
  @Override
  public void deleteHaupttyp(User user, HauptTyp haupttyp, boolean includeChildren) throws ServiceException {
    try {
      DtaHType dtaHType = PojoConverter.convertToDataGroup(haupttyp, DtaHType.class);
      B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putHTypeReq);
      B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putHTypeResp);

      req.getPKeyZeile(0).copyFrom(dtaHType.pKey);
      req.getDataZeile(0).copyFrom(dtaHType.data);

      // includeChildren selects ADEL, which the interface describes as also deleting the
      // Untertypen; otherwise the operation is IDEL.
      anfragen3(user.getUserid(), "HTYPUT",
          includeChildren ? "ADEL" : "IDEL",
          req, resp);
    }
    catch(ServiceException e) {
      throw e;
    }
    catch(Exception e) {
      throw new ServiceException(B2Protocol.getInstance().error(e));
    }
  }

  @Transactional
  @CacheEvict(allEntries = true)
  @Override
  public void deleteUntertyp(User user, UnterTyp untertyp) throws ServiceException {
    try {
      DtaUType dtaUType = PojoConverter.convertToDataGroup(untertyp, DtaUType.class);
      B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putUTypeReq);
      B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putUTypeResp);

      req.getPKeyZeile(0).copyFrom(dtaUType.pKey);
      req.getDataZeile(0).copyFrom(dtaUType.data);

      // This always sends a plain IDEL; the three-argument overload can request ADEL instead.
      anfragen3(user.getUserid(), "UTYPUT",
          "IDEL",
          req, resp);
    }
    catch(ServiceException e) {
      throw e;
    }
    catch(Exception e) {
      throw new ServiceException(B2Protocol.getInstance().error(e));
    }
  }

  @Transactional
  @CacheEvict(allEntries = true)
  @Override
  public void deleteUntertyp(User user, UnterTyp untertyp, Boolean includeChildren) throws ServiceException {
    try {
      DtaUType dtaUType = PojoConverter.convertToDataGroup(untertyp, DtaUType.class);
      B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putUTypeReq);
      B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putUTypeResp);

      req.getPKeyZeile(0).copyFrom(dtaUType.pKey);
      req.getDataZeile(0).copyFrom(dtaUType.data);

      // A null includeChildren counts as false and gives IDEL.
      anfragen3(user.getUserid(), "UTYPUT",
          Boolean.TRUE.equals(includeChildren) ? "ADEL" : "IDEL",
          req, resp);
    }
    catch(ServiceException e) {
      throw e;
    }
    catch(Exception e) {
      throw new ServiceException(B2Protocol.getInstance().error(e));
    }
  }

  @Cacheable
  @Override
  public Integer getHauptTypCount(User user, Buchungskreis buckr) throws ServiceException {
    return countPojos(buckr, HauptTyp.class);
  }

  @Cacheable
  @Override
  public Integer getUnterTypCount(User user, Buchungskreis buckr, HauptTyp ht) throws ServiceException {
    UnterTyp search = new UnterTyp();
    search.setMandant(ht.getMandant());
    search.setBuckr(ht.getBuckr());
    search.setHaupttyp(ht.getHaupttyp());
    // The search takes Mandant, Buchungskreis and Haupttyp name from ht. It passes false where
    // hasUnterTypen passes its extended flag.
    return countPojos(search, "SKEY_MANDANT_BUCKR_HT", false);
  }

  @Cacheable
  @Override
  public boolean hasUnterTypen(User user, HauptTyp haupttyp, boolean extended) throws ServiceException {
    UnterTyp search = new UnterTyp();
    search.setMandant(haupttyp.getMandant());
    search.setBuckr(haupttyp.getBuckr());
    search.setHaupttyp(haupttyp.getHaupttyp());

    // Returns true once at least one Untertyp shares Mandant, Buchungskreis and Haupttyp name with
    // the given Haupttyp. extended is handed to countPojos in the place of the include0000 option
    // declared by the interface.
    return countPojos(search, "SKEY_MANDANT_BUCKR_HT", extended).intValue() > 0;
  }

}
