/*
 * Implements the location service along two paths. Reads and counts go through inherited helpers
 * (getPojoById, getPojoByName, getAllPojos, countPojos). Saves and deletes convert the pojo into a
 * data group and send it as a single-row put message through anfragen3. Every read method is
 * cached in the STANDORTE cache, and every save and delete empties that whole cache so that later
 * reads see the change. Info checks and listings are delegated to the table service with the three
 * level keys from the interface. Any failure leaves a method as a ServiceException.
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
        // The id alone selects the record; the user takes part only in the cache key.
        return getPojoById(id,Standort1.class);
    }

    @Override
    @Cacheable
    public Standort2 getStandort2ById(User user, Long id) throws ServiceException {
        return getPojoById(id,Standort2.class);
    }

    @Override
    @Cacheable
    public Standort3 getStandort3ById(User user, Long id) throws ServiceException {
        return getPojoById(id,Standort3.class);
    }

    @Override
    @Cacheable
    public Standort1 getStandort1(User user, Buchungskreis buckr, String standort1) throws ServiceException {
        // A fresh probe object gets only the Mandant, the Buckr and the level name. getPojoByName
        // then finds the row through the named search key.
        Standort1 search = new Standort1();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setStandort1(standort1);
        return getPojoByName(search, "SKEY_MANDANT_BUCKR_S1");
    }

    @Override
    @Cacheable
    public Standort2 getStandort2(User user, Buchungskreis buckr, String standort1, String standort2) throws ServiceException {
        // The probe carries both names because a Standort2 is identified by its parent's name plus
        // its own, matching the S1_S2 key.
        Standort2 search = new Standort2();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setStandort1(standort1);
        search.setStandort2(standort2);
        return getPojoByName(search, "SKEY_MANDANT_BUCKR_S1_S2");
    }

    @Override
    @Cacheable
    public Standort3 getStandort3(User user, Buchungskreis buckr, String standort1, String standort2, String standort3) throws ServiceException {
        // All three names plus the Mandant and the Buckr make up the full key of a Standort3.
        Standort3 search = new Standort3();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setStandort1(standort1);
        search.setStandort2(standort2);
        search.setStandort3(standort3);
        return getPojoByName(search, "SKEY_MANDANT_BUCKR_S1_S2_S3");
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<Standort1> getAllStandorte1(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        // The extended flag is passed through unchanged; as an argument it also splits the cache
        // entries.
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
     * allEntries empties the whole STANDORTE cache, not just this record's entry, because lists,
     * counts and has-checks on any level may change. Spring evicts after the method returns, so a
     * thrown exception leaves the cache untouched.
     */
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Standort1 saveStandort1(User user, Standort1 standort1) throws ServiceException {
        try {
            // The pojo's key part and data part go into row 0 of a fresh put request, so each call
            // sends exactly one record.
            DtaGebaeude dtaGeb = PojoConverter.convertToDataGroup(standort1, DtaGebaeude.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putGebReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putGebResp);

            req.getPKeyZeile(0).copyFrom(dtaGeb.pKey);
            req.getDataZeile(0).copyFrom(dtaGeb.data);

            // The id picks the operation code: a pojo whose id is null sends IWRT, and one with an
            // id sends IUPD. The call runs under the user's id.
            anfragen3(user.getUserid(), "GEBPUT", standort1.getId() == null ? "IWRT" : "IUPD", req, resp);

            // The passed pojo still has no id here, so the stored row is read back by its search
            // key (Mandant, Buckr, Standort1) and returned; the response data is not used in this
            // case.
            if (standort1.getId() == null)
                return SQLHelper.selectSearchKey(getSql(), standort1, "SKEY_MANDANT_BUCKR_S1");

            // For an update, the response data is converted using the passed object, and the
            // result is returned.
            return PojoConverter.convertToPojo(resp.data, standort1);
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
            // Same flow as saveStandort1, using the Etage data group and the ETAPUT message.
            DtaEtage dtaEta = PojoConverter.convertToDataGroup(standort2, DtaEtage.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtaReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtaResp);

            req.getPKeyZeile(0).copyFrom(dtaEta.pKey);
            req.getDataZeile(0).copyFrom(dtaEta.data);

            anfragen3(user.getUserid(), "ETAPUT", standort2.getId() == null ? "IWRT" : "IUPD", req, resp);

            // The read-back for a new record uses the two-name key S1_S2.
            if (standort2.getId() == null)
                return SQLHelper.selectSearchKey(getSql(), standort2, "SKEY_MANDANT_BUCKR_S1_S2");

            return PojoConverter.convertToPojo(resp.data, standort2);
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
            // Same flow again, using the Raum data group and the RAUPUT message.
            DtaRaum dtaRau = PojoConverter.convertToDataGroup(standort3, DtaRaum.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRauReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putRauResp);

            req.getPKeyZeile(0).copyFrom(dtaRau.pKey);
            req.getDataZeile(0).copyFrom(dtaRau.data);

            anfragen3(user.getUserid(), "RAUPUT", standort3.getId() == null ? "IWRT" : "IUPD", req, resp);

            // The read-back for a new record uses the full three-name key.
            if (standort3.getId() == null)
                return SQLHelper.selectSearchKey(getSql(), standort3, "SKEY_MANDANT_BUCKR_S1_S2_S3");

            return PojoConverter.convertToPojo(resp.data, standort3);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteStandort1(User user, Standort1 standort1, boolean includeChildren) throws ServiceException {
        try {
            // A delete sends the same put message as a save, with the whole record converted; only
            // the operation code differs.
            DtaGebaeude dtaGeb = PojoConverter.convertToDataGroup(standort1, DtaGebaeude.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putGebReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putGebResp);

            req.getPKeyZeile(0).copyFrom(dtaGeb.pKey);
            req.getDataZeile(0).copyFrom(dtaGeb.data);

            // includeChildren selects ADEL; otherwise IDEL is sent.
            anfragen3(user.getUserid(), "GEBPUT", includeChildren ? "ADEL" : "IDEL", req, resp);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
        // This line is reached only when anfragen3 did not throw, so the method returns true
        // whenever it returns at all.
        return true;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteStandort2(User user, Standort2 standort2, boolean includeChildren) throws ServiceException {
        try {
            DtaEtage dtaEta = PojoConverter.convertToDataGroup(standort2, DtaEtage.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtaReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtaResp);

            req.getPKeyZeile(0).copyFrom(dtaEta.pKey);
            req.getDataZeile(0).copyFrom(dtaEta.data);

            anfragen3(user.getUserid(), "ETAPUT", includeChildren ? "ADEL" : "IDEL", req, resp);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
        return true;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteStandort3(User user, Standort3 standort3) throws ServiceException {
        try {
            DtaRaum dtaRau = PojoConverter.convertToDataGroup(standort3, DtaRaum.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRauReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putRauResp);

            req.getPKeyZeile(0).copyFrom(dtaRau.pKey);
            req.getDataZeile(0).copyFrom(dtaRau.data);

            // Level three has no children flag and always sends IDEL.
            anfragen3(user.getUserid(), "RAUPUT", "IDEL", req, resp);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
        return true;
    }

    @Override
    @Cacheable
    public Boolean hasStandorte2(User user, Standort1 standort1, boolean extended) throws ServiceException {
        // The probe is a Standort2 carrying only the parent's Mandant, Buckr and Standort1 name,
        // and it is counted through the shorter key SKEY_MANDANT_BUCKR_S1. For example, a count of
        // 2 yields true and a count of 0 yields false.
        Standort2 search = new Standort2();
        search.setMandant(standort1.getMandant());
        search.setBuckr(standort1.getBuckr());
        search.setStandort1(standort1.getStandort1());
        return countPojos(search, "SKEY_MANDANT_BUCKR_S1", extended) > 0;
    }

    @Override
    @Cacheable
    public Boolean hasStandorte3(User user, Standort2 standort2, boolean extended) throws ServiceException {
        // Same as hasStandorte2 one level down: the probe holds both parent names and is counted
        // through the S1_S2 key.
        Standort3 search = new Standort3();
        search.setMandant(standort2.getMandant());
        search.setBuckr(standort2.getBuckr());
        search.setStandort1(standort2.getStandort1());
        search.setStandort2(standort2.getStandort2());
        return countPojos(search, "SKEY_MANDANT_BUCKR_S1_S2", extended) > 0;
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public Integer getStandortCount(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        // All three classes go to a single countPojos call for the Buchungskreis.
        return countPojos(buckr, Standort1.class, Standort2.class, Standort3.class);
    }

    @Override
    @Cacheable
    public Boolean hasStandortInfoDefs(User user, Buchungskreis buckr) throws ServiceException {
        // serviceProvider supplies the table service. All three level keys are checked in one
        // call.
        return serviceProvider.getTabellenService().hasInfoDefs(user, buckr, GEB_X, ETA_X, RAU_X);
    }

    @Override
    @Cacheable
    public List<Tabelle> getAllStandortInfos(User user, Buchungskreis buckr, boolean extended) throws ServiceException {
        return serviceProvider.getTabellenService().getAllInfos(user, buckr, extended, GEB_X, ETA_X, RAU_X);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public Integer getStandorteCount(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        // Uses the same call and arguments as getStandortCount.
        return countPojos(buckr, Standort1.class, Standort2.class, Standort3.class);
    }

    @Override
    @Cacheable
    public Integer getStandort1Count(User user, Buchungskreis buckr) throws ServiceException {
        // Only Standort1 rows of the Buchungskreis are counted.
        return countPojos(buckr, Standort1.class);
    }

    @Override
    @Cacheable
    public Integer getStandort2Count(User user, Buchungskreis buckr, Standort1 standort1) throws ServiceException {
        // The search is scoped by the Mandant and Buckr of standort1; the buckr argument does not
        // enter it. Unlike hasStandorte2, the extended flag is fixed to false here.
        Standort2 search = new Standort2();
        search.setMandant(standort1.getMandant());
        search.setBuckr(standort1.getBuckr());
        search.setStandort1(standort1.getStandort1());
        return countPojos(search, "SKEY_MANDANT_BUCKR_S1", false);
    }

    @Override
    @Cacheable
    public Integer getStandort3Count(User user, Buchungskreis buckr, Standort2 standort2) throws ServiceException {
        // Scoped by the fields of standort2, with extended fixed to false, as in
        // getStandort2Count.
        Standort3 search = new Standort3();
        search.setMandant(standort2.getMandant());
        search.setBuckr(standort2.getBuckr());
        search.setStandort1(standort2.getStandort1());
        search.setStandort2(standort2.getStandort2());
        return countPojos(search, "SKEY_MANDANT_BUCKR_S1_S2", false);
    }
}
