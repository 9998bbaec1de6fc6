/*
 * Implements OrgEinheitService over AbstractKaiServiceImpl, with reads cached in ORGEINHEITEN and
 * every write clearing that whole cache. Two write paths sit side by side. The save methods,
 * deleteBereich and the flagged deleteOrgeinheit convert the pojo to a data group and send an
 * ORGPUT or BERPUT put message through anfragen3. insertOrgeinheit, updateOrgeinheit and the
 * two-argument deleteOrgeinheit instead validate required fields, write through SQLHelper on
 * getSql, and then call incOldKaiCache. That delete first refuses while Bereiche or Inventar rows
 * still reference the OrgEinheit, asking MandantenService for the labels used in its message.
 */
package de.ixnovo.Kai.server.services.orgEinheitService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.PojoHelper;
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
@CacheConfig(cacheNames = {"ORGEINHEITEN"})
public class OrgEinheitServiceImpl extends AbstractKaiServiceImpl implements OrgEinheitService {

    // Spring's default cache key covers every argument, so entries are cached per user and id.
    @Override
    @Cacheable
    public OrgEinheit getOrgeinheitById(User user, Long id) throws ServiceException {
        return getPojoById(id, OrgEinheit.class);
    }

    @Override
    @Cacheable
    public Bereich getBereichById(User user, Long id) throws ServiceException {
        return getPojoById(id, Bereich.class);
    }
    
