/*
 * Implements the Inventar service. It reads items, their Bewegungen, Historie, photos, saved
 * Suchkriterien and Stapel lists through SQLHelper and raw SQL on getSql(), and writes items by
 * sending INVPUT and INVGET messages over a B2Connection before finishing the work locally.
 * Searches go through buildSelectString, which turns a Suchkriterium and the caller's permission
 * record into one from/where text that getInventare and getInventarCount share. A save runs:
 * remote put, reload, saveBewegungen, reorgInventar2, verschrottung, then photo handling.
 * reorgInventar and sammelAenderung instead validate with validateInvData and log changes through
 * writeHistorie and getInventarDiff. The Spring caches INVENTAR, MUSTER, SUCHKRITERIEN and STAPEL
 * are filled by cached getters and cleared as a whole by several of the writing methods.
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.IFormatter;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.freeItems.FormelParserNG;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.SammelAenderung;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Stapel;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.Kai.pojo.Suchfelder;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.Status;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import static java.util.Optional.ofNullable;

@Service
@Primary
@CacheConfig
public class InventarServiceImpl extends AbstractKaiServiceImpl implements InventarService {
    @Override
    public Inventar getInventarById(User user, Long id) throws ServiceException {
        // The user argument plays no part in the lookup; only the technical id is passed to the
        // inherited getPojoById.
        return getPojoById(id, Inventar.class);
    }

    @Override
    public Inventar getInventar(User user, String mandant, String nummer) throws ServiceException {
        // Searches by mandant and nummer only, through the SKEY_MANDANT_NUMMER key, so buckr plays
        // no part in this overload; the overload below narrows the same search with buckr.
        Inventar search = new Inventar();
        search.setMandant(mandant);
        search.setNummer(nummer);
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_NUMMER");
    }

    @Override
    public Inventar getInventar(User user, String mandant, String buckr, String nummer) throws ServiceException {
        Inventar search = new Inventar();
        search.setMandant(mandant);
        search.setBuckr(buckr);
        search.setNummer(nummer);
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER");
    }

    @Override
    public Inventar getInventarByFS(User user, String mandant, String fremdschluessel) throws ServiceException {
        // Only the first matching row of inventar_view is mapped, so a fremdschluessel that occurs
        // twice in one mandant yields whichever row the database returns first. With no row the
        // method returns null. SQLException and ParseException from the query become a
        // ServiceException, and the ResultSet is closed in the finally block whether mapping
        // succeeds or not.
        Inventar result = null;
        try {
            ResultSet rs = getSql().executeQuery("select " + SQLHelper.createSelectString(Inventar.class)
                            + " from inventar_view where mandant=? and fremdschluessel=?",
                    mandant, fremdschluessel);
            try {
                if (rs.next()) {
                    // The Inventar is created inside the call only after rs.next() has found a
                    // row, which is what keeps result null when nothing matches.
                    SQLHelper.setContent(rs, result = new Inventar());
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new ServiceException(e);
        }
        return result;
    }

    @Override
    public List<Inventar> getInventare(User user, Buchungskreis buckr, Suchkriterium suchkriterium,
                                       List<String> order, Inventar token, int limit) throws ServiceException {
        // The statement is assembled as select + limit prefix + column list with alias i + the
        // from/where text of buildSelectString + optional token condition + order/limit suffix.
        // buildSelectString writes every search value into the text as a literal, so the only bind
        // parameters are the token values from buildTokenParams. They must line up with
        // buildTokenWhere, which is why both get the same order list.
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit));
        select.append(SQLHelper.createSelectString("i", Inventar.class));
        /* where-Teil bauen */
        select.append(buildSelectString(user, buckr, suchkriterium));
        // The token is the last row of the previous page. Its condition is ANDed after the search
        // conditions so the next page starts behind it in the given order. Without a token the
        // first page is read.
        if (token != null) {
            select.append(" and ").append(SQLHelper.buildTokenWhere("i", token, order));
        }
        select.append(getSql().getSelectSuffix(SQLHelper.getOrderString("i", order), limit));
        return SQLHelper.selectAll(getSql(), select.toString(), SQLHelper.buildTokenParams(token, order), Inventar.class);
    }

    @Override
    public Map<String, String> getInventarNumBezList(User user, Buchungskreis buckr, String haupttyp, String untertyp) throws ServiceException {
        // Keys are the formatted numbers, so the TreeMap sorts by formatted text. When two stored
        // numbers format to the same key, the later row's bezeichnung replaces the earlier one.
        Map<String, String> result = new TreeMap<>();
        IFormatter formatter = InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
        try {
            // Empty haupttyp or untertyp are turned into null to select the broader query. The
            // untertyp branch is nested inside the haupttyp branch, so an untertyp narrows the
            // list only when a haupttyp is given as well.
            if (haupttyp.isEmpty()) {
                haupttyp = null;
            }
            if (untertyp.isEmpty()) {
                untertyp = null;
            }
            // The two range bounds are written into each query inclusively, and rows whose nummer
            // lies inside them are left out of all three variants.
            String[] templateRange = Methods.getTemplateRange();
            ResultSet rs;
            if (haupttyp == null) {
                rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where mandant=? and haushalt=?"
                                + " and not (nummer>='" + templateRange[0] + "' and nummer<='" + templateRange[1] + "') "
                                + getSql().getSelectSuffix("haushalt, nummer", -1),
                        buckr.getMandant(), buckr.getBuckr());
            } else {
                if (untertyp == null) {
                    rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where mandant=? and haushalt=? and haupttyp=?"
                                    + " and not (nummer>='" + templateRange[0] + "' and nummer<='" + templateRange[1] + "') "
                                    + getSql().getSelectSuffix("haushalt, nummer", -1),
                            buckr.getMandant(), buckr.getBuckr(), haupttyp);
                } else {
                    rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where mandant=? and haushalt=? and haupttyp=? and untertyp=?"
                                    + " and not (nummer>='" + templateRange[0] + "' and nummer<='" + templateRange[1] + "') "
                                    + getSql().getSelectSuffix("haushalt, nummer", -1),
                            buckr.getMandant(), buckr.getBuckr(), haupttyp, untertyp);
                }
            }
            try {
                while (rs.next()) {
                    // Column 1 is nummer, run through the buckr's formatter for display; column 2
                    // is bezeichnung.
                    result.put(formatter.formatOutput(rs.getString(1)), rs.getString(2));
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new ServiceException(e);
        }
        return result;
    }

    @Override
    public Integer getInventarCount(User user, Buchungskreis buckr, Suchkriterium suchkriterium) throws ServiceException {
        StringBuilder select = new StringBuilder();
        // count(*) is followed by the same from/where text getInventare uses, so the count covers
        // the rows getInventare would list without token or limit. No parameters are bound because
        // every value is already in the text.
        select.append("select count(*)");
        select.append(buildSelectString(user, buckr, suchkriterium));
        int result = 0;
        try {
            ResultSet rs = getSql().executeQuery(select.toString(), null);
            try {
                if (rs.next()) {
                    result = rs.getInt(1);
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            // SQL failures surface here as DatabaseException, while getInventarByFS wraps the same
            // errors in a plain ServiceException.
            throw new DatabaseException(e);
        }
        return result;
    }

    /**
     * Returns everything from " from" to the end of the where clause. Each appendToWhere call
     * leaves a trailing "and", so the next piece must be a condition, and the nummer-range
     * condition near the end is what closes that chain. Throws ServiceException when the user has
     * no compact permission for buckr or its p_online is 0. When the Stapel filter is on and no
     * suchart is set, the caller's Suchkriterium is changed to SuchArt.I.
     */
    private StringBuilder buildSelectString(User user, Buchungskreis buckr, Suchkriterium suchkriterium) throws ServiceException {
        StringBuilder select = new StringBuilder();
        Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);
        if (perm == null || perm.getP_online() == 0) {
            throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung für Buchungskreis " + buckr.getMandant() + "/" + buckr.getBuckr());
        }
        // buckrParams is needed only later, for getApplId in the Zuordnung filters.
        Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
        // Dates become yyyyMMdd strings. These sort as text in date order, and the string
        // comparisons on date columns below rely on that.
        String datumVon = suchkriterium.getDatumvon() == null ? null : Const.SDF_yyyyMMdd.format(suchkriterium.getDatumvon());
        String datumBis = suchkriterium.getDatumbis() == null ? null : Const.SDF_yyyyMMdd.format(suchkriterium.getDatumbis());
        /* from-Teil bauen */
        if (suchkriterium.getListart() == ListArt.AENDERUNG) {
            // For ListArt.AENDERUNG the rows come from a distinct set of mandant, haushalt and
            // nummer taken from historie, inner-joined to inventar_view. An item therefore appears
            // once however many history entries match. A buckr of "0000" drops the haushalt
            // condition, both here and in the main where clause.
            select.append(" from (select distinct mandant, haushalt, nummer from historie where");
            appendToWhere(select, "mandant", buckr.getMandant(), "and", true);
            if (!buckr.getBuckr().equals("0000")) {
                appendToWhere(select, "haushalt", buckr.getBuckr(), "and", true);
            }
            // Historie rows whose text2 equals B2Convert.fill of an empty string to width 50 are
            // left out; writeHistorie sets text2 to "+" for entries that have detail rows.
            select.append(" text2 <> '").append(B2Convert.fill("", 50)).append("'");
            // zeitstempel is compared as text. The day string followed by ten zeros is the lower
            // bound and followed by ten nines the upper bound, so "=" covers the whole day of
            // datumVon. kennzdatumbis "bis" takes precedence and spans datumVon to datumBis;
            // otherwise kennzdatumvon chooses "=", "von" or "bis". Other values add no time
            // condition.
            if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                select.append(" and zeitstempel>='")
                        .append(datumVon).append("0000000000")
                        .append("' and zeitstempel<='")
                        .append(datumBis).append("9999999999").append("'");
            } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                select.append(" and zeitstempel>='")
                        .append(datumVon).append("0000000000")
                        .append("' and zeitstempel<='")
                        .append(datumVon).append("9999999999").append("'");
            } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                select.append(" and zeitstempel>='")
                        .append(datumVon).append("0000000000").append("'");
            } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                select.append(" and zeitstempel<='")
                        .append(datumVon).append("9999999999").append("'");
            }
            // The join keys equal the subquery's distinct columns, so each item matches exactly
            // one subquery row.
            select.append(") h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer");
        } else {
            select.append(" from inventar_view i");
        }
        // Freifelder mit Bewegungen filtern
        List<SuchKriteriumFreifeld> skfList = suchkriterium.getBewegungenwerte().stream()
                .filter(skf -> skf.getKey() != null)
                .toList();
        // Only Bewegung criteria that carry a key are considered. Each becomes one condition on
        // bewcolvalue rows, and the conditions are ORed, so an item qualifies when any one of its
        // Bewegung values meets any one criterion.
        if (!skfList.isEmpty()) {
            StringBuilder sbSkf = new StringBuilder();
            for (SuchKriteriumFreifeld skf:skfList) {
                // A criterion without an operator or first value contributes nothing and is
                // skipped quietly.
                if (skf.getOp1() == null || skf.getCv1() == null) {
                    continue;
                }
                List<Rubrik> rubrikList = new ArrayList<>();
                // The single-element rubrik list limits getFreifeldList to the criterion's rubrik,
                // so the field name is looked up only among that rubrik's fields.
                rubrikList.add(serviceProvider.getRubrikService().getRubrik(user, buckr, skf.getRubrik()));
                // The key packs haupttyp into characters 0 to 2, untertyp into 3 to 5 and the
                // field name from 6 on, each trimmed. For example "PC LAPDISPLAY" gives ht "PC",
                // ut "LAP" and fn "DISPLAY". A key shorter than six characters makes substring
                // throw.
                String ht = skf.getKey().substring(0, 3).trim();
                String ut = skf.getKey().substring(3, 6).trim();
                String fn = skf.getKey().substring(6).trim();
                Optional<Freifeld> freifeld = serviceProvider.getFreifeldDefService().getFreifeldList(user, buckr.getMandant(), buckr.getBuckr(), ht, ut, rubrikList)
                        .stream().filter(ffd -> ffd.getName().equals(fn)).findFirst();
                // When the field is not defined for that haupttyp, untertyp and rubrik, the
                // criterion is dropped without error.
                if (freifeld.isPresent()) {
                    try {
                        // cv1 and cv2 are parsed by the field's own data item and written back out
                        // with toCompareString. The literal compared with bewcolvalue.value
                        // therefore has the same compare format as stored values, not the user's
                        // input format. The same item is reused, so v2 is computed only after v1
                        // has been read out.
                        FreeItem fi = new FreeItem(freifeld.get());
                        String v1 = null, v2 = null;
                        if (skf.getCv1() != null) {
                            fi.getDataItem().fromCompareString(skf.getCv1());
                            v1 = sqlEscape(fi.getDataItem().toCompareString().trim());
                        }
                        if (skf.getCv2() != null) {
                            fi.getDataItem().fromCompareString(skf.getCv2());
                            v2 = sqlEscape(fi.getDataItem().toCompareString().trim());
                        }
                        // Each entry starts with rubrik and field name and ends with the value
                        // test. The name repeats the substring from position 6 of the key,
                        // matching fn above.
                        sbSkf.append("rubrik='").append(sqlEscape(skf.getRubrik())).append("' and name='").append(sqlEscape(skf.getKey().substring(6).trim())).append("'").append(" and ");
                        // "von" together with "bis" gives a closed range; "von" alone gives a
                        // lower bound and "bis" alone an upper bound. "=" uses the value as a like
                        // pattern when it holds %, a contains-match for string items and plain
                        // equality for other item types.
                        if ("von".equalsIgnoreCase(skf.getOp1()) && "bis".equalsIgnoreCase(skf.getOp2())) {
                            sbSkf.append("value>='").append(v1).append("' and value<='").append(v2).append("' ");
                        } else if ("von".equalsIgnoreCase(skf.getOp1())) {
                            sbSkf.append("value>='").append(v1).append("' ");
                        } else if ("bis".equalsIgnoreCase(skf.getOp1())) {
                            sbSkf.append("value<='").append(v1).append("' ");
                        } else if ("=".equalsIgnoreCase(skf.getOp1())) {
                            assert v1 != null;
                            if (v1.contains("%")) {
                                sbSkf.append("value like '").append(v1).append("' ");
                            } else {
                                if (fi.getDataItem() instanceof B2DataElementStringItem) {
                                    sbSkf.append("value like '%").append(v1).append("%' ");
                                } else {
                                    sbSkf.append("value='").append(v1).append("' ");
                                }
                            }
                        }
                        // Every entry ends with the space after its value test plus "or ", so the
                        // four characters removed after the loop are exactly the last " or ".
                        sbSkf.append("or ");
                    } catch (FreeItemException e) {
                        throw new ServiceException(e);
                    }
                }
            }
            // The subquery returns each mandant, haushalt and nummer once, so the inner join
            // filters items to those with a matching value without duplicating rows. Items that
            // have no matching Bewegung value drop out.
            if (!sbSkf.isEmpty()) {
                sbSkf.delete(sbSkf.length() - 4, sbSkf.length());
                select.append(" inner join (select distinct mandant,haushalt,nummer from bewcolvalue where mandant='")
                        .append(buckr.getMandant()).append("' and (").append(sbSkf).append(")) b on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer");
            }
        }
        select.append(" where");
        // From here on each condition is followed by "and"; the mandant condition is always
        // present because buckr.getMandant() is expected to be non-blank.
        appendToWhere(select, "i.mandant", buckr.getMandant(), "and", true);
        if (!buckr.getBuckr().equals("0000")) {
            appendToWhere(select, "i.haushalt", buckr.getBuckr(), "and", true);
        }
        // Numbers are written as IN lists of at most ten, joined by or. For 23 numbers the text
        // becomes (i.nummer IN (ten) or i.nummer IN (ten) or i.nummer IN (three)) and. Before the
        // 11th, 21st and later numbers the trailing comma is cut and a new group opened. The
        // one-element array lets the lambda update its counter.
        if (suchkriterium.getNummernList() != null && !suchkriterium.getNummernList().isEmpty()) {
            // größere IN() Ausdrücke werden in Gruppen zu je 10 Nummern gesplittet
            int[] count = {0};
            select.append(" (i.nummer IN (");
            suchkriterium.getNummernList().forEach(s -> {
                if (count[0] != 0 && count[0] % 10 == 0) {
                    select.deleteCharAt(select.length() - 1);
                    select.append(") or i.nummer IN (");
                }
                count[0]++;
                select.append("'").append(sqlEscape(s)).append("'").append(",");
            });
            // Removes the comma after the last number, closes the group and the outer parenthesis,
            // and adds the "and" the next condition needs.
            select.deleteCharAt(select.length() - 1);
            select.append(")) and ");
        }
        // Nummer and fremdschluessel use contains-matching, or the value itself as pattern when it
        // already holds a %.
        appendToWhere(select, "i.nummer", suchkriterium.getInvnummer(), "and", false);
        appendToWhere(select, "i.fremdschluessel", suchkriterium.getFremdschluessel(), "and", false);
        // With both flags set, the text may occur in either bezeichnung or beschreibung, and the
        // parentheses keep that or local to the pair. With one flag only that column is searched.
        // With neither flag the text is ignored even though it is not blank.
        if (!ofNullable(suchkriterium.getInvbez()).orElse("").trim().isEmpty()) {
            // enthält oder enspricht
            if (suchkriterium.isIssuchebez() && suchkriterium.isIssuchebes()) {
                select.append("(");
                appendToWhere(select, "i.bezeichnung", suchkriterium.getInvbez(), "or", false);
                appendToWhere(select, "i.beschreibung", suchkriterium.getInvbez(), null, false);
                select.append(") and");
            } else {
                if (suchkriterium.isIssuchebez()) {
                    appendToWhere(select, "i.bezeichnung", suchkriterium.getInvbez(), "and", false);
                } else if (suchkriterium.isIssuchebes()) {
                    appendToWhere(select, "i.beschreibung", suchkriterium.getInvbez(), "and", false);
                }
            }
        }
        // Type, location, org and pattern fields must match exactly. Blank or null criteria add
        // nothing, leaving that field unfiltered.
        appendToWhere(select, "i.haupttyp", suchkriterium.getHaupttyp(), "and", true);
        appendToWhere(select, "i.untertyp", suchkriterium.getUntertyp(), "and", true);
        appendToWhere(select, "i.gebaeude", suchkriterium.getStandort1(), "and", true);
        appendToWhere(select, "i.etage", suchkriterium.getStandort2(), "and", true);
        appendToWhere(select, "i.raum", suchkriterium.getStandort3(), "and", true);
        appendToWhere(select, "i.orgeinheit", suchkriterium.getOrgeinheit(), "and", true);
        appendToWhere(select, "i.bereich", suchkriterium.getBereich(), "and", true);
        appendToWhere(select, "i.invMuster", suchkriterium.getInvmuster(), "and", true);
        String[] templateRange = Methods.getTemplateRange();
        // bei Muster nicht filtern
        if (suchkriterium.getSuchart() != SuchArt.M) {
            // für jede Berechtigungszeile eine Bedingung
            StringBuilder orgWhere = new StringBuilder();
            // For every suchart except SuchArt.M the permission's org rows limit the result.
            // oeList[i] pairs with beList[i], giving (orgeinheit='o1' and bereich='b1' or
            // orgeinheit like 'o2%' ...). beList may be shorter, and a missing or blank entry
            // means no bereich condition. Blank oe entries are skipped, and values containing %
            // are compared with like.
            String[] oeList = perm.getOeList();
            String[] beList = perm.getBeList();
            for (int i=0; i<oeList.length; i++) {
                String oe = oeList[i];
                if (!ofNullable(oe).orElse("").trim().isEmpty()) {
                    orgWhere.append("orgeinheit").append(oe.contains("%") ? " like '" : "='").append(oe).append("'");
                    String be = beList.length > i ? beList[i] : null;
                    if (!ofNullable(be).orElse("").trim().isEmpty()) {
                        orgWhere.append(" and bereich").append(be.contains("%") ? " like '" : "='").append(be).append("'");
                    }
                    orgWhere.append(" or ");
                }
            }
            // The last four characters are the trailing " or ". When no permission row has an
            // orgeinheit, no org condition is added at all.
            if (!orgWhere.isEmpty()) {
                select.append("(").append(orgWhere, 0, orgWhere.length() - 4).append(") and");
            }
            // Muster sind nicht betroffen
            User permUser = serviceProvider.getUserService().getPermUser(user);
            // The subquery takes the permUser's permission rows that apply to the row's mandant
            // and haushalt, where a blank mandant or buckr applies to any value. Of those it keeps
            // only rows whose buckr equals the greatest such buckr and requires their highest
            // p_online to be above zero. It is evaluated per result row against i.mandant and
            // i.haushalt.
            select.append(" (select max(p_online) from permissions where userid='").append(permUser.getUserid()).append("'");
            select.append(" and (mandant='' or mandant=' ' or mandant=i.mandant and (buckr='' or buckr=' ' or buckr=i.haushalt))")
                    .append(" and buckr=(select max(buckr) from permissions where userid='").append(permUser.getUserid()).append("'");
            select.append(" and (mandant='' or mandant=' ' or mandant=i.mandant and (buckr='' or buckr=' ' or buckr=i.haushalt))))>0");
            // "and not" turns the range condition below into an exclusion. With SuchArt.M this
            // block is skipped, so the "and" left by appendToWhere joins the range directly and
            // turns it into an inclusion: only nummern inside Methods.getTemplateRange are
            // returned.
            select.append(" and not");
        }
        // Musterbereich ein- bzw. ausschließen
        select.append(" (i.nummer>='").append(templateRange[0]).append("' and i.nummer<='").append(templateRange[1]).append("')");
        // Free-field criteria with an index above zero filter columns named suchfeld plus the
        // index, which updateSuchFelder fills with each field's compare value. Criteria whose
        // field name is not defined for the Suchkriterium's haupttyp and untertyp are ignored.
        if (suchkriterium.getFreeitemswerte() != null && !suchkriterium.getFreeitemswerte().isEmpty()) {
            Map<String, Freifeld> ffMap = serviceProvider.getFreifeldDefService().getFreifeldList(user, buckr.getMandant(), buckr.getBuckr(),
                            suchkriterium.getHaupttyp(), suchkriterium.getUntertyp(), null)
                    .stream().collect(Collectors.toMap(Freifeld::getName, v->v, (k1, k2) -> k1, TreeMap::new));
            StringBuilder fiWhere = new StringBuilder();
            for (SuchKriteriumFreifeld skf : suchkriterium.getFreeitemswerte()) {
                if (skf.getIndex() > 0) {
                    String cv1 = skf.getCv1() != null ? sqlEscape(skf.getCv1()) : "";
                    String cv2 = skf.getCv2() != null ? sqlEscape(skf.getCv2()) : "";
                    Freifeld ff = ffMap.get(skf.getKey().substring(6).trim());
                    if (ff != null) {
                        String colName = "suchfeld" + skf.getIndex();
                        // nullif(col, ' ') turns a single-blank column into NULL. A "bis" bound or
                        // the upper end of an interval then fails for an empty search field
                        // instead of sorting below every bound.
                        if ("von".equalsIgnoreCase(skf.getOp1()) && "bis".equalsIgnoreCase(skf.getOp2())) { // Intervall
                            fiWhere.append(colName).append(">='").append(cv1).append("' and nullif(").append(colName).append(",' ')<='").append(cv2).append("' and ");
                        } else if ("von".equalsIgnoreCase(skf.getOp1())) { // ab
                            fiWhere.append(colName).append(">='").append(cv1).append("' and ");
                        } else if ("bis".equalsIgnoreCase(skf.getOp1())) {
                            fiWhere.append("nullif(").append(colName).append(",' ')<='").append(cv1).append("' and ");
                        } else if ("=".equalsIgnoreCase(skf.getOp1())) {
                            // Fields of datatyp Schalter need an exact match. Other fields use
                            // contains-matching, or, when cv1 holds a %, that pattern with a
                            // further % appended.
                            if (ff.getFreifeldDef().getDatatyp().equals("Schalter")) {
                                // enspricht
                                fiWhere.append(colName).append("='").append(cv1).append("' and ");
                            } else {
                                // enthält oder enspricht
                                if (!cv1.contains("%")) {
                                    fiWhere.append(colName).append(" like '%").append(cv1).append("%' and ");
                                } else {
                                    fiWhere.append(colName).append(" like '").append(cv1).append("%' and ");
                                }
                            }
                        }
                    }
                }
            }
            // Each condition ends with "' and ", so cutting four characters removes the last "and
            // " and leaves its space.
            if (!fiWhere.isEmpty()) {
                select.append(" and ").append(fiWhere, 0, fiWhere.length() - 4);
            }
        }
        // Datum Zugang, Abgang, etc.
        if (datumVon != null || datumBis != null) {
            // BESTAND asks for items present in the period. They must have been received by the
            // end date and must not have gone out before the start, and an abgang date of '', ' '
            // or NULL counts as still present. With "=", an item that went out the day after
            // datumVon is included, while one that went out on that day is not.
            if (suchkriterium.getListart() == ListArt.BESTAND) {
                if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                    // in einem Zeitraum vorhandene Güter
                    select.append(" and i.datumZugang<='").append(datumBis)
                            .append("' and (i.datumAbgang='' or i.datumAbgang=' ' or i.datumAbgang is null or i.datumAbgang>'").append(datumVon).append("')");
                } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                    // am Stichtag vorhandene Güter
                    select.append(" and i.datumZugang<='").append(datumVon)
                            .append("' and (i.datumAbgang='' or i.datumAbgang=' ' or i.datumAbgang is null or i.datumAbgang>'").append(datumVon).append("')");
                } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                    // ergänzende Filterung
                    select.append(" and (i.datumAbgang='' or i.datumAbgang=' ' or i.datumAbgang is null or i.datumAbgang>'").append(datumVon).append("')");
                } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                    // ergänzende Filterung
                    select.append(" and nullif(i.datumZugang,' ')<='").append(datumVon).append("'");
                }
            } else if (suchkriterium.getListart() == ListArt.ZUGANG) {
                // ZUGANG, ABGANG, ERFASST, LETZTEINV and LETZTESTAT each compare one date column
                // against the bounds directly, with nullif guarding the upper bound against a
                // single-blank value.
                if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                    select.append(" and i.datumZugang>='").append(datumVon)
                            .append("' and nullif(i.datumZugang,' ')<='").append(datumBis).append("'");
                } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumZugang='").append(datumVon).append("'");
                } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumZugang>='").append(datumVon).append("'");
                } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and nullif(i.datumZugang,' ')<='").append(datumVon).append("'");
                }
            } else if (suchkriterium.getListart() == ListArt.ABGANG) {
                if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                    select.append(" and i.datumAbgang>='").append(datumVon)
                            .append("' and nullif(i.datumAbgang,' ')<='").append(datumBis).append("'");
                } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumAbgang='").append(datumVon).append("'");
                } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumAbgang>='").append(datumVon).append("'");
                } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and nullif(i.datumAbgang,' ')<='").append(datumVon).append("'");
                }
            } else if (suchkriterium.getListart() == ListArt.ERFASST) {
                if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                    select.append(" and i.datumerfassung>='").append(datumVon)
                            .append("' and nullif(i.datumerfassung,' ')<='").append(datumBis).append("'");
                } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumerfassung='").append(datumVon).append("'");
                } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumerfassung>='").append(datumVon).append("'");
                } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and nullif(i.datumerfassung,' ')<='").append(datumVon).append("'");
                }
            } else if (suchkriterium.getListart() == ListArt.LETZTEINV) {
                if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                    select.append(" and i.datumletzteinvent>='").append(datumVon)
                            .append("' and nullif(i.datumletzteinvent,' ')<='").append(datumBis).append("'");
                } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumletzteinvent='").append(datumVon).append("'");
                } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumletzteinvent>='").append(datumVon).append("'");
                } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and nullif(i.datumletzteinvent,' ')<='").append(datumVon).append("'");
                }
            } else if (suchkriterium.getListart() == ListArt.LETZTESTAT) {
                if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                    select.append(" and i.datumstatusaenderung>='").append(datumVon)
                            .append("' and nullif(i.datumstatusaenderung,' ')<='").append(datumBis).append("'");
                } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumstatusaenderung='").append(datumVon).append("'");
                } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and i.datumstatusaenderung>='").append(datumVon).append("'");
                } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and nullif(i.datumstatusaenderung,' ')<='").append(datumVon).append("'");
                }
            }
        }
        // Status.NICHTS matches a blank or NULL kzAbgang. A, U and L match the stored letter
        // exactly, and any other status adds no condition.
        if (suchkriterium.getStatus() == Status.NICHTS) {
            select.append(" and (i.kzAbgang=' ' or kzAbgang is null)");
        } else if (suchkriterium.getStatus() == Status.A) {
            select.append(" and i.kzAbgang='A'");
        } else if (suchkriterium.getStatus() == Status.U) {
            select.append(" and i.kzAbgang='U'");
        } else if (suchkriterium.getStatus() == Status.L) {
            select.append(" and i.kzAbgang='L'");
        }
        // These conditions apply only for SuchArt.A. Zuordnung.N requires noaanlbu 'X'; every
        // other value requires noaanlbu other than 'X'. O then asks for an empty aapplid and A for
        // a non-empty aapplid that differs from getApplId. The rest require aapplid equal to
        // getApplId, with X, K, F and the default each adding their own iskoppelnummer or anlkey
        // condition.
        if (suchkriterium.getSuchart() == SuchArt.A) {
            if (suchkriterium.getZuordnung() == Zuordnung.N) {
                select.append(" and noaanlbu='X'");
            } else {
                select.append(" and noaanlbu<>'X'");
                if (suchkriterium.getZuordnung() == Zuordnung.O) {
                    select.append(" and (aapplid = '' or aapplid = ' ' or aapplid is null)");
                } else if (suchkriterium.getZuordnung() == Zuordnung.A) {
                    select.append(" and aapplid <> '").append(getApplId(user, buckrParams))
                            .append("' and aapplid <> '' and aapplid <> ' ' and not aapplid is null");
                } else {
                    select.append(" and aapplid = '").append(getApplId(user, buckrParams)).append("'");
                    if (suchkriterium.getZuordnung() == Zuordnung.X) {
                        select.append(" and (iskoppelnummer='' or iskoppelnummer=' ' or iskoppelnummer is null)")
                                .append(" and anlkey<>'' and anlkey<>' ' and not anlkey is null");
                    } else if (suchkriterium.getZuordnung() == Zuordnung.K) {
                        select.append(" and iskoppelnummer='X'");
                    } else if (suchkriterium.getZuordnung() == Zuordnung.F) {
                        select.append(" and (anlkey='' or anlkey=' ' or anlkey is null)");
                    } else {
                        select.append(" and anlkey<>'' and anlkey<>' ' and not anlkey is null");
                    }
                }
            }
        }
        // Filter Stapel
        if (suchkriterium.isStapel()) {
            // Limits the search to the user's own Stapel rows in the mandant. For a buckr other
            // than "0000", rows of that buckr and of "0000" both count. The modus must equal the
            // suchart name, and under SuchArt.A with a zuordnung the zuordnung name as well. The
            // last piece ends with " and", whose last three characters are cut before the
            // parenthesis closes.
            select.append(" and i.nummer in (select nummer from stapel s where ");
            appendToWhere(select, "s.mandant", buckr.getMandant(), "and", true);
            if (!buckr.getBuckr().equals("0000")) {
                // nur eigener BU und global
                select.append(" (s.haushalt='0000' or s.haushalt='").append(buckr.getBuckr()).append("') and");
            }
            appendToWhere(select, "s.userid", user.getUserid(), "and", true);
            // Setting SuchArt.I writes into the caller's Suchkriterium, so later use of the same
            // object sees that suchart.
            if (suchkriterium.getSuchart() == null) {
                suchkriterium.setSuchart(SuchArt.I);
            }
            select.append(" trim(s.modus)='").append(suchkriterium.getSuchart().name()).append("' and");
            if (suchkriterium.getSuchart() == SuchArt.A && suchkriterium.getZuordnung() != null) {
                select.append(" trim(s.zuordnung)='").append(suchkriterium.getZuordnung().name()).append("' and");
            }
            select.delete(select.length() - 3, select.length());
            select.append(")");
        }
        // Filter aus Anlagenbuchhaltung
        if (suchkriterium.getApplid() != null && !suchkriterium.getApplid().isBlank()) {
            select.append(" and i.aapplid='").append(sqlEscape(suchkriterium.getApplid())).append("'");
        }
        if (suchkriterium.getAnlkey() != null && !suchkriterium.getAnlkey().isBlank()) {
            select.append(" and trim(i.anlkey)='").append(sqlEscape(suchkriterium.getAnlkey().trim())).append("'");
        }
        if (suchkriterium.getBatchnum() != null && !suchkriterium.getBatchnum().isBlank()) {
            select.append(" and trim(i.batchnum)='").append(sqlEscape(suchkriterium.getBatchnum().trim())).append("'");
        }
        // freien SQL-String anhängen
        if (suchkriterium.getSqlWhere() != null && !suchkriterium.getSqlWhere().isBlank()) {
            // The text is appended as given right after the last condition, so it must begin with
            // its own connector such as " and ".
            select.append(suchkriterium.getSqlWhere());
        }
        return select;
    }

    /**
     * Appends " name=value op". For a String, a blank value adds nothing; because value is then
     * set to null, op is skipped too. exact uses =; otherwise like with %value%, or the value
     * itself when it already contains %. Enums compare by their toString. For example ("i.nummer",
     * "AB", "and", false) appends " i.nummer like '%AB%' and", and a null value appends nothing.
     */
    private void appendToWhere(StringBuilder sb, String name, Object value, String op, boolean exact) {
        if (value instanceof String) {
            if (((String)value).isBlank()) {
                value = null;
            } else if (exact) {
                sb.append(" ").append(name).append("='").append(sqlEscape((String)value)).append("'");
            } else {
                if (!((String)value).contains("%")) {
                    sb.append(" ").append(name).append(" like '%").append(sqlEscape((String)value)).append("%'");
                } else {
                    sb.append(" ").append(name).append(" like '").append(sqlEscape((String)value)).append("'");
                }
            }
        } else if (value instanceof Enum) {
            sb.append(" ").append(name).append("='").append(value).append("'");
        }
        if (value != null && op != null) {
            sb.append(" ").append(op);
        }
    }

    /**
     * Doubles each single quote so a value stays inside its SQL string literal: it's becomes
     * it''s. null is returned unchanged.
     */
    private static String sqlEscape(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Returns a single blank when the buckr params have no dialogtab or no dialog tableau is
     * found; otherwise it returns the tableau's applid. The Zuordnung filters compare aapplid
     * against this value.
     */
    private String getApplId(User user, Buchungskreis buckrParams) throws ServiceException {
        String result = " ";
        String dialogTab = buckrParams.getDialogtab();
        if (!ofNullable(dialogTab).orElse("").isEmpty()) {
            AnlTab anltab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckrParams);
            if (anltab != null) {
                result = anltab.getApplid();
            }
        }
        return result;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "INVENTAR", allEntries = true)
    public Inventar saveInventar(User user, Inventar inventar, List<BewColValue> beweg, byte[] foto, boolean check) throws ServiceException {
        // With check true only the remote call runs, using opcode CHCK, and the returned inventar
        // holds what the response mapped into it. Otherwise IWRT is sent when there is no id and
        // IUPD when there is one. After that the row is reloaded, Bewegungen are stored and
        // refreshed through reorgInventar2, verschrottung may run, and the photo is written or
        // deleted. ServiceException passes through unchanged; any other exception becomes a
        // ServiceException built from B2Protocol's error.
        Buchungskreis buckr = getBuckr(user, inventar);
        try {
            Inventar oldInv = null;
            /* bei geänderter Anlagennummer muss die Anlage existieren */
            if (!ofNullable(inventar.getNoaanlbu()).orElse(false)) {
                if (!ofNullable(inventar.getApplid()).orElse("").isBlank()
                    && !ofNullable(inventar.getAnlkey()).orElse("").isBlank()
                    && !ofNullable(buckr.getDialogtab()).orElse("").isBlank())
                {
                    String oldAnlKey = "";
                    if (inventar.getId() != null) {
                        oldInv = getInventarById(user, inventar.getId());
                        if (oldInv != null) {
                            oldAnlKey = oldInv.getAnlkey();
                        }
                    }
                    // Skipped for koppelnummer items and when the anlkey is unchanged. It also
                    // applies only when the tableau's applid equals the item's, so an anlkey from
                    // another application is not checked here.
                    if (!Boolean.TRUE.equals(inventar.getIskoppelnummer())
                        && !ofNullable(inventar.getAnlkey()).orElse("").equals(oldAnlKey))
                    {
                        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
                        if (anlTab.getApplid().equals(inventar.getApplid())) {
                            List<AnlTabFeldDef> atfdPKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab,
                                    "//feld[@isPKey='X']", false);
                            Map<String, Object> pkMap = new LinkedHashMap<>();
                            String anlkey = inventar.getAnlkey();
                            // The anlkey is cut into the primary-key fields in the order returned,
                            // each taking up to its own length. With lengths 4 and 6, "ABCDEFGH"
                            // gives "ABCD" and "EFGH". A shorter key leaves the later fields
                            // empty. getAnlage then checks the Anlage with that key map.
                            for (AnlTabFeldDef atfd : atfdPKeyList) {
                                int atfKeyLen = Math.min(anlkey.length(), atfd.getLen());
                                pkMap.put(atfd.getFieldname(), anlkey.substring(0, atfKeyLen));
                                anlkey = anlkey.substring(atfKeyLen);
                            }
                            // exceptions bubble up
                            serviceProvider.getAnlagenService().getAnlage(user, buckr, pkMap);
                        }
                    }
                }
            }
            if (foto != null) {
                // A non-null photo sets the flag from its length: an empty array marks the photo
                // for deletion and any content marks it for storing. A null photo leaves the flag
                // and the stored photo untouched.
                inventar.setWithfoto(foto.length > 0);
            }
            // Only row 0 of the put request is filled, so one call carries exactly one item's key
            // and data.
            DtaInv dtaInv = PojoConverter.convertToDataGroup(inventar, DtaInv.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
            req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
            req.getDataZeile(0).copyFrom(dtaInv.data);
            // Every call opens its own B2Connection in the name of the user's id. When the client
            // is an RmiDispatcher it is given the IpLen10 service, and the connection is closed in
            // the finally block whatever the result.
            Properties properties = new Properties();
            properties.setProperty("Connection", "Http");
            properties.setProperty("server.address", "???");
            B2Connection con = new B2Connection(properties, "Kai", "03.00");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            if (client instanceof RmiDispatcher)
                ((RmiDispatcher) client).setService(serviceProvider.getIpLen10Service());
            try {
                // A nonzero return code aborts with the connection's message before anything local
                // is written.
                int rc = con.anfragen3("INVPUT", check ? "CHCK" : inventar.getId() == null ? "IWRT" : "IUPD", req, resp);
                if (rc != 0)
                    throw new ServiceException(con.getMessage());
                // The response data is merged into the same inventar object, so a new id assigned
                // remotely is visible to the steps below.
                inventar = PojoConverter.convertToPojo(resp.data, inventar);
            } finally {
                con.close();
            }
            if (!check) {
                // The row is read back by mandant, buckr and nummer, so Bewegungen, verschrottung
                // and the photo all work on the stored state.
                inventar = getInventar(user, buckr.getMandant(), buckr.getBuckr(), inventar.getNummer());
                if (beweg != null) {
                    // Bewegungen are stored only when a list was passed, and reorgInventar2 then
                    // refreshes the item, replacing inventar with its result.
                    saveBewegungen(inventar, beweg);
                    inventar = reorgInventar2(user, inventar);
                }
                // Verschrottung erfolgt nur einmal oder Statusrückgang
                if (oldInv == null || !ofNullable(inventar.getKzabgang()).orElse("").trim().equals(oldInv.getKzabgang())
                        && !"A".equals(oldInv.getKzabgang()) && !"L".equals(oldInv.getKzabgang())) {
                    // oldInv is loaded only inside the Anlage check. When that check did not run
                    // it stays null, and verschrottung is called on every save. Otherwise it runs
                    // only when kzabgang changed and the old value was neither A nor L. Because &&
                    // binds tighter than ||, the null case alone is enough.
                    serviceProvider.getAnlagenService().verschrottung(user, buckr, inventar);
                }
                if (foto != null) {
                    // The flag is read from the reloaded row. The photo is shrunk with a stop
                    // signal that answers true from its 102nd query, since the counter is tested
                    // against 100 before it is incremented. It is then inserted or updated by
                    // mandant, buckr and nummer, each with a history line. An affected-row count
                    // other than 1 aborts with DatabaseException.
                    if (Boolean.TRUE.equals(inventar.getWithfoto())) {
                        int[] counter = new int[1];
                        try {
                            // abbrechen bei mehr als 100 Iterationen
                            foto = Methods2.shrinkFoto(foto, () -> counter[0]++ > 100);
                        } catch (Exception e) {
                            throw new ServiceException(e);
                        }
                        InventarFoto inventarFoto = new InventarFoto();
                        inventarFoto.setMandant(inventar.getMandant());
                        inventarFoto.setBuckr(inventar.getBuckr());
                        inventarFoto.setNummer(inventar.getNummer());
                        inventarFoto.setDaten(foto);
                        if (SQLHelper.countSearchKey(getSql(), inventarFoto, "SKEY_MANDANT_BUCKR_NUMMER") == 0) {
                            // Insert
                            if (SQLHelper.insert(getSql(), inventarFoto) != 1) {
                                throw new DatabaseException("Einfügen des Fotos fehlgeschlagen.");
                            }
                            writeFotoHistorie(user, inventarFoto, "Foto wurde eingefügt.");
                        } else {
                            // Update
                            if (SQLHelper.updateSearchKey(getSql(), inventarFoto, "SKEY_MANDANT_BUCKR_NUMMER") != 1) {
                                throw new DatabaseException("Änderung des Fotos fehlgeschlagen.");
                            }
                            writeFotoHistorie(user, inventarFoto, "Foto wurde geändert.");
                        }
                    } else if (Boolean.FALSE.equals(inventar.getWithfoto())) {
                        // A false flag removes the stored photo; a null flag leaves it alone.
                        deleteFoto(user, inventar);
                    }
                }
            }
            return inventar;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    public Inventar reorgInventar(User user, Inventar inventar) throws ServiceException {
        // Recomputes derived data of one item and writes it only when something changed. It is
        // refused while an inventory run (abinummer) is set, and when the user's p_online for the
        // buckr is below 2 or no permission exists. That case falls through to the exception at
        // the end.
        if (inventar.getAbinummer() != null && !inventar.getAbinummer().isBlank()) {
            throw new ServiceException("Inventargut kann wegen laufender Inventur " + inventar.getAbinummer() + " nicht reorganisiert werden.");

        }
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inventar.getMandant(), inventar.getBuckr());
        Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);
        if (perm != null && perm.getP_online() >= 2) {
            Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
            serviceProvider.getOrgEinheitService().checkOrgeinheitBereichBerechtigung(user, buckrParams, inventar.getOrgeinheit(), inventar.getBereich(), true);
            // The clone taken before any step is the base for the change test and for the history
            // diff.
            Inventar oldInventar = PojoHelper.createPojoClone(inventar);
            // Data cleanup comes first, then Bewegung fields, then the free-field maps.
            // updateMusterFelder runs before the formulas so that formulas see values copied from
            // the pattern.
            cleanupInventarData(inventar);
            cleanupMusterData(user, inventar);
            reorgBewegungsFelder(user, buckrParams, inventar);
            Map<String, Freifeld> ffMap = getFreifelder(user, inventar, false, false).stream()
                    .collect(Collectors.toMap(Freifeld::getName, v -> v, (k1, k2) -> k1, TreeMap::new));
            Map<String, Freifeld> ffOldMap = getFreifelder(user, inventar, false, false).stream()
                    .collect(Collectors.toMap(Freifeld::getName, v -> v, (k1, k2) -> k1, TreeMap::new));
            updateMusterFelder(user, buckrParams, inventar, ffMap);
            List<String> errors = FormelParserNG.updateFormelFelder(serviceProvider, user, buckrParams, inventar, ffMap, true, true);
            if (!errors.isEmpty()) {
                // Only the first formula error is reported, even when several fields failed.
                throw new ServiceException(errors.getFirst());
            }
            // Validation runs in SAVE mode outside any counting or post-processing, with Anlage
            // formula fields exempt from the value-list test.
            validateInvData(user, buckrParams, inventar, ffMap, oldInventar, ffOldMap, ValidateMode.SAVE, false, false, true);
            // Foto nachprüfen
            InventarFoto inventarFoto = new InventarFoto();
            inventarFoto.setMandant(inventar.getMandant());
            inventarFoto.setBuckr(inventar.getBuckr());
            inventarFoto.setNummer(inventar.getNummer());
            // The photo flag is rebuilt from whether a photo row exists, so a stale flag is
            // corrected.
            inventar.setWithfoto(SQLHelper.countSearchKey(getSql(), inventarFoto, "SKEY_MANDANT_BUCKR_NUMMER") > 0);
            // FF-Daten setzen
            inventar.setFreeitemsdata(Freifeld.toXMLString(ffMap.values()));
            // The search fields are rewritten before the change test, so they are refreshed even
            // when the item itself is not updated.
            updateSuchFelder(user, inventar);
            if (!PojoHelper.equals(inventar, oldInventar)) {
                // The update by primary key must touch exactly one row; only then is a history
                // entry with the comment "Reorg" written.
                if (SQLHelper.updatePrimaryKey(getSql(), inventar) == 1) {
                    writeHistorie(user, inventar, ffMap, oldInventar, ffOldMap, "Reorg", null, null ,null);
                } else {
                    throw new ServiceException("Update-Fehler im Reorg: " + inventar.getNummer());
                }
            } else {
                // With no difference the untouched clone is returned and no history entry is
                // written.
                return oldInventar;
            }
            return inventar;
        }
        throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung zur Änderung von Inventaren.");
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "INVENTAR", allEntries = true)
    public Inventar reorgInventar2(User user, Inventar inventar) throws ServiceException {
        try {
            // Only the primary key of the converted data is sent. The remote reply to INVGET with
            // IRFR is merged into inventar, and any error message is prefixed with the item's
            // nummer. The INVENTAR cache is cleared afterwards.
            DtaInv dtaInv = PojoConverter.convertToDataGroup(inventar, DtaInv.class);
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
            req.pKey.copyFrom(dtaInv.pKey);
            Properties properties = new Properties();
            properties.setProperty("Connection", "Http");
            properties.setProperty("server.address", "???");
            B2Connection con = new B2Connection(properties, "Kai", "03.00");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            if (client instanceof RmiDispatcher)
                ((RmiDispatcher) client).setService(serviceProvider.getIpLen10Service());
            try {
                int rc = con.anfragen3("INVGET", "IRFR", req, resp);
                if (rc != 0)
                    throw new ServiceException(inventar.getNummer() + ": " + con.getMessage());
                inventar = PojoConverter.convertToPojo(resp.data, inventar);
            } finally {
                con.close();
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
        return inventar;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "INVENTAR", allEntries = true)
    public void deleteInventar(User user, Inventar inventar) throws ServiceException {
        Buchungskreis buckr = getBuckr(user, inventar);
        // The photo and its history line are removed first. Every Stapel row with this mandant and
        // nummer is deleted, for all users. Then INVPUT with IDEL is sent without a response
        // object, since nothing is read back.
        deleteFoto(user, inventar);
        try {
            Stapel stapel = new Stapel();
            stapel.setMandant(buckr.getMandant());
            stapel.setNummer(inventar.getNummer());
            SQLHelper.deleteSearchKey(getSql(), stapel, "SKEY_MANDANT_NUMMER");
            DtaInv dtaInv = PojoConverter.convertToDataGroup(inventar, DtaInv.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
            req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
            req.getDataZeile(0).copyFrom(dtaInv.data);
            Properties properties = new Properties();
            properties.setProperty("Connection", "Http");
            properties.setProperty("server.address", "???");
            B2Connection con = new B2Connection(properties, "Kai", "03.00");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            if (client instanceof RmiDispatcher)
                ((RmiDispatcher) client).setService(serviceProvider.getIpLen10Service());
            try {
                int rc = con.anfragen3("INVPUT", "IDEL", req, null);
                if (rc != 0)
                    throw new ServiceException(con.getMessage());
            } finally {
                con.close();
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    public InventarFoto getFoto(User user, Inventar inventar) throws ServiceException {
        InventarFoto search = new InventarFoto();
        search.setMandant(inventar.getMandant());
        search.setBuckr(inventar.getBuckr());
        search.setNummer(inventar.getNummer());
        // Returns null when the item has no photo.
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER");
    }

    private void deleteFoto(User user, Inventar inventar) throws ServiceException {
        InventarFoto search = new InventarFoto();
        search.setMandant(inventar.getMandant());
        search.setBuckr(inventar.getBuckr());
        search.setNummer(inventar.getNummer());
        // A history line is written only when a row was actually deleted, so deleting an item
        // without a photo leaves no trace here.
        if (SQLHelper.deleteSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER") > 0) {
            writeFotoHistorie(user, search, "Foto wurde gelöscht.");
        }
    }

    private void writeFotoHistorie(User user, InventarFoto foto, String comment) throws ServiceException {
        Historie historie = new Historie();
        historie.setMandant(foto.getMandant());
        historie.setBuckr(foto.getBuckr());
        historie.setNummer(foto.getNummer());
        // Each photo event becomes one historie row with the current timestamp and no detail rows;
        // an insert count other than 1 is treated as failure.
        historie.setZeitstempel(Methods.getCurrentDateTime());
        historie.setText1(comment);
        historie.setUserid(user.getUserid());
        if (SQLHelper.insert(getSql(), historie) != 1) {
            throw new DatabaseException("Schreiben des Historieneintrags fehlgeschlagen");
        }
    }

    @Override
    @Cacheable(cacheNames = "MUSTER")
    public Inventar getMuster(User user, Inventar inventar) throws ServiceException {
        // Finds the row whose nummer equals the item's invmuster within the same mandant and
        // buckr; the result is cached in MUSTER.
        Inventar search = new Inventar();
        search.setMandant(inventar.getMandant());
        search.setBuckr(inventar.getBuckr());
        search.setNummer(inventar.getInvmuster());
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER");
    }

    @Override
    @Cacheable(cacheNames = "MUSTER")
    @WebCacheMethod
    public List<Inventar> getMusterList(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        // The Suchkriterium is otherwise empty, so buildSelectString applies no field filters, and
        // SuchArt.M limits the result to the pattern number range. -1 requests no limit, and the
        // rows are sorted by nummer.
        Suchkriterium suchkriterium = new Suchkriterium();
        suchkriterium.setSuchart(SuchArt.M);
        List<String> order = new ArrayList<>();
        order.add("nummer");
        return getInventare(user, buckr, suchkriterium, order, null, -1);
    }

    @Override
    @CacheEvict(cacheNames = "MUSTER", allEntries = true)
    @Transactional
    public Inventar saveMuster(User user, @WebCacheParam Inventar inventar, byte[] foto) throws ServiceException {
        // Saves like a normal item, without Bewegungen and not as a check-only call, and clears
        // the MUSTER cache so later pattern lookups reload.
        return saveInventar(user, inventar, null, foto, false);
    }

    @Override
    @CacheEvict(cacheNames = "MUSTER", allEntries = true)
    @Transactional
    public void deleteMuster(User user, @WebCacheParam Inventar inventar) throws ServiceException {
        deleteInventar(user, inventar);
    }

    @Override
    @Transactional
    public List<Inventar> sammelAenderung(User user, Buchungskreis buckr, SammelAenderung sammelAenderung, List<Long> invnumList) throws ServiceException {
        // Each id in sammelAenderung selects the change: null leaves the field as it is, 0 yields
        // a fresh object whose values are then copied into the item, and any other id loads that
        // record.
        Buchungskreis dstBuckr = sammelAenderung.getDstbuckrid() == null ? null :
                (sammelAenderung.getDstbuckrid() == 0 ? new Buchungskreis() : serviceProvider.getMandantenService().getBuchungskreisById(user, sammelAenderung.getDstbuckrid()));
        Standort1 standort1 = sammelAenderung.getStandort1id() == null ? null :
                (sammelAenderung.getStandort1id() == 0 ? new Standort1() : serviceProvider.getStandortService().getStandort1ById(user, sammelAenderung.getStandort1id()));
        Standort2 standort2 = sammelAenderung.getStandort2id() == null ? null :
                (sammelAenderung.getStandort2id() == 0 ? new Standort2() : serviceProvider.getStandortService().getStandort2ById(user, sammelAenderung.getStandort2id()));
        Standort3 standort3 = sammelAenderung.getStandort3id() == null ? null :
                (sammelAenderung.getStandort3id() == 0 ? new Standort3() : serviceProvider.getStandortService().getStandort3ById(user, sammelAenderung.getStandort3id()));
        HauptTyp haupttyp = sammelAenderung.getHaupttypid() == null ? null :
                (sammelAenderung.getHaupttypid() == 0 ? new HauptTyp() : serviceProvider.getTypService().getHaupttypById(user, sammelAenderung.getHaupttypid()));
        UnterTyp untertyp = sammelAenderung.getUntertypid() == null ? null :
                (sammelAenderung.getUntertypid() == 0 ? new UnterTyp() : serviceProvider.getTypService().getUntertypById(user, sammelAenderung.getUntertypid()));
        OrgEinheit orgeinheit = sammelAenderung.getOrgeinheitid() == null ? null :
                (sammelAenderung.getOrgeinheitid() == 0 ? new OrgEinheit() : serviceProvider.getOrgEinheitService().getOrgeinheitById(user, sammelAenderung.getOrgeinheitid()));
        Bereich bereich = sammelAenderung.getBereichid() == null ? null :
                (sammelAenderung.getBereichid() == 0 ? new Bereich() : serviceProvider.getOrgEinheitService().getBereichById(user, sammelAenderung.getBereichid()));
        Timestamp datumabgang = sammelAenderung.getDatumabgang();
        String status = sammelAenderung.getStatus();
        String grundabgang = sammelAenderung.getGrundabgang();
        Timestamp datumzugang = sammelAenderung.getDatumzugang();
        // Rights are checked on the target buckr when one is given, otherwise on the source.
        // p_online below 2 refuses the whole batch.
        Buchungskreis dstBuckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, dstBuckr != null ? dstBuckr : buckr);
        Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, dstBuckrParams, ManBuckrMode.ALL);
        if (perm == null || perm.getP_online() < 2) {
            throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung zur Änderung von Inventaren.");
        }
        /* erst alle prüfen, dann Änderungen übernehmen */
        List<Inventar> result = new ArrayList<>();
        // The same ids are run twice. ISTS only validates, because the update branch requires
        // ISUP; ISUP validates again and writes. After ISTS the result holds only not-found and
        // failed items, and if any carries a comment they are returned with no update issued.
        // Example: for ids 1, 2 and 3, where 2 fails, one entry for 2 comes back and none is
        // updated.
        for (String opCode:new String[] {"ISTS", "ISUP"}) {
            for (Long invId : invnumList) {
                Inventar oldInv = getInventarById(user, invId);
                // A missing id becomes a placeholder with only the id and the comment "Inventar
                // nicht gefunden.".
                if (oldInv == null) {
                    oldInv = new Inventar();
                    oldInv.setId(invId);
                    oldInv.setHistorycomment("Inventar nicht gefunden.");
                    result.add(oldInv);
                } else {
                    // Changes are applied to a clone, so oldInv keeps the stored state for the
                    // change test, the history diff and the buckr move.
                    Inventar newInv = PojoHelper.createPojoClone(oldInv);
                    if (dstBuckr != null)
                        newInv.setBuckr(dstBuckr.getBuckr());
                    if (standort1 != null)
                        newInv.setStandort1(standort1.getStandort1());
                    if (standort2 != null)
                        newInv.setStandort2(standort2.getStandort2());
                    if (standort3 != null)
                        newInv.setStandort3(standort3.getStandort3());
                    if (haupttyp != null)
                        newInv.setHaupttyp(haupttyp.getHaupttyp());
                    if (untertyp != null)
                        newInv.setUntertyp(untertyp.getUntertyp());
                    if (orgeinheit != null)
                        newInv.setOrgeinheit(orgeinheit.getOrgeinheit());
                    if (bereich != null)
                        newInv.setBereich(bereich.getBereich());
                    if (datumabgang != null)
                        newInv.setDatumabgang(datumabgang);
                    if (grundabgang != null)
                        newInv.setGrundabgang(grundabgang);
                    if (datumzugang != null)
                        newInv.setDatumzugang(datumzugang);
                    // A blank status clears the abgang reason and date. "A" keeps the given abgang
                    // date, or uses now when none was given. Any other status clears the date.
                    if (status != null) {
                        newInv.setKzabgang(status);
                        if (status.trim().isEmpty()) {
                            newInv.setGrundabgang("");
                            newInv.setDatumabgang(null);
                        } else if (status.trim().equals("A")) {
                            if (datumabgang == null) {
                                newInv.setDatumabgang(new Timestamp(System.currentTimeMillis()));
                            }
                        } else {
                            newInv.setDatumabgang(null);
                        }
                    }
                    try {
                        // Any ServiceException raised while checking or writing an item is stored
                        // as that item's historycomment and the item is added to the result. The
                        // loop continues with the next id.
                        serviceProvider.getOrgEinheitService().checkOrgeinheitBereichBerechtigung(user, dstBuckrParams, newInv.getOrgeinheit(), newInv.getBereich(), true);
                        Map<String, Freifeld> ffMap = getFreifelder(user, newInv, false, false).stream()
                                .collect(Collectors.toMap(Freifeld::getName, v -> v, (k1, k2) -> k1, TreeMap::new));
                        Map<String, Freifeld> ffOldMap = getFreifelder(user, oldInv, false, false).stream()
                                .collect(Collectors.toMap(Freifeld::getName, v -> v, (k1, k2) -> k1, TreeMap::new));
                        List<String> errors = FormelParserNG.updateFormelFelder(serviceProvider, user, dstBuckrParams, newInv, ffMap, true, true);
                        if (!errors.isEmpty()) {
                            throw new ServiceException(errors.getFirst());
                        }
                        cleanupInventarData(newInv);
                        // Statusänderung setzen
                        if (!ofNullable(newInv.getKzabgang()).orElse("").trim().equals(ofNullable(oldInv.getKzabgang()).orElse("").trim())) {
                            newInv.setDatumstatusaenderung(new Timestamp(System.currentTimeMillis()));
                            newInv.setUseridstatusaenderung(user.getUserid());
                        }
                        validateInvData(user, dstBuckrParams, newInv, ffMap, oldInv, ffOldMap, ValidateMode.SAVE, false, false, true);
                        newInv.setFreeitemsdata(Freifeld.toXMLString(ffMap.values()));
                        // Only the ISUP pass writes, and only items that differ from their stored
                        // version; unchanged items add no result entry.
                        if (opCode.equals("ISUP") && !PojoHelper.equals(newInv, oldInv)) {
                            if (SQLHelper.updatePrimaryKey(getSql(), newInv) == 1) {
                                // When the buckr changed, historie, hisdetail, bewegungen,
                                // bewcolvalue and inventarfoto rows are moved to the new haushalt
                                // so they stay attached to the item.
                                if (!newInv.getBuckr().equals(oldInv.getBuckr())) {
                                    /* Buckr hat sich geändert */
                                    try {
                                        Object[] params = new Object[] {newInv.getBuckr(), oldInv.getMandant(), oldInv.getBuckr(), oldInv.getNummer()};
                                        getSql().executeUpdate("update historie set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
                                        getSql().executeUpdate("update hisdetail set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
                                        getSql().executeUpdate("update bewegungen set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
                                        getSql().executeUpdate("update bewcolvalue set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
                                        getSql().executeUpdate("update inventarfoto set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
                                    } catch (SQLException | ParseException e) {
                                        throw new DatabaseException(e);
                                    }
                                }
                                // Fremdschlüssel aktualisieren
                                insertOrUpdateFremdschluessel(newInv, false);
                                // The inventarfremd entry is synced in update mode first; that
                                // throws on a duplicate fremdschluessel. The search fields are
                                // then rebuilt from the new free-field values.
                                updateSuchFelder(user, newInv);
                                // verschrottung runs only when kzabgang changed and the old value
                                // was neither A nor L, using the target buckr when one is given.
                                if (!ofNullable(newInv.getKzabgang()).orElse("").trim().equals(oldInv.getKzabgang())) {
                                    if (!"A".equals(oldInv.getKzabgang()) && !"L".equals(oldInv.getKzabgang())) {
                                        // Verschrottung erfolgt nur einmal oder Statusrückgang
                                        serviceProvider.getAnlagenService().verschrottung(user, dstBuckr != null ? dstBuckr : buckr, newInv);
                                    }
                                }
                                writeHistorie(user, newInv, ffMap, oldInv, ffOldMap, "Sammeländerung", null, null, null);
                                result.add(newInv);
                            } else {
                                throw new ServiceException("Update-Fehler");
                            }
                        }
                    } catch (ServiceException e) {
                        newInv.setHistorycomment(e.getMessage());
                        result.add(newInv);
                    }
                }
            }
            // Once the ISTS pass has finished without failures, the list is cleared so the ISUP
            // pass starts from an empty result.
            if (opCode.equals("ISTS")) {
                // verhindert weitere Änderungen
                if (result.stream().anyMatch(v -> !v.getHistorycomment().isEmpty())) {
                    return result;
                }
                result.clear();
            }
        }
        return result;
    }

    @Override
    @Transactional
    public Integer sammelNeuanlage(User user, Buchungskreis buckr, List<String> invNumList, List<String> fremdSlList, Inventar template, byte[] foto) throws ServiceException {
        // Creates one item per entry of invNumList from a clone of template with its id cleared.
        // nummer and fremdschluessel come from the same index, so fremdSlList must be at least as
        // long. A failure does not stop the loop: it is recorded as "position: message" mapped to
        // the index, and one ServiceException with the map follows at the end. Example: a failing
        // third entry gives the key "3: ..." with value 2.
        Map<String, Object> errors = new LinkedHashMap<>();
        for (int i=0; i<invNumList.size(); i++) {
            try {
                Inventar clone = PojoHelper.createPojoClone(template);
                clone.setId(null);
                clone.setNummer(invNumList.get(i));
                clone.setFremdschluessel(fremdSlList.get(i));
                saveInventar(user, clone, null, foto, false);
            } catch (Throwable t) {
                // Throwable is caught so even runtime errors of one entry are collected rather
                // than ending the batch.
                errors.put((i+1) + ": " + t.getMessage(), i);
            }
        }
        if (!errors.isEmpty()) {
            throw new ServiceException("Inventargüter konnten nicht angelegt werden.", errors);
        }
        // The count is returned only when every entry was saved.
        return invNumList.size();
    }

    @Override
    @Transactional
    public Integer sammelNeuanlage(User user, Buchungskreis buckr, List<Inventar> templateList, List<byte[]> fotoList) throws ServiceException {
        // Each template is saved with the photo at the same index, so fotoList must be at least as
        // long as templateList. Errors are recorded with the message of the cause found by
        // B2Utils.getCause, under the same "position: message" key scheme.
        Map<String, Object> errors = new LinkedHashMap<>();
        for (int i=0; i<templateList.size(); i++) {
            try {
                Inventar clone = PojoHelper.createPojoClone(templateList.get(i));
                clone.setId(null);
                saveInventar(user, clone, null, fotoList.get(i), false);
            } catch (Throwable t) {
                errors.put((i + 1) + ": " + B2Utils.getCause(t).getMessage(), i);
            }
        }
        if (!errors.isEmpty()) {
            throw new ServiceException("Inventargüter konnten nicht angelegt werden.", errors);
        }
        return templateList.size();
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "INVENTAR", allEntries = true)
    public String setAnlbuZuo(User user, Mandant mandant, Boolean noaanlbu, String applid, Map<String, Object> anlageMap, List<Long> invnumList, String koppelnummer, String batchNum) throws ServiceException {
        // There are three modes. noaanlbu true unlinks each item. A null anlageMap sets
        // koppelnummer, batchNum and applid directly, and the item counts as a koppelnummer item
        // only when koppelnummer is non-blank. Otherwise an anlkey is built from anlageMap. Each
        // item is then saved through saveInventar without Bewegungen or photo.
        Buchungskreis buckr = null;
        StringBuilder anlkey = new StringBuilder();
        for (Long invId : invnumList) {
            Inventar inv = getInventarById(user, invId);
            if (noaanlbu) {
                inv.setNoaanlbu(true);
                inv.setApplid(null);
                inv.setAnlkey(null);
                inv.setIskoppelnummer(false);
                inv.setBatchnum(null);
            } else {
                if (anlageMap == null) {
                    inv.setNoaanlbu(false);
                    inv.setAnlkey(koppelnummer);
                    inv.setIskoppelnummer(koppelnummer != null && !koppelnummer.isBlank());
                    inv.setBatchnum(batchNum);
                    inv.setApplid(applid);
                } else {
                    // buckr and anlkey are kept while consecutive items have the same buckr code;
                    // only that code is compared. A change reloads the buckr with its params and
                    // rebuilds anlkey. With applid null the key stays empty.
                    if (buckr == null || !buckr.getBuckr().equals(inv.getBuckr())) {
                        anlkey.setLength(0);
                        buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inv.getMandant(), inv.getBuckr());
                        buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
                        if (applid != null) {
                            AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
                            if (!applid.equals(anlTab.getApplid())) {
                                // Throws on the first incompatible tableau; items processed
                                // earlier in the loop have already been passed to saveInventar.
                                throw new ServiceException("Anlagentableau nicht kompatibel!");
                            }
                            List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab,
                                "//feld[@isPKey='X'] | //feld[@isData='X']", true);
                            if (atfList != null) {
                                // LinkedHashMap keeps the tableau's field order, which decides the
                                // order of key parts. Values come from anlageMap by field name. A
                                // FreeItemException leaves the stream wrapped in a
                                // RuntimeException.
                                Map<String, AnlTabField> atfMap = atfList.stream()
                                        .collect(Collectors.toMap(AnlTabFeldDef::getFieldname, v -> {
                                            try {
                                                AnlTabField atf = new AnlTabField(v);
                                                Object value = anlageMap.get(atf.getName());
                                                if (value != null) {
                                                    atf.setStringValue(value.toString());
                                                }
                                                return atf;
                                            } catch (FreeItemException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }, (k1, k2) -> k1, LinkedHashMap::new));
                                for (AnlTabField atf : atfMap.values()) {
                                    if (atf.isPKey()) {
                                        // The primary-key fields' external strings are
                                        // concatenated in tableau order; saveInventar later splits
                                        // such a key again by field length.
                                        anlkey.append(atf.getDataItem().toExternalString());
                                    }
                                }
                            }
                        }
                    }
                    inv.setNoaanlbu(false);
                    inv.setApplid(applid);
                    inv.setAnlkey(anlkey.toString());
                    inv.setIskoppelnummer(null);
                    inv.setBatchnum(null);
                }
            }
            saveInventar(user, inv, null, null, false);
        }
        // Returns the last key built, or an empty string when no anlageMap or no applid was given.
        return anlkey.toString();
    }

    @Override
    public List<Freifeld> getFreifelder(User user, Inventar inventar) throws ServiceException {
        // Shortcut for the full definition list with values, without visibility or writability
        // filtering.
        return getFreifelder(user, inventar, false, false);
    }

    @Override
    public BigDecimal getBewegSum(User user, Buchungskreis buckr, String invNum, String rubrik, String fiName) throws ServiceException {
        // Resolves the item by number in the given buckr and delegates to the cached overload.
        return getBewegSum(user, getInventar(user, buckr.getMandant(), buckr.getBuckr(), invNum), rubrik, fiName);
    }

    @Override
    public Integer getBewegCount(User user, Buchungskreis buckr, String invNum, String rubrik, String fiName) throws ServiceException {
        return getBewegCount(user, getInventar(user, buckr.getMandant(), buckr.getBuckr(), invNum), rubrik, fiName);
    }

    @Override
    public List<Freifeld> getFreifelder(User user, Inventar inventar, Boolean onlyVisible, Boolean onlyWriteable) throws ServiceException {
        List<Rubrik> rubrikList = null;
        // The flags become a letter string: "N" for onlyVisible, "A" for onlyWriteable, "NA" for
        // both. A rubrik is kept when it is not a Bewegung rubrik and either has no fsichtbar
        // formula or its computed visibility, in upper case, is not contained in that string. With
        // onlyVisible, a rubrik computing "n" is dropped. Both flags must be non-null.
        if (onlyVisible || onlyWriteable) {
            StringBuilder sb = new StringBuilder();
            if (onlyVisible) {
                sb.append("N");
            }
            if (onlyWriteable) {
                sb.append("A");
            }
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inventar.getMandant(), inventar.getBuckr());
            // All fields with values are needed to evaluate the visibility formulas; they come
            // from the unfiltered call through the service provider.
            Map<String, Freifeld> ffMap = serviceProvider.getInventarService().getFreifelder(user, inventar, false, false).stream()
                    .collect(Collectors.toMap(Freifeld::getName, v -> v, (k1, k2) -> k1, TreeMap::new));
            try {
                rubrikList = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream().filter(r -> {
                    try {
                        return !r.isBewegung() && (ofNullable(r.getFsichtbar()).orElse("").isBlank()
                                || !sb.toString().contains(serviceProvider.getRubrikService().calcRubrikSichtbarkeit(user, buckr, inventar, r, ffMap).toUpperCase()));
                    } catch (Exception e) {
                        // The checked exception from the visibility calculation leaves the lambda
                        // wrapped as RuntimeException and is turned into a ServiceException below.
                        throw new RuntimeException(e);
                    }
                }).collect(Collectors.toList());
            } catch (RuntimeException e) {
                throw new ServiceException(e);
            }
        }
        // With both flags false, rubrikList stays null and getFreifeldList receives no rubrik
        // restriction from this method.
        List<Freifeld> result = serviceProvider.getFreifeldDefService().getFreifeldList(user, inventar.getMandant(), inventar.getBuckr(), inventar.getHaupttyp(), inventar.getUntertyp(), rubrikList);
        // restore user entered values
        if (!ofNullable(inventar.getFreeitemsdata()).orElse("").isEmpty()) {
            // freeitemsdata holds compressed XML. It is decompressed once, and each field extracts
            // its own value by name from the same string.
            String xmlString = B2Utils.decompress(inventar.getFreeitemsdata());
            result.forEach(ff -> ff.setValue(Freifeld.extractDataFromXmlString(ff.getName(), xmlString)));
        }
        return result;
    }

    @Override
    public Bewegung getBewegungById(User user, Long id) throws ServiceException {
        return getPojoById(id, Bewegung.class);
    }

    @Override
    public Bewegung getBewegung(User user, String mandant, String buckr, String rubrik, String nummer, Long lfdNr) throws ServiceException {
        Bewegung bewegung = new Bewegung();
        bewegung.setMandant(mandant);
        bewegung.setBuckr(buckr);
        bewegung.setNummer(nummer);
        bewegung.setRubrik(rubrik);
        bewegung.setLfdnr(lfdNr);
        return SQLHelper.selectSearchKey(getSql(), bewegung, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
    }

    @Override
    public BewColValue getBewColValueById(User user, Long id) throws ServiceException {
        return getPojoById(id, BewColValue.class);
    }

    @Override
    public List<Bewegung> getBewegungen(User user, Inventar inventar, Rubrik rubrik, Bewegung token, int limit, boolean descending) throws ServiceException {
        // "lfdnr desc" or "lfdnr" feeds both the order clause and the token condition, so paging
        // continues in the chosen direction. Token parameters follow the four fixed ones in
        // parmList to match the placeholders.
        List<String> order = new ArrayList<>();
        if (descending) {
            order.add("lfdnr desc");
        } else {
            order.add("lfdnr");
        }
        List<Object> parmList = new ArrayList<>();
        parmList.add(inventar.getMandant());
        parmList.add(inventar.getBuckr());
        parmList.add(inventar.getNummer());
        parmList.add(rubrik.getRubrik());
        parmList.addAll(SQLHelper.buildTokenParams(token, order));
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit));
        select.append(SQLHelper.createSelectString(Bewegung.class));
        select.append("from bewegungen where mandant=? and haushalt=? and nummer=? and rubrik=?");
        if (token != null) {
            select.append(" and ").append(SQLHelper.buildTokenWhere(null, token, order));
        }
        select.append(getSql().getSelectSuffix(SQLHelper.getOrderString(order), limit));
        return SQLHelper.selectAll(getSql(), select.toString(), parmList, Bewegung.class);
    }

    @Override
    public List<BewColValue> getBewegWerte(User user, Bewegung fromBewegung, Bewegung toBewegung, boolean descending) throws ServiceException {
        // The placeholders are bound as lfdnr between toBewegung's lfdnr and fromBewegung's lfdnr,
        // so "to" must hold the lower or equal number. Passing one Bewegung twice returns just its
        // values.
        List<Object> parmList = new ArrayList<>();
        parmList.add(fromBewegung.getMandant());
        parmList.add(fromBewegung.getBuckr());
        parmList.add(fromBewegung.getNummer());
        parmList.add(fromBewegung.getRubrik());
        parmList.add(toBewegung.getLfdnr());
        parmList.add(fromBewegung.getLfdnr());
        StringBuilder select = new StringBuilder();
        select.append("select").append(SQLHelper.createSelectString(BewColValue.class));
        select.append("from bewcolvalue where mandant=? and haushalt=? and nummer=? and rubrik=? and lfdnr between ? and ?");
        if (descending) {
            select.append(getSql().getSelectSuffix("lfdnr desc", -1));
        } else {
            select.append(getSql().getSelectSuffix("lfdnr", -1));
        }
        return SQLHelper.selectAll(getSql(), select.toString(), parmList, BewColValue.class);
    }

    @Override
    public Integer getBewegungCount(User user, Inventar inventar, Rubrik rubrik) throws ServiceException {
        Bewegung search = new Bewegung();
        search.setMandant(inventar.getMandant());
        search.setBuckr(inventar.getBuckr());
        search.setNummer(inventar.getNummer());
        search.setRubrik(rubrik.getRubrik());
        // Counts the Bewegungen of one rubrik of one item.
        return SQLHelper.countSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK");
    }

    @Override
    public List<BewColValue> getAllBewegungen(User user, Bewegung bewegung) throws ServiceException {
        // Despite the method name, the search key includes lfdnr, so only the values of the given
        // Bewegung are returned.
        BewColValue search = new BewColValue();
        search.setMandant(bewegung.getMandant());
        search.setBuckr(bewegung.getBuckr());
        search.setRubrik(bewegung.getRubrik());
        search.setNummer(bewegung.getNummer());
        search.setLfdnr(bewegung.getLfdnr());
        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
    }

    @Override
    @Transactional
    public void saveBewegungen(User user, List<BewColValue> beweg) throws ServiceException {
        // Bewegungen je Inventargut sammeln
        record InvBeweg(Inventar inv, List<BewColValue> beweg) {}
        // Values are grouped per nummer in a TreeMap and the item is looked up once, from the
        // first value's mandant and buckr. A missing item aborts before anything is saved, and the
        // groups are then stored in nummer order.
        Map<String, InvBeweg> bewegMap = new TreeMap<>();
        for (BewColValue bcv:beweg) {
            InvBeweg ib = bewegMap.get(bcv.getNummer());
            if (ib == null) {
                Inventar inv = getInventar(user, bcv.getMandant(), bcv.getBuckr(), bcv.getNummer());
                if (inv == null) {
                    throw new ServiceException("Inventar " + bcv.getNummer() + " nicht vorhanden.");
                }
                bewegMap.put(bcv.getNummer(), ib = new InvBeweg(inv, new ArrayList<>()));
            }
            ib.beweg().add(bcv);
        }
        for (Map.Entry<String, InvBeweg> entry:bewegMap.entrySet()) {
            saveBewegungen(entry.getValue().inv(), entry.getValue().beweg());
        }
    }

    private void saveBewegungen(Inventar inventar, List<BewColValue> beweg) throws ServiceException {
        try {
            // bewegungList records the Bewegungen already handled in this call. lfdnrMap maps
            // temporary numbers, at or above Const.BASE_TEMPID, to the real numbers assigned here.
            List<Bewegung> bewegungList = new ArrayList<>();
            Map<Long, Long> lfdnrMap = new HashMap<>();
            for (BewColValue bcv:beweg) {
                bcv.setMandant(inventar.getMandant());
                bcv.setBuckr(inventar.getBuckr());
                bcv.setNummer(inventar.getNummer());
                // temporäre lfdnr auf bereits vergebene lfdnr umsetzen
                if (bcv.getLfdnr() != null && bcv.getLfdnr() >= Const.BASE_TEMPID) {
                    bcv.setLfdnr(lfdnrMap.getOrDefault(bcv.getLfdnr(), bcv.getLfdnr()));
                }
                Bewegung bewegung = new Bewegung();
                bewegung.setMandant(bcv.getMandant());
                bewegung.setBuckr(bcv.getBuckr());
                bewegung.setNummer(bcv.getNummer());
                bewegung.setRubrik(bcv.getRubrik());
                bewegung.setLfdnr(bcv.getLfdnr());
                // A value without a name asks for deletion. For an existing lfdnr the Bewegung and
                // all its values are deleted; a temporary one is simply skipped. Such values are
                // also left out of the batch insert.
                if (bcv.getName() == null) {
                    if (bcv.getLfdnr() != null && bcv.getLfdnr() < Const.BASE_TEMPID) {
                        SQLHelper.deleteSearchKey(getSql(), bewegung, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
                        SQLHelper.deleteSearchKey(getSql(), bcv, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
                    }
                    continue;
                }
                // Only the first value of each Bewegung does the setup work. For an existing
                // lfdnr, all its stored values are deleted so the batch insert replaces them. A
                // temporary or missing lfdnr gets a new Bewegung row.
                if (!bewegungList.contains(bewegung)) {
                    bewegungList.add(bewegung);
                    if (bcv.getLfdnr() != null && bcv.getLfdnr() < Const.BASE_TEMPID) {
                        // Update/Delete Detail
                        SQLHelper.deleteSearchKey(getSql(), bcv, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
                    } else {
                        ResultSet rs = getSql().executeQuery("select max(lfdnr) from bewegungen where mandant=? and haushalt=? and nummer=? and rubrik=? ",
                                bewegung.getMandant(), bewegung.getBuckr(), bewegung.getNummer(), bewegung.getRubrik());
                        try {
                            if (rs.next()) {
                                // The new number is the highest existing lfdnr of the item and
                                // rubrik plus one. With no rows max gives NULL, getLong returns 0,
                                // and the first Bewegung gets 1.
                                bewegung.setLfdnr(rs.getLong(1) + 1);
                                SQLHelper.insert(getSql(), bewegung);
                                lfdnrMap.put(bcv.getLfdnr(), bewegung.getLfdnr());
                                bcv.setLfdnr(bewegung.getLfdnr());
                            }
                        } finally {
                            getSql().close(rs);
                        }
                    }
                }
            }
            // All named values go in one batch; a non-null return from batchInsert is treated as
            // failure.
            List<BewColValue> result = SQLHelper.batchInsert(getSql(), beweg.stream()
                    .filter(v -> v.getName() != null).toList());
            if (result != null) {
                throw new ServiceException("Bewegungen konnten nicht gespeichert werden.");
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    public void deleteBewegung(User user, Bewegung bewegung) {
    }

    @Override
    @Cacheable(cacheNames = "INVENTAR")
    @WebCacheMethod
    public BigDecimal getBewegSum(User user, Inventar inv, String rubrik, String fiName) throws ServiceException {
        // Sums the stored values of one decimal field across all Bewegungen of an item, cached in
        // INVENTAR. A missing rubrik throws. An unknown field or a non-decimal field yields 0.
        BigDecimal result = BigDecimal.ZERO;
        try {
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inv.getMandant(), inv.getBuckr());
            List<Rubrik> rubrikList = new ArrayList<>();
            Rubrik bewegRubrik = serviceProvider.getRubrikService().getRubrik(user, buckr, rubrik);
            if (bewegRubrik == null) {
                throw new ServiceException("Rubrik " + rubrik + " nicht vorhanden.");
            }
            rubrikList.add(bewegRubrik);
            List<Freifeld> ffList = serviceProvider.getFreifeldDefService().getFreifeldList(user, inv.getMandant(), inv.getBuckr(),
                    inv.getHaupttyp(), inv.getUntertyp(), rubrikList);
            ffList = ffList.stream().filter(v -> v.getName().equals(fiName)).toList();
            if (!ffList.isEmpty()) {
                // ruft nur aktuellen DB-Wert ab, ersetzt nicht die aktuelle Änderung
                FreeItem fi = new FreeItem(ffList.getFirst());
                if (fi.getDataItem() instanceof B2DataElementDecimalItem item) {
                    ResultSet rs = getSql().executeQuery("select value from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?",
                            inv.getMandant(), inv.getBuckr(), rubrik, inv.getNummer(), fiName);
                    try {
                        while (rs.next()) {
                            String value = rs.getString(1);
                            // The field's item is reused as a parser: each stored compare string
                            // is loaded into it and its content added to the running total.
                            item.fromCompareString(value);
                            try {
                                result = result.add(item.getContent());
                            } catch (NumberFormatException nfe) {
                                // A value that cannot be added is logged at FINE and skipped, so
                                // one bad row does not fail the sum.
                                B2Protocol.getInstance().printError(Level.FINE, nfe);
                            }
                        }
                    } finally {
                        getSql().close(rs);
                    }
                }
            }
        } catch (SQLException | ParseException | FreeItemException e) {
            throw new DatabaseException(e);
        }
        return result;
    }

    @Override
    @Cacheable(cacheNames = "INVENTAR")
    @WebCacheMethod
    public Integer getBewegCount(User user, Inventar inv, String rubrik, String fiName) throws ServiceException {
        int result = 0;
        try {
            ResultSet rs;
            // Without a field name the Bewegung rows are counted; with one, the stored values of
            // that field across all Bewegungen are counted.
            if (fiName == null) {
                rs = getSql().executeQuery("select count(*) from bewegungen where mandant=? and haushalt=? and rubrik=? and nummer=?",
                        inv.getMandant(), inv.getBuckr(), rubrik, inv.getNummer());
            } else {
                rs = getSql().executeQuery("select count(*) from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?",
                        inv.getMandant(), inv.getBuckr(), rubrik, inv.getNummer(), fiName);
            }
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

    @Override
    public List<Historie> getHistorie(User user, Inventar inventar, Historie token, int limit) throws ServiceException {
        List<Object> parmList = new ArrayList<>();
        parmList.add(inventar.getMandant());
        parmList.add(inventar.getBuckr());
        parmList.add(inventar.getNummer());
        // Pages newest first with zeitstempel < bound. The token's zeitstempel continues after the
        // last row shown, and without a token a string of nines serves as the exclusive bound.
        parmList.add(token == null ? "999999999999999999" : token.getZeitstempel());
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit));
        select.append(SQLHelper.createSelectString(Historie.class));
        select.append("from historie ");
        select.append("where mandant=? and haushalt=? and nummer=? and zeitstempel<?").append(getSql().getSelectSuffix("zeitstempel desc", limit));
        return SQLHelper.selectAll(getSql(), select.toString(), parmList, Historie.class);
    }

    @Override
    public Historie getHistorieById(User user, Long id) throws ServiceException {
        return getPojoById(id, Historie.class);
    }

    @Override
    public Integer getHistorieCount(User user, Inventar inventar) throws ServiceException {
        Historie search = new Historie();
        search.setMandant(inventar.getMandant());
        search.setBuckr(inventar.getBuckr());
        search.setNummer(inventar.getNummer());
        return SQLHelper.countSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER");
    }

    @Override
    public List<Hisdetail> getHisdetail(User user, Historie historie, Hisdetail token, int limit) throws ServiceException {
        List<Object> parmList = new ArrayList<>();
        parmList.add(historie.getMandant());
        parmList.add(historie.getBuckr());
        parmList.add(historie.getNummer());
        parmList.add(historie.getZeitstempel());
        // Details of one history entry come back in descending lfdnr order. Without a token
        // Integer.MAX_VALUE is the exclusive bound, otherwise the token's lfdnr.
        parmList.add(token == null ? Integer.MAX_VALUE : token.getLfdnr());
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit));
        select.append(SQLHelper.createSelectString(Hisdetail.class));
        select.append("from hisdetail ");
        select.append("where mandant=? and haushalt=? and nummer=? and zeitstempel=? and lfdnr<?").append(getSql().getSelectSuffix("lfdnr desc", limit));
        return SQLHelper.selectAll(getSql(), select.toString(), parmList, Hisdetail.class);
    }

    @Override
    @Cacheable("SUCHKRITERIEN")
    @WebCacheMethod
    public List<Suchkriterium> getAllSuchkriterien(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        // Each user sees only their own saved criteria for the mandant and buckr; the list is
        // cached in SUCHKRITERIEN.
        Suchkriterium search = new Suchkriterium();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setUserid(user.getUserid());
        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_USERID");
    }

    @Override
    @Cacheable("SUCHKRITERIEN")
    public Suchkriterium getSuchkriteriumById(User user, Long id) throws ServiceException {
        return getPojoById(id, Suchkriterium.class);
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "SUCHKRITERIEN", allEntries = true)
    public Suchkriterium saveSuchkriterium(User user, @WebCacheParam Suchkriterium suchkriterium) throws ServiceException {
        // The user id is set on the caller's object before validation, so a missing userid in the
        // input does not fail.
        suchkriterium.setUserid(user.userid);
        validateSuchkriterium(suchkriterium);
        // Work continues on a clone, so the clearing for SuchArt.M does not touch the caller's
        // object.
        suchkriterium = PojoHelper.createPojoClone(suchkriterium);
        if (suchkriterium.getSuchart() == SuchArt.M) {
            // nicht speichern
            suchkriterium.setFremdschluessel(null);
            suchkriterium.setStandort1(null);
            suchkriterium.setStandort2(null);
            suchkriterium.setStandort3(null);
            suchkriterium.setOrgeinheit(null);
            suchkriterium.setBereich(null);
        }
        // Mandant, buckr, userid and name form the identity. An existing row is overwritten under
        // its id, otherwise a new row is inserted, so saving twice with one name keeps a single
        // entry.
        Suchkriterium oldValue = SQLHelper.selectSearchKey(getSql(), suchkriterium, "SKEY_MANDANT_BUCKR_USERID_NAME");
        if (oldValue == null) {
            suchkriterium.setId(null);
            SQLHelper.insert(getSql(), suchkriterium);
        } else {
            suchkriterium.setId(oldValue.getId());
            SQLHelper.updatePrimaryKey(getSql(), suchkriterium);
        }
        return suchkriterium;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "SUCHKRITERIEN", allEntries = true)
    public Boolean deleteSuchkriterium(User user, @WebCacheParam Suchkriterium suchkriterium) throws ServiceException {
        suchkriterium.setUserid(user.userid);
        validateSuchkriterium(suchkriterium);
        // Returns true only when exactly one row was deleted.
        return SQLHelper.deleteSearchKey(getSql(), suchkriterium, "SKEY_MANDANT_BUCKR_USERID_NAME") == 1;
    }

    private void validateSuchkriterium(Suchkriterium sk) throws ServiceException {
        // isEmpty rejects only empty strings, so a value made of blanks passes these checks.
        if (sk.getMandant() == null || sk.getMandant().isEmpty()) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }
        if (sk.getBuckr() == null || sk.getBuckr().isEmpty()) {
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        }
        if (sk.getUserid() == null || sk.getUserid().isEmpty()) {
            throw new ServiceValidationException("Benutzer erforderlich.", "userid");
        }
        if (sk.getName() == null || sk.getName().isEmpty()) {
            throw new ServiceValidationException("Name erforderlich.", "name");
        }
    }

    @Override
    @Cacheable("STAPEL")
    @WebCacheMethod
    public List<Stapel> getStapel(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        // Loads all Stapel rows for the buckr and keeps those of the calling user.
        return getAllPojos(buckr, Stapel.class, true).stream()
                .filter(v -> v.getUserid().equals(user.getUserid()))
                .toList();
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "STAPEL", allEntries = true)
    @OldCacheEvict
    public Boolean deleteStapel(User user, Buchungskreis buckr) throws ServiceException {
        Stapel search = new Stapel();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setUserid(user.getUserid());
        String searchKey;
        // For "0000" the delete ignores buckr and removes all of the user's rows in the mandant;
        // otherwise only rows of that buckr are deleted.
        if (buckr.getBuckr().equals("0000")) {
            searchKey = "SKEY_MANDANT_USERID";
        } else {
            searchKey = "SKEY_MANDANT_BUCKR_USERID";
        }
        return SQLHelper.deleteSearchKey(getSql(), search, searchKey) > 0;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "STAPEL", allEntries = true)
    @OldCacheEvict
    public Integer addToStapel(User user, Buchungskreis buckr, List<String> invnumList) throws ServiceException {
        // The count starts at minus the rows removed and adds each insert. For three numbers of
        // which two were already present, removal returns 2 and the three inserts return 3, giving
        // 1: the number of newly added entries.
        int count = -removeFromStapel(user, buckr, invnumList);
        for (String invnum:invnumList) {
            Stapel stapel = new Stapel();
            stapel.setMandant(buckr.getMandant());
            stapel.setBuckr(buckr.getBuckr());
            stapel.setUserid(user.getUserid());
            stapel.setSuchart(SuchArt.I);
            stapel.setNummer(invnum);
            count += SQLHelper.insert(getSql(), stapel);
        }
        return count;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "STAPEL", allEntries = true)
    @OldCacheEvict
    public Integer removeFromStapel(User user, Buchungskreis buckr, List<String> invnumList) throws ServiceException {
        // The key covers mandant, userid and nummer, so buckr and suchart set below do not limit
        // the deletion.
        String searchKey = "SKEY_MANDANT_USERID_NUMMER";
        int count = 0;
        for (String invnum:invnumList) {
            Stapel stapel = new Stapel();
            stapel.setMandant(buckr.getMandant());
            stapel.setBuckr(buckr.getBuckr());
            stapel.setUserid(user.getUserid());
            stapel.setSuchart(SuchArt.I);
            stapel.setNummer(invnum);
            count += SQLHelper.deleteSearchKey(getSql(), stapel, searchKey);
        }
        return count;
    }

    private void cleanupInventarData(Inventar inventar) {
        // abhängige Felder löschen
        if (inventar.getKzabgang() == null || inventar.getKzabgang().isBlank()) {
            inventar.setGrundabgang(null);
        }
        if (!"A".equals(inventar.getKzabgang())) {
            inventar.setDatumabgang(null);
        }
    }

    private void cleanupMusterData(User user, Inventar muster) throws ServiceException {
        // Applies only inside the pattern number range. Location, org, quantity, status,
        // fremdschluessel, dates and Anlage link are cleared. Free fields with musterflag "N" are
        // emptied, and the rest are rewritten into freeitemsdata.
        if (Methods.isInTemplateRange(muster.getNummer())) {
            muster.setStandort1(null);
            muster.setStandort2(null);
            muster.setStandort3(null);
            muster.setMenge(null);
            muster.setOrgeinheit(null);
            muster.setBereich(null);
            muster.setKzabgang(null);
            muster.setFremdschluessel(null);
            muster.setDatumabgang(null);
            muster.setDatumletzteinventur(null);
            muster.setDatumstatusaenderung(null);
            muster.setUseridstatusaenderung(null);
            muster.setGrundabgang(null);
            muster.setApplid(null);
            muster.setAnlkey(null);
            muster.setBatchnum(null);
            muster.setIskoppelnummer(null);
            muster.setNoaanlbu(null);
            List<Freifeld> ffList = getFreifelder(user, muster, false, false);
            ffList.forEach(ff -> {
                if ("N".equals(ff.getFreifeldDef().getMusterflag())) {
                    // kein Musterfeld, Wert leeren
                    ff.setValue(null);
                }
            });
            muster.setFreeitemsdata(Freifeld.toXMLString(ffList));
        }
    }

    private void reorgBewegungsFelder(User user, Buchungskreis buckr, Inventar inventar) throws ServiceException {
        // Only Bewegung rubriken marked aenderbar are revisited, and only those with at least one
        // Bewegung and defined fields.
        List<Rubrik> rbkList = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                .filter(rbk -> rbk.isBewegung() && rbk.isAenderbar())
                .toList();
        // Freifelder, die bereits im Inventargut hinterlegt sind, einrechnen
        if (!rbkList.isEmpty()) {
            List<Freifeld> ffList = getFreifelder(user, inventar, false, false);
            for (Rubrik rubrik : rbkList) {
                List<Bewegung> bewegList = getBewegungen(user, inventar, rubrik, null, -1, true);
                if (!bewegList.isEmpty()) {
                    List<Freifeld> bewegFFList = serviceProvider.getFreifeldDefService().getFreifeldList(
                            user, inventar.getMandant(), inventar.getBuckr(), inventar.getHaupttyp(), inventar.getUntertyp(), List.of(rubrik));
                    if (!bewegFFList.isEmpty()) {
                        Map<String, Freifeld> harteMusterFelder = null;
                        if (inventar.getInvmuster() != null && !inventar.getInvmuster().isBlank()) {
                            // Fields with musterflag "H" are gathered only when the item names a
                            // pattern; their values take precedence over stored Bewegung values
                            // below.
                            harteMusterFelder = bewegFFList.stream()
                                    .filter(ff -> "H".equals(ff.getFreifeldDef().getMusterflag()))
                                    .collect(Collectors.toMap(Freifeld::getName, v->v, (k1, k2) -> k1, TreeMap::new));
                        }
                        // The item's fields come first, so on a name clash the item's field is
                        // kept and the Bewegung definition is dropped.
                        Map<String, Freifeld> ffMap = Stream.of(ffList, bewegFFList).flatMap(Collection::stream)
                                .collect(Collectors.toMap(Freifeld::getName, v -> v, (k1, k2) -> k1, TreeMap::new));
                        // Bewegungen are walked newest first, and the map keeps values between
                        // rounds. A field that a Bewegung does not carry still holds the value of
                        // the previous one when formulas run.
                        for (Bewegung beweg : bewegList) {
                            List<BewColValue> bcvList = getBewegWerte(user, beweg, beweg, true);
                            if (bcvList.isEmpty()) {
                                continue;
                            }
                            // Werte zuweisen, Musterwert hat Vorrang
                            for (BewColValue bcv : bcvList) {
                                Freifeld ff = ffMap.get(bcv.getName());
                                if (ff != null) {
                                    Freifeld musterFF = harteMusterFelder != null ? harteMusterFelder.get(bcv.getName()) : null;
                                    if (musterFF != null) {
                                        ff.setValue(musterFF.getValue(), true);
                                    } else {
                                        ff.setValue(bcv.getValue(), true);
                                    }
                                }
                            }
                            // Formeln berechnen
                            FormelParserNG fp = new FormelParserNG();
                            // Formulas are evaluated over the merged map, so Bewegung formulas can
                            // use item fields and the values just loaded.
                            fp.init(ffMap, new FormelFunctionsNG(serviceProvider, user, buckr, inventar), false);
                            fp.computeAllFormeln(false);
                            // Wertänderungen ermitteln
                            for (BewColValue bcv : bcvList) {
                                Freifeld ff = ffMap.get(bcv.getName());
                                if (ff == null) continue;
                                // A non-empty value missing from the field's value list is
                                // replaced by the first entry. For a list String[] or a Map the
                                // first key is taken; an empty list or map leaves the value
                                // unchanged.
                                if (!ff.isEmpty()) {
                                    boolean validValue = false;
                                    Object o = ff.getWerte();
                                    if (o instanceof String[]) {
                                        String[] wList = (String[]) ff.getWerte();
                                        if (wList != null) {
                                            for (String w : wList) {
                                                if (ff.isEqual(w)) {
                                                    // keine Korrektur bei gültigem Wert
                                                    validValue = true;
                                                    break;
                                                }
                                            }
                                            if (!validValue && wList.length > 0) {
                                                ff.setValue(wList[0], true);
                                            }
                                        }
                                    } else if (o instanceof Map<?,?> m) {
                                        for (Object k : m.keySet()) {
                                            if (ff.isEqual(k)) {
                                                // keine Korrektur bei gültigem Wert
                                                validValue = true;
                                                break;
                                            }
                                        }
                                        if (!validValue && !m.isEmpty()) {
                                            // nimm den ersten Key
                                            ff.setValue((String) m.keySet().iterator().next(), true);
                                        }
                                    }
                                }
                                // Changed values are written into the BewColValue objects from
                                // getBewegWerte as their stored string form.
                                if (!ff.isEmpty() && !ff.isEqual(bcv.getValue())) {
                                    // DB-internen Wert setzen
                                    bcv.setValue(ff.getStringValue());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateMusterFelder(User user, Buchungskreis buckr, Inventar inventar, Map<String, Freifeld> ffInventarMap) throws ServiceException {
        // Only items outside the pattern range are aligned. The pattern is looked up by invmuster
        // in the same mandant and buckr. When it is missing, or its haupttyp or untertyp differ
        // ignoring case, invmuster is cleared instead.
        if (!Methods.isInTemplateRange(inventar.getNummer())) {
            Inventar muster = getInventar(user, buckr.getMandant(), buckr.getBuckr(), inventar.getInvmuster());
            if (muster != null) {
                if (ofNullable(inventar.getHaupttyp()).orElse("").equalsIgnoreCase(muster.getHaupttyp())
                    && ofNullable(inventar.getUntertyp()).orElse("").equalsIgnoreCase(muster.getUntertyp()))
                {
                    // bez and einheit follow the pattern, and each musterflag "H" field takes the
                    // pattern's value when it differs.
                    inventar.setBez(muster.getBez());
                    inventar.setEinheit(muster.getEinheit());
                    List<Freifeld> ffMusterList = getFreifelder(user, muster, false, false);
                    if (!ffMusterList.isEmpty()) {
                        for (Freifeld ffMuster : ffMusterList) {
                            if ("H".equals(ffMuster.getFreifeldDef().getMusterflag())) {
                                Freifeld ffInventar = ffInventarMap.get(ffMuster.getName());
                                if (!ffInventar.isEqual(ffMuster.getValue())) {
                                    ffInventar.setValue(ffMuster.getValue());
                                }
                            }
                        }
                    }
                } else {
                    inventar.setInvmuster(null);
                }
            } else {
                inventar.setInvmuster(null);
            }
        }
    }

    private void updateSuchFelder(User user, Inventar inventar) throws ServiceException {
        Suchfelder suchfelder = new Suchfelder();
        suchfelder.setMandant(inventar.getMandant());
        suchfelder.setNummer(inventar.getNummer());
        // The old row for mandant and nummer is deleted first, so one row per item remains after
        // the insert.
        SQLHelper.deleteSearchKey(getSql(), suchfelder, "SKEY_MANDANT_NUMMER");
        List<Freifeld> ffList = getFreifelder(user, inventar, false, false);
        for (Freifeld ff:ffList) {
            Integer suchfeldnr = ff.getFreifeldDef().getSuchfeldnr();
            // Only fields with a nonzero suchfeldnr fill the slot of that number with their
            // compare value; buildSelectString searches these slots as suchfeld columns.
            if (suchfeldnr != null && suchfeldnr != 0) {
                suchfelder.setSuchfeld(suchfeldnr, ff.getCompareValue());
            }
        }
        SQLHelper.insert(getSql(), suchfelder);
    }

    @Override
    public void validateInvData(User user, Buchungskreis buckr, Inventar inventar, Map<String, Freifeld> ffInventarMap,
                                Inventar oldInventar, Map<String, Freifeld> ffOldInventarMap, ValidateMode mode,
                                boolean isInInventurZaehlung, boolean isInInvenurNachbearbeitung, boolean omitAnlbu) throws ServiceException {
        // Mandant and buckr are always required. For DELETE nothing else is checked. Otherwise
        // items in the pattern range and regular items follow different rules, and the free fields
        // are checked for both. Most regular-item checks run only for a new item or when the
        // checked fields changed from oldInventar, so stored data that is no longer valid is not
        // re-examined.
        if (inventar.getMandant() == null || inventar.getMandant().isBlank()) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }
        if (inventar.getBuckr() == null || inventar.getBuckr().isBlank()) {
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        }
        // nothing to do with a DELETE
        if (mode != ValidateMode.DELETE) {
            /* Bezeichnung ja/nein */
            if (inventar.getBez() == null || inventar.getBez().isBlank()) {
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bez");
            }
            // The description is compared after trimming and ignoring case.
            if ("unbekanntes Inventargut".equalsIgnoreCase(inventar.getBez().trim())) {
                throw new ServiceValidationException("Ungültige Bezeichnung \"unbekanntes Inventargut\".", "bez");
            }
            /* Prüfung für Muster */
            if (Methods.isInTemplateRange(inventar.getNummer())) {
                // Items in the pattern range need a valid type and unit whenever such lists exist.
                // They must carry no location, org unit, fremdschluessel, Anlage link, abgang data
                // or status.
                if (inventar.getHaupttyp() != null && !inventar.getHaupttyp().isBlank()) {
                    /* prüfe haupttyp != null and is in types list */
                    HauptTyp ht = serviceProvider.getTypService().getHaupttyp(user, buckr, inventar.getHaupttyp());
                    if (ht == null) {
                        throw new ServiceValidationException("Typ \"" + inventar.getHaupttyp() + "\" nicht vorhanden.", "haupttyp");
                    }
                    if (inventar.getUntertyp() != null && !inventar.getUntertyp().isBlank()) {
                        /* prüfe untertyp in untertypen */
                        UnterTyp ut = serviceProvider.getTypService().getUntertyp(user, buckr, inventar.getHaupttyp(), inventar.getUntertyp());
                        if (ut == null) {
                            throw new ServiceValidationException("U-Typ \"" + inventar.getUntertyp() + "\" nicht vorhanden.", "untertyp");
                        }
                    } else if (serviceProvider.getTypService().getUnterTypCount(user, buckr, ht) > 0) {
                        throw new ServiceValidationException("U-Typ erforderlich.", "untertyp");
                    }
                } else if (serviceProvider.getTypService().getHauptTypCount(user, buckr) > 0) {
                    throw new ServiceValidationException("Typ erforderlich.", "haupttyp");
                }
                /* Einheit != null and is in units list */
                if (inventar.getEinheit() != null && !inventar.getEinheit().isBlank()) {
                    MengenEinheit me = serviceProvider.getMengenEinheitService().getMengeneinheit(user, buckr, inventar.getEinheit());
                    if (me == null) {
                        throw new ServiceValidationException("Mengeneinheit \"" + inventar.getEinheit() + "\" nicht vorhanden.", "einheit");
                    }
                } else if (serviceProvider.getMengenEinheitService().getMengenEinheitCount(user, buckr) > 0) {
                    throw new ServiceValidationException("Mengeneinheit erforderlich.", "einheit");
                }
                /* Muster ohne Standort */
                if (inventar.getStandort1() != null && !inventar.getStandort1().isBlank()) {
                    throw new ServiceValidationException("Muster dürfen keinen Standort enthalten.", "standort1");
                }
                /* Muster ohne Org-Einheit */
                if (inventar.getOrgeinheit() != null && !inventar.getOrgeinheit().isBlank()) {
                    throw new ServiceValidationException("Muster dürfen keine " + buckr.getBezeichnungorgeinheiten() + " enthalten.", "orgeinheit");
                }
                if (inventar.getFremdschluessel() != null && !inventar.getFremdschluessel().isBlank()) {
                    throw new ServiceValidationException("Muster dürfen keinen Fremdschlüssel enthalten.", "fremdschluessel");
                }
                if (inventar.getApplid() != null && !inventar.getApplid().isBlank()) {
                    throw new ServiceValidationException("Muster dürfen keine Verbindung zur Anlagenbuchhaltung enthalten.", "applid");
                }
                if (inventar.getAnlkey() != null && !inventar.getAnlkey().isBlank()) {
                    throw new ServiceValidationException("Muster dürfen keine Anlagennummer enthalten.", "anlkey");
                }
                if (inventar.getBatchnum() != null && !inventar.getBatchnum().isBlank()) {
                    throw new ServiceValidationException("Muster dürfen keine Batchnummer enthalten.", "batchnum");
                }
                if (inventar.getDatumabgang() != null) {
                    throw new ServiceValidationException("Muster dürfen kein Abgangsdatum enthalten.", "datumabgang");
                }
                if (inventar.getKzabgang() != null && !inventar.getKzabgang().isBlank()) {
                    throw new ServiceValidationException("Muster dürfen keinen Status enthalten.", "kzabgang");
                }
                if (inventar.getGrundabgang() != null && !inventar.getGrundabgang().isBlank()) {
                    throw new ServiceValidationException("Muster dürfen keinen Abgangsgrund enthalten.", "grundabgang");
                }
            } else {
                // nicht im Mustermodus
                /* Muster ja/nein und harte Musterfelder angeglichen */
                if (inventar.getInvmuster() != null && !inventar.getInvmuster().isBlank()) {
                    // The pattern and its "H" fields are checked only for a new item or a changed
                    // invmuster. A mismatch throws a ServiceException rather than a validation
                    // exception.
                    boolean checkHarteFeder = true;
                    if (oldInventar != null && Methods.equals(inventar.getInvmuster(), oldInventar.getInvmuster())) {
                        checkHarteFeder = false;
                    }
                    if (checkHarteFeder) {
                        Inventar muster = serviceProvider.getInventarService().getMuster(user, inventar);
                        if (muster == null) {
                            throw new ServiceValidationException("Vorlage \"" + inventar.getInvmuster() + "\" nicht vorhanden.", "invmuster");
                        }
                        if (!Methods.equals(inventar.getBez(), muster.getBez())) {
                            throw new ServiceException("Abweichende Bezeichnung zur Vorlage " + muster.getNummer());
                        }
                        for (Freifeld musterFF : serviceProvider.getInventarService().getFreifelder(user, muster, false, false)) {
                            if ("H".equals(musterFF.getFreifeldDef().getMusterflag())) {
                                Freifeld ff = ffInventarMap.get(musterFF.getName());
                                if (!musterFF.isEqual(ff.getValue())) {
                                    throw new ServiceException(ff.getName() + ": abweichender Feldinhalt zur Vorlage " + muster.getNummer());
                                }
                            }
                        }
                    }
                }
                /* Datum Abgang must be after Datum Zugang */
                if (inventar.getDatumabgang() != null && inventar.getDatumzugang() != null && inventar.getDatumabgang().compareTo(inventar.getDatumzugang()) < 0) {
                    // An abgang date before the zugang date is rejected; either date missing skips
                    // this test.
                    throw new ServiceValidationException("Datum Abgang liegt vor Datum Zugang.", "datumabgang");
                }
                /* Haupttyp/Untertyp ja/nein/zulässig */
                if (oldInventar == null
                    || !Methods.equals(oldInventar.getHaupttyp(), inventar.getHaupttyp())
                    || !Methods.equals(oldInventar.getUntertyp(), inventar.getUntertyp()))
                {
                    // Each of the following checks follows one rule: a given value must exist in
                    // its list, and an empty value is allowed only when that list, for example
                    // untertypen of the chosen haupttyp, is empty.
                    if (inventar.getHaupttyp() != null && !inventar.getHaupttyp().isBlank()) {
                        HauptTyp ht = serviceProvider.getTypService().getHaupttyp(user, buckr, inventar.getHaupttyp());
                        if (ht == null) {
                            throw new ServiceValidationException("Typ \"" + inventar.getHaupttyp() + "\" nicht vorhanden.", "haupttyp");
                        }
                        if (inventar.getUntertyp() != null && !inventar.getUntertyp().isBlank()) {
                            UnterTyp ut = serviceProvider.getTypService().getUntertyp(user, buckr, inventar.getHaupttyp(), inventar.getUntertyp());
                            if (ut == null) {
                                throw new ServiceValidationException("U-Typ \"" + inventar.getUntertyp() + "\" nicht vorhanden.", "untertyp");
                            }
                        } else if (serviceProvider.getTypService().getUnterTypCount(user, buckr, ht) > 0) {
                            throw new ServiceValidationException("U-Typ erforderlich.", "untertyp");
                        }
                    } else if (serviceProvider.getTypService().getHauptTypCount(user, buckr) > 0) {
                        throw new ServiceValidationException("Typ erforderlich.", "haupttyp");
                    }
                }
                /* Org-Einheit/Bereich ja/nein/zulässig="Org.einheiten-Liste/i:Bereichs-Liste */
                if (oldInventar == null
                    || !Methods.equals(oldInventar.getOrgeinheit(), inventar.getOrgeinheit())
                    || !Methods.equals(oldInventar.getBereich(), inventar.getBereich()))
                {
                    if (inventar.getOrgeinheit() != null && !inventar.getOrgeinheit().isBlank()) {
                        OrgEinheit oe = serviceProvider.getOrgEinheitService().getOrgeinheit(user, buckr, inventar.getOrgeinheit());
                        if (oe == null) {
                            throw new ServiceValidationException(buckr.getBezeichnungorgeinheit() + " \"" + inventar.getOrgeinheit() + "\" nicht vorhanden.", "orgeinheit");
                        }
                        if (inventar.getBereich() != null && !inventar.getBereich().isBlank()) {
                            Bereich be = serviceProvider.getOrgEinheitService().getBereich(user, buckr, inventar.getOrgeinheit(), inventar.getBereich());
                            if (be == null) {
                                throw new ServiceValidationException(buckr.getBezeichnungbereich() + " \"" + inventar.getBereich() + "\" nicht vorhanden.", "bereich");
                            }
                        } else if (serviceProvider.getOrgEinheitService().getBereichCount(user, buckr, oe) > 0) {
                            throw new ServiceValidationException(buckr.getBezeichnungbereich() + " erforderlich.", "bereich");
                        }
                    } else if (serviceProvider.getOrgEinheitService().getOrgeinheitCount(user, buckr) > 0) {
                        throw new ServiceValidationException(buckr.getBezeichnungorgeinheit() + " erforderlich.", "orgeinheit");
                    }
                }
                /* Standort1/Standort2/Standort3 ja/nein/zulässig="Standort1-Liste/Standort2-Liste/Standort3-Liste */
                if (oldInventar == null
                    || !Methods.equals(oldInventar.getStandort1(), inventar.getStandort1())
                    || !Methods.equals(oldInventar.getStandort2(), inventar.getStandort2())
                    || !Methods.equals(oldInventar.getStandort3(), inventar.getStandort3()))
                {
                    if (inventar.getStandort1() != null && !inventar.getStandort1().isBlank()) {
                        Standort1 s1 = serviceProvider.getStandortService().getStandort1(user, buckr, inventar.getStandort1());
                        if (s1 == null) {
                            throw new ServiceValidationException(buckr.getBezeichnunggebaeude() + " \"" + inventar.getStandort1() + "\" nicht vorhanden.", "standort1");
                        }
                        if (inventar.getStandort2() != null && !inventar.getStandort2().isBlank()) {
                            Standort2 s2 = serviceProvider.getStandortService().getStandort2(user, buckr, inventar.getStandort1(), inventar.getStandort2());
                            if (s2 == null) {
                                throw new ServiceValidationException(buckr.getBezeichnungetage() + " \"" + inventar.getStandort2() + "\" nicht vorhanden.", "standort2");
                            }
                            if (inventar.getStandort3() != null && !inventar.getStandort3().isBlank()) {
                                Standort3 s3 = serviceProvider.getStandortService().getStandort3(user, buckr, inventar.getStandort1(), inventar.getStandort2(), inventar.getStandort3());
                                if (s3 == null) {
                                    throw new ServiceValidationException(buckr.getBezeichnungraum() + " \"" + inventar.getStandort3() + "\" nicht vorhanden.", "standort3");
                                }
                            } else if (serviceProvider.getStandortService().getStandort3Count(user, buckr, s2) > 0) {
                                throw new ServiceValidationException(buckr.getBezeichnungraum() + " erforderlich.", "standort3");
                            }
                        } else if (serviceProvider.getStandortService().getStandort2Count(user, buckr, s1) > 0) {
                            throw new ServiceValidationException(buckr.getBezeichnungetage() + " erforderlich.", "standort2");
                        }
                    } else if (serviceProvider.getStandortService().getStandort1Count(user, buckr) > 0) {
                        throw new ServiceValidationException(buckr.getBezeichnunggebaeude() + " erforderlich.", "standort1");
                    }
                }
                /* Menge erforderlich */
                if (oldInventar == null || !Methods.equals(oldInventar.getMenge(), inventar.getMenge())) {
                    // A quantity of zero counts as missing, just like null.
                    if (inventar.getMenge() == null || inventar.getMenge().signum() == 0) {
                        throw new ServiceValidationException("Menge erforderlich.", "menge");
                    }
                }
                /* Einheit ja/nein/zulässig="Einheiten-Liste" */
                if (oldInventar == null || !Methods.equals(oldInventar.getEinheit(), inventar.getEinheit())) {
                    if (inventar.getEinheit() != null && !inventar.getEinheit().isBlank()) {
                        MengenEinheit me = serviceProvider.getMengenEinheitService().getMengeneinheit(user, buckr, inventar.getEinheit());
                        if (me == null) {
                            throw new ServiceValidationException("Mengeneinheit \"" + inventar.getEinheit() + "\" nicht vorhanden.", "einheit");
                        }
                    } else if (serviceProvider.getMengenEinheitService().getMengenEinheitCount(user, buckr) > 0) {
                        throw new ServiceValidationException("Mengeneinheit erforderlich.", "einheit");
                    }
                }
                /* Inventurausschluss nur wenn sich die Erfassungsgröße geändert hat */
                if (!isInInvenurNachbearbeitung) {
                    // Outside inventory post-processing, a change to location, type, org or status
                    // asks the inventory service whether a running count covers the item; a
                    // ServiceValidationException from that check is rethrown with the running
                    // inventory in the message.
                    if (oldInventar != null && (
                            !Methods.equals(oldInventar.getStandort1(), inventar.getStandort1())
                        || !Methods.equals(oldInventar.getStandort2(), inventar.getStandort2())
                        || !Methods.equals(oldInventar.getStandort3(), inventar.getStandort3())
                        || !Methods.equals(oldInventar.getHaupttyp(), inventar.getHaupttyp())
                        || !Methods.equals(oldInventar.getUntertyp(), inventar.getUntertyp())
                        || !Methods.equals(oldInventar.getOrgeinheit(), inventar.getOrgeinheit())
                        || !Methods.equals(oldInventar.getBereich(), inventar.getBereich())
                        || !Methods.equals(oldInventar.getKzabgang(), inventar.getKzabgang())))
                    {
                        /* Änderungen am Inventargut durch laufende Inventur nicht zugelassen */
                        try {
                            serviceProvider.getInventurService().checkInventarAgainstAbiBereich(inventar);
                        } catch (ServiceValidationException e) {
                            throw new ServiceValidationException("Inventargut kann wegen laufender Inventur " + e.getMessage() + " nicht geändert werden.");
                        }
                        // When the item belongs to a run and its Anlage link changed, an entry in
                        // inventartmp for the run and nummer blocks the change.
                        if (inventar.getAbinummer() != null && !inventar.getAbinummer().isBlank() &&
                            (!Methods.equals(oldInventar.getApplid(), inventar.getApplid())
                            || !Methods.equals(oldInventar.getAnlkey(), inventar.getAnlkey())
                            || !Methods.equals(oldInventar.getNoaanlbu(), inventar.getNoaanlbu())))
                        {
                            try {
                                ResultSet rsInvTmp = getSql().executeQuery("select count(*) from inventartmp where mandant=? and haushalt=? and abinummer=? and nummer=?",
                                        inventar.getMandant(), inventar.getBuckr(), inventar.getAbinummer(), inventar.getNummer());
                                try {
                                    if (rsInvTmp.next() && rsInvTmp.getInt(1) > 0) {
                                        throw new ServiceValidationException("Inventargut kann wegen laufender Inventur " + inventar.getAbinummer() + " nicht geändert werden.");
                                    }
                                } finally {
                                    getSql().close(rsInvTmp);
                                }
                            } catch (SQLException | ParseException e) {
                                throw new DatabaseException(e);
                            }
                        }
                    } else if (oldInventar == null) {
                        // A new item is checked against running counts as well, with a message
                        // about creation.
                        try {
                            serviceProvider.getInventurService().checkInventarAgainstAbiBereich(inventar);
                        } catch (ServiceValidationException e) {
                            throw new ServiceValidationException("Inventargut kann wegen laufender Inventur " + e.getMessage() + " nicht angelegt werden.");
                        }
                    }
                }
            }
            // Rubrik visibility is computed once per rubrik and reused for every mandatory field
            // of that rubrik.
            Map<String, Boolean> sichtbarBerechnetMap = new HashMap<>();
            // On duplicate rubrik names the later entry wins.
            Map<String, Rubrik> rbkMap = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                    .collect(Collectors.toMap(Rubrik::getRubrik, v -> v, (k1, k2) -> k2, TreeMap::new));
            for (Freifeld ff:ffInventarMap.values()) {
                Rubrik rubrik = rbkMap.get(ff.getRubrik());
                if (rubrik == null) {
                    throw new ServiceValidationException("Rubrik \"" + ff.getRubrik() + "\" nicht vorhanden.");
                }
                // Wertvalidierung für Bewegungen wird woanders gemacht
                if (rubrik.isBewegung()) continue;
                // Fields of Bewegung rubriken skip the value-list and mandatory checks.
                FreifeldDef ffd = ff.getFreifeldDef();
                // Fields whose kategorie starts with "Werte" must hold a value from the field's
                // list, tested by isEqual against each String[] entry or Map key. The test also
                // applies to empty fields flagged laptopsyncfeld.
                if (ffd.getKategorie().startsWith("Werte")
                    && (!ff.isEmpty() || Boolean.TRUE.equals(ffd.getLaptopsyncfeld())))
                {
                    // With omitAnlbu, fields whose formula contains ANLBU in any letter case skip
                    // the value-list test; "=anlbu(x)" matches.
                    if (omitAnlbu && ofNullable(ffd.getFormel()).orElse("").matches("(?i).*ANLBU(.*).*")) continue;
                    boolean bFound = false;
                    Object werteVorrat = ff.getWerte();
                    if (werteVorrat instanceof String[]) {
                        String[] werte = (String[])werteVorrat;
                        for (String wert: werte) {
                            if (ff.isEqual(wert)) {
                                bFound = true;
                                break;
                            }
                        }
                    } else if (werteVorrat instanceof Map) {
                        Map map = (Map) werteVorrat;
                        for (Object actKey : map.keySet()) {
                            if (ff.isEqual(actKey)) {
                                bFound = true;
                                break;
                            }
                        }
                    }
                    if (!bFound) {
                        throw new ServiceValidationException(ff.getName() + ": Wert \"" + ff.getStringValue() + "\" nicht in der Werteliste vorhanden.");
                    }
                }
                // Pflichtfelder prüfen
                if ((isInInventurZaehlung && ffd.getLaptoppflichtfeld() == 1)
                    || (!isInInventurZaehlung && ffd.getPflichtfeld() == 1))
                {
                    // Level 1 of pflichtfeld, or of laptoppflichtfeld during counting, makes an
                    // empty field in a visible rubrik an error. A rubrik counts as visible unless
                    // its computed value is "N".
                    Boolean isRubrikSichtbar = sichtbarBerechnetMap.get(rubrik.getRubrik());
                    if (isRubrikSichtbar == null) {
                        sichtbarBerechnetMap.put(rubrik.getRubrik(), isRubrikSichtbar =
                            !serviceProvider.getRubrikService().calcRubrikSichtbarkeit(user, buckr, inventar, rubrik, ffInventarMap).equalsIgnoreCase("N")
                        );
                    }
                    if (isRubrikSichtbar && ff.isEmpty()) {
                        // A new item must fill the field. An existing one fails only when the
                        // field had a value before, so emptying a filled field is refused while a
                        // field that was always empty is tolerated.
                        if (oldInventar == null) {
                            // Inventargut wird neu angelegt
                            throw new ServiceValidationException("Freifeld \"" + ff.getBezeichnung() + "\" muss gefüllt werden.");
                        } else {
                            // nur Fehler, wenn das Feld vorher gefüllt war
                            Freifeld ffOld = ffOldInventarMap != null ? ffOldInventarMap.get(ff.getName()) : null;
                            if (ffOld != null && !ffOld.isEmpty()) {
                                throw new ServiceValidationException("Freifeld \"" + ff.getBezeichnung() + "\" muss gefüllt werden.");
                            }
                        }
                    }
                } else if ((isInInventurZaehlung && ffd.getLaptoppflichtfeld() == 2)
                    || (!isInInventurZaehlung && ffd.getPflichtfeld() == 2))
                {
                    // Level 2 turns any non-empty value into a validation message carrying that
                    // value.
                    if (!ff.isEmpty()) {
                        // Mandanten-Meldung
                        throw new ServiceValidationException("Meldung: " + ff.getStringValue());
                    }
                }
            }
        }
    }

    private void writeHistorie(User user, Inventar inventar, Map<String, Freifeld> ffMap,
                               Inventar oldInventar, Map<String, Freifeld> oldFFMap, String comment,
                               String zaehlbemerkung1, String zaehlbemerkung2, String nachbemerkung) throws ServiceException {
        // With an old item and no differences nothing is written. Otherwise text1 describes the
        // status transition, the remarks become extra detail rows, and comment is appended in
        // parentheses. One historie row and its detail rows are then stored under one timestamp.
        String timeStamp = Methods.getCurrentDateTime();
        String text1 = "";
        List<Hisdetail> diffs = null;
        if (oldInventar != null) {
            diffs = getInventarDiff(inventar, ffMap.values(), oldInventar, oldFFMap.values());
            if (diffs.isEmpty()) {
                return;
            }
            if ("A".equals(inventar.getKzabgang())) {
                if ("A".equals(oldInventar.getKzabgang())) {
                    text1 = "abgegangenes Inventargut geändert";
                } else {
                    text1 = "Inventargut abgegangen";
                }
            } else if ("L".equals(inventar.getKzabgang())) {
                if ("L".equals(oldInventar.getKzabgang())) {
                    text1 = "gelöschtes Inventargut geändert";
                } else {
                    text1 = "Inventargut gelöscht";
                }
            } else if ("U".equals(inventar.getKzabgang())) {
                if ("U".equals(oldInventar.getKzabgang())) {
                    text1 = "ungeklärtes Inventargut geändert";
                } else {
                    text1 = "Status Inventargut ungeklärt";
                }
            } else if (ofNullable(inventar.getKzabgang()).orElse("").isBlank()) {
                // Returning to a blank status: from A or L counts as an addition, from U as
                // resolved. A null or other old status leads to the pattern or regular change
                // text.
                switch (oldInventar.getKzabgang()) {
                    case "A" -> text1 = "Inventargut zugegangen";
                    case "L" -> text1 = "Inventargut zugegangen";
                    case "U" -> text1 = "Status Inventargut geklärt";
                    case null, default -> {
                        if (Methods.isInTemplateRange(inventar.getNummer())) {
                            text1 = "Muster geändert";
                        } else {
                            text1 = "Inventargut geändert";
                        }
                    }
                }
            }
        } else {
            StringBuilder sb = new StringBuilder();
            if (Methods.isInTemplateRange(inventar.getNummer())) {
                sb.append("Muster angelegt");
            } else {
                sb.append("Inventargut angelegt");
            }
            if ("A".equals(inventar.getKzabgang())) {
                sb.append(" (Abgang)");
            } else if ("L".equals(inventar.getKzabgang())) {
                sb.append(" (gelöscht)");
            } else if ("U".equals(inventar.getKzabgang())) {
                sb.append(" (Status ungeklärt)");
            }
            text1 = sb.toString();
        }
        // Each non-blank remark becomes a detail row under a fixed field name; the list is created
        // here when a new item had no diff list.
        if (zaehlbemerkung2 != null && !zaehlbemerkung2.trim().isEmpty()) {
            if (diffs == null) {
                diffs = new ArrayList<>();
            }
            Hisdetail hisDetail = new Hisdetail();
            hisDetail.setMandant(inventar.getMandant());
            hisDetail.setBuckr(inventar.getBuckr());
            hisDetail.setNummer(inventar.getNummer());
            hisDetail.setFeldname("ZAEHLBEMERKUNG2");
            hisDetail.setNewvalue(zaehlbemerkung2);
            diffs.add(hisDetail);
        }
        if (zaehlbemerkung1 != null && !zaehlbemerkung1.trim().isEmpty()) {
            if (diffs == null) {
                diffs = new ArrayList<>();
            }
            Hisdetail hisDetail = new Hisdetail();
            hisDetail.setMandant(inventar.getMandant());
            hisDetail.setBuckr(inventar.getBuckr());
            hisDetail.setNummer(inventar.getNummer());
            hisDetail.setFeldname("ZAEHLBEMERKUNG1");
            hisDetail.setNewvalue(zaehlbemerkung1);
            diffs.add(hisDetail);
        }
        if (nachbemerkung != null && !nachbemerkung.trim().isEmpty()) {
            if (diffs == null) {
                diffs = new ArrayList<>();
            }
            Hisdetail hisDetail = new Hisdetail();
            hisDetail.setMandant(inventar.getMandant());
            hisDetail.setBuckr(inventar.getBuckr());
            hisDetail.setNummer(inventar.getNummer());
            hisDetail.setFeldname("NACHBEMERKUNG");
            hisDetail.setNewvalue(nachbemerkung);
            diffs.add(hisDetail);
        }
        if (!ofNullable(comment).orElse("").isBlank()) {
            // For example text1 "Inventargut geändert" with comment "Reorg" becomes "Inventargut
            // geändert (Reorg)".
            text1 += " (" + comment.trim() + ")";
        }
        Historie historie = new Historie();
        historie.setMandant(inventar.getMandant());
        historie.setBuckr(inventar.getBuckr());
        historie.setNummer(inventar.getNummer());
        historie.setZeitstempel(timeStamp);
        historie.setText1(text1);
        historie.setUserid(user.getUserid());
        // text2 is "+" when detail rows follow, otherwise null.
        historie.setText2(diffs != null && !diffs.isEmpty() ? "+" : null);
        if (SQLHelper.insert(getSql(), historie) != 1) {
            throw new ServiceException("Historie für Inventargut " + inventar.getNummer() + " konnte nicht geschrieben werden.");
        }
        if (diffs != null && !diffs.isEmpty()) {
            // Detail rows are numbered from 0 in list order, and both values are cut to 50
            // characters before the batch insert.
            int count = 0;
            for (Hisdetail hd:diffs) {
                hd.setMandant(historie.getMandant());
                hd.setBuckr(historie.getBuckr());
                hd.setNummer(historie.getNummer());
                hd.setZeitstempel(historie.getZeitstempel());
                hd.setOldvalue(Methods.truncate(hd.getOldvalue(), 50));
                hd.setNewvalue(Methods.truncate(hd.getNewvalue(), 50));
                hd.setLfdnr(count++);
            }
            if (SQLHelper.batchInsert(getSql(), diffs) != null) {
                throw new ServiceException("Historie für Inventargut " + inventar.getNummer() + " konnte nicht geschrieben werden.");
            }
        }
    }

    @Override
    public List<Hisdetail> getInventarDiff(Inventar newInv, Collection<Freifeld> newFfList, Inventar oldInv, Collection<Freifeld> oldFfList) {
        // Compares the fixed columns through Methods.getDiff, grouping location, org, type and
        // Anlage fields into single entries. Free fields are compared only when freeitemsdata
        // differs, with a null old value treated as empty.
        List<Hisdetail> result = new ArrayList<>();
        Methods.getDiff(result, "HAUSHALT", oldInv.getBuckr(), newInv.getBuckr());
        Methods.getDiff(result, "FREMDSCHLUESSEL", oldInv.getFremdschluessel(), newInv.getFremdschluessel());
        Methods.getDiff(result, "BEZEICHNUNG", oldInv.getBez(), newInv.getBez());
        Methods.getDiff(result, "BESCHREIBUNG", oldInv.getBeschreib(), newInv.getBeschreib());
        Methods.getDiff(result, "MENGE", oldInv.getMenge(), newInv.getMenge());
        Methods.getDiff(result, "EINHEIT", oldInv.getEinheit(), newInv.getEinheit());
        Methods.getDiff(result, "DATUMZUGANG", oldInv.getDatumzugang(), newInv.getDatumzugang());
        Methods.getDiff(result, "KZABGANG", oldInv.getKzabgang(), newInv.getKzabgang());
        Methods.getDiff(result, "DATUMABGANG", oldInv.getDatumabgang(), newInv.getDatumabgang());
        Methods.getDiff(result, "GRUNDABGANG", oldInv.getGrundabgang(), newInv.getGrundabgang());
        Methods.getDiff(result, "INVMUSTER", oldInv.getInvmuster(), newInv.getInvmuster());
        Methods.getDiff(result, "STANDORT", oldInv.getStandort1(), newInv.getStandort1(),
                oldInv.getStandort2(), newInv.getStandort2(), oldInv.getStandort3(), newInv.getStandort3());
        Methods.getDiff(result, "ORGANISATION", oldInv.getOrgeinheit(), newInv.getOrgeinheit(),
                oldInv.getBereich(), newInv.getBereich());
        Methods.getDiff(result, "TYP", oldInv.getHaupttyp(), newInv.getHaupttyp(),
                oldInv.getUntertyp(), newInv.getUntertyp());
        Methods.getDiff(result, "ANLKEY",
                oldInv.getApplid(), newInv.getApplid(),
                oldInv.getAnlkey(), newInv.getAnlkey(),
                oldInv.getNoaanlbu(), newInv.getNoaanlbu());
        Methods.getDiff(result, "ISKOPPELNUMMER", oldInv.getIskoppelnummer(), newInv.getIskoppelnummer());
        // freeItems
        if (!ofNullable(oldInv.getFreeitemsdata()).orElse("").equals(newInv.getFreeitemsdata())) {
            // Entries are keyed by field name. A name in both lists ends up as {old, new}; a name
            // in only one list has that field in slot 0 and null in slot 1.
            Stream.concat(oldFfList.stream(), newFfList.stream())
                    .collect(Collectors.toMap(Freifeld::getName, v->new Freifeld[] {v, null}, (k1,k2) -> new Freifeld[] {k1[0], k2[0]}))
                    .forEach((key, value) -> Methods.getDiff(result, "#" + key, (Object[]) value));
        }
        return result;
    }

    private void insertOrUpdateFremdschluessel(Inventar inv, boolean insert) throws ServiceException {
        // In update mode a non-blank key is updated and inserted when no row exists, and a blank
        // key deletes the row. A duplicate-key error looks up the item already holding the key and
        // names it in the message. Other SQL errors are rethrown and wrapped in DatabaseException.
        try {
            try {
                if (insert) {
                    if (inv.getFremdschluessel() != null && !inv.getFremdschluessel().isBlank()) {
                        getSql().executeUpdate("insert into inventarfremd (mandant, nummer, fremdschluessel) values(?, ?, ?)",
                                inv.getMandant(), inv.getNummer(), inv.getFremdschluessel());
                    }
                } else {
                    if (inv.getFremdschluessel() != null && !inv.getFremdschluessel().isBlank()) {
                        if (getSql().executeUpdate("update inventarfremd set fremdschluessel=? where mandant=? and nummer=?",
                                inv.getFremdschluessel(), inv.getMandant(), inv.getNummer()) == 0) {
                            getSql().executeUpdate("insert into inventarfremd (mandant, nummer, fremdschluessel) values(?, ?, ?)",
                                    inv.getMandant(), inv.getNummer(), inv.getFremdschluessel());
                        }
                    } else {
                        getSql().executeUpdate("delete from inventarfremd where mandant=? and nummer=?", inv.getMandant(), inv.getNummer());
                    }
                }
            } catch (SQLException sqle) {
                if (getSql().isDuplicateKey(sqle)) {
                    ResultSet rs = getSql().executeQuery("select nummer from inventarfremd where mandant=? and fremdschluessel=?", inv.getMandant(), inv.getFremdschluessel());
                    try {
                        if (rs.next()) {
                            throw new ServiceException("Fremdschlüssel wird bereits für Inventar " + rs.getString(1).trim() + " verwendet.");
                        } else {
                            throw new ServiceException("Fremdschlüssel kann nicht abgespeichert werden.");
                        }
                    } finally {
                        getSql().close(rs);
                    }
                } else {
                    throw sqle;
                }
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public List<String> getAllInventarNummern(User user, String mandant) throws ServiceException {
        List<String> result = new ArrayList<>();
        try {
            // Collects every nummer of the mandant from the inventar table and then adds the
            // numbers covered by ranges of gangliste rows linked to an abistamm run with status
            // below 4. Duplicates between the two sources are not removed.
            ResultSet rs = getSql().executeQuery("select nummer from inventar where mandant=?", mandant);
            try {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            } finally {
                getSql().close(rs);
            }
            rs = getSql().executeQuery("select g.mandant, g.haushalt, g.numvon, g.numbis from gangliste g left join abistamm a on g.mandant=a.mandant and g.haushalt=a.haushalt and g.abinummer=a.abinummer" +
                    " where g.mandant=? and trim(coalesce(g.numvon,''))<>'' and a.status<4", mandant);
            try {
                while (rs.next()) {
                    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, rs.getString(1), rs.getString(2));
                    if (buckr != null) {
                        IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
                        // Ranges are expanded only when the buckr's formatter can increment.
                        // Starting from the formatted numvon, each number is added while it
                        // compares as text at or below the formatted numbis, then replaced by
                        // incrementNumber's result. A row whose buckr is not found is skipped.
                        if (formatter.canIncrement()) {
                            String num = formatter.formatOutput(rs.getString(3));
                            String endNum = formatter.formatOutput(rs.getString(4));
                            while (num.compareTo(endNum) <= 0) {
                                result.add(num);
                                num = formatter.incrementNumber(num);
                            }
                        }
                    }
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
        return result;
    }
}
