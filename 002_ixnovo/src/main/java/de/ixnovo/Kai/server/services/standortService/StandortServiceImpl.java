/*
 * Reads and writes the three Standort levels. Lookups, lists and the child checks are cached in
 * STANDORTE, and every save or delete clears that whole cache. Writes go as put messages through
 * anfragen3: the pojo is converted to its level's data group, whose key and data fill the first
 * request row, and a per-level message name plus an operation code select the action. Info tables
 * for the levels are delegated to the table service.
 */
package de.ixnovo.Kai.server.services.standortService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Tabelle;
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

@Service
@Primary
@CacheConfig(cacheNames = "STANDORTE")
public class StandortServiceImpl extends AbstractKaiServiceImpl implements StandortService {
    @Override
    @Cacheable
    public Standort1 getStandort1ById(User user, Long id) throws ServiceException {
        // The default cache key covers both user and id, so each user value gets its own entry for
        // the same id.
        return getPojoById(id, Standort1.class);
    }

    @Override
    @Cacheable
    public Standort2 getStandort2ById(User user, Long id) throws ServiceException {
        return getPojoById(id, Standort2.class);
    }

    @Override
    @Cacheable
    public Standort3 getStandort3ById(User user, Long id) throws ServiceException {
        return getPojoById(id, Standort3.class);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<Standort1> getAllStandorte1(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        // The extended flag is part of the cache key, so the list is cached per user,
        // Buchungskreis and flag.
        return getAllPojos(buckr, Standort1.class, extended);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<Standort2> getAllStandorte2(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        return getAllPojos(buckr, Standort2.class, extended);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<Standort3> getAllStandorte3(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        return getAllPojos(buckr, Standort3.class, extended);
    }

    /**
     * After a successful call the whole STANDORTE cache is cleared, because lists, single lookups
     * and the child checks of all levels share it.
     */
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Standort1 saveStandort1(User user, Standort1 standort1) throws ServiceException {
        try {
            // The data group's pKey and data parts are copied into the first key and data rows of
            // the put request.
            DtaGebaeude dtaGeb = PojoConverter.convertToDataGroup(standort1, DtaGebaeude.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putGebReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putGebResp);
            req.getPKeyZeile(0).copyFrom(dtaGeb.pKey);
            req.getDataZeile(0).copyFrom(dtaGeb.data);
            // A null id marks a new record and sends IWRT; otherwise IUPD is sent for the existing
            // one.
            anfragen3(user.getUserid(), "GEBPUT", standort1.getId() == null ? "IWRT" : "IUPD", req, resp);

            // A new record has no id yet, so it is read back by the search key
            // SKEY_MANDANT_BUCKR_S1. An update instead converts the response data using the passed
            // pojo and returns the result.
            if (standort1.getId() == null) {
                return (Standort1) SQLHelper.selectSearchKey(getSql(), standort1, "SKEY_MANDANT_BUCKR_S1");
            } else {
                return (Standort1) PojoConverter.convertToPojo(resp.data, standort1);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Standort2 saveStandort2(User user, Standort2 standort2) throws ServiceException {
        try {
            // Same steps as saveStandort1, with the Etage data group, ETAPUT messages and the
            // level-2 search key.
            DtaEtage dtaEta = PojoConverter.convertToDataGroup(standort2, DtaEtage.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtaReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtaResp);
            req.getPKeyZeile(0).copyFrom(dtaEta.pKey);
            req.getDataZeile(0).copyFrom(dtaEta.data);
            anfragen3(user.getUserid(), "ETAPUT", standort2.getId() == null ? "IWRT" : "IUPD", req, resp);

            if (standort2.getId() == null) {
                return (Standort2) SQLHelper.selectSearchKey(getSql(), standort2, "SKEY_MANDANT_BUCKR_S1_S2");
            } else {
                return (Standort2) PojoConverter.convertToPojo(resp.data, standort2);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Standort3 saveStandort3(User user, Standort3 standort3) throws ServiceException {
        try {
            // Same steps again for level 3, with RAUPUT and the level-3 search key.
            DtaRaum dtaRau = PojoConverter.convertToDataGroup(standort3, DtaRaum.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRauReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putRauResp);
            req.getPKeyZeile(0).copyFrom(dtaRau.pKey);
            req.getDataZeile(0).copyFrom(dtaRau.data);
            anfragen3(user.getUserid(), "RAUPUT", standort3.getId() == null ? "IWRT" : "IUPD", req, resp);

            if (standort3.getId() == null) {
                return (Standort3) SQLHelper.selectSearchKey(getSql(), standort3, "SKEY_MANDANT_BUCKR_S1_S2_S3");
            } else {
                return (Standort3) PojoConverter.convertToPojo(resp.data, standort3);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public void deleteStandort1(User user, Standort1 standort1, boolean includeChildren) throws ServiceException {
        try {
            DtaGebaeude dtaGeb = PojoConverter.convertToDataGroup(standort1, DtaGebaeude.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putGebReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putGebResp);
            req.getPKeyZeile(0).copyFrom(dtaGeb.pKey);
            req.getDataZeile(0).copyFrom(dtaGeb.data);
            // With includeChildren the code sends ADEL, otherwise IDEL; the full record data goes
            // into the request just as for a save.
            anfragen3(user.getUserid(), "GEBPUT", includeChildren ? "ADEL" : "IDEL", req, resp);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public void deleteStandort2(User user, Standort2 standort2, boolean includeChildren) throws ServiceException {
        try {
            DtaEtage dtaEta = PojoConverter.convertToDataGroup(standort2, DtaEtage.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtaReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtaResp);
            req.getPKeyZeile(0).copyFrom(dtaEta.pKey);
            req.getDataZeile(0).copyFrom(dtaEta.data);
            // The same choice between ADEL and IDEL as for level 1, applied to the ETAPUT message.
            anfragen3(user.getUserid(), "ETAPUT", includeChildren ? "ADEL" : "IDEL", req, resp);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public void deleteStandort3(User user, Standort3 standort3) throws ServiceException {
        try {
            DtaRaum dtaRau = PojoConverter.convertToDataGroup(standort3, DtaRaum.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRauReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putRauResp);
            req.getPKeyZeile(0).copyFrom(dtaRau.pKey);
            req.getDataZeile(0).copyFrom(dtaRau.data);
            // Level 3 has no children option and always sends IDEL.
            anfragen3(user.getUserid(), "RAUPUT", "IDEL", req, resp);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Cacheable
    public boolean hasStandorte2(User user, Standort1 standort1, boolean extended) throws ServiceException {
        // The search pojo copies only the parent's mandant, Buchungskreis and Standort1 values, so
        // countPojos counts the level-2 entries under this parent. For example, two such entries
        // give 2 and true, while none gives false. The answer is cached with the whole parent pojo
        // in the key and is dropped by any save or delete.
        Standort2 search = new Standort2();
        search.setMandant(standort1.getMandant());
        search.setBuckr(standort1.getBuckr());
        search.setStandort1(standort1.getStandort1());

        return countPojos(search, "SKEY_MANDANT_BUCKR_S1", extended) > 0;
    }

    @Override
    @Cacheable
    public boolean hasStandorte3(User user, Standort2 standort2, boolean extended) throws ServiceException {
        // Same as hasStandorte2 one level down, with the Standort2 value added to the search and
        // the key SKEY_MANDANT_BUCKR_S1_S2.
        Standort3 search = new Standort3();
        search.setMandant(standort2.getMandant());
        search.setBuckr(standort2.getBuckr());
        search.setStandort1(standort2.getStandort1());
        search.setStandort2(standort2.getStandort2());

        return countPojos(search, "SKEY_MANDANT_BUCKR_S1_S2", extended) > 0;
    }

    @Override
    public boolean hasStandortInfoDefs(User user, Buchungskreis buckr) throws ServiceException {
        // Not cached here; the three level keys are passed to the table service in a single call.
        return getServiceProvider()
                .getTabellenService()
                .hasInfoDefs(user, buckr, GEB_X, ETA_X, RAU_X);
    }

    @Override
    public List<Tabelle> getAllStandortInfos(User user, Buchungskreis buckr, boolean extended) throws ServiceException {
        // Collects the info tables for all three levels in one call, passing extended through
        // unchanged.
        return getServiceProvider()
                .getTabellenService()
                .getAllInfos(user, buckr, extended, GEB_X, ETA_X, RAU_X);
    }
}
