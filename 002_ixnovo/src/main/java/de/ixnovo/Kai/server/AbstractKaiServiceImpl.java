/*
 * Base for Kai service implementations on AbstractServiceImpl with KaiSQLBean, giving subclasses
 * shared helpers for database reads and for requests to the Old-Kai backend. The reads build a
 * search POJO by reflection and pass it with getSql() to SQLHelper, treating buckr "0000" as the
 * global data that extended reads add. incOldKaiCache builds a cache-version request and hands it
 * to anfragen3, which serializes, compresses and sends it through the IpLen10 service of the
 * injected ServiceProvider, then decodes the reply. serviceProvider must be set, by Spring or the
 * setter, before anfragen3 or getBuckr run.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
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
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.DtaApplID;
import de.ixnovo.halloServer.messages.MsgPrefix3;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.server.AbstractServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractKaiServiceImpl extends AbstractServiceImpl<KaiSQLBean> {

    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Logs the concrete subclass name at info level on every construction.
     */
    public AbstractKaiServiceImpl() {
        B2Protocol.getInstance().info("Init " + this.getClass().getName());
    }

    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Hilfsmethode um POJO mit vorhandener ID aus der DB zu holen
     */
    protected <T extends Id> T getPojoById(Long id, Class<T> clazz) throws DatabaseException {
        try {
            // newInstance needs an accessible no-arg constructor; its checked failures are
            // rethrown unchecked, so callers only declare DatabaseException.
            T pojo = clazz.newInstance();
            pojo.setId(id);
            return SQLHelper.select(getSql(), pojo);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hilfsmethode um POJO Liste mit vorhandenem MaBu aus der DB zu lesen
     */
    protected <T extends MaBu> List<T> getAllPojos(Buchungskreis buckr, Class<T> clazz, boolean extended) throws DatabaseException {
        try {
            List<T> result = new ArrayList<>();
            T search = clazz.newInstance();
            search.setMandant(buckr.getMandant());
            // With buckr 0000 a single query runs: extended searches the whole mandant via
            // SKEY_MANDANT, otherwise only rows under 0000. Any other buckr reads the 0000 rows
            // first when extended, then its own, so global rows precede local ones in the list.
            if (buckr.getBuckr().equals("0000")) {
                search.setBuckr(buckr.getBuckr());
                result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, extended ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));
            } else {
                if (extended) {
                    // globale Daten der Listen
                    search.setBuckr("0000");
                    result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR"));
                }
                search.setBuckr(buckr.getBuckr());
                result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR"));
            }
            return result;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Anzahl der POJOs pro MB und SearchKey inkl. globale Daten, wenn extended gesetzt
     */
    protected <T extends MaBu> Integer countPojos(T search, String searchKey, boolean extended) throws DatabaseException {
        // search is reassigned to the result of createPojoClone before buckr is set to 0000 below,
        // so that change is made on the returned object.
        search = PojoHelper.createPojoClone(search);
        int result = 0;

        // For buckr 0000 with extended, SKEY_MANDANT replaces the given searchKey; otherwise with
        // extended, 5 local rows plus 3 rows under 0000 yield 8.
        if (search.getBuckr().equals("0000")) {
            result = SQLHelper.countSearchKey(getSql(), search, extended ? "SKEY_MANDANT" : searchKey);
        } else {
            result = SQLHelper.countSearchKey(getSql(), search, searchKey);
            if (extended) {
                // globale Daten der Listen
                search.setBuckr("0000");
                result += SQLHelper.countSearchKey(getSql(), search, searchKey);
            }
        }
        return result;
    }

    /**
     * Cache im Old-Kai veraendern
     */
    protected void incOldKaiCache(String userid, String mandant, String cacheName) throws ServiceException {
        // Request and response types come from MessageFactory; cacheName is written into the
        // haushalt field of the DtaMandantPKey next to mandant.
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
        ((DtaMandantPKey) req.pKey).mandant.fromExternalString(mandant);
        ((DtaMandantPKey) req.pKey).haushalt.fromExternalString(cacheName);
        // The cache name is additionally registered on the key as a CACHENAME item of length 255.
        B2DataElementStringItem cacheNameItem =  new B2DataElementStringItem(255);
        cacheNameItem.fromExternalString(cacheName);
        req.pKey.registerItem("CACHENAME",cacheNameItem);
        // Sent with transaction state CACHE and operation INC; whatever resp receives is not
        // passed back to the caller.
        anfragen3(userid, "CACHE", "INC", req, resp);
    }

    /**
     * Request an Old-Kai senden
     */
    protected void anfragen3(String userid, String tz, String op, B2DataGroupItem req, B2DataGroupItem resp) throws ServiceException {
        int retcode = 0;
        // Both buffers have a fixed capacity of 262144 bytes; input is written in order:
        // application id Kai, the prefix with user, version 02.03, tz and op, then the request.
        B2ByteBuffer inBuf = new B2ByteBuffer(262144);
        DtaApplID messageApplID = new DtaApplID();
        MsgPrefix3 messagePrefix = new MsgPrefix3();

        messageApplID.applID.fromExternalString("Kai");
        messageApplID.schreibDich(inBuf);
        messagePrefix.userID.fromExternalString(userid);
        messagePrefix.versionNumber.fromExternalString("02.03");
        messagePrefix.tranZustand.fromExternalString(tz);
        messagePrefix.opeCode.fromExternalString(op);
        messagePrefix.schreibDich(inBuf);
        req.schreibDich(inBuf);
        B2ByteBuffer outBuf = new B2ByteBuffer(262144);
        // The input buffer is compressed, exchanged through the IpLen10 service, and the
        // decompressed reply is copied into outBuf.
        outBuf.copyFrom(
                B2Utils.decompress(
                        serviceProvider.getIpLen10Service().converse(
                                B2Utils.compress(inBuf)
                        )
                )
        );
        messagePrefix.liesDich(outBuf);
        // The reply begins with the prefix; Integer.parseInt on its trimmed returnCode throws
        // NumberFormatException for non-numeric content.
        retcode = Integer.parseInt(messagePrefix.returnCode.getContent().trim());
        // The response group is read only when resp is given and bytes remain after the prefix, so
        // a reply holding just the prefix leaves resp untouched.
        if (resp != null && outBuf.position < outBuf.len) {
            resp.liesDich(outBuf);
        }
        // The return code is checked after resp was read, so resp may hold data even when
        // IpLen10Exception is thrown with the trimmed fehlermeldung.
        if (retcode != 0) {
            throw new IpLen10Exception(messagePrefix.fehlermeldung.toString().trim(), retcode);
        }
    }

    protected Buchungskreis getBuckr(User user, MaBu maBu) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService()
                .getBuchungskreis(user, maBu.getMandant(), maBu.getBuckr());

        // A null result from the MandantenService becomes a ServiceException naming both parts,
        // e.g. "Buchungskreis 01-0002 ungültig."
        if (buckr == null)
            throw new ServiceException("Buchungskreis " + maBu.getMandant() + "-" + maBu.getBuckr() + " ungültig.");

        return buckr;
    }
}
