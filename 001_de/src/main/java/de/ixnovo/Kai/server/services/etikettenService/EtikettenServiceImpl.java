/*
 * Reads, saves, deletes and checks label types, label layouts and label positions, with each
 * position belonging to a layout and each layout to a type, all keyed by mandant, Buchungskreis
 * and names. Single lookups query a search key and, when nothing matches, retry once with the
 * default Buchungskreis "0000". With a null Buchungskreis, the list reads build default objects
 * from BarcodeLayout. Saves and deletes convert the pojo into a data group and send it as a put
 * request through anfragen3, with an action code that depends on the case. Every save and delete
 * evicts the whole ETIKETTEN cache, so cached reads never outlive a change.
 */
package de.ixnovo.Kai.server.services.etikettenService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.barcodes.BarcodeLayout;
import de.ixnovo.Kai.client.barcodes.DruckerTyp;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.freeItems.FormelParserNG;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Alle Dienste zur Manipulation von Etikettentypen, Etikettenlayouts und Etikettenpositionen.
 *
 */
@CacheConfig(cacheNames = "ETIKETTEN")
@Service
@Primary
public class EtikettenServiceImpl extends AbstractKaiServiceImpl implements EtikettenService {

    /**
     * Ermittelt einen Etikettentyp anhand des Schlüssels, der ID.
     * @param user Der beauftragende Anwender
     * @param id Die ID des Etikettentyps
     * @return Den Etikettentyp
     * @throws ServiceException Falls etwas schief läuft
     */
    @Cacheable
    @Override
    public EtikettenTyp getEtikettenTypById(User user, Long id) throws ServiceException {
        // Delegates to the base class lookup by primary key. The result is cached in ETIKETTEN
        // under a key built from all arguments, user included, until any save or delete clears the
        // cache.
        return getPojoById(id, EtikettenTyp.class);
    }

    /**
     * Ermittelt ein Etikettenlayout anhand des Schlüssels, der ID.
     * @param user Der beauftragende Anwender
     * @param id Die ID des Etikettenlayouts
     * @return Das Etikettenlayout
     * @throws ServiceException Falls etwas schief läuft
     */
    @Cacheable
    @Override
    public EtikettenLayout getEtikettenLayoutById(User user, Long id) throws ServiceException {
        return getPojoById(id, EtikettenLayout.class);
    }

    /**
     * Ermittelt eine Etikettenposition anhand des Schlüssels, der ID.
     * @param user Der beauftragende Anwender
     * @param id Die ID der Etikettenposition
     * @return Die Etikettenposition
     * @throws ServiceException Falls etwas schief läuft
     */
    @Cacheable
    @Override
    public EtikettenPosition getEtikettenPositionById(User user, Long id) throws ServiceException {
        return getPojoById(id, EtikettenPosition.class);
    }

    /**
     * Looks the type up by mandant, Buchungskreis code and type name. For example, with
     * Buchungskreis "0101" and no row there, it queries again with "0000" and returns that row. If
     * neither query finds a row, the result is null. Neither buckr nor its code may be null,
     * because both are read before any query runs.
     */
    @Cacheable
    @WebCacheMethod
    @Override
    public EtikettenTyp getEtikettenTyp(User user, @WebCacheParam Buchungskreis buckr, String etiTyp) throws ServiceException {
        EtikettenTyp search = new EtikettenTyp();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setEtityp(etiTyp);
        EtikettenTyp result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP");
        // The fallback query runs only when the caller's own code is not already "0000", so a
        // request for "0000" costs exactly one query.
        if (result == null && !search.getBuckr().equals("0000")) {
            // Nach Standardpojo suchen
            search.setBuckr("0000");
            result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP");
        }
        return result;
    }

    /**
     * Uses the same two-step lookup as getEtikettenTyp, with the layout name added to the key. A
     * layout found under "0000" keeps "0000" as its Buchungskreis, so a caller can tell a default
     * row from a local one.
     */
    @Cacheable
    @WebCacheMethod
    @Override
    public EtikettenLayout getEtikettenLayout(User user, @WebCacheParam Buchungskreis buckr, String etiTyp, String etiLay) throws ServiceException {
        EtikettenLayout search = new EtikettenLayout();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setEtityp(etiTyp);
        search.setEtilay(etiLay);
        EtikettenLayout result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY");
        if (result == null && !search.getBuckr().equals("0000")) {
            // Nach Standardpojo suchen
            search.setBuckr("0000");
            result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY");
        }
        return result;
    }

