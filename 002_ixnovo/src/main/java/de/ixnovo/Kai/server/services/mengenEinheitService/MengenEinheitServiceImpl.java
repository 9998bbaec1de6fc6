/*
 * Implements MengenEinheitService on top of AbstractKaiServiceImpl, caching reads in the
 * MENGENEINHEITEN cache and clearing that whole cache on every save or delete. Reads go through
 * inherited generic helpers keyed by id, Buchungskreis or search key. Writes convert the pojo into
 * a DtaMengenEinheit, place its key and data into the first row of a put message and send it as
 * MENPUT through anfragen3, with IWRT, IUPD or IDEL as the operation. Failures other than
 * ServiceException are wrapped into a ServiceException built by B2Protocol.
 */
package de.ixnovo.Kai.server.services.mengenEinheitService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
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
@CacheConfig(cacheNames = {"MENGENEINHEITEN"})
public class MengenEinheitServiceImpl extends AbstractKaiServiceImpl implements MengenEinheitService {

    // With no explicit key, Spring's default key uses every argument, so entries are cached per
    // user and id pair.
    @Override
    @Cacheable
    public MengenEinheit getMengeneinheitById(User user, Long id) throws ServiceException {
        return getPojoById(id, MengenEinheit.class);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<MengenEinheit> getAllMengeneinheiten(User user, @WebCacheParam Buchungskreis buckr, boolean total) throws ServiceException {
        return getAllPojos(buckr, MengenEinheit.class, total);
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public MengenEinheit saveMengenEinheit(User user, MengenEinheit mengenEinheit) throws ServiceException {
        try {
            DtaMengenEinheit dtaMengenEinheit = PojoConverter.convertToDataGroup(mengenEinheit, DtaMengenEinheit.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putMenReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putMenResp);
            req.getPKeyZeile(0).copyFrom(dtaMengenEinheit.pKey);
            req.getDataZeile(0).copyFrom(dtaMengenEinheit.data);
            // A null id means the record is new, so IWRT is sent; otherwise IUPD updates the
            // existing row.
            anfragen3(user.getUserid(), "MENPUT", mengenEinheit.getId() == null ? "IWRT" : "IUPD", req, resp);
            if (mengenEinheit.getId() == null) {
                // A new record is read back by mandant, Buchungskreis and Einheit, so the caller
                // receives the persisted row rather than the input.
                return SQLHelper.selectSearchKey(getSql(), mengenEinheit, "SKEY_MANDANT_BUCKR_MENGENEINHEIT");
            } else {
                // For an update, the response data is converted back onto the passed pojo and
                // returned.
                return PojoConverter.convertToPojo(resp.data, mengenEinheit);
            }             
        } catch (ServiceException t) {
            // ServiceException is rethrown unchanged so the general handler below does not wrap it
            // a second time.
            throw t;
        } catch (Exception t) {
            throw new ServiceException(B2Protocol.getInstance().error(t));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public void deleteMengenEinheit(User user, MengenEinheit mengenEinheit) throws ServiceException {
        try {
            DtaMengenEinheit dtaMengenEinheit = PojoConverter.convertToDataGroup(mengenEinheit, DtaMengenEinheit.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putMenReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putMenResp);
            req.getPKeyZeile(0).copyFrom(dtaMengenEinheit.pKey);
            req.getDataZeile(0).copyFrom(dtaMengenEinheit.data);
            // Deletion sends the same key and data rows as a save; only the operation code
            // differs, here IDEL.
            anfragen3(user.getUserid(), "MENPUT", "IDEL", req, resp);
        } catch (ServiceException t) {
            throw t;
        } catch (Exception t) {
            throw new ServiceException(B2Protocol.getInstance().error(t));
        }
    }

    @Override
    @Cacheable
    public MengenEinheit getMengeneinheit(User user, Buchungskreis buckr, String einheit) throws ServiceException {
        // Builds a search prototype from the Buchungskreis's mandant and buckr plus the requested
        // Einheit code, matched by the same search key that saveMengenEinheit uses to reread new
        // rows.
        MengenEinheit search = new MengenEinheit();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setEinheit(einheit);
        return getPojoByName(search, "SKEY_MANDANT_BUCKR_MENGENEINHEIT");
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public Integer getMengenEinheitCount(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        return countPojos(buckr, MengenEinheit.class);
    }
}
