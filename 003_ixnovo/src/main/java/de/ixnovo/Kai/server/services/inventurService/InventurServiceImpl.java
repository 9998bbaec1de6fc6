/*
 * Serves inventory-count (Inventur) data: count headers, their areas, gangs, room, count and
 * result lists, plus overview, pick-list and statistics queries, all scoped by mandant and
 * Buchungskreis. Most reads build SQL text or search-key lookups through SQLHelper on the
 * connection from getSql(). Area and gang writes and the statistics query instead go out as
 * MessageFactory put or query messages through anfragen3. Header saves and deletes write SQL
 * directly and log each change to the journal service. Cached reads share the Spring caches
 * ABISTAMM, ABIBEREICH and GANGLISTE, which several save and delete methods clear completely.
 */
package de.ixnovo.Kai.server.services.inventurService;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AbiBereich;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.AbiStatistik;
import de.ixnovo.Kai.pojo.AbiUebersicht;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Ergebnisliste;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFotoTmp;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.comparator.ErgebnislisteComparator;
import de.ixnovo.Kai.shared.comparator.ZaehllisteComparator;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteMode;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig
public class InventurServiceImpl extends AbstractKaiServiceImpl implements InventurService {
    /**
     * Loads the header by primary key through the base class. The result is cached in ABISTAMM
     * under a key built from both arguments, user and id.
     */
    @Override
    @Cacheable(cacheNames = "ABISTAMM")
    public AbiStamm getInventurById(User user, Long id) throws ServiceException {
        return getPojoById(id, AbiStamm.class);
    }

    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "ABISTAMM")
    public AbiStamm getInventur(User user, @WebCacheParam Buchungskreis buckr, String abinummer) throws ServiceException {
        // The probe carries only the three fields of the SKEY_MANDANT_BUCKR_ABINUMMER search key,
        // taken from the Buchungskreis and the given number.
        AbiStamm search = new AbiStamm();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setAbinummer(abinummer);
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ABINUMMER");
    }

    /**
     * Pages through the headers of one Buchungskreis with optional filters. The SQL text and the
     * parameter list are built in two separate passes that must add placeholders and values in the
     * same order: search key, then zyklus, then token values. A Buchungskreis code of "0000"
     * selects by mandant alone; any other code selects by mandant and Buchungskreis.
     */
    @Override
    public List<AbiStamm> getInventuren(User user, Buchungskreis buckr, String zyklus, Integer jahr, List<Integer> status, List<String> order, AbiStamm token, Integer limit) throws ServiceException {
        StringBuilder select = new StringBuilder();

        select.append("select").append(getSql().getSelectPrefix(limit))
                .append(SQLHelper.createSelectString(AbiStamm.class));
        select.append("from ").append(SQLHelper.getTableName(AbiStamm.class));
        select.append(" where ").append(SQLHelper.createSearchKeyWhereString(AbiStamm.class,
                buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));

        // A null or blank zyklus adds no condition here and, through the identical check further
        // down, no parameter either.
        if (zyklus != null && !zyklus.isBlank()) {
            select.append(" and zyklus=?");
        }
        // The Integer year is written into a LIKE prefix, so only numbers beginning with the year
        // and a hyphen match, which is the format saveInventur generates.
        if (jahr != null) {
            select.append(" and abinummer like '").append(jahr).append("-%'");
        }
        // Example for status [1, 2]: each value appends "status=v or ", the delete removes the
        // trailing four characters " or ", and ") " closes the group, giving "status=1 or
        // status=2) ". A single value [3] gives "status=3) ".
        if (status != null && !status.isEmpty()) {
            select.append("and (");
            status.forEach(v -> select.append("status=").append(v).append(" or "));
            select.delete(select.length() - 4, select.length()).append(") ");
        }

        // The token restricts the rows by the order columns through SQLHelper.buildTokenWhere. Its
        // values are appended last to queryParams, matching the position of this condition in the
        // text.
        if (token != null) {
            select.append(" and ").append(SQLHelper.buildTokenWhere(token, order));
        }

        // The limit is handed to both the select prefix and suffix from getSql(), together with
        // the ORDER BY string built from the order list.
        select.append(getSql().getSelectSuffix(SQLHelper.getOrderString(order), limit));
        // The same "0000" test as in the where clause is applied here, so the number of search key
        // values matches the placeholders written above.
        List<Object> queryParams = new ArrayList<>(Arrays
                .asList(SQLHelper.getSearchKeyParameter(buckr,
                        buckr.getBuckr()
                                .equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR")));
        if (zyklus != null && !zyklus.isBlank()) {
            queryParams.add(zyklus);
        }
        // Token values are looked up by the order names with "haushalt" replaced by "buckr", while
        // the SQL order keeps the original names. The order list is streamed unconditionally, so
        // it must not be null.
        queryParams.addAll(SQLHelper.buildTokenParams(token, order.stream().map(v -> v.replaceAll("haushalt", "buckr")).toList()));
        return SQLHelper.selectAll(getSql(), select.toString(), queryParams, AbiStamm.class);
    }

    /**
     * Applies the same zyklus, year and status filters as getInventuren, but without token, order
     * or limit. The two filter blocks have to stay alike for counts to match the pages.
     */
    @Override
    public Integer getInventurCount(User user, Buchungskreis buckr, String zyklus, Integer jahr, List<Integer> status) throws ServiceException {
        StringBuilder select = new StringBuilder();

        select.append("select count(*) ");
        select.append("from ").append(SQLHelper.getTableName(AbiStamm.class));
        select.append(" where ").append(SQLHelper.createSearchKeyWhereString(AbiStamm.class,
                buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));

        if (zyklus != null && !zyklus.isBlank()) {
            select.append(" and zyklus=?");
        }
        if (jahr != null) {
            select.append(" and abinummer like '").append(jahr).append("-%'");
        }
        if (status != null && !status.isEmpty()) {
            select.append("and (");
            status.forEach(v -> select.append("status=").append(v).append(" or "));
            select.delete(select.length() - 4, select.length()).append(") ");
        }

        List<Object> queryParams = new ArrayList<>(Arrays
                .asList(SQLHelper.getSearchKeyParameter(buckr,
                        buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR")));
        if (zyklus != null && !zyklus.isBlank()) {
            queryParams.add(zyklus);
        }

        // Stays 0 when the query returns no row. The result set is closed in finally even if
        // reading fails, and SQL or parse errors are wrapped in DatabaseException.
        int result = 0;
        try {
            ResultSet rs = getSql().executeQuery(select.toString(), queryParams.toArray());
            try {
                if (rs.next()) {
                    result = rs.getInt(1);
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
        return result;
    }

    /**
     * Delegates with no zyklus, year or token, ordered by abinummer and with limit -1. The list is
     * cached in ABISTAMM, which saveInventur and deleteInventur clear.
     */
    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "ABISTAMM")
    public List<AbiStamm> getAllInventuren(User user, @WebCacheParam Buchungskreis buckr, List<Integer> status) throws ServiceException {
        return getInventuren(user, buckr, null, null, status, Arrays.asList("abinummer"), null, -1);
    }

    /**
     * Inserts the header when it has no id and updates it otherwise, writing one journal entry
     * with action IWRT or IUPD. The returned object is the working copy, carrying the generated
     * number after an insert and the stored status after an update.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "ABISTAMM", allEntries = true)
    public AbiStamm saveInventur(User user, AbiStamm abistamm) throws ServiceException {
        // Kopiere abistamm (verhindert Änderungen am Objekt)
        abistamm = PojoHelper.createPojoClone(abistamm);

        if (abistamm.getId() == null) {
            // Neuerfassung
            String nextNum = "";

            // Precondition: abinummer is set and has at least four characters, the year, or
            // substring throws. Only this prefix of the caller's number is kept.
            String abiYear = abistamm.getAbinummer().substring(0, 4);
            try {
                // Taking max over strings yields the highest number because the suffix after
                // "YYYY-" has a fixed width of five digits. For example, "YYYY-00012" sorts above
                // "YYYY-00003".
                ResultSet rs = getSql().executeQuery(
                        "select max(abinummer) from abistamm" +
                        " where mandant=? and haushalt=? and abinummer like ?",
                        new Object[] { abistamm.getMandant(), abistamm.getBuckr(), abiYear+"%" });
                try {
                    if (rs.next()) {
                        nextNum = rs.getString(1);
                    }
                } finally {
                    getSql().close(rs);
                }
            } catch (SQLException | ParseException e) {
                throw new DatabaseException(e);
            }

            // max() returns one row holding null when no header exists for the year. The fallback
            // keeps the substring call below from throwing.
            if (nextNum == null) {
                nextNum = "00000";
            }
            // substring(5) drops the year and the hyphen, so "YYYY-00012" gives "00012".
            // Methods.createNextKeyNr builds the next key of width 5 from it, and the year and
            // hyphen are put back in front.
            abistamm.setAbinummer(abiYear+"-"+Methods.createNextKeyNr(nextNum.substring(5), 5));
            validateAbiStamm(abistamm, ValidateMode.SAVE);

            // Two concurrent inserts can compute the same number from the same max. The database's
            // duplicate-key error is reported as a validation error on abinummer; other SQL errors
            // are rethrown unchanged.
            try {
                SQLHelper.insert(getSql(), abistamm);
            } catch (SQLRuntimeException e) {
                if (getSql().isDuplicateKey(e)) {
                    throw new ServiceValidationException("Inventur " +abistamm.getAbinummer() + " bereits vorhanden.",
                            "abinummer");
                }
                throw e;
            }

            // Journal schreiben
            serviceProvider.getJournalService().log("ABIPUT", "IWRT", user,
                    null, abistamm, 0, "Inventur " + abistamm.getAbinummer() + " angelegt.");
        } else {
            // Validation runs on the caller's values before the stored row is read.
            validateAbiStamm(abistamm, ValidateMode.SAVE);

            // Der Status wird nicht überschrieben, sondern aus dem gespeicherten Stand übernommen.
            AbiStamm oldAbistamm = getPojoById(abistamm.getId(), AbiStamm.class);
            if (oldAbistamm != null) {
                abistamm.setStatus(oldAbistamm.getStatus());
            }

            // The update matches by mandant, Buchungskreis and number through the search key, so
            // these three fields identify the row. Zero updated rows is reported as a missing
            // header.
            if (SQLHelper.updateSearchKey(getSql(), abistamm, "SKEY_MANDANT_BUCKR_ABINUMMER") == 0) {
                throw new ServiceValidationException("Inventur " +abistamm.getAbinummer() + " nicht vorhanden.",
                        "abinummer");
            }

            // Journal schreiben
            serviceProvider.getJournalService().log("ABIPUT", "IUPD", user,
                    oldAbistamm, abistamm, 0, "Inventur " + abistamm.getAbinummer() + " geändert.");
        }
        return abistamm;
    }

    /**
     * Removes the header, then every row keyed to it in the area, gang, count-list, room-list,
     * result-list, temporary inventory and temporary photo tables. Inventory items are detached by
     * clearing their abinummer. All five list caches are cleared afterwards.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = { "ABISTAMM", "ABIBEREICH", "GANGLISTE", "ZAEHLLISTE", "RAUMLISTE"}, allEntries = true)
    public Boolean deleteInventur(User user, AbiStamm abistamm) throws ServiceException {
        abistamm = getPojoById(abistamm.getId(), AbiStamm.class);
        // Mit den Schlüsseln des gespeicherten Stands werden auch die abhängigen Daten gelöscht.
        validateAbiStamm(abistamm, ValidateMode.DELETE);

        // Dependent rows are touched only when the header row was actually deleted. params holds
        // mandant, Buchungskreis and number in the order of the search key placeholders used by
        // every statement below.
        if (SQLHelper.deletePrimaryKey(getSql(), abistamm) > 0) {
            Object[] params = new Object[] { abistamm.getMandant(), abistamm.getBuckr(), abistamm.getAbinummer() };
            SQLHelper.executeUpdate(getSql(), "delete from " + SQLHelper.getTableName(AbiBereich.class) +
                    " where " + SQLHelper.createSearchKeyWhereString(AbiBereich.class, "SKEY_MANDANT_BUCKR_ABINUMMER"), params);
            SQLHelper.executeUpdate(getSql(), "delete from " + SQLHelper.getTableName(AbiGang.class) +
                    " where " + SQLHelper.createSearchKeyWhereString(AbiGang.class, "SKEY_MANDANT_BUCKR_ABINUMMER"), params);
            SQLHelper.executeUpdate(getSql(), "delete from " + SQLHelper.getTableName(Zaehlliste.class) +
                    " where " + SQLHelper.createSearchKeyWhereString(Zaehlliste.class, "SKEY_MANDANT_BUCKR_ABINUMMER"), params);
            SQLHelper.executeUpdate(getSql(), "delete from " + SQLHelper.getTableName(Raumliste.class) +
                    " where " + SQLHelper.createSearchKeyWhereString(Raumliste.class, "SKEY_MANDANT_BUCKR_ABINUMMER"), params);
            SQLHelper.executeUpdate(getSql(), "delete from " + SQLHelper.getTableName(Ergebnisliste.class) +
                    " where " + SQLHelper.createSearchKeyWhereString(Ergebnisliste.class, "SKEY_MANDANT_BUCKR_ABINUMMER"), params);
            SQLHelper.executeUpdate(getSql(), "delete from " + SQLHelper.getTableName(InventarTmp.class) +
                    " where " + SQLHelper.createSearchKeyWhereString(InventarTmp.class, "SKEY_MANDANT_BUCKR_ABINUMMER"), params);
            SQLHelper.executeUpdate(getSql(), "delete from " + SQLHelper.getTableName(InventarFotoTmp.class) +
                            " where " + SQLHelper.createSearchKeyWhereString(InventarFotoTmp.class, "SKEY_MANDANT_BUCKR_ABINUMMER"),
                    params);
            // Inventory items stay in place but lose their link to the deleted count.
            SQLHelper.executeUpdate(getSql(), "update inventar set abinummer=null" +
                    " where " + SQLHelper.createSearchKeyWhereString(Inventar.class, "SKEY_MANDANT_BUCKR_ABINUMMER"), params);

            // Journal schreiben
            serviceProvider.getJournalService().log("ABIPUT", "IDEL", user,
                    abistamm, null, 0, "Inventur " + abistamm.getAbinummer() + " gelöscht.");
            return true;
        } else {
            // Reached when the primary-key delete affected no row.
            throw new ServiceValidationException("Inventur " + abistamm.getAbinummer() + " nicht vorhanden.", "abinummer");
        }
    }

    /**
     * Checks the three key fields in every mode. Any mode other than DELETE also checks
     * Bezeichnung, Inventurleiter and date order. The first failing rule throws, naming the field
     * or fields concerned.
     */
    private void validateAbiStamm(AbiStamm abistamm, ValidateMode mode) throws ServiceException {
        if (abistamm.getMandant() == null || abistamm.getMandant().isBlank()) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }

        if (abistamm.getBuckr() == null || abistamm.getBuckr().isBlank()) {
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        }

        if (abistamm.getAbinummer() == null || abistamm.getAbinummer().isBlank()) {
            throw new ServiceValidationException("Inventurnummer erforderlich.", "abinummer");
        }

        if (mode != ValidateMode.DELETE) {
            if (abistamm.getBezeichnung() == null || abistamm.getBezeichnung().isBlank()) {
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
            }

            if (abistamm.getInventurleiter() == null || abistamm.getInventurleiter().isBlank()) {
                throw new ServiceValidationException("Inventurleiter erforderlich.", "inventurleiter");
            }

            // Dates are compared only when both are set. Equal dates pass because compareTo
            // returns 0; only a start after the end fails.
            if (abistamm.getDatumstart() != null && abistamm.getDatumende() != null) {
                if (abistamm.getDatumstart().compareTo(abistamm.getDatumende()) > 0) {
                    throw new ServiceValidationException("Ende-Datum liegt vor Start-Datum."
                            , "datumstart", "datumende");
                }
            }
        }
    }
    
    /**
     * Primary-key lookup cached in ABIBEREICH; saveBereich, deleteBereich and deleteInventur clear
     * that cache.
     */
    @Override
    @Cacheable(cacheNames = "ABIBEREICH")
    public AbiBereich getBereichById(User user, Long id) throws ServiceException {
        return getPojoById(id, AbiBereich.class);
    }

    /**
     * Lists all areas of one header by mandant, Buchungskreis and number. The list shares the
     * ABIBEREICH cache with the count below, so writes clear both together.
     */
    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "ABIBEREICH")
    public List<AbiBereich> getBereiche(User user, @WebCacheParam AbiStamm abistamm) throws ServiceException {
        AbiBereich search = new AbiBereich();
        search.setMandant(abistamm.getMandant());
        search.setBuckr(abistamm.getBuckr());
        search.setAbinummer(abistamm.getAbinummer());
        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ABINUMMER");
    }

    /**
     * Counts with the same three-part key as getBereiche, so after a cache clear the count and the
     * list agree.
     */
    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "ABIBEREICH")
    public Integer getBereichCount(User user, @WebCacheParam AbiStamm abistamm) throws ServiceException {
        AbiBereich search = new AbiBereich();
        search.setMandant(abistamm.getMandant());
        search.setBuckr(abistamm.getBuckr());
        search.setAbinummer(abistamm.getAbinummer());
        return SQLHelper.countSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ABINUMMER");
    }

    /**
     * Writes one area through a put message rather than SQL and returns the stored state. The
     * whole ABIBEREICH cache is cleared afterwards.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "ABIBEREICH", allEntries = true)
    public AbiBereich saveBereich(User user, AbiBereich abibereich) throws ServiceException {
        try {
            // A new area is validated as INSERT, which does not require bernummer; an existing one
            // as UPDATE, which does.
            validateAbiBereich(abibereich,
                    abibereich.getId() == null ? ValidateMode.INSERT : ValidateMode.UPDATE);

            // The area becomes a message data group, and its key and data parts go into row 0 of
            // the put request. anfragen3 sends it under function ABBPUT with IWRT for a new area
            // and IUPD for an existing one.
            DtaAbiBereich dtaAbiBereich = PojoConverter.convertToDataGroup(abibereich, DtaAbiBereich.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAbiBereichReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
            req.getPKeyZeile(0).copyFrom(dtaAbiBereich.pKey);
            req.getDataZeile(0).copyFrom(dtaAbiBereich.data);
            anfragen3(user.getUserid(), "ABBPUT", abibereich.getId() == null ? "IWRT" : "IUPD" , req, resp);

            // The response data is converted back onto the same pojo. If it still has no id, the
            // area is reloaded by the four-part key including bernummer.
            abibereich = PojoConverter.convertToPojo(resp.data, abibereich);
            if (abibereich.getId() != null) {
                return abibereich;
            } else {
                return SQLHelper.selectSearchKey(getSql(), abibereich, "SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER");
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Validates with SAVE, so bernummer is required, then sends the same ABBPUT put message as
     * saveBereich with operation IDEL. True is returned once anfragen3 returns without an
     * exception.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "ABIBEREICH", allEntries = true)
    public Boolean deleteBereich(User user, AbiBereich abibereich) throws ServiceException {
        try {
            validateAbiBereich(abibereich, ValidateMode.SAVE);
            DtaAbiBereich dtaAbiBereich = PojoConverter.convertToDataGroup(abibereich, DtaAbiBereich.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAbiBereichReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
            req.getPKeyZeile(0).copyFrom(dtaAbiBereich.pKey);
            req.getDataZeile(0).copyFrom(dtaAbiBereich.data);
            anfragen3(user.getUserid(), "ABBPUT", "IDEL" , req, resp);
            return true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException((B2Protocol.getInstance().error(e)));
        }
    }

    /**
     * The three key fields are required in every mode; bernummer is required in every mode except
     * INSERT.
     */
    private void validateAbiBereich(AbiBereich abibereich, ValidateMode mode) throws ServiceException {
        if (abibereich.getMandant() == null || abibereich.getMandant().isBlank()) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }
        if (abibereich.getBuckr() == null || abibereich.getBuckr().isBlank()) {
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        }
        if (abibereich.getAbinummer() == null || abibereich.getAbinummer().isBlank()) {
            throw new ServiceValidationException("Inventurnummer erforderlich.", "abinummer");
        }

        if (mode != ValidateMode.INSERT) {
            if (abibereich.getBernummer() == null || abibereich.getBernummer().isBlank()) {
                throw new ServiceValidationException("Bereich erforderlich.", "bernummer");
            }
        }
        if (mode != ValidateMode.DELETE) {
        }
    }

    /**
     * Primary-key lookup cached in GANGLISTE, which deleteInventur clears.
     */
    @Override
    @Cacheable(cacheNames = "GANGLISTE")
    public AbiGang getInventurGangById(User user, Long id) throws ServiceException {
        return getPojoById(id, AbiGang.class);
    }

    /**
     * Looks up one gang by the four-part key of the header fields plus gangnr.
     */
    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "GANGLISTE")
    public AbiGang getInventurGang(User user, @WebCacheParam AbiStamm abiStamm, String gangnr) throws ServiceException {
        AbiGang search = new AbiGang();
        search.setMandant(abiStamm.getMandant());
        search.setBuckr(abiStamm.getBuckr());
        search.setAbinummer(abiStamm.getAbinummer());
        search.setGangnr(gangnr);
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR");
    }

    /**
     * Lists every gang of one header by its three-part key; cached in GANGLISTE.
     */
    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "GANGLISTE")
    public List<AbiGang> getInventurGaenge(User user, @WebCacheParam AbiStamm abiStamm) throws ServiceException {
        AbiGang search = new AbiGang();
        search.setMandant(abiStamm.getMandant());
        search.setBuckr(abiStamm.getBuckr());
        search.setAbinummer(abiStamm.getAbinummer());
        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ABINUMMER");
    }

    /**
     * Lists the gangs of all headers in the Buchungskreis, left-joined to abistamm on mandant,
     * haushalt and abinummer. Unlike the header queries, there is no "0000" branch, so mandant and
     * Buchungskreis are always both bound.
     */
    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "GANGLISTE")
    public List<AbiGang> getAllInventurGaenge(User user, @WebCacheParam Buchungskreis buckr, List<Integer> status) throws ServiceException {
        StringBuilder select = new StringBuilder();

        select.append("select").append(SQLHelper.createSelectString("g", AbiGang.class));
        select.append("from").append(SQLHelper.getTableName("g", AbiGang.class));
        select.append(" left join").append(SQLHelper.getTableName("s", AbiStamm.class));
        select.append(" on g.mandant=s.mandant and g.haushalt=s.haushalt and g.abinummer=s.abinummer");
        select.append(" where g.mandant=? and g.haushalt=?");

        // Same status grouping as in getInventuren; for [2] this gives " and (status=2) ".
        if (status != null && !status.isEmpty()) {
            select.append(" and (");
            status.forEach(v -> select.append("status=").append(v).append(" or "));
            select.delete(select.length() - 4, select.length()).append(") ");
        }

        // Orders by header number, then gang number, with limit -1.
        select.append(getSql().getSelectSuffix(SQLHelper.getOrderString(Arrays.asList("g.abinummer", "g.gangnr")), -1));

        List<Object> queryParams = new ArrayList<>(Arrays
                .asList(SQLHelper.getSearchKeyParameter(buckr, "SKEY_MANDANT_BUCKR")));

        return SQLHelper.selectAll(getSql(), select.toString(), queryParams, AbiGang.class);
    }

    @Override
    public AbiGang saveInventurGang(User user, AbiGang abiGang) throws ServiceException {
        return abiGang;
    }

    /**
     * Validates with SAVE, so gangnr is required, and sends a gang put message with function GANG
     * and operation IDEL. Key and data are copied into row 0, as in the area methods.
     */
    @Override
    public Boolean deleteInventurGang(User user, AbiGang abiGang) throws ServiceException {
        try {
            validateInventurGang(abiGang, ValidateMode.SAVE);
            DtaGang dtaGang = PojoConverter.convertToDataGroup(abiGang, DtaGang.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putGangReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putGangResp);
            req.getPKeyZeile(0).copyFrom(dtaGang.pKey);
            req.getDataZeile(0).copyFrom(dtaGang.data);
            anfragen3(user.getUserid(), "GANG", "IDEL" , req, resp);
            return true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException((B2Protocol.getInstance().error(e)));
        }
    }

    /**
     * The three key fields are required in every mode; gangnr is required in every mode except
     * INSERT.
     */
    private void validateInventurGang(AbiGang abigang, ValidateMode mode) throws ServiceException {
        if (abigang.getMandant() == null || abigang.getMandant().isBlank()) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }
        if (abigang.getBuckr() == null || abigang.getBuckr().isBlank()) {
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        }
        if (abigang.getAbinummer() == null || abigang.getAbinummer().isBlank()) {
            throw new ServiceValidationException("Inventurnummer erforderlich.", "abinummer");
        }
        if (mode != ValidateMode.INSERT) {
            if (abigang.getGangnr() == null || abigang.getGangnr().isBlank()) {
                throw new ServiceValidationException("Gangnr erforderlich.", "gangnr");
            }
        }
        if (mode != ValidateMode.DELETE) {
        }
    }

    /**
     * Lists locations from standorte_view, each left-joined with its overview row from
     * abiuebersicht_view, so a location without a count still appears. Paging works by limit and a
     * token over the fixed order list.
     */
    @Override
    public List<AbiUebersicht> getInventurUebersicht(User user, Buchungskreis buckr, String zyklus, Integer jahr, String inventurLeiter, Integer inventurStandortStatus, Integer gangStatus, Integer standortStatus, AbiUebersicht token, Integer limit) throws ServiceException {
        // The fixed order is Buchungskreis, the three location levels, number descending, then
        // gang. The same list drives both ORDER BY and the token condition.
        List<String> order = new ArrayList<>();
        order.add("s.buckr");
        order.add("s.standort1");
        order.add("s.standort2");
        order.add("s.standort3");
        order.add("a.abinummer desc");
        order.add("a.gangnr");

        List<Object> queryParams = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit))
                .append("s.*, abinummer, gangnr, zyklus, inventurleiter, resourceid, abistatus, gangstatus, standortstatus");
        select.append(" from ")
                .append("standorte_view s left join abiuebersicht_view a");
        // A null second or third level on the location side is turned into an empty string. Such a
        // location matches only an overview row whose level is an empty string, never one that
        // holds null.
        select.append(" on s.mandant=a.mandant and s.buckr=a.buckr and s.standort1=a.standort1 and coalesce(s.standort2, '')=a.standort2 and coalesce(s.standort3, '')=a.standort3");

        // Zyklus, year and leiter are placed in the ON clause, not in WHERE, so a location whose
        // counts fail them is still listed, just without count data. Their values go into
        // queryParams first because their placeholders appear first in the text.
        if (zyklus != null && !zyklus.isBlank()) {
            select.append(" and a.zyklus=?");
            queryParams.add(zyklus);
        }
        if (jahr != null) {
            select.append(" and a.abinummer like '").append(jahr).append("-%'");
        }
        if (inventurLeiter != null) {
            select.append(" and a.inventurLeiter=?");
            queryParams.add(inventurLeiter);
        }
        // The WHERE clause follows the join conditions, so its search key values are added after
        // the ON values further down.
        if (buckr.getBuckr().equals("0000")) {
            select.append(" where s.mandant=?");
        } else {
            select.append(" where s.mandant=? and s.buckr=?");
        }
        select.append(" and not s.standort1 is null");

        // Selects a case by value: 0 keeps locations with a joined count, 1 those with abistatus
        // below 4, 2 those with abistatus 4, and 3 those without any count. Other values add no
        // condition.
        if (inventurStandortStatus != null) {
            if (inventurStandortStatus == 0) {
                select.append(" and not a.abinummer is null");
            } else if (inventurStandortStatus == 1) {
                select.append(" and a.abistatus<4");
            } else if (inventurStandortStatus == 2) {
                select.append(" and a.abistatus=4");
            } else if (inventurStandortStatus == 3) {
                select.append(" and a.abinummer is null");
            }
        }

        // Both status integers are written into the text as literals, so they add no parameters.
        if (gangStatus != null) {
            select.append(" and a.gangstatus=").append(gangStatus);
        }
        if (standortStatus != null) {
            select.append(" and a.standortstatus=").append(standortStatus);
        }

        if (token != null) {
            select.append(" and ").append(SQLHelper.buildTokenWhere(token, order));
        }

        select.append(getSql().getSelectSuffix(SQLHelper.getOrderString(order), limit));
        // Final parameter order is ON values, then search key values, then token values, matching
        // the order of placeholders in the text.
        queryParams.addAll(Arrays
                .asList(SQLHelper.getSearchKeyParameter(buckr,
                        buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR")));
        queryParams.addAll(SQLHelper.buildTokenParams(token, order));

        List<AbiUebersicht> result = new ArrayList<>();
        try {
            ResultSet rs = getSql().executeQuery(select.toString(), queryParams.toArray());
            try {
                while (rs.next()) {
                    AbiUebersicht abiUebersicht = new AbiUebersicht();
                    // Each row gets a fresh random UUID, so the same location has a different uuid
                    // on every call.
                    abiUebersicht.setUuid(UUID.randomUUID().toString());
                    SQLHelper.setContent(rs, abiUebersicht);
                    // For rows without a joined count number, the three statuses are explicitly
                    // set to null after setContent.
                    if (abiUebersicht.getAbinummer() == null) {
                        abiUebersicht.setAbistatus(null);
                        abiUebersicht.setGangstatus(null);
                        abiUebersicht.setStandortstatus(null);
                    }
                    result.add(abiUebersicht);
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
        return result;
    }

    /**
     * Builds the same join, ON filters, WHERE and status cases as getInventurUebersicht, but
     * without token, order or limit. Both methods must change together for counts to match pages.
     */
    @Override
    public Integer getInventurUebersichtCount(User user, Buchungskreis buckr, String zyklus, Integer jahr,
                                              String inventurLeiter, Integer inventurStandortStatus,
                                              Integer gangStatus, Integer standortStatus) throws ServiceException {
        List<Object> queryParams = new ArrayList<>();
        StringBuilder select = new StringBuilder();

        select.append("select count(*) ");
        select.append(" from ")
                .append("standorte_view s left join abiuebersicht_view a");
        select.append(" on s.mandant=a.mandant and s.buckr=a.buckr and s.standort1=a.standort1 and coalesce(s.standort2, '')=a.standort2 and coalesce(s.standort3, '')=a.standort3");

        if (zyklus != null && !zyklus.isBlank()) {
            select.append(" and a.zyklus=?");
            queryParams.add(zyklus);
        }
        if (jahr != null) {
            select.append(" and a.abinummer like '").append(jahr).append("-%'");
        }
        if (inventurLeiter != null) {
            select.append(" and a.inventurLeiter=?");
            queryParams.add(inventurLeiter);
        }
        if (buckr.getBuckr().equals("0000")) {
            select.append(" where s.mandant=?");
        } else {
            select.append(" where s.mandant=? and s.buckr=?");
        }
        select.append(" and not s.standort1 is null");

        if (inventurStandortStatus != null) {
            if (inventurStandortStatus == 0) {
                select.append(" and not a.abinummer is null");
            } else if (inventurStandortStatus == 1) {
                select.append(" and a.abistatus<4");
            } else if (inventurStandortStatus == 2) {
                select.append(" and a.abistatus=4");
            } else if (inventurStandortStatus == 3) {
                select.append(" and a.abinummer is null");
            }
        }

        if (gangStatus != null) {
            select.append(" and a.gangstatus=").append(gangStatus);
        }
        if (standortStatus != null) {
            select.append(" and a.standortstatus=").append(standortStatus);
        }

        queryParams.addAll(Arrays
                .asList(SQLHelper.getSearchKeyParameter(buckr,
                        buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR")));

        int result = 0;
        try {
            ResultSet rs = getSql().executeQuery(select.toString(), queryParams.toArray());
            try {
                if (rs.next()) {
                    result = rs.getInt(1);
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }

        return result;
    }

    /**
     * Returns the distinct zyklus values of the Buchungskreis, with the same "0000" scope rule.
     * Null and blank values are dropped, and the TreeSet sorts them ascending.
     */
    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "ABISTAMM")
    public List<String> getInventurZyklusList(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        StringBuilder select = new StringBuilder();
        select.append("select distinct(zyklus) ");
        select.append("from ").append(SQLHelper.getTableName(AbiStamm.class));
        select.append(" where ").append(SQLHelper.createSearchKeyWhereString(AbiStamm.class,
                buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));

        Set<String> result = new TreeSet<>();
        try {
            ResultSet rs = getSql().executeQuery(select.toString(),
                    SQLHelper.getSearchKeyParameter(buckr,
                            buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));
            try {
                while (rs.next()) {
                    String zyklus = rs.getString(1);
                    if (zyklus != null && !zyklus.isBlank()) {
                        result.add(zyklus);
                    }
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
        return new ArrayList<>(result);
    }

    /**
     * Collects the first four characters of every number as years. MSSql needs substring while
     * other databases use substr, so the function name is chosen by database type.
     */
    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "ABISTAMM")
    public List<Integer> getInventurJahrList(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        StringBuilder select = new StringBuilder();
        select.append("select distinct(");
        if (getSql().getDataBaseType().equals("MSSql")) {
            select.append("substring");
        } else {
            select.append("substr");
        }
        select.append("(abinummer, 1, 4)) ");

        select.append("from ").append(SQLHelper.getTableName(AbiStamm.class));
        select.append(" where ").append(SQLHelper.createSearchKeyWhereString(AbiStamm.class,
                buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));

        // reverseOrder puts the newest year first. A prefix that is null or not numeric makes
        // Integer.valueOf throw NumberFormatException.
        Set<Integer> result = new TreeSet<>(Collections.reverseOrder());
        try {
            ResultSet rs = getSql().executeQuery(select.toString(),
                    SQLHelper.getSearchKeyParameter(buckr,
                            buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));
            try {
                while (rs.next()) {
                    result.add(Integer.valueOf(rs.getString(1)));
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
        return new ArrayList<>(result);
    }

    /**
     * Returns distinct, non-blank Inventurleiter names sorted ascending, cached in ABISTAMM
     * alongside the other pick lists.
     */
    @Override
    @WebCacheMethod
    @Cacheable(cacheNames = "ABISTAMM")
    public List<String> getInventurLeiterList(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        StringBuilder select = new StringBuilder();
        select.append("select distinct(inventurleiter) ");
        select.append("from ").append(SQLHelper.getTableName(AbiStamm.class));
        select.append(" where ").append(SQLHelper.createSearchKeyWhereString(AbiStamm.class,
                buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));

        Set<String> result = new TreeSet<>();
        try {
            ResultSet rs = getSql().executeQuery(select.toString(),
                    SQLHelper.getSearchKeyParameter(buckr,
                            buckr.getBuckr().equals("0000") ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));
            try {
                while (rs.next()) {
                    String inventurleiter = rs.getString(1);
                    if (inventurleiter != null && !inventurleiter.isBlank()) {
                        result.add(inventurleiter);
                    }
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
        return new ArrayList<>(result);
    }

    /**
     * Queries statistics through a message instead of SQL. The header's key part is copied into
     * the request's search key and sent under STATQRY with IQRY.
     */
    @Override
    public List<AbiStatistik> getInventurStatistik(User user, AbiStamm abistamm) throws ServiceException {
        List<AbiStatistik> result = new ArrayList<>();
        DtaAbiStamm dtaAbiStamm = PojoConverter.convertToDataGroup(abistamm, DtaAbiStamm.class);

        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvStatistikReq);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.getInvStatistikResp);
        req.sKey.copyFrom(dtaAbiStamm.pKey);
        anfragen3(user.getUserid(), "STATQRY", "IQRY", req, resp);
        // resp.count gives the number of filled rows; each row is converted into a new
        // AbiStatistik in response order.
        for (int i = 0; i < resp.count.getContent(); i++) {
            result.add(PojoConverter.convertToPojo(resp.getZeile(i), new AbiStatistik()));
        }
        return result;
    }

    /**
     * Finds the temporary inventory record of a count-list entry by the five-part key mandant,
     * Buchungskreis, number, gang and nummer.
     */
    @Override
    public InventarTmp getInventarTmpByZl(User user, Zaehlliste zl) throws ServiceException {
        InventarTmp search = new InventarTmp();
        search.setMandant(zl.getMandant());
        search.setBuckr(zl.getBuckr());
        search.setAbinummer(zl.getAbinummer());
        search.setGangnr(zl.getGangnr());
        search.setNummer(zl.getNummer());

        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER");
    }

    /**
     * Lists all rooms of one gang by its four-part key, in the order SQLHelper returns them.
     */
    @Override
    public List<Raumliste> getRaumList(User user, AbiGang abiGang) throws ServiceException {
        Raumliste search = new Raumliste();
        search.setMandant(abiGang.getMandant());
        search.setBuckr(abiGang.getBuckr());
        search.setAbinummer(abiGang.getAbinummer());
        search.setGangnr(abiGang.getGangnr());
        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR");
    }

    @Override
    public List<Zaehlliste> getZaehlList(User user, Raumliste rl, ZaehllisteMode zlMode) throws ServiceException {
        // Null room levels become empty strings. Because equals is called on these strings, an
        // entry whose level is null never matches.
        String rls1 = Optional.ofNullable(rl.getStandort1()).orElse("");
        String rls2 = Optional.ofNullable(rl.getStandort2()).orElse("");
        String rls3 = Optional.ofNullable(rl.getStandort3()).orElse("");

        Zaehlliste search = new Zaehlliste();
        search.setMandant(rl.getMandant());
        search.setBuckr(rl.getBuckr());
        search.setAbinummer(rl.getAbinummer());
        search.setGangnr(rl.getGangnr());
        List<Zaehlliste> result = SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR");

        // Any other mode, including null, falls through every branch and returns the unfiltered,
        // unsorted list.
        if (ZaehllisteMode.A.equals(zlMode)) {
            result = result.stream().filter(zl -> rls1.equals(zl.getSollstandort1()) &&
                    rls2.equals(zl.getSollstandort2()) && rls3.equals(zl.getSollstandort3()))
                    .sorted(ZaehllisteComparator.getInstance())
                    .collect(Collectors.toList());
        } else if (ZaehllisteMode.S.equals(zlMode)) {
            result = result.stream().filter(zl ->
                    zl.getIststandort1().isBlank() &&
                    rls1.equals(zl.getSollstandort1()) && rls2.equals(zl.getSollstandort2()) && rls3.equals(zl.getSollstandort3()))
                    .sorted(ZaehllisteComparator.getInstance())
                    .collect(Collectors.toList());
        } else if (ZaehllisteMode.I.equals(zlMode)) {
            result = result.stream().filter(zl -> rls1.equals(zl.getIststandort1()) &&
                    rls2.equals(zl.getIststandort2()) &&
                    rls3.equals(zl.getIststandort3()))
                    .sorted(ZaehllisteComparator.getInstance())
                    .collect(Collectors.toList());
        } else if (ZaehllisteMode.X.equals(zlMode)) {
            // X keeps an entry if all three target levels match or all three actual levels match,
            // so items counted elsewhere and items found here both appear.
            result = result.stream().filter(zl -> (rls1.equals(zl.getSollstandort1()) &&
                    rls2.equals(zl.getSollstandort2()) && rls3.equals(zl.getSollstandort3())) ||
                    ((rls1.equals(zl.getIststandort1()) &&
                            rls2.equals(zl.getIststandort2()) &&
                            rls3.equals(zl.getIststandort3())))
                    )
                    .sorted(ZaehllisteComparator.getInstance())
                    .collect(Collectors.toList());
        }

        return result;
    }

    /**
     * Loads all result entries of one gang and returns them sorted by ErgebnislisteComparator.
     */
    @Override
    public List<Ergebnisliste> getErgebnisList(User user, AbiGang abiGang) throws ServiceException {
        Ergebnisliste search = new Ergebnisliste();
        search.setMandant(abiGang.getMandant());
        search.setBuckr(abiGang.getBuckr());
        search.setAbinummer(abiGang.getAbinummer());
        search.setGangnr(abiGang.getGangnr());

        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR").stream()
                .sorted(ErgebnislisteComparator.getInstance())
                .collect(Collectors.toList());
    }

    /**
     * Builds the free-field list for a temporary record and fills in its stored values. With
     * onlyVisible, only rubriken that are not Bewegung and whose visibility formula is blank or
     * evaluates to visible are passed on.
     */
    @Override
    public List<Freifeld> getFreifelder(User user, InventarTmp inventar, Boolean onlyVisible) throws ServiceException {
        List<Rubrik> rubrikList = null;
        // onlyVisible is unboxed here, so it must not be null.
        if (onlyVisible) {
            try {
                Map<String, FreeItem> freeItems = new TreeMap<>();

                // The temporary record is turned into an Inventar by a JSON round trip so the
                // inventory service can supply its free fields. Each field becomes a FreeItem
                // keyed by name, giving the formula evaluation the current values.
                for (Freifeld ff : serviceProvider.getInventarService().getFreifelder(user,
                        PojoHelper.json2pojo(Inventar.class, PojoHelper.pojo2json(inventar)))) {
                    FreeItem fi = new FreeItem(ff);
                    fi.setStringValue(ff.getStringValue());
                    freeItems.put(ff.getName(), fi);
                }

                Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inventar.getMandant(), inventar.getBuckr());
                // The formula context holds the service provider, the user, the record's
                // Buchungskreis and the record converted to DtaInv.
                FormelFunctions ff = new FormelFunctions(serviceProvider, user, buckr).setInv(PojoConverter.convertToDataGroup(inventar, DtaInv.class));
                rubrikList = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream().filter(r -> {
                    try {
                        return !r.isBewegung() && (Optional.ofNullable(r.getFsichtbar()).orElse("").isBlank() ||
                                Methods.isRubrikSichtbar2(ff, PojoConverter.convertToDataGroup(r, DtaRubrik.class), freeItems));
                    } catch (Exception e) {
                        // The filter lambda cannot throw checked exceptions, so a conversion or
                        // formula failure leaves as a RuntimeException. The catch below does not
                        // handle it; that catch covers only JSON and FreeItem errors.
                        throw new RuntimeException(e);
                    }
                }).collect(Collectors.toList());
            } catch (JsonProcessingException | FreeItemException e) {
                throw new ServiceException(e);
            }
        }

        // rubrikList stays null when onlyVisible is false and is passed to getFreifeldList in both
        // cases.
        List<Freifeld> result = serviceProvider.getFreifeldDefService().getFreifeldList(user,
                inventar.getMandant(), inventar.getBuckr(), inventar.getHaupttyp(), inventar.getUntertyp(), rubrikList);
        // The stored free-field data is decompressed once, and each field's value is then
        // extracted from it by the field's name.
        if (!Optional.ofNullable(inventar.getFreeitemsdata()).orElse("").isEmpty()) {
            String ffd = B2Utils.decompress(inventar.getFreeitemsdata());
            result.forEach(ff -> ff.setStringValue(Freifeld.extractDataFromXmlString(ff.getName(), ffd)));
        }

        return result;
    }

    /**
     * @param o value pairs: old1, new1, old2, new2, ...
     */
    private static void getDiff(List<Hisdetail> result, String fieldname, Object... o) {
        // s[0] collects the old values and s[1] the new ones. Nulls are skipped and the rest are
        // joined with " - ". For pairs ("A","B"), (null,null), ("C","C"), s[0] is "A - C" and s[1]
        // is "B - C". The argument count must be even, or o[i + j] runs past the end.
        String[] s = new String[2];

        for (int i = 0; i < o.length; i += 2) {
            for (int j = 0; j < 2; j++) {
                if (o[i + j] != null) {
                    String value = (o[i + j] instanceof Freifeld) ? ((Freifeld) o[i + j]).getStringValue() : o[i + j].toString();
                    s[j] = (s[j] == null) ? value : s[j] + " - " + value;
                }
            }
        }

        // Values are compared trimmed, with null counted as empty, so null against "  " adds
        // nothing. lfdnr is the list size, so entries are numbered 0, 1, 2 in order of addition.
        if (!Optional.ofNullable(s[0]).orElse("").trim().equals(Optional.ofNullable(s[1]).orElse("").trim())) {
            Hisdetail hisDetail = new Hisdetail();
            hisDetail.setLfdnr(result.size());
            hisDetail.setFeldname(fieldname);
            hisDetail.setOldvalue(s[0]);
            hisDetail.setNewvalue(s[1]);
            result.add(hisDetail);
        }
    }

    /**
     * Compares two temporary records field by field and returns one Hisdetail for each changed
     * field or field group, then one per changed visible free field.
     */
    @Override
    public List<Hisdetail> getInventarTmpDiff(User user, InventarTmp oldInv, InventarTmp newInv) throws ServiceException {
        List<Hisdetail> result = new ArrayList<>();

        getDiff(result, "HAUSHALT", oldInv.getBuckr(), newInv.getBuckr());
        getDiff(result, "FREMDSCHLUESSEL", oldInv.getFremdschluessel(), newInv.getFremdschluessel());
        getDiff(result, "BEZEICHNUNG", oldInv.getBez(), newInv.getBez());
        getDiff(result, "BESCHREIBUNG", oldInv.getBeschreib(), newInv.getBeschreib());
        getDiff(result, "MENGE", oldInv.getMenge(), newInv.getMenge());
        getDiff(result, "EINHEIT", oldInv.getEinheit(), newInv.getEinheit());
        getDiff(result, "DATUMZUGANG", oldInv.getDatumzugang(), newInv.getDatumzugang());
        getDiff(result, "KZABGANG", oldInv.getKzabgang(), newInv.getKzabgang());
        getDiff(result, "DATUMABGANG", oldInv.getDatumabgang(), newInv.getDatumabgang());
        getDiff(result, "GRUNDABGANG", oldInv.getGrundabgang(), newInv.getGrundabgang());
        getDiff(result, "INVMUSTER", oldInv.getInvmuster(), newInv.getInvmuster());
        // The three location levels form one STANDORT entry, so a change in any level reports the
        // whole joined location.
        getDiff(result, "STANDORT", oldInv.getStandort1(), newInv.getStandort1(), oldInv.getStandort2(), newInv.getStandort2(),
                oldInv.getStandort3(), newInv.getStandort3());
        getDiff(result, "ORGANISATION", oldInv.getOrgeinheit(), newInv.getOrgeinheit(), oldInv.getBereich(), newInv.getBereich());
        getDiff(result, "TYP", oldInv.getHaupttyp(), newInv.getHaupttyp(), oldInv.getUntertyp(), newInv.getUntertyp());
        getDiff(result, "ANLKEY", oldInv.getApplid(), newInv.getApplid(), oldInv.getAnlkey(), newInv.getAnlkey(), oldInv.getNoaanlbu(), newInv.getNoaanlbu());
        getDiff(result, "ISKOPPELNUMMER", oldInv.getIskoppelnummer(), newInv.getIskoppelnummer());

        // A null old value becomes "", which never equals a null new value, so two null data
        // strings still lead to the free fields being compared. getDiff then adds only the fields
        // whose values differ.
        if (!Optional.ofNullable(oldInv.getFreeitemsdata()).orElse("").equals(newInv.getFreeitemsdata())) {
            // Old fields stream first, so on a name collision the merge gets k1 from old and k2
            // from new and stores {old, new}. A name found in only one list keeps {value, null},
            // so its value is compared in the old slot against nothing. The Freifeld array is
            // passed directly as the varargs array.
            Stream.concat(getFreifelder(user, oldInv, true).stream(),
                    getFreifelder(user, newInv, true).stream())
                    .collect(Collectors.toMap(Freifeld::getName, v -> new Freifeld[] { v, null }, (k1, k2) -> {
                        return new Freifeld[] {k1[0], k2[0]};
                    }))
                    .entrySet().forEach(e -> getDiff(result, "#" + e.getKey(), e.getValue()));
        }

        return result;
    }

    /**
     * Prüft, ob das Inventargut in einen Bereich einer laufenden Inventur (eröffnet, gestartet oder
     * Zählung beendet) fällt; dann wird eine ServiceValidationException mit der Inventurnummer
     * geworfen. Leere Angaben im Bereich gelten für alle Werte; die Formel des Bereichs wird hier
     * nicht ausgewertet.
     */
    @Override
    public void checkInventarAgainstAbiBereich(Inventar inventar) throws ServiceException {
        AbiStamm search = new AbiStamm();
        search.setMandant(inventar.getMandant());
        search.setBuckr(inventar.getBuckr());
        // Reads all headers of the item's mandant and Buchungskreis.
        for (AbiStamm abiStamm : SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR")) {
            // A null status, or one outside 1 to 3, skips the header, e.g. statuses 0 and 4.
            if (abiStamm.getStatus() == null || abiStamm.getStatus() < 1 || abiStamm.getStatus() > 3) {
                continue;
            }
            AbiBereich bereichSearch = new AbiBereich();
            bereichSearch.setMandant(abiStamm.getMandant());
            bereichSearch.setBuckr(abiStamm.getBuckr());
            bereichSearch.setAbinummer(abiStamm.getAbinummer());
            // All seven fields must match for an area to apply. The first matching area aborts the
            // check, with the trimmed number as the exception message.
            for (AbiBereich ab : SQLHelper.selectAllSearchKey(getSql(), bereichSearch, "SKEY_MANDANT_BUCKR_ABINUMMER")) {
                if (isImBereich(ab.getStandort1(), inventar.getStandort1())
                        && isImBereich(ab.getStandort2(), inventar.getStandort2())
                        && isImBereich(ab.getStandort3(), inventar.getStandort3())
                        && isImBereich(ab.getOrgeinheit(), inventar.getOrgeinheit())
                        && isImBereich(ab.getBereich(), inventar.getBereich())
                        && isImBereich(ab.getHaupttyp(), inventar.getHaupttyp())
                        && isImBereich(ab.getUntertyp(), inventar.getUntertyp())) {
                    throw new ServiceValidationException(abiStamm.getAbinummer().trim());
                }
            }
        }
    }

    /**
     * A blank area value matches any item value, and both sides are trimmed. Examples: area " R1 "
     * against item "R1" matches, area null against item "X" matches, and area "R1" against item
     * null does not.
     */
    private static boolean isImBereich(String bereichWert, String inventarWert) {
        String b = Optional.ofNullable(bereichWert).orElse("").trim();
        return b.isEmpty() || b.equals(Optional.ofNullable(inventarWert).orElse("").trim());
    }

    /**
     * Neu erfasste Inventargüter der Inventur, deren Ergebnis ignoriert wurde, seitenweise nach
     * Gang und Nummer ab dem Eintrag after.
     */
    @Override
    public List<InventarTmp> getIgnorierteNeuerfassungen(User user, AbiStamm abiStamm, InventarTmp after, int limit) throws ServiceException {
        // Paging order is gang, then nummer. The three key values come first in parmList, followed
        // by the token values, mirroring the placeholder order in the text.
        List<String> order = Arrays.asList("gangnr", "nummer");
        List<Object> parmList = new ArrayList<>(Arrays.asList(abiStamm.getMandant(), abiStamm.getBuckr(), abiStamm.getAbinummer()));
        parmList.addAll(SQLHelper.buildTokenParams(after, order));
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit));
        select.append(SQLHelper.createSelectString("t", InventarTmp.class));
        select.append("from inventartmp t where t.mandant=? and t.haushalt=? and t.abinummer=?");
        // The appended condition contains no placeholders, so it does not shift the parameter
        // order. It refers to the alias t, which is why the table is aliased t here.
        select.append(IGNORIERT_NEU);
        if (after != null) {
            select.append(" and ").append(SQLHelper.buildTokenWhere("t", after, order));
        }
        select.append(getSql().getSelectSuffix(SQLHelper.getOrderString("t", order), limit));
        return SQLHelper.selectAll(getSql(), select.toString(), parmList, InventarTmp.class);
    }

    /**
     * Counts with the same alias and condition as getIgnorierteNeuerfassungen, without paging. It
     * returns 0 when no row comes back, and the result set is closed in finally.
     */
    @Override
    public Integer getIgnorierteNeuerfassungenCount(User user, AbiStamm abiStamm) throws ServiceException {
        try {
            ResultSet rs = getSql().executeQuery("select count(*) from inventartmp t where t.mandant=? and t.haushalt=? and t.abinummer=?" + IGNORIERT_NEU,
                    abiStamm.getMandant(), abiStamm.getBuckr(), abiStamm.getAbinummer());
            try {
                return rs.next() ? rs.getInt(1) : 0;
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
    }

    /** Bedingung: zum Eintrag gibt es ein Ergebnis als Neuerfassung, das ignoriert wurde */
    private static final String IGNORIERT_NEU = " and exists (select e.id from ergebnisliste e where e.mandant=t.mandant and e.haushalt=t.haushalt"
            + " and e.abinummer=t.abinummer and e.gangnr=t.gangnr and e.nummer=t.nummer and e.neu='X' and e.chkignore='X')";
}