    /**
     * Uses the same two-step lookup, with the key extended by the x and y coordinates. Only an
     * exact coordinate match is returned, and positions nearby are not considered.
     */
    @Cacheable
    @WebCacheMethod
    @Override
    public EtikettenPosition getEtikettenPosition(User user, Buchungskreis buckr, String etiTyp, String etiLay, int xpos, int ypos) throws ServiceException {
        EtikettenPosition search = new EtikettenPosition();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setEtityp(etiTyp);
        search.setEtilay(etiLay);
        search.setXpos(xpos);
        search.setYpos(ypos);
        EtikettenPosition result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS");
        if (result == null && !search.getBuckr().equals("0000")) {
            // Nach Standardpojo suchen
            search.setBuckr("0000");
            result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS");
        }
        return result;
    }

    @Cacheable
    @WebCacheMethod
    @Override
    public List<EtikettenTyp> getAllEtikettenTypen(User user, @WebCacheParam Buchungskreis buckr, boolean extended, BarcodeMode barcodeMode) throws ServiceException {
        // With a null Buchungskreis the list is built in memory from BarcodeLayout and is not read
        // from the database. Otherwise the base class loads all rows, and extended is passed on
        // unchanged.
        List<EtikettenTyp> result = buckr == null ? getAllDefaultEtikettenTypen() : getAllPojos(buckr, EtikettenTyp.class, extended);
        // For any mode other than ALL, only types that have at least one layout for that mode are
        // kept. A null mode also enters this branch; because no layout can then pass the filter,
        // the result is empty.
        if (barcodeMode != BarcodeMode.ALL) {
            // Collects the type names of the layouts that pass the mode filter. A type name can
            // appear several times, which does not change the contains check below.
            List<String> etiTypWithLayouts = getAllEtikettenLayouts(user, buckr, extended, barcodeMode).stream().map(v -> v.getEtityp()).toList();
            result = result.stream().filter(v -> etiTypWithLayouts.contains(v.getEtityp())).collect(Collectors.toList());
        }
        return result;
    }

    @Cacheable
    @WebCacheMethod
    @Override
    public List<EtikettenLayout> getAllEtikettenLayouts(User user, @WebCacheParam Buchungskreis buckr, boolean extended, BarcodeMode barcodeMode) throws ServiceException {
        // With a null Buchungskreis the default layouts come from BarcodeLayout; otherwise all
        // stored layouts are loaded.
        List<EtikettenLayout> result = buckr == null ? getAllDefaultEtikettenLayouts() : getAllPojos(buckr, EtikettenLayout.class, extended);
        if (barcodeMode != BarcodeMode.ALL) {
            // Each mode checks its own flag. For example, INVENTAR keeps a layout only if
            // getInvetikett is true. The default layouts always set the asset-label flag to false,
            // so ANLAGE with a null Buchungskreis yields an empty list.
            result = result.stream().filter(v -> (barcodeMode == BarcodeMode.ANLAGE && v.getAnlagenetikett()) || (barcodeMode == BarcodeMode.INVENTAR && v.getInvetikett()) || (barcodeMode == BarcodeMode.STANDORT && v.getRaumetikett())).collect(Collectors.toList());
        }
        return result;
    }

    @Cacheable
    @WebCacheMethod
    @Override
    public List<EtikettenPosition> getAllEtikettenPositionen(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        // Returns the positions generated from BarcodeLayout, so a null Buchungskreis never
        // reaches the database here.
        if (buckr == null) {
            return getAllDefaultEtikettenPositionen();
        }
        return getAllPojos(buckr, EtikettenPosition.class, extended);
    }

    @Cacheable
    @WebCacheMethod
    @Override
    public List<EtikettenPosition> getEtikettenPositionen(User user, EtikettenLayout etiLay) throws ServiceException {
        // Uses the layout's own mandant and Buchungskreis, with no "0000" fallback. Passing a
        // default layout therefore returns the positions stored under "0000".
        EtikettenPosition search = new EtikettenPosition();
        search.setMandant(etiLay.getMandant());
        search.setBuckr(etiLay.getBuckr());
        search.setEtityp(etiLay.getEtityp());
        search.setEtilay(etiLay.getEtilay());
        // Returns every position of the layout, in the order SQLHelper delivers them.
        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY");
    }

