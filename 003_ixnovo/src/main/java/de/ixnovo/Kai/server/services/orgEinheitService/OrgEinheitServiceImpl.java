/*
 * Reads and writes organisational units and their Bereiche for a Buchungskreis. List reads load
 * every record through the base-class helpers and then keep only those matching the user's
 * permission entries, where '%' is a wildcard. Writes follow one of two paths. The save and delete
 * methods pass a put request with an operation code to anfragen3. The insert, update and
 * three-argument delete methods validate the unit, write it with SQLHelper and then call
 * incOldKaiCache. Every writing method clears the whole ORGEINHEITEN cache, so cached reads and
 * permission checks are recomputed on their next call.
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
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "ORGEINHEITEN")
public class OrgEinheitServiceImpl extends AbstractKaiServiceImpl implements OrgEinheitService {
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

    @Override
    @Cacheable
    @WebCacheMethod
    public List<OrgEinheit> getAllOrgeinheiten(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        // A null permission means the user has no access to this Buchungskreis at all, so the
        // method throws rather than returning an empty list.
        Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);
        if (perm == null) {
            throw new ServiceException("Benutzer "+user.getUserid()+" hat keine Berechtigung für Buchungskreis "+buckr.getMandant()+"/"+buckr.getBuckr());
        }

        List<OrgEinheit> result = getAllPojos(buckr, OrgEinheit.class, extended);

        // OE nach Benutzerberechtigung filtern
        List<Pattern> oePatternList = new ArrayList<>();
        // Each permission entry becomes an anchored, case-insensitive pattern, with '%' turned
        // into '.*'. For example, "10%" becomes (?i)^10.*$, which matches "100" and "10a" but not
        // "210". Null or blank entries are skipped.
        for (String oe : perm.getOeList()) {
            if (oe!=null && !oe.isBlank())
                oePatternList.add(Pattern.compile("(?i)^"+oe.replaceAll("%", ".*")+"$"));
        }
        // If no usable entry remains, nothing is filtered and every loaded unit is returned.
        if (!oePatternList.isEmpty()) {
            result = result.stream().filter(v -> {
                for (Pattern oe : oePatternList) {
                    // matches() must cover the whole unit code, so a match inside the code is not
                    // enough.
                    if (oe.matcher(v.getOrgeinheit()).matches())
                        return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        return result;
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<Bereich> getAllBereiche(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);
        if (perm == null) {
            throw new ServiceException("Benutzer "+user.getUserid()+" hat keine Berechtigung für Buchungskreis "+buckr.getMandant()+"/"+buckr.getBuckr());
        }

        List<Bereich> result = getAllPojos(buckr, Bereich.class, extended);

        // OE and Bereich permissions are paired by index, so beList must be at least as long as
        // oeList. Each pair holds the OE pattern in slot 0 and an optional Bereich pattern in slot
        // 1.
        List<Pattern[]> oeBePatternList = new ArrayList<>();
        String[] oeList = perm.getOeList();
        String[] beList = perm.getBeList();
        for (int i=0; i<oeList.length; i++) {
            String oe = oeList[i];
            if (oe!=null && !oe.isBlank()) {
                Pattern[] p = {Pattern.compile("(?i)^"+oe.replaceAll("%", ".*")+"$"), null};
                oeBePatternList.add(p);
                String be = beList[i];
                if (be!=null && !be.isBlank()) {
                    // Unlike the OE pattern, this pattern has no (?i) flag, so "X%" matches "X2"
                    // but not "x2". A null slot 1 means any Bereich under that OE is allowed.
                    p[1] = Pattern.compile("^"+be.replaceAll("%", ".*")+"$");   // Bereich case sensitiv!
                }
            }
        }

        // OE nach Benutzerberechtigung filtern
        if (!oeBePatternList.isEmpty()) {
            // A Bereich is kept if any pair matches: its OE must match slot 0, and slot 1 must be
            // null or match the Bereich. For example, with pairs ("A%", none) and ("B1", "X%"),
            // A7/Z and B1/X3 are kept and B1/Y3 is dropped.
            result = result.stream().filter(v -> {
                for (int i=0; i<oeBePatternList.size(); ++i) {
                    Pattern[] oeBePattern = oeBePatternList.get(i);
                    if (oeBePattern[0].matcher(v.getOrgeinheit()).matches())
                        if (oeBePattern[1]==null || oeBePattern[1].matcher(v.getBereich()).matches())
                            return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        return result;
    }

    @Override
    @Cacheable
    public OrgEinheit getOrgeinheit(User user, Buchungskreis buckr, String orgEinheit) throws ServiceException {
        // A search object is filled with the natural key (Mandant, Buchungskreis, OE code) and
        // looked up through the named search key, not by id.
        OrgEinheit search = new OrgEinheit();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setOrgeinheit(orgEinheit);

        return getPojoByName(search, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
    }

    @Override
    @Cacheable
    public Bereich getBereich(User user, Buchungskreis buckr, String orgEinheit, String bereich) throws ServiceException {
        Bereich search = new Bereich();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setOrgeinheit(orgEinheit);
        search.setBereich(bereich);

        // The key is the same as in getOrgeinheit plus the Bereich code, looked up through the
        // four-part search key.
        return getPojoByName(search, "SKEY_MANDANT_BUCKR_OE_BE");
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public OrgEinheit saveOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException {
        try {
            // The pojo is converted to its data group, and that group's key and data are copied
            // into row 0 of the put request.
            DtaOrgEinheit dtaOrgEinheit = PojoConverter.convertToDataGroup(orgEinheit, DtaOrgEinheit.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putOrgReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putOrgResp);
            req.getPKeyZeile(0).copyFrom(dtaOrgEinheit.pKey);
            req.getDataZeile(0).copyFrom(dtaOrgEinheit.data);
            // A null id selects IWRT (new record); any id selects IUPD (update).
            anfragen3(user.getUserid(), "ORGPUT", orgEinheit.getId()==null ? "IWRT":"IUPD", req, resp);
            if (orgEinheit.getId()==null) {
                // A new record is read back by its natural key, so the caller gets the stored row.
                // An update instead merges the response data into the object passed in.
                return SQLHelper.selectSearchKey(getSql(), orgEinheit, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
            } else {
                return PojoConverter.convertToPojo(resp.data, orgEinheit);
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
    public Bereich saveBereich(User user, Bereich bereich) throws ServiceException {
        try {
            DtaBereich dtaBereich = PojoConverter.convertToDataGroup(bereich, DtaBereich.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBereichResp);
            req.getPKeyZeile(0).copyFrom(dtaBereich.pKey);
            req.getDataZeile(0).copyFrom(dtaBereich.data);
            // Same flow as saveOrgeinheit, using the BERPUT request and the four-part OE/Bereich
            // key to read back new records.
            anfragen3(user.getUserid(), "BERPUT", bereich.getId()==null ? "IWRT":"IUPD", req, resp);

            if (bereich.getId()==null) {
                return SQLHelper.selectSearchKey(getSql(), bereich, "SKEY_MANDANT_BUCKR_OE_BE");
            } else {
                return PojoConverter.convertToPojo(resp.data, bereich);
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
    public Boolean deleteOrgeinheit(User user, OrgEinheit orgEinheit, boolean includeChildren) throws ServiceException {
        try {
            DtaOrgEinheit dtaOrgEinheit = PojoConverter.convertToDataGroup(orgEinheit, DtaOrgEinheit.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putOrgReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putOrgResp);
            req.getPKeyZeile(0).copyFrom(dtaOrgEinheit.pKey);
            req.getDataZeile(0).copyFrom(dtaOrgEinheit.data);
            // ADEL is sent when includeChildren is true, which the interface describes as deleting
            // the Bereiche as well; otherwise IDEL is sent. The result is always true; a failure
            // shows up only as an exception.
            anfragen3(user.getUserid(), "ORGPUT", includeChildren ? "ADEL":"IDEL", req, resp);

            return true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteBereich(User user, Bereich bereich) throws ServiceException {
        try {
            DtaBereich dtaBereich = PojoConverter.convertToDataGroup(bereich, DtaBereich.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBereichResp);
            req.getPKeyZeile(0).copyFrom(dtaBereich.pKey);
            req.getDataZeile(0).copyFrom(dtaBereich.data);
            // A Bereich has no children, so IDEL is always sent.
            anfragen3(user.getUserid(), "BERPUT", "IDEL", req, resp);

            return true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Cacheable
    public boolean hasBereiche(User user, OrgEinheit orgEinheit, boolean extended) throws ServiceException {
        Bereich search = new Bereich();
        search.setMandant(orgEinheit.getMandant());
        search.setBuckr(orgEinheit.getBuckr());
        search.setOrgeinheit(orgEinheit.getOrgeinheit());
        // Counts the Bereiche that share the unit's Mandant, Buchungskreis and OE code; any count
        // above zero gives true.
        return countPojos(search, "SKEY_MANDANT_BUCKR_OE", extended)>0;
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public Integer getOrgeinheitCount(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        // Counts all units of the Buchungskreis without the permission filter used by
        // getAllOrgeinheiten.
        return countPojos(buckr, OrgEinheit.class);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public boolean checkOrgeinheitBereichBerechtigung(
            User user, @WebCacheParam Buchungskreis buckr,
            String orgeinheit, String bereich) throws ServiceException {
        // result starts as true, so a null or blank OE is allowed without looking up permissions.
        boolean result = true;

        if (orgeinheit!=null && !orgeinheit.isBlank()) {
            Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);
            if (perm==null) {
                throw new ServiceException("Benutzer "+user.getUserid()+" hat keine Berechtigung für Buchungskreis "+buckr.getMandant()+"/"+buckr.getBuckr());
            }

            String[] oeList = perm.getOeList();
            String[] beList = perm.getBeList();
            // The loop returns true at the first entry whose OE matches and whose Bereich is blank
            // or matches case-sensitively. Any other non-blank entry sets result to false, so the
            // loop ends false unless every entry was blank. For example, with oe ["A%","B1"] and
            // be ["","X%"], "b1"/"X2" gives true and "b1"/"x2" gives false.
            for (int i=0; i<oeList.length; i++ ) {
                String oe = oeList[i];
                if (oe != null && !oe.isBlank()) {
                    if (orgeinheit.matches("(?i)^"+oe.replaceAll("%", ".*")+"$")) {
                        String be = beList[i];
                        if (be == null || be.isBlank())
                            return true;
                        result = bereich.matches("^"+be.replaceAll("%", ".*")+"$");    // Bereich case sensitiv!
                        if (result)
                            return true;
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "ORGEINHEITEN", allEntries = true)
    public OrgEinheit insertOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException {
        // Validation runs before anything is written. The object inserted and returned is the
        // result of createPojoClone, not the argument itself.
        validateOrgeinheit(orgEinheit, ValidateMode.INSERT);
        orgEinheit = PojoHelper.createPojoClone(orgEinheit);
        SQLHelper.insert(getSql(), orgEinheit);

        // incOldKaiCache runs only after the SQL write has not thrown. It receives the user id,
        // the Mandant and the ORGEINHEITEN cache name; update and delete end the same way.
        incOldKaiCache(user.getUserid(), orgEinheit.getMandant(), Application.ORGEINHEITEN_CACHENAME);
        return orgEinheit;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "ORGEINHEITEN", allEntries = true)
    public OrgEinheit updateOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException {
        validateOrgeinheit(orgEinheit, ValidateMode.UPDATE);

        orgEinheit = PojoHelper.createPojoClone(orgEinheit);
        // The row is found by its natural key, not by id, so the Mandant, Buchungskreis and OE
        // code must identify an existing row.
        SQLHelper.updateSearchKey(getSql(), orgEinheit, "SKEY_MANDANT_BUCKR_ORGEINHEIT");

        incOldKaiCache(user.getUserid(), orgEinheit.getMandant(), Application.ORGEINHEITEN_CACHENAME);
        return orgEinheit;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "ORGEINHEITEN", allEntries = true)
    public void deleteOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException {
        // Deletion is refused while Bereiche or Inventar still refer to the unit. Bereiche are
        // checked first, so with both present only the Bereich message appears.
        validateOrgeinheit(orgEinheit, ValidateMode.DELETE);

        Bereich bereich = new Bereich();
        bereich.setMandant(orgEinheit.getMandant());
        bereich.setBuckr(orgEinheit.getBuckr());
        bereich.setOrgeinheit(orgEinheit.getOrgeinheit());
        int bereichCount = SQLHelper.countSearchKey(getSql(), bereich, "SKEY_MANDANT_BUCKR_OE");
        if (bereichCount>0) {
            // The Buchungskreis parameters provide the user-facing names for unit and Bereich.
            // They are loaded only when an error message is needed.
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, orgEinheit.getMandant(), orgEinheit.getBuckr());
            Buchungskreis buckrParam = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
            // A count of 1 uses the singular wording; any larger count is written into the plural
            // message, e.g. 3 gives "existieren noch 3" followed by the plural Bereich label.
            if (bereichCount==1)
                throw new ServiceException("Für "+buckrParam.getBezeichnungorgeinheit()+" "+bereich.getOrgeinheit()+" existiert noch ein "+buckrParam.getBezeichnungbereich()+".");

            throw new ServiceException(
                    "Für "+buckrParam.getBezeichnungorgeinheit()+" "+bereich.getOrgeinheit()+" existieren noch "+bereichCount+" "+buckrParam.getBezeichnungbereiche()+".");
        }

        Inventar inventar = new Inventar();
        inventar.setMandant(orgEinheit.getMandant());
        inventar.setBuckr(orgEinheit.getBuckr());
        inventar.setOrgeinheit(orgEinheit.getOrgeinheit());
        // Inventar is counted by the same Mandant, Buchungskreis and OE key, and the messages
        // again switch between one item and several.
        int inventarCount = SQLHelper.countSearchKey(getSql(), inventar, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
        if (inventarCount>0) {
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, orgEinheit.getMandant(), orgEinheit.getBuckr());
            Buchungskreis buckrParam = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
            if (inventarCount==1)
                throw new ServiceException("Für "+buckrParam.getBezeichnungorgeinheit()+" "+bereich.getOrgeinheit()+" existiert noch ein Inventar.");

            throw new ServiceException(
                    "Für "+buckrParam.getBezeichnungorgeinheit()+" "+bereich.getOrgeinheit()+" existieren noch "+inventarCount+" Inventare.");
        }

        orgEinheit = PojoHelper.createPojoClone(orgEinheit);
        // The row is deleted by natural key only after both counts were zero.
        SQLHelper.deleteSearchKey(getSql(), orgEinheit, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
        incOldKaiCache(user.getUserid(), orgEinheit.getMandant(), Application.ORGEINHEITEN_CACHENAME);
    }

    /**
     * Mandant, Buchungskreis and OE code are required in every mode; Bezeichnung is required
     * except for DELETE. isEmpty() is used, so a whitespace-only value passes. The second argument
     * names the field that failed.
     */
    private void validateOrgeinheit(OrgEinheit orgEinheit, ValidateMode mode) throws ServiceException {
        if (orgEinheit.getMandant()==null || orgEinheit.getMandant().isEmpty())
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if (orgEinheit.getBuckr()==null || orgEinheit.getBuckr().isEmpty())
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        if (orgEinheit.getOrgeinheit()==null || orgEinheit.getOrgeinheit().isEmpty())
            throw new ServiceValidationException("OrgEinheit erforderlich.", "orgeinheit");
        if (mode!= ValidateMode.DELETE) {
            if (orgEinheit.getBezeichnung() == null || orgEinheit.getBezeichnung().isEmpty())
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
        }
    }

    @Override
    @Cacheable
    public boolean hasOrgeinheitInfoDefs(User user, Buchungskreis buckr) throws ServiceException {
        // The two info-table identifiers are passed to the Tabellen service, which decides whether
        // definitions exist for this Buchungskreis.
        return serviceProvider.getTabellenService().hasInfoDefs(user, buckr, ORGEINH_X, UEINH_X);
    }

    @Override
    @Cacheable
    public List<Tabelle> getAllOrgeinheitInfos(User user, Buchungskreis buckr, boolean extended) throws ServiceException {
        // Same identifiers as hasOrgeinheitInfoDefs, passed through with the extended flag.
        return serviceProvider.getTabellenService().getAllInfos(user, buckr, extended, ORGEINH_X, UEINH_X);
    }

    @Override
    public boolean checkOrgeinheitBereichBerechtigung(User user, Buchungskreis buckr, String orgeinheit, String bereich, boolean throwException) throws ServiceException {
        // The call goes through serviceProvider rather than this, because a direct self-call would
        // bypass Spring's proxy and with it the @Cacheable on the four-argument method.
        boolean result = serviceProvider.getOrgEinheitService().checkOrgeinheitBereichBerechtigung(user, buckr, orgeinheit, bereich);
        if (!result && throwException) {
            // The error names the unit and, only if a Bereich was given, the Bereich too, using
            // the Buchungskreis labels. It marks both the orgeinheit and bereich fields.
            throw new ServiceValidationException("Keine Berechtigung für " + buckr.getBezeichnungorgeinheit() + " " + orgeinheit
                    + (bereich == null || bereich.isBlank() ? "" : " / " + buckr.getBezeichnungbereich() + " " + bereich) + ".", "orgeinheit", "bereich");
        }
        return result;
    }

    @Override
    @Cacheable
    public Integer getBereichCount(User user, Buchungskreis buckr, OrgEinheit orgEinheit) throws ServiceException {
        Bereich search = new Bereich();
        search.setMandant(orgEinheit.getMandant());
        search.setBuckr(orgEinheit.getBuckr());
        search.setOrgeinheit(orgEinheit.getOrgeinheit());
        // Unlike hasBereiche, extended is always false here.
        return countPojos(search, "SKEY_MANDANT_BUCKR_OE", false);
    }
}
