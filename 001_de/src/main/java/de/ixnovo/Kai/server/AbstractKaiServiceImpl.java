/*
 * Provides the Spring-injected base for Kai services, holding the ServiceProvider and KaiSQLBean
 * and offering helpers that read, list and count POJOs through SQLHelper on the connection
 * returned by getSql(). The MaBu helpers use two levels: rows stored under buckr "0000" serve as
 * the mandant-wide setting, and rows for a specific buckr override it or are added to it.
 * anfragen3 writes an application id, a prefix and a request body into one buffer, sends it
 * compressed through the IpLen10 service, then reads the reply prefix and optional body back in
 * the same order. incOldKaiCache is one such request, and getBuckr resolves a buckr through the
 * mandanten service.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.exception.IpLen10Exception;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Id;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.DtaApplID;
import de.ixnovo.halloServer.messages.MsgPrefix3;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.server.AbstractService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractKaiServiceImpl implements AbstractService<KaiSQLBean> {

    @Autowired
    protected ServiceProvider serviceProvider;

    @Autowired
    private KaiSQLBean sqlBean;

    public AbstractKaiServiceImpl() {}

    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public void setSqlBean(KaiSQLBean sqlBean) {
        this.sqlBean = sqlBean;
    }

    @Override
    public KaiSQLBean getSqlBean() {
        return sqlBean;
    }

    /**
     * Fetches the AbstractSql from the bean on each call, and every helper below calls it again
     * for each query.
     */
    protected AbstractSql getSql() throws DatabaseException {
        return sqlBean.get();
    }

    /**
     * Creates an empty instance through its no-argument constructor and sets only the id, so
     * SQLHelper.select searches by id alone. Any reflection failure becomes an unchecked
     * RuntimeException, so T must have a reachable no-argument constructor.
     */
    protected <T extends Id> T getPojoById(Long id, Class<T> clazz) throws DatabaseException {
        try {
            T pojo = clazz.getDeclaredConstructor().newInstance();
            pojo.setId(id);
            return SQLHelper.select(getSql(), pojo);
        } catch (
                InstantiationException | IllegalAccessException | IllegalArgumentException |
                InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * liest Objekt mittels Suchschlüssel besonderer Situationen.
     * Ist im Objekt als Buchungskreis nicht "0000" gesetzt, so wird zunächst nach diesem Objekt gesucht. Ist nichts gefunden,
     * so wird nochmal nach Mandant + "0000" gesucht.
     * Auf diese Weise können Einstellungen global auf Mandantenebene oder überschreibend auf Buchungskreisebene konfiguriert sein.
     *
     * @param search
     *            Suchwerte (insbesondere Mandant und BUCKR)
     * @param sKey
     *            Suchkey
     * @return das Objekt bzw. null, wenn keines gefunden ist
     * @throws DatabaseException
     */
    protected <T extends MaBu> T getPojoByName(T search, String sKey) throws DatabaseException {
        // The first query uses the buckr exactly as the caller set it.
        T result = SQLHelper.selectSearchKey(getSql(), search, sKey);
        // noch nichts gefunden und nicht schon nach Allgemeingültigem gesucht?
        if( result == null && !(search.getBuckr().equals("0000")) ) {
            // The caller's search object is changed in place, so after a fallback it carries buckr
            // "0000".
            search.setBuckr("0000");
            result = SQLHelper.selectSearchKey(getSql(), search, sKey);
        }
        return result;
    }

    /**
     * liest alle Objekte mit der Spezialbehandung für BUCKR=0000
     *
     * @param buckr
     *            der BUCKR
     * @param clazz
     *            der POJO Typ
     * @return Liste der gelesenen POJOs
     * @throws DatabaseException
     */
    protected <T extends MaBu> List<T> getAllPojos(Buchungskreis buckr, Class<T> clazz, boolean extended) throws DatabaseException {
        try {
            List<T> result = new ArrayList<T>();
            // One search instance is reused, and its buckr is reassigned before each query.
            T search = clazz.getDeclaredConstructor().newInstance();
            search.setMandant(buckr.getMandant());
            if(buckr.getBuckr().equals("0000")) {
                // es wird nur nach 0000 selects gesucht
                search.setBuckr("0000");
                // For buckr "0000", extended switches the search key from SKEY_MANDANT_BUCKR to
                // SKEY_MANDANT, and only one query runs.
                result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, extended ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));
            } else {
                if(extended) {
                    search.setBuckr("0000");
                    result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR"));
                }
                search.setBuckr(buckr.getBuckr());
                result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR"));
            }
            return result;
        } catch (
                InstantiationException | IllegalAccessException | IllegalArgumentException |
                InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null searchKey counts every row of the POJO class and ignores extended. Otherwise, for a
     * buckr other than "0000" with extended set, the "0000" count is added; for example, 3 rows
     * for "0100" plus 2 for "0000" gives 5.
     */
    protected <T extends MaBu> Integer countPojos(T search, String searchKey, boolean extended)
            throws DatabaseException {
        // Works on a clone so that setBuckr("0000") below does not change the caller's object.
        search = PojoHelper.createPojoClone(search);
        int result = 0;
        if (searchKey == null) {
            result = SQLHelper.count(getSql(), search.getClass());
        } else {
            if ("0000".equals(search.getBuckr())) {
                result = SQLHelper.countSearchKey(getSql(), search, extended ? "SKEY_MANDANT" : searchKey);
            } else {
                result = SQLHelper.countSearchKey(getSql(), search, searchKey);
                if (extended) {
                    search.setBuckr("0000");
                    result += SQLHelper.countSearchKey(getSql(), search, searchKey);
                }
            }
        }
        return result;
    }

    /**
     * Sums the counts over several POJO classes, choosing the search key from which fields are
     * filled. A null mandant counts the whole table, a mandant without buckr uses SKEY_MANDANT,
     * and both fields set use SKEY_MANDANT_BUCKR. Unlike the other helpers, reflection failures
     * here become a ServiceException.
     */
    protected Integer countPojos(MaBu mabu, Class<?>... classes) throws ServiceException {
        int result = 0;
        try {
            for (Class<?> clazz : classes) {
                MaBu pojo = (MaBu) clazz.getDeclaredConstructor().newInstance();
                // With a null mabu, mandant and buckr keep whatever the no-argument constructor
                // leaves in them.
                if (mabu != null) {
                    pojo.setMandant(mabu.getMandant());
                    pojo.setBuckr(mabu.getBuckr());
                }
                if (pojo.getMandant() == null) {
                    result += countPojos(pojo, null, false);
                } else {
                    if (pojo.getBuckr() == null) {
                        result += countPojos(pojo, "SKEY_MANDANT", false);
                    } else {
                        result += countPojos(pojo, "SKEY_MANDANT_BUCKR", false);
                    }
                }
            }
        } catch (
                InstantiationException | IllegalAccessException | IllegalArgumentException |
                InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new ServiceException(e);
        }
        return result;
    }

    /**
     * Cache im Old-Kai veraendern
     */
    protected void incOldKaiCache(String userid, String mandant, String cacheName) throws ServiceException {
        // Sends a cache-version request with tz "CACHE" and op "INC". The mandant goes into the
        // key's mandant field, and the cache name goes both into haushalt and into an extra
        // 255-character CACHENAME item. The response is filled but not returned, so a call only
        // fails or succeeds.
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
        ((DtaMandantPKey) req.pKey).mandant.fromExternalString(mandant);
        ((DtaMandantPKey) req.pKey).haushalt.fromExternalString(cacheName);
        B2DataElementStringItem cacheNameItem =  new B2DataElementStringItem(255);
        cacheNameItem.fromExternalString(cacheName);
        req.pKey.registerItem("CACHENAME",cacheNameItem);
        anfragen3(userid, "CACHE", "INC", req, resp);
    }

    protected void anfragen3(String userid, String tz, String op, B2DataGroupItem req, B2DataGroupItem resp)
            throws ServiceException {
        int retcode = 0;

        // zeug füllen
        B2ByteBuffer inBuf= new B2ByteBuffer(262144);
        // The application id, then the prefix, then the request body are written one after another
        // into the same 262144-byte buffer. The reply is read back in the same order.
        DtaApplID messageApplID= new DtaApplID();
        MsgPrefix3 messagePrefix= new MsgPrefix3();

        messageApplID.applID.fromExternalString("Kai");
        messageApplID.schreibDich(inBuf);
        messagePrefix.userID.fromExternalString(userid);
        messagePrefix.versionNumber.fromExternalString("03.00");
        messagePrefix.tranZustand.fromExternalString(tz);
        messagePrefix.opeCode.fromExternalString(op);
        messagePrefix.schreibDich(inBuf);
        req.schreibDich(inBuf);

        // The reply buffer has the same 262144-byte capacity, and the decompressed answer is
        // copied into it before parsing.
        B2ByteBuffer outBuf= new B2ByteBuffer(262144);
        // wir erwarten binäre Antwort
        outBuf.copyFrom(
                B2Utils.decompress(
                        serviceProvider.getIpLen10Service().converse(
                                B2Utils.compress(inBuf)))
        );

        messagePrefix.liesDich(outBuf);
        // The return code is parsed only after the prefix has been read, and non-numeric content
        // would raise NumberFormatException. A non-zero code throws IpLen10Exception with the
        // trimmed error text, but only after resp has already been filled.
        retcode= Integer.parseInt(messagePrefix.returnCode.getContent().trim());
        // The body is read only when bytes remain after the prefix, so a reply consisting only of
        // a prefix leaves resp untouched.
        if( resp != null && outBuf.position < outBuf.len ) {
            // nur lesen, wenn überhaupt Bytes für uns übrig sind
            resp.liesDich(outBuf);
        }
        // packet auswerten
        if( retcode != 0 )
            throw new IpLen10Exception(messagePrefix.fehlermeldung.toString().trim(), retcode);
    }

    /**
     * Liefert den mit der MB übergebenen Benutzer angemeldeten Buchungskreis.
     *
     * @param user
     *            der aktuell aus der Session ermittelte Benutzer
     * @param maBu
     *            der zum Benutzer gehörende Mandant und der Buchungskreis
     *
     * @return der Buchungskreis für das vom user aufgerufene Mandantenobjekt
     * @throws ServiceException
     *             wenn der Buchungskreis ungültig ist
     */
    protected Buchungskreis getBuckr(User user, MaBu maBu) throws ServiceException {
        // A null result from getBuchungskreis throws a ServiceException with a message such as
        // "Buchungskreis M-0100 ungültig.". Otherwise the object returned is the one from
        // getBuchungskreisParams, not the first lookup.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, maBu.getMandant(), maBu.getBuckr());
        if (buckr == null)
            throw new ServiceException("Buchungskreis " + maBu.getMandant() + "-" + maBu.getBuckr() + " ungültig.");
        return serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
    }

}