    /**
     * Speichert einen modifizierten Etikettentyp. <b>etiTyp</b> muss im Fall einer Modifikation die Property <i>id</i> gesetzt
     * haben.<br/>
     * Ist keine <i>id</i> gesetzt, wird ein neuer Datensatz eingefügt.<br/>
     * @param user Der beauftragende Anwender
     * @param etiTyp Der zu speichernde Etikettentyp
     * @return Das gespeicherte Objekt
     * @throws ServiceException Wenn etwas schiefgeht
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public EtikettenTyp saveEtikettenTyp(User user, EtikettenTyp etiTyp) throws ServiceException {
        // Both the insert and the update go through the same put message, and the id alone decides
        // between IWRT and IUPD.
        try {
            // The data group supplies the key row and the data row, which are copied into row 0 of
            // the request, so one request carries exactly one label type.
            DtaEtiTyp dtaEtiTyp = PojoConverter.convertToDataGroup(etiTyp, DtaEtiTyp.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEttReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEttResp);
            req.getPKeyZeile(0).copyFrom(dtaEtiTyp.pKey);
            req.getDataZeile(0).copyFrom(dtaEtiTyp.data);
            anfragen3(user.getUserid(), "ETTPUT", etiTyp.getId() == null ? "IWRT" : "IUPD", req, resp);
            // Der Schlüssel hat sich beim Insert geändert und ist mit dem Original nicht kompatibel.
            // Dieser muss jetzt ermittelt und das Objekt gefüllt werden.
            if (etiTyp.getId() != null)
                return PojoConverter.convertToPojo(resp.data, etiTyp);
            else
                return SQLHelper.selectSearchKey(getSql(), etiTyp, "SKEY_MANDANT_BUCKR_ETITYP");
        }
        catch (ServiceException e) {
            // A ServiceException is passed on unchanged; only exceptions of other types are logged
            // through B2Protocol and wrapped in a new ServiceException.
            throw e;
        }
        catch (Exception e)
        {
            // Nicht vorhergesehener Fehler
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Speichert ein modifiziertes Etikettenlayout. <b>etikettenLayout</b> muss im Fall einer Modifikation die Property <i>id</i>
     * gesetzt haben.<br/>
     * Ist keine <i>id</i> gesetzt, wird ein neuer Datensatz eingefügt.<br/>
     * Optional können die dazu gehörigen Positionen mit übergeben werden. Die vorhandenen Darstellungselemente des Layouts
     * werden dann gelöscht, und nur die durch <i>etikettenPositionenList</i> übergebenen Elemente neu angelegt. Mandant,
     * Buchungskreis, Etikettentyp und Layout der Elemente werden dabei auf die des gespeicherten Layouts gesetzt.<br/>
     * @param user Der beauftragende Anwender
     * @param etikettenLayout Das zu speichernde Etikettenlayout
     * @param etikettenPositionenList Die Liste der optional zu speichernden Darstellungselemente.
     * @return Das gespeicherte Objekt
     * @throws ServiceException Wenn etwas schiefgeht. Auch bei einer Duplicate-Key Verletzung.
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public EtikettenLayout saveEtikettenLayout(User user, EtikettenLayout etikettenLayout, List<EtikettenPosition> etikettenPositionenList) throws ServiceException {
        // Etikettentyp vorhanden ?
        EtikettenTyp searchTyp = new EtikettenTyp();
        // A layout is saved only if its type exists under the same mandant and the exact same
        // Buchungskreis. A type under "0000" does not satisfy a layout in "0101". This check runs
        // before the try block, so its message reaches the caller unchanged.
        searchTyp.setMandant(etikettenLayout.getMandant());
        searchTyp.setBuckr(etikettenLayout.getBuckr());
        searchTyp.setEtityp(etikettenLayout.getEtityp());
        if (SQLHelper.countSearchKey(getSql(), searchTyp, "SKEY_MANDANT_BUCKR_ETITYP") == 0)
            throw new ServiceException("Etikettentyp " + etikettenLayout.getEtityp() + " nicht vorhanden.");
        try {
            // The layout is saved first, so that the position rows below use the stored layout's
            // key values.
            DtaEtiLay dtaEtiLay = PojoConverter.convertToDataGroup(etikettenLayout, DtaEtiLay.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtlReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtlResp);
            req.getPKeyZeile(0).copyFrom(dtaEtiLay.pKey);
            req.getDataZeile(0).copyFrom(dtaEtiLay.data);
            // The id chooses IWRT for a new layout and IUPD for an existing one, in the same way
            // as for label types.
            anfragen3(user.getUserid(), "ETLPUT", etikettenLayout.getId() == null ? "IWRT" : "IUPD", req, resp);
            // Der Schlüssel hat sich beim Insert geändert und ist mit dem Original nicht kompatibel.
            // Dieser muss jetzt ermittelt und das Objekt gefüllt werden.
            if (etikettenLayout.getId() != null)
                etikettenLayout = PojoConverter.convertToPojo(resp.data, etikettenLayout);
            else
                etikettenLayout = SQLHelper.selectSearchKey(getSql(), etikettenLayout, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY");
            // A null list leaves the stored positions untouched. An empty list deletes all
            // positions of the layout. A non-empty list replaces them completely.
            if (etikettenPositionenList != null) {
                // Darstellungselemente löschen
                EtikettenPosition search = new EtikettenPosition();
                search.setMandant(etikettenLayout.getMandant());
                search.setBuckr(etikettenLayout.getBuckr());
                search.setEtityp(etikettenLayout.getEtityp());
                search.setEtilay(etikettenLayout.getEtilay());
                // The old rows are deleted before any insert, so a position that keeps its
                // coordinates does not collide with its own previous row. The count returned here
                // is used only for the journal entry when the list is empty.
                int delCount = SQLHelper.deleteSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY");
                if (etikettenPositionenList.size() > 0) {
                    // Darstellungselemente einfügen
                    for (EtikettenPosition etipos : etikettenPositionenList) {
                        // Eindeutigkeit der Schlüssel sicherstellen
                        etipos.setId(null);
                        // Elemente an aktuelles Layout anpassen
                        etipos.setMandant(etikettenLayout.getMandant());
                        // The layout fields are taken from the saved layout and not from the
                        // caller's argument, because an insert may have changed the stored values.
                        etipos.setBuckr(etikettenLayout.getBuckr());
                        etipos.setEtityp(etikettenLayout.getEtityp());
                        etipos.setEtilay(etikettenLayout.getEtilay());
                        // The inner try exists only to turn a duplicate key into a validation
                        // message. A formula error is thrown before the insert and passes through
                        // to the outer handlers.
                        try {
                            // Formel prüfen
                            checkEtikettenPositionFormel(user, etipos);
                            // Positions are inserted directly through SQLHelper rather than
                            // through the ETPPUT put message. For that reason a single journal
                            // entry is written once the loop has finished.
                            SQLHelper.insert(getSql(), etipos);
                        } catch (SQLRuntimeException e) {
                            // Two list entries with the same coordinates make the second insert
                            // fail. That failure is reported for field "xpos" with the text
                            // "Position 10/70 existiert bereits." Any other SQL error is rethrown
                            // as it is.
                            if (getSql().isDuplicateKey(e))
                                throw new ServiceValidationException("Position " + etipos.getXpos() + "/" + etipos.getYpos()
                                    + " existiert bereits.", "xpos");
                            else
                                throw e;
                        }
                    }
                    // A single entry covers the whole replacement. For example, three positions
                    // produce "3 Darstellungselemente geändert.", and the deleted old rows are not
                    // counted separately.
                    serviceProvider.getJournalService().log("ETPPUT", "IWRT", etikettenLayout.getMandant(), etikettenLayout.getBuckr(), user, null, null, 0,
                            etikettenPositionenList.size() + " Darstellungselemente geändert.");
                } else if (delCount > 0)
                    serviceProvider.getJournalService().log("ETPPUT", "IWRT", etikettenLayout.getMandant(), etikettenLayout.getBuckr(), user, null, null, 0,
                            delCount + " Darstellungselemente gelöscht.");
            }
            // After an insert, this is the row that was read back by the layout key, not the
            // object the caller passed in.
            return etikettenLayout;
        }
        catch (ServiceException e) {
            throw e;
        }
        catch (Exception e)
        {
            // Nicht vorhergesehener Fehler
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Speichert eine modifizierte Etikettenposition. <b>etiPos</b> muss im Fall einer Modifikation die Property <i>id</i>
     * gesetzt haben.<br/>
     * Ist keine <i>id</i> gesetzt, wird ein neuer Datensatz eingefügt.<br/>
     * @param user Der beauftragende Anwender
     * @param etiPos Die zu speichernde Etikettenposition
     * @return Das gespeicherte Objekt
     * @throws ServiceException Wenn etwas schiefgeht
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public EtikettenPosition saveEtikettenPosition(User user, EtikettenPosition etiPos) throws ServiceException {
        // Etikettenlayout vorhanden ?
        EtikettenLayout search = new EtikettenLayout();
        // The position's layout must exist with the exact same mandant, Buchungskreis, type and
        // layout name. The formula check that follows also runs before anything is written.
        search.setMandant(etiPos.getMandant());
        search.setBuckr(etiPos.getBuckr());
        search.setEtityp(etiPos.getEtityp());
        search.setEtilay(etiPos.getEtilay());
        if (SQLHelper.countSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY") == 0)
            throw new ServiceException("Etikettenlayout " + etiPos.getEtilay() + " nicht vorhanden.");
        // Formel prüfen
        checkEtikettenPositionFormel(user, etiPos);
        // Speichern
        try {
            // The conversion, request and response follow the same pattern as for types and
            // layouts, using the position message constants.
            DtaEtiPos dtaEtiPos = PojoConverter.convertToDataGroup(etiPos, DtaEtiPos.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtpReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtpResp);
            req.getPKeyZeile(0).copyFrom(dtaEtiPos.pKey);
            req.getDataZeile(0).copyFrom(dtaEtiPos.data);
            // The id chooses IWRT or IUPD here as well. After an insert the row is read back by
            // the full key including x and y, because that pair identifies the new row.
            anfragen3(user.getUserid(), "ETPPUT", etiPos.getId() == null ? "IWRT" : "IUPD", req, resp);
            // Der Schlüssel hat sich beim Insert geändert und ist mit dem Original nicht kompatibel.
            // Dieser muss jetzt ermittelt und das Objekt gefüllt werden.
            if (etiPos.getId() != null)
                return PojoConverter.convertToPojo(resp.data, etiPos);
            else
                return SQLHelper.selectSearchKey(getSql(), etiPos, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS");
        }
        catch (ServiceException e) {
            // A ServiceException from the put call is passed on unchanged, and any other exception
            // is wrapped.
            throw e;
        }
        catch (Exception e)
        {
            // Nicht vorhergesehener Fehler
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Löscht den übergebenen Etikettentyp.
     * @param user Der beauftragende Anwender
     * @param etikettenTyp Der Etikettentyp
     * @param includeChildren true = abhängige Objekte (Layouts und Positionen) auch löschen.
     * @return stets true
     * @throws ServiceException Etwas geht schief
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public Boolean deleteEtikettenTyp(User user, EtikettenTyp etikettenTyp, boolean includeChildren) throws ServiceException {
        // Löschen
        try {
            // The whole pojo is converted and both rows are sent even for a delete, so the key
            // fields of the passed object must identify the row.
            DtaEtiTyp dtaEtiTyp = PojoConverter.convertToDataGroup(etikettenTyp, DtaEtiTyp.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEttReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEttResp);
            req.getPKeyZeile(0).copyFrom(dtaEtiTyp.pKey);
            req.getDataZeile(0).copyFrom(dtaEtiTyp.data);
            // The action code depends only on includeChildren: ADEL when it is true, IDEL when it
            // is false.
            anfragen3(user.getUserid(), "ETTPUT", includeChildren ? "ADEL" : "IDEL", req, resp);
            // Success is always reported as true, and any failure arrives as an exception instead.
            return true;
        }
        catch (ServiceException e) {
            throw e;
        }
        catch (Exception e)
        {
            // Nicht vorhergesehener Fehler
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Löscht das übergebene Etikettenlayout.
     * @param user Der beauftragende Anwender
     * @param etikettenLayout Das Etikettenlayout
     * @return stets true
     * @throws ServiceException Etwas geht schief
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public Boolean deleteEtikettenLayout(User user, EtikettenLayout etikettenLayout) throws ServiceException {
        // Löschen
        try {
            // The layout is deleted through the same message as a layout save, with the key taken
            // from the passed object.
            DtaEtiLay dtaEtiLay = PojoConverter.convertToDataGroup(etikettenLayout, DtaEtiLay.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtlReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtlResp);
            req.getPKeyZeile(0).copyFrom(dtaEtiLay.pKey);
            req.getDataZeile(0).copyFrom(dtaEtiLay.data);
            // Only IDEL is sent here; this method offers no variant that includes children.
            anfragen3(user.getUserid(), "ETLPUT", "IDEL", req, resp);
            return true;
        }
        catch (ServiceException e) {
            throw e;
        }
        catch (Exception e)
        {
            // Nicht vorhergesehener Fehler
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Löscht die übergebene Etikettenposition.
     * @param user Der beauftragende Anwender
     * @param etikettenPosition Die Etikettenposition
     * @return stets true
     * @throws ServiceException Etwas geht schief
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public Boolean deleteEtikettenPosition(User user, EtikettenPosition etikettenPosition) throws ServiceException {
        // Löschen
        try {
            // The position is deleted through the same message used to save a position.
            DtaEtiPos dtaEtiPos = PojoConverter.convertToDataGroup(etikettenPosition, DtaEtiPos.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtpReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtpResp);
            req.getPKeyZeile(0).copyFrom(dtaEtiPos.pKey);
            req.getDataZeile(0).copyFrom(dtaEtiPos.data);
            // A single IDEL request is sent, and the journaling of the save path in
            // saveEtikettenLayout does not happen here.
            anfragen3(user.getUserid(), "ETPPUT", "IDEL", req, resp);
            return true;
        }
        catch (ServiceException e) {
            throw e;
        }
        catch (Exception e)
        {
            // Nicht vorhergesehener Fehler
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Checks a position's formula without saving anything. The formula is wrapped in a temporary
     * free field definition and parsed against the Buchungskreis's free fields and the four label
     * variables. Any problem is reported by whatever checkFormel throws; if it returns, the result
     * is true.
     */
    private Boolean checkEtikettenPositionFormel(User user, EtikettenPosition etipos) throws ServiceException {
        // Formel muss geprüft werden
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, etipos.getMandant(), etipos.getBuckr());
        // Free fields are indexed by name in a TreeMap. If two entries share a name, the merge
        // function keeps the first one.
        Map<String, Freifeld> ffMap = serviceProvider.getFreifeldDefService().getFreifeldList(user, buckr.getMandant(), buckr.getBuckr(), null, null, null).stream().collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, () -> new TreeMap<String, Freifeld>()));
        Map<String, Object> varMap = new HashMap<String, Object>();
        // The four label variables are bound to empty strings, so formulas that use them pass the
        // check. A variable name outside this set has to exist as a free field to be accepted.
        varMap.put("@BARCODE", "");
        varMap.put("@KOPF", "");
        varMap.put("@FUSS", "");
        varMap.put("@DUPLIKAT", "");
        // This definition is never stored. It marks the formula as a text formula of length 255,
        // and its name stays empty.
        FreifeldDef ffd = new FreifeldDef();
        ffd.setName("");
        ffd.setDatatyp("Text");
        ffd.setLen(255);
        ffd.setKategorie("Formel");
        ffd.setFormel(etipos.getFormel());
        Freifeld newFf = new Freifeld(ffd, null);
        // The function set is bound to the service provider, the user and the resolved
        // Buchungskreis, so formula functions are checked in the context of that Buchungskreis.
        FormelParserNG.checkFormel(newFf, ffMap, varMap, new FormelFunctionsNG(serviceProvider, user, buckr));
        return true;
    }

    @Override
    public Boolean checkEtikettenPositionen(User user, List<EtikettenPosition> etikettenPositionenList) throws ServiceException {
        // Validates a position list in memory before a save: coordinates must be unique and every
        // formula must parse. An empty list returns true at once. The check stops at the first
        // failing position.
        TreeSet<Integer> position = new TreeSet<Integer>();
        for (EtikettenPosition etipos : etikettenPositionenList) {
            // Both coordinates are packed into one int: xpos 10 and ypos 70 give 10 × 65536 + 70 =
            // 655430. A pair stays distinct only while ypos lies in 0..65535. A second position
            // with the same pair makes add return false and is reported for field "xpos".
            if (!position.add((etipos.getXpos() << 16) + etipos.getYpos()))
                throw new ServiceValidationException("Position " + etipos.getXpos() + "/" + etipos.getYpos() + " existiert bereits.", "xpos");
            // Weitere Prüfungen
            checkEtikettenPositionFormel(user, etipos);
        }
        return true;
    }

    /**
     * Builds one default type per BarcodeLayout, with Buchungskreis "0000" and no mandant set.
     * Paper size, margins, grid and spacing are copied from the layout.
     */
    private List<EtikettenTyp> getAllDefaultEtikettenTypen() {
        List<EtikettenTyp> result = new ArrayList<>();
        BarcodeLayout.getLayouts().forEach(bt -> {
            EtikettenTyp et = new EtikettenTyp();
            et.setBuckr("0000");
            et.setEtityp(bt.getName());
            et.setBezeichnung(bt.getBeschreibung());
            et.setPapierbreite(bt.getPapierBreite());
            et.setPapierhoehe(bt.getPapierHoehe());
            // An orientation of 1 maps to "H"; every other value maps to "Q".
            et.setPapierausrichtung(bt.getOrientation() == 1 ? "H" : "Q");
            et.setPapierrandoben(bt.getRandOben());
            et.setPapierrandunten(bt.getRandUnten());
            et.setPapierrandlinks(bt.getRandLinks());
            et.setPapierrandrechts(bt.getRandRechts());
            et.setAnzahlspalten(bt.getColumns());
            et.setAnzahlzeilen(bt.getRows());
            et.setEtikettenzeilenabstand(bt.getRowAbstand());
            et.setEtikettenspaltenabstand(bt.getColAbstand());
            et.setVeraenderbar(bt.isVeraenderbar());
            result.add(et);
        });
        return result;
    }

    /**
     * Builds the default layouts from the default types, so both lists always cover the same type
     * names.
     */
    private List<EtikettenLayout> getAllDefaultEtikettenLayouts() {
        List<EtikettenLayout> result = new ArrayList<>();
        getAllDefaultEtikettenTypen().forEach(et -> {
            // Resolves the BarcodeLayout again by the type name that getLayouts supplied.
            BarcodeLayout bl = BarcodeLayout.getLayout(et.getEtityp());
            EtikettenLayout el = new EtikettenLayout();
            el.setBuckr("0000");
            el.setEtityp(et.getEtityp());
            el.setInvetikett(bl.contains(DruckerTyp.INVENTARBARCODE));
            el.setRaumetikett(bl.contains(DruckerTyp.RAUMBARCODE));
            // DruckerTyp kennt keine Anlagenetiketten
            el.setAnlagenetikett(false);
            // An unchangeable BarcodeLayout gets one layout named "Standard" carrying its own
            // description. A changeable one gets two layouts, "Standard" and "ohne Barcode".
            if (bl.contains(DruckerTyp.UNVERAENDERBAR)) {
                el.setVeraenderbar(false);
                el.setEtilay("Standard");
                el.setBezeichnung(bl.getBeschreibung());
                result.add(el);
            } else {
                el.setVeraenderbar(true);
                el.setEtilay("Standard");
                el.setBezeichnung("Etikett mit Barcode");
                result.add(el);
                // Without the clone, the object already in the list would be renamed and added a
                // second time, and both entries would read "ohne Barcode".
                el = PojoHelper.createPojoClone(el);
                el.setEtilay("ohne Barcode");
                el.setBezeichnung("Etikett ohne Barcode");
                result.add(el);
            }
        });
        return result;
    }

    private List<EtikettenPosition> getAllDefaultEtikettenPositionen() {
        List<EtikettenPosition> result = new ArrayList<>();
        getAllDefaultEtikettenLayouts().forEach(el ->
            {
                // Each "@Datei" layout gets exactly one position at 0/0, with only the formula
                // "@BARCODE" and empty formatting. This check comes before the unchangeable test,
                // so it applies to both kinds of layout.
                if (el.getEtityp().equals("@Datei")) {
                    EtikettenPosition ep = new EtikettenPosition();
                    ep.setBuckr("0000");
                    ep.setEtityp(el.getEtityp());
                    ep.setEtilay(el.getEtilay());
                    ep.setXpos(0);
                    ep.setYpos(0);
                    ep.setBreite(0);
                    ep.setAusrichtung(0);
                    ep.setSchrift("");
                    ep.setGroesse(0);
                    ep.setFett(false);
                    ep.setKursiv(false);
                    ep.setUnterstrichen(false);
                    ep.setFormel("@BARCODE");
                    result.add(ep);
                } else {
                    BarcodeLayout bl = BarcodeLayout.getLayout(el.getEtityp());
                    // For example, paper width 2100, margins 50 and 50, 3 columns and a column gap
                    // of 25 give (2100 − 100 − 50) / 3 = 650. Subtracting a label margin of 20
                    // leaves 630. Integer division truncates, and 0 columns would divide by zero.
                    int etikettenBreite = (bl.getPapierBreite() - bl.getRandLinks() - bl.getRandRechts() - (bl.getColumns() - 1) * bl.getColAbstand()) / bl.getColumns() - bl.getEtikettRandLinks();
                    // Unchangeable layouts receive no generated positions, which matches the one
                    // "Standard" layout created for them.
                    if (!bl.contains(DruckerTyp.UNVERAENDERBAR)) {
                        EtikettenPosition ep = new EtikettenPosition();
                        ep.setBuckr("0000");
                        ep.setEtityp(el.getEtityp());
                        ep.setEtilay(el.getEtilay());
                        ep.setXpos(bl.getEtikettRandLinks());
                        ep.setYpos(bl.getEtikettRandOben());
                        ep.setBreite(etikettenBreite);
                        ep.setAusrichtung(1);
                        ep.setSchrift("Arial");
                        ep.setGroesse(9);
                        ep.setFett(true);
                        ep.setKursiv(false);
                        ep.setUnterstrichen(false);
                        // Each changeable layout starts with a bold header line at the label's top
                        // margin.
                        ep.setFormel("@KOPF");
                        result.add(ep);
                        // "Standard" adds a barcode line, a plain-text copy of the barcode and a
                        // footer. "ohne Barcode" adds a larger text line and a footer.
                        if (el.getEtilay().equals("Standard")) {
                            ep = new EtikettenPosition();
                            ep.setBuckr("0000");
                            ep.setEtityp(el.getEtityp());
                            ep.setEtilay(el.getEtilay());
                            ep.setXpos(bl.getEtikettRandLinks());
                            // With a top margin of 30, the four "Standard" rows sit at 30, 100,
                            // 130 and 175.
                            ep.setYpos(bl.getEtikettRandOben() + 70);
                            ep.setBreite(etikettenBreite);
                            ep.setAusrichtung(1);
                            ep.setSchrift("Barcode");
                            // A barcode font setting of 99 gives size 20; every other value gives
                            // 22.
                            ep.setGroesse(bl.getSchriftBarcode() == 99 ? 20 : 22);
                            ep.setFett(false);
                            ep.setKursiv(false);
                            ep.setUnterstrichen(false);
                            ep.setFormel("@BARCODE");
                            result.add(ep);
                            ep = new EtikettenPosition();
                            ep.setBuckr("0000");
                            ep.setEtityp(el.getEtityp());
                            ep.setEtilay(el.getEtilay());
                            ep.setXpos(bl.getEtikettRandLinks());
                            ep.setYpos(bl.getEtikettRandOben() + 100);
                            ep.setBreite(etikettenBreite);
                            ep.setAusrichtung(1);
                            ep.setSchrift("Arial");
                            ep.setGroesse(8);
                            ep.setFett(false);
                            ep.setKursiv(false);
                            ep.setUnterstrichen(false);
                            ep.setFormel("@BARCODE");
                            result.add(ep);
                            ep = new EtikettenPosition();
                            ep.setBuckr("0000");
                            ep.setEtityp(el.getEtityp());
                            ep.setEtilay(el.getEtilay());
                            ep.setXpos(bl.getEtikettRandLinks());
                            ep.setYpos(bl.getEtikettRandOben() + 145);
                            ep.setBreite(etikettenBreite);
                            ep.setAusrichtung(1);
                            ep.setSchrift("Arial");
                            ep.setGroesse(9);
                            ep.setFett(true);
                            ep.setKursiv(false);
                            ep.setUnterstrichen(false);
                            // When @DUPLIKAT has length zero the footer prints @FUSS; otherwise it
                            // prints @DUPLIKAT.
                            ep.setFormel("(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT");
                            result.add(ep);
                        } else {
                            ep = new EtikettenPosition();
                            ep.setBuckr("0000");
                            ep.setEtityp(el.getEtityp());
                            ep.setEtilay(el.getEtilay());
                            ep.setXpos(bl.getEtikettRandLinks());
                            // Without a barcode symbol, the barcode value is shown as bold size-13
                            // Arial text at a single offset of 80.
                            ep.setYpos(bl.getEtikettRandOben() + 80);
                            ep.setBreite(etikettenBreite);
                            ep.setAusrichtung(1);
                            ep.setSchrift("Arial");
                            ep.setGroesse(13);
                            ep.setFett(true);
                            ep.setKursiv(false);
                            ep.setUnterstrichen(false);
                            ep.setFormel("@BARCODE");
                            result.add(ep);
                            ep = new EtikettenPosition();
                            ep.setBuckr("0000");
                            ep.setEtityp(el.getEtityp());
                            ep.setEtilay(el.getEtilay());
                            ep.setXpos(bl.getEtikettRandLinks());
                            ep.setYpos(bl.getEtikettRandOben() + 145);
                            ep.setBreite(etikettenBreite);
                            ep.setAusrichtung(1);
                            ep.setSchrift("Arial");
                            ep.setGroesse(9);
                            ep.setFett(true);
                            ep.setKursiv(false);
                            ep.setUnterstrichen(false);
                            ep.setFormel("(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT");
                            result.add(ep);
                        }
                    }
                }
            }
        );
        return result;
    }

    /**
     * Ermittelt die zum Buchungskreis gehörige Anzahl an Etikettentypen, Layouts und Positionen.
     * @param user Der beauftragende Anwender
     * @param buckr Der Buchungskreis
     * @return Die Anzahl
     * @throws ServiceException Wenn etwas schief geht
     */
    @Cacheable
    @WebCacheMethod
    @Override
    public Integer getEtikettenCount(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        // Delegates counting to the base class for the three label classes within the
        // Buchungskreis. The result is cached until the next save or delete.
        return countPojos(buckr, EtikettenTyp.class, EtikettenLayout.class, EtikettenPosition.class);
    }
}