    // Both list methods go through the inherited getAllPojos with the Buchungskreis and total
    // flag, differing only in the pojo class.
    @Override
    @Cacheable
    @WebCacheMethod
    public List<OrgEinheit> getAllOrgeinheiten(User user, @WebCacheParam Buchungskreis param, boolean total) throws ServiceException {
        return getAllPojos(param, OrgEinheit.class, total);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<Bereich> getAllBereiche(User user, @WebCacheParam Buchungskreis param, boolean total) throws ServiceException {
        return getAllPojos(param, Bereich.class, total);
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public OrgEinheit saveOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException {
        try {
            DtaOrgEinheit dtaOrgEinheit = PojoConverter.convertToDataGroup(orgEinheit, DtaOrgEinheit.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putOrgReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putOrgResp);
            req.getPKeyZeile(0).copyFrom(dtaOrgEinheit.pKey);
            req.getDataZeile(0).copyFrom(dtaOrgEinheit.data);
            // Sends ORGPUT with IWRT for a new record (null id) and IUPD otherwise; saveBereich
            // below follows the same pattern with BERPUT.
            anfragen3(user.getUserid(), "ORGPUT", orgEinheit.getId() == null ? "IWRT" : "IUPD", req, resp);
            if (orgEinheit.getId() == null) {
                // A new OrgEinheit is reread by its mandant, Buchungskreis and OrgEinheit search
                // key so the caller receives the stored row; an update instead converts the
                // response data onto the passed object.
                return (OrgEinheit) SQLHelper.selectSearchKey(getSql(), orgEinheit, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
            } else {
                return PojoConverter.convertToPojo(resp.data, orgEinheit);
            }             
        } catch (ServiceException t) {
            // Rethrown as is so only non-service exceptions get wrapped through B2Protocol.
            throw t;
        } catch (Exception t) {
            throw new ServiceException(B2Protocol.getInstance().error(t));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Bereich saveBereich(User user, Bereich bereich) throws ServiceException {
        try {
            DtaBereich dtaBereich = PojoConverter.convertToDataGroup(bereich, DtaBereich.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBereichResp);
            req.getPKeyZeile(0).copyFrom(dtaBereich.pKey);
            req.getDataZeile(0).copyFrom(dtaBereich.data);
            anfragen3(user.getUserid(), "BERPUT", bereich.getId() == null ? "IWRT" : "IUPD", req, resp);
            if (bereich.getId() == null) {
                // New Bereiche are reread under the search key SKEY_MANDANT_BUCKR_OE_BE.
                return (Bereich) SQLHelper.selectSearchKey(getSql(), bereich, "SKEY_MANDANT_BUCKR_OE_BE");
            } else {
                return PojoConverter.convertToPojo(resp.data, bereich);
            }             
        } catch (ServiceException t) {
            throw t;
        } catch (Exception t) {
            throw new ServiceException(B2Protocol.getInstance().error(t));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public void deleteOrgeinheit(User user, OrgEinheit orgEinheit, boolean alles) throws ServiceException {
        try {
            DtaOrgEinheit dtaOrgEinheit = PojoConverter.convertToDataGroup(orgEinheit, DtaOrgEinheit.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putOrgReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putOrgResp);
            req.getPKeyZeile(0).copyFrom(dtaOrgEinheit.pKey);
            req.getDataZeile(0).copyFrom(dtaOrgEinheit.data);
            // The third argument only switches the operation code from IDEL to ADEL; the key and
            // data rows are the same either way.
            anfragen3(user.getUserid(), "ORGPUT", alles ? "ADEL" : "IDEL", req, resp);
        } catch (ServiceException t) {
            throw t;
        } catch (Exception t) {
            throw new ServiceException(B2Protocol.getInstance().error(t));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public void deleteBereich(User user, Bereich bereich) throws ServiceException {
        try {
            DtaBereich dtaBereich = PojoConverter.convertToDataGroup(bereich, DtaBereich.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBereichResp);
            req.getPKeyZeile(0).copyFrom(dtaBereich.pKey);
            req.getDataZeile(0).copyFrom(dtaBereich.data);
            // Bereich deletion has no flag and always sends IDEL.
            anfragen3(user.getUserid(), "BERPUT", "IDEL", req, resp);
        } catch (ServiceException t) {
            throw t;
        } catch (Exception t) {
            throw new ServiceException(B2Protocol.getInstance().error(t));
        }
    }

    @Override
    @Cacheable
    public boolean hasBereiche(User user, OrgEinheit orgEinheit, boolean total) throws ServiceException {
        // Counts Bereiche matching mandant, buckr and orgeinheit; the third argument is passed on
        // as the total flag of countPojos, and any count above zero yields true.
        Bereich search = new Bereich();
        search.setMandant(orgEinheit.getMandant());
        search.setBuckr(orgEinheit.getBuckr());
        search.setOrgeinheit(orgEinheit.getOrgeinheit());        
        return countPojos(search, "SKEY_MANDANT_BUCKR_OE", total).intValue() > 0;
    }
        
    @Override
    @Transactional
    @CacheEvict(cacheNames = "ORGEINHEITEN", allEntries = true)
    public OrgEinheit insertOrgeinheit(User user, OrgEinheit orgeinheit) throws ServiceException {
        // Validation runs first, so a missing field throws ServiceValidationException before
        // anything is written.
        validateOrgeinheit(orgeinheit, ValidateMode.INSERT);
        // The insert works on the instance returned by createPojoClone, and that instance, not the
        // argument, is what the method returns.
        orgeinheit = (OrgEinheit)PojoHelper.createPojoClone(orgeinheit);
        SQLHelper.insert(getSql(), orgeinheit);
        
        // After the SQL write, incOldKaiCache is called with the user, the mandant and
        // ORGEINHEITEN_CACHENAME; insert, update and delete all do this as their last step.
        incOldKaiCache(user.getUserid(), orgeinheit.getMandant(), Application.ORGEINHEITEN_CACHENAME);
        return orgeinheit;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "ORGEINHEITEN", allEntries = true)
    public OrgEinheit updateOrgeinheit(User user, OrgEinheit orgeinheit) throws ServiceException {
        // UPDATE mode applies the same four required-field checks as INSERT; the row is matched by
        // mandant, Buchungskreis and OrgEinheit, not by id.
        validateOrgeinheit(orgeinheit, ValidateMode.UPDATE);
        orgeinheit = (OrgEinheit)PojoHelper.createPojoClone(orgeinheit);
        SQLHelper.updateSearchKey(getSql(), orgeinheit, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
        
        incOldKaiCache(user.getUserid(), orgeinheit.getMandant(), Application.ORGEINHEITEN_CACHENAME);
        return orgeinheit;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "ORGEINHEITEN", allEntries = true)
    public void deleteOrgeinheit(User user, OrgEinheit orgeinheit) throws ServiceException {
        // DELETE mode skips the Bezeichnung check, so a record carrying only the key fields can be
        // deleted.
        validateOrgeinheit(orgeinheit, ValidateMode.DELETE);
        Bereich brb = new Bereich();
        brb.setMandant(orgeinheit.getMandant());
        brb.setBuckr(orgeinheit.getBuckr());
        brb.setOrgeinheit(orgeinheit.getOrgeinheit());
        // Bereiche referencing this OrgEinheit block the delete; they are counted by the same
        // search key that hasBereiche uses.
        int cntBereich = SQLHelper.countSearchKey(getSql(), brb, "SKEY_MANDANT_BUCKR_OE");
        if (cntBereich > 0) {
            // The Buchungskreis and its parameters are loaded only to build the error text from
            // the configured OrgEinheit and Bereich labels.
            Buchungskreis buckr = getServiceProvider().getMandantenService().getBuchungskreis(user, orgeinheit.getMandant(), orgeinheit.getBuckr());
            buckr = getServiceProvider().getMandantenService().getBuchungskreisParams(user, buckr);
            // Example: with 3 Bereiche the message reads "Für <label> <code> existieren noch 3
            // <plural label>.", while exactly 1 uses the singular label and "ein".
            if (cntBereich == 1) {
                throw new ServiceException("Für " + buckr.getBezeichnungorgeinheit() + " " + brb.getOrgeinheit() + " existiert noch ein " + buckr.getBezeichnungbereich() + ".");
            } else {
                throw new ServiceException("Für " + buckr.getBezeichnungorgeinheit() + " " + brb.getOrgeinheit() + " existieren noch "+cntBereich+" " + buckr.getBezeichnungbereiche() + ".");
            }                
        } else {
            // Reached only when no Bereich exists; Inventar rows with the same mandant,
            // Buchungskreis and OrgEinheit then block the delete in the same way, with fixed
            // Inventar wording.
            Inventar inventar = new Inventar();
            inventar.setMandant(orgeinheit.getMandant());
            inventar.setBuckr(orgeinheit.getBuckr());
            inventar.setOrgeinheit(orgeinheit.getOrgeinheit());
            int cntInventar =  SQLHelper.countSearchKey(getSql(), inventar, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
            if (cntInventar > 0) {
                Buchungskreis buckr = getServiceProvider().getMandantenService().getBuchungskreis(user, orgeinheit.getMandant(), orgeinheit.getBuckr());
                buckr= getServiceProvider().getMandantenService().getBuchungskreisParams(user, buckr);
                if (cntInventar == 1) {
                    throw new ServiceException("Für " + buckr.getBezeichnungorgeinheit() + " " + brb.getOrgeinheit() + " existiert noch ein Inventar.");
                } else {
                    throw new ServiceException("Für " + buckr.getBezeichnungorgeinheit() + " " + brb.getOrgeinheit() + " existieren noch "+cntInventar+" Inventare.");
                }                
            }
        }
        
        // Both counts were zero, so the row is removed by its mandant, Buchungskreis and
        // OrgEinheit key.
        orgeinheit = (OrgEinheit)PojoHelper.createPojoClone(orgeinheit);
        SQLHelper.deleteSearchKey(getSql(), orgeinheit, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
        incOldKaiCache(user.getUserid(), orgeinheit.getMandant(), Application.ORGEINHEITEN_CACHENAME);
    }

    // Checks run in the order mandant, buckr, orgeinheit, bezeichnung, and the first failure
    // throws with its message and field name. Null and empty strings fail; a whitespace-only value
    // passes because only isEmpty is tested.
    private void validateOrgeinheit(OrgEinheit orgeinheit, ValidateMode mode) throws ServiceException {
        if (orgeinheit.getMandant() == null || orgeinheit.getMandant().isEmpty()) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }
        if (orgeinheit.getBuckr() == null || orgeinheit.getBuckr().isEmpty()) {
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        }
        if (orgeinheit.getOrgeinheit() == null || orgeinheit.getOrgeinheit().isEmpty()) {
            throw new ServiceValidationException("OrgEinheit erforderlich.", "orgeinheit");
        }
        if (mode != ValidateMode.DELETE && (orgeinheit.getBezeichnung() == null || orgeinheit.getBezeichnung().isEmpty())) {
            throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
        }
    }
}
