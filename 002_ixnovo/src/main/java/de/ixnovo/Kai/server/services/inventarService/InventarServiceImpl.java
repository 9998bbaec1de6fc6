/*
 * Serves inventory records for a user and a Buchungskreis: reads them, counts and pages them, and
 * exports them to Excel by building SQL from a Suchkriterium. Writes and deletes do not go through
 * SQL; they are sent as put messages over a B2Connection, and photos, history rows, saved search
 * criteria and the per-user Stapel list are kept with SQLHelper search keys on the shared getSql()
 * connection. getInventare, getInventarCount and streamExcelExport share buildSelectString for
 * FROM, joins and WHERE. Keyset paging adds buildTokenWhere and buildTokenParams, whose conditions
 * and parameters must line up one to one. Free-field lists and movement sums are cached under
 * "FREIFELD", saved criteria under "SUCHKRITERIEN".
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlagenTableau;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Stapel;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.Status;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.xssf.streaming.DeferredSXSSFSheet;
import org.apache.poi.xssf.streaming.DeferredSXSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig
public class InventarServiceImpl extends AbstractKaiServiceImpl implements InventarService {
    /**
     * Accepts one identifier, optionally followed by whitespace and asc or desc in any case, with
     * blanks allowed around it. For example "nummer desc" and " bez " match, while "a.b",
     * "nummer;x" or "nummer desc, bez" do not. checkOrderColumn applies it before an order entry
     * is pasted into ORDER BY or into the token condition.
     */
    private static final Pattern ORDER_COLUMN = Pattern.compile("\\s*[A-Za-z_][A-Za-z0-9_]*(\\s+(asc|desc))?\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Injected directly and used by sammelAenderung and streamExcelExport; the other methods reach
     * the same kind of services through getServiceProvider().
     */
    @Autowired
    private ServiceProvider serviceProvider;

    @Override
    public Inventar getInventarById(User user, Long id) throws ServiceException {
        // Looks up by primary key through the base class; sammelAenderung treats a null result as
        // an unknown id.
        return getPojoById(id, Inventar.class);
    }

    @Override
    public Inventar getInventar(User user, Buchungskreis buckr, String nummer) throws ServiceException {
        // Only mandant, buckr and nummer are set on the probe, and SKEY_MANDANT_BUCKR_NUMMER
        // decides which of them form the lookup. saveInventar re-reads the stored record through
        // this after a write, and sammelAenderung uses it to fetch the template named in
        // invmuster.
        Inventar search = new Inventar();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setNummer(nummer);
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER");
    }

    @Override
    public List<Inventar> getInventare(User user, Buchungskreis buckr, Suchkriterium suchkriterium, List<String> order, Inventar token, int limit) throws ServiceException {
        // The query is assembled in four parts: "select", the dialect prefix and the Inventar
        // columns under alias i; the FROM and WHERE from buildSelectString; the continuation
        // condition after the token; and the dialect suffix with ORDER BY and the limit. Both
        // getSelectPrefix and getSelectSuffix receive limit, so where the limit clause ends up is
        // left to them.
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit)).append(SQLHelper.createSelectString("i", Inventar.class));
        select.append(buildSelectString(user, buckr, suchkriterium));
        // buildTokenWhere starts with " and ", which works because buildSelectString always ends
        // in a complete condition (the template-range clause or a later " and ..." clause), never
        // in a dangling "and".
        select.append(buildTokenWhere(token, order));
        select.append(getSql().getSelectSuffix(getOrderString(order), limit));
        // buildSelectString embeds every value as a literal, so the ? markers of the token
        // condition are the only placeholders; buildTokenParams fills them in the same order. With
        // no token both parts are empty and the first page is returned.
        return SQLHelper.selectAll(getSql(), select.toString(), buildTokenParams(token, order), Inventar.class);
    }

    @Override
    public Integer getInventarCount(User user, Buchungskreis buckr, Suchkriterium suchkriterium) throws ServiceException {
        StringBuilder select = new StringBuilder();
        // Uses the same FROM and WHERE as getInventare but with no token and no ORDER BY, so the
        // count covers all pages of the search, not just one.
        select.append("select count(*)");
        select.append(buildSelectString(user, buckr, suchkriterium));
        try {
            int result = 0;
            // Null is passed as the parameter array because the statement has no placeholders.
            ResultSet rs = getSql().executeQuery(select.toString(), null);
            try {
                // An empty result leaves the count at 0.
                if (rs.next()) result = rs.getInt(1);
            } finally {
                getSql().close(rs);
            }
            return result;
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
    }

    // Verdoppelt Hochkommas, damit Werte in SQL-Literalen eingebettet werden koennen
    private static String escapeSql(String s) {
        // For example O'Neil becomes O''Neil, which stays one literal inside '...'.
        return s == null ? null : s.replace("'", "''");
    }

    // Sortierangaben duerfen nur aus Spaltenname und optional asc/desc bestehen
    private static String checkOrderColumn(String s) {
        // Throws the unchecked IllegalArgumentException, not a ServiceException, so a bad order
        // entry ends the call without going through the service's checked error path.
        if (s == null || !ORDER_COLUMN.matcher(s).matches()) throw new IllegalArgumentException("Ungültige Sortierung: " + s);
        return s;
    }

    /**
     * Returns SQL text starting with " from" and ending with the last WHERE condition, with no
     * select list or ORDER BY, so callers put their own column list or count(*) in front. The
     * steps run in this order: permission check, optional history subquery for ListArt.AENDERUNG,
     * one join per movement criterion, then the WHERE conditions for mandant and haushalt, number
     * list, text and code fields, user permissions, template range, free fields, dates, status,
     * assignment and Stapel. When the Stapel filter is on and suchart is null, it also sets
     * suchart to SuchArt.I on the caller's criterion.
     */
    private StringBuilder buildSelectString(User user, Buchungskreis buckr, Suchkriterium suchkriterium) throws ServiceException {
        StringBuilder select = new StringBuilder();
        // This id, from the user service and not from user.getUserid(), selects the permissions
        // rows in the online subquery further down.
        String permUserid = getServiceProvider().getUserService().getPermUserid(user);
        // A missing compact permission, or one whose p_online is 0, rejects the whole search with
        // a ServiceException, so the count and the Excel export fail the same way. perm's oeList
        // and beList later drive the org-unit restriction.
        Permission perm = getServiceProvider().getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);
        if (perm == null || perm.getP_online().intValue() == 0)
            throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung für Mandant " + buckr.getMandant() + "/" + buckr.getBuckr());
        // buckrParams is used only by getApplId in the assignment filters for SuchArt.A.
        Buchungskreis buckrParams = getServiceProvider().getMandantenService().getBuchungskreisParams(user, buckr);
        // Both dates become eight-digit yyyyMMdd strings and are compared as text against the date
        // columns; a missing date stays null.
        String datumVon = suchkriterium.getInvdatumvon() == null ? null : Const.SDF_yyyyMMdd.format(suchkriterium.getInvdatumvon());
        String datumBis = suchkriterium.getInvdatumbis() == null ? null : Const.SDF_yyyyMMdd.format(suchkriterium.getInvdatumbis());

        // For change lists the rows come from a distinct set of (mandant, haushalt, nummer) taken
        // from historie in the date range, inner-joined to inventar_view. An item with several
        // history rows in the range therefore appears only once.
        if (suchkriterium.getListart() == ListArt.AENDERUNG) {
            select.append(" from (select distinct mandant, haushalt, nummer from historie where");
            // Each appendToWhere call with a non-blank value ends in " and", so a condition must
            // always follow; here the text2 condition closes the chain.
            appendToWhere(select, "mandant", buckr.getMandant(), "and", true);
            if (!buckr.getBuckr().equals("0000")) appendToWhere(select, "haushalt", buckr.getBuckr(), "and", true);
            select.append(" text2 <> '" + B2Convert.fill("", 50) + "'");
            // The date mode works the same way in every branch that follows: kennzdatumbis "bis"
            // means a range from datumVon to datumBis. Otherwise kennzdatumvon decides: "=" is the
            // single day datumVon, "von" means from datumVon on, and "bis" means up to datumVon.
            // Any other combination adds no date condition. The ten-digit suffixes widen a day to
            // every zeitstempel beginning with its eight digits; for example the lower bound is
            // the day followed by ten zeros and the upper bound the day followed by ten nines.
            if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                select.
                    append(" and zeitstempel>='").append(datumVon).append("0000000000'").
                    append(" and zeitstempel<='").append(datumBis).append("9999999999'");
            } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                select.
                    append(" and zeitstempel>='").append(datumVon).append("0000000000'").
                    append(" and zeitstempel<='").append(datumVon).append("9999999999'");
            } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                select.append(" and zeitstempel>='").append(datumVon).append("0000000000'");
            } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                select.append(" and zeitstempel<='").append(datumVon).append("9999999999'");
            }
            // The derived table is aliased h, and the movement joins below attach to h in this
            // case.
            select.append(") h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer");
        } else {
            // Every other list type reads the view directly under alias i.
            select.append(" from inventar_view i");
        }

        // getBewegungenwerte must return a list, possibly empty, because it is dereferenced
        // without a null check.
        List<SuchKriteriumFreifeld> skfList = suchkriterium.getBewegungenwerte();
        if (!skfList.isEmpty()) {
            // The movement joins use h for change lists because that derived table carries
            // mandant, haushalt and nummer, and use i otherwise.
            String columnPrefix = suchkriterium.getListart() == ListArt.AENDERUNG ? "h" : "i";
            // The counter gives each criterion its own alias b0, b1 and so on. Every join is an
            // inner join, so an item must match all movement criteria; two criteria produce two
            // joins that both have to hit.
            int i = 0;
            for (SuchKriteriumFreifeld skf : skfList) {
                select.
                    append(" inner join bewcolvalue b").append(i).append(" on ").append(columnPrefix).append(".mandant=b").append(i).append(".mandant").
                    append(" and ").append(columnPrefix).append(".haushalt=b").append(i).append(".haushalt").
                    append(" and ").append(columnPrefix).append(".nummer=b").append(i).append(".nummer").
                    append(" and b").append(i).append(".rubrik='").append(escapeSql(skf.getRubrik())).append("'").
                    append(" and b").append(i).append(".name='").append(escapeSql(skf.getKey().substring(6).trim())).append("'").
                    append(" and ");
                // op2 "bis" gives the range cv1 to cv2. Otherwise op1 "von" gives value >= cv1,
                // op1 "bis" gives value <= cv2, and op1 "=" gives value = cv1. Values are strings,
                // so the comparison follows text order.
                if ("bis".equalsIgnoreCase(skf.getOp2())) {
                    select.append("b").append(i).append(".value>='").append(escapeSql(skf.getCv1())).append("' and ").append("b").append(i).append(".value<='").append(escapeSql(skf.getCv2())).append("' ");
                } else if ("von".equalsIgnoreCase(skf.getOp1())) {
                    select.append("b").append(i).append(".value>='").append(escapeSql(skf.getCv1())).append("' ");
                } else if ("bis".equalsIgnoreCase(skf.getOp1())) {
                    select.append("b").append(i).append(".value<='").append(escapeSql(skf.getCv2())).append("' ");
                } else if ("=".equalsIgnoreCase(skf.getOp1())) {
                    select.append("b").append(i).append(".value='").append(escapeSql(skf.getCv1())).append("' ");
                }
                ++i;
            }
        }

        // From here on, every condition up to the permission block ends with " and" (or "and
        // not"), and the template-range clause is the first one without a trailing operator. Every
        // condition added after it starts with " and ".
        select.append(" where");
        appendToWhere(select, "i.mandant", buckr.getMandant(), "and", true);
        // For the buckr value "0000" no haushalt condition is added, so every haushalt of the
        // mandant matches.
        if (!buckr.getBuckr().equals("0000")) appendToWhere(select, "i.haushalt", buckr.getBuckr(), "and", true);
        // An explicit number list is one more condition; the other search fields, the permission
        // restriction and the template-range exclusion still apply.
        if (suchkriterium.getNummernList() != null && !suchkriterium.getNummernList().isEmpty()) {
            // wir haben eine Nummernliste
            select.append(" i.nummer IN (");
            // Each number is escaped, quoted and followed by a comma; for example ["A1","B2"]
            // yields " i.nummer IN ('A1','B2',".
            suchkriterium.getNummernList().forEach(s -> select.append("'").append(escapeSql(s)).append("'").append(","));
            // Removes the comma after the last number before the list is closed.
            select.deleteCharAt(select.length()-1);
            select.append(") and");
        }
        {
            // Free-text fields use exact=false: a value without % is matched anywhere, so "123"
            // becomes like '%123%', while "12%" is used as given, like '12%'.
            appendToWhere(select, "i.nummer", suchkriterium.getInvnummer(), "and", false);
            appendToWhere(select, "i.fremdschluessel", suchkriterium.getFremdschluessel(), "and", false);
            // The search text counts only when it is not blank. With both flags set, name and
            // description are joined by "or" inside parentheses; the second call passes op null so
            // nothing trails inside the group. With neither flag set, the text is ignored.
            if (!((String)Optional.ofNullable(suchkriterium.getInvbez()).orElse("")).trim().isEmpty()) {
                if (suchkriterium.isIssuchebez() && suchkriterium.isIssuchebes()) {
                    select.append("(");
                    appendToWhere(select, "i.bezeichnung", suchkriterium.getInvbez(), "or", false);
                    appendToWhere(select, "i.beschreibung", suchkriterium.getInvbez(), null, false);
                    select.append(") and");
                } else if (suchkriterium.isIssuchebez()) {
                    appendToWhere(select, "i.bezeichnung", suchkriterium.getInvbez(), "and", false);
                } else if (suchkriterium.isIssuchebes()) {
                    appendToWhere(select, "i.beschreibung", suchkriterium.getInvbez(), "and", false);
                }
            }
            // Code fields are compared exactly. A blank or null value adds nothing, and nothing is
            // appended after it either, so the chain stays well-formed.
            appendToWhere(select, "i.haupttyp", suchkriterium.getHaupttyp(), "and", true);
            appendToWhere(select, "i.untertyp", suchkriterium.getUntertyp(), "and", true);
            appendToWhere(select, "i.gebaeude", suchkriterium.getStandort1(), "and", true);
            appendToWhere(select, "i.etage", suchkriterium.getStandort2(), "and", true);
            appendToWhere(select, "i.raum", suchkriterium.getStandort3(), "and", true);
            appendToWhere(select, "i.orgeinheit", suchkriterium.getOrgeinheit(), "and", true);
            appendToWhere(select, "i.bereich", suchkriterium.getBereich(), "and", true);
            appendToWhere(select, "i.invMuster", suchkriterium.getInvmuster(), "and", true);

            // Elements 0 and 1 are used as the inclusive lower and upper bounds of the template
            // number range.
            String[] templateRange = Methods.getTemplateRange();

            // SuchArt.M skips both the org-unit restriction and the online-permission subquery;
            // saveSuchkriterium likewise clears the org and location fields of M criteria.
            if (suchkriterium.getSuchart() != SuchArt.M) {
                StringBuilder orgWhere = new StringBuilder();
                /*
                 * Einschränkung auf die Org-Einheiten (und ggf. Bereiche) aus den Berechtigungen des Benutzers.
                 */
                String[] oeList = perm.getOeList();
                // oeList and beList are read in parallel by index; beList may be shorter, and a
                // missing or blank entry means no bereich condition for that org unit.
                String[] beList = perm.getBeList();
                for (int i=0; i<oeList.length; i++) {
                    String oe = oeList[i];
                    // Blank org units are skipped, so a list of only blanks adds no restriction.
                    if (!((String)Optional.ofNullable(oe).orElse("")).trim().isEmpty()) {
                        // A value containing % is matched with like, any other with equality. For
                        // example oe "12%" with be "3" yields "orgeinheit like '12%' and
                        // bereich='3' or ".
                        orgWhere.append("orgeinheit").append(oe.contains("%") ? " like '" : "='").append(oe).append("'");
                        String be = beList.length > i ? beList[i] : null;
                        if (!((String)Optional.ofNullable(be).orElse("")).trim().isEmpty()) {
                            orgWhere.append(" and bereich").append(be.contains("%") ? " like '" : "='").append(be).append("'");
                        }
                        // Every entry ends in " or "; the last one is cut off when the group is
                        // closed.
                        orgWhere.append(" or ");
                    }
                }

                // Without any non-blank org unit, no org restriction is added.
                if (orgWhere.length()>0) {
                    // Cuts the trailing " or " (four characters). Two entries A and B become
                    // "(orgeinheit='A' or orgeinheit='B') and".
                    select.append("(").append(orgWhere.substring(0,orgWhere.length()-4)).append(") and");
                }

                // Nur Inventare, bei denen die maßgebliche Berechtigung des Benutzers für Mandant/Haushalt online erlaubt
                select.
                        append(" (select max(p_online) from permissions where userid='").append(permUserid).append("'").
                        append(" and (trim(mandant)='' or mandant=i.mandant and (trim(buckr)='' or buckr=i.haushalt))").
                        append(" and buckr=(select max(buckr) from permissions where userid='").append(permUserid).append("'").
                        append(" and (trim(mandant)='' or mandant=i.mandant and (trim(buckr)='' or buckr=i.haushalt))))>0 and not");
            }
            // For the other search types the permission subquery ends in "and not", so this clause
            // excludes the template range. For SuchArt.M no "not" comes before it, so M searches
            // return only numbers inside the template range.
            select.append("(i.nummer>='" + templateRange[0] + "' and i.nummer<='" + templateRange[1] + "')");

            // Only runs when free-item criteria exist. The field definitions for the criterion's
            // haupttyp and untertyp come from the cached getFreifeldList and are keyed by name,
            // with the first one kept on duplicates. Criteria with index 0 or less, or whose name
            // has no definition, are skipped.
            if (suchkriterium.getFreeitemswerte() != null && !suchkriterium.getFreeitemswerte().isEmpty()) {
                Map<String, Freifeld> ffMap = getServiceProvider().getInventarService().getFreifeldList(user, buckr.getMandant(), buckr.getBuckr(), suchkriterium.getHaupttyp(), suchkriterium.getUntertyp())
                    .stream().collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, () -> new TreeMap<>()));
                StringBuilder fiWhere = new StringBuilder();
                for (SuchKriteriumFreifeld skf : suchkriterium.getFreeitemswerte()) {
                    if (skf.getIndex()>0) {
                        // Null values become empty strings, so an unset bound compares against ''.
                        String cv1 = skf.getCv1() != null ? escapeSql(skf.getCv1()) : "";
                        String cv2 = skf.getCv2() != null ? escapeSql(skf.getCv2()) : "";
                        // The six-character key prefix is dropped the same way as for movement
                        // criteria.
                        Freifeld ff = ffMap.get(skf.getKey().substring(6).trim());
                        if (ff != null) {
                            String colName = "suchfeld" + skf.getIndex();
                            // The column is suchfeld plus the index, for example index 3 gives
                            // suchfeld3. op2 "bis" gives the range cv1 to cv2; op1 "von" gives >=
                            // cv1; op1 "bis" gives <= cv1. op1 "=" compares "Schalter" fields
                            // exactly and matches other types with like: "ab" becomes like '%ab%',
                            // and "ab%" becomes like 'ab%%'.
                            if ("bis".equalsIgnoreCase(skf.getOp2())) {
                                fiWhere.append(colName).append(">='").append(cv1).append("' and ").append(colName).append("<='").append(cv2).append("' and ");
                            } else if ("von".equalsIgnoreCase(skf.getOp1())) {
                                fiWhere.append(colName).append(">='").append(cv1).append("' and ");
                            } else if ("bis".equalsIgnoreCase(skf.getOp1())) {
                                fiWhere.append(colName).append("<='").append(cv1).append("' and ");
                            } else if ("=".equalsIgnoreCase(skf.getOp1())) {
                                if (ff.getFreifeldDef().getDatatyp().equals("Schalter")) {
                                    fiWhere.append(colName).append("='").append(cv1).append("' and ");
                                } else {
                                    if (cv1.indexOf("%")==-1) {
                                        fiWhere.append(colName).append(" like '%").append(cv1).append("%' and ");
                                    } else {
                                        fiWhere.append(colName).append(" like '").append(cv1).append("%' and ");
                                    }
                                }
                            }
                        }
                    }
                }
                // Each condition ended in " and "; the last four characters are cut and the group
                // is joined with " and ". No conditions means nothing is added.
                if (fiWhere.length()>0) select.append(" and ").append(fiWhere.substring(0,fiWhere.length()-4));
            }

            // Date filters apply only when at least one date is set. The column depends on the
            // list type: receipt, disposal, capture, last inventory or last status change. Change
            // lists got their date filter on historie above, so they add nothing here.
            if (datumVon != null || datumBis != null) {
                // Stock on a day D means received on or before D and not disposed of by D, where
                // disposal is blank, null or later than D. With kennzdatumbis "bis" that day is
                // datumBis and datumVon is ignored. "von" keeps only items not gone by datumVon,
                // and "bis" keeps only items received by datumVon.
                if (suchkriterium.getListart() == ListArt.BESTAND) {
                    if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                        select.
                                append(" and i.datumZugang<='").append(datumBis).append("'").
                                append(" and (trim(i.datumAbgang)='' or i.datumAbgang is null or i.datumAbgang>'").append(datumBis).append("')");
                    } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                        select.
                                append(" and i.datumZugang<='").append(datumVon).append("'").
                                append(" and (trim(i.datumAbgang)='' or i.datumAbgang is null or i.datumAbgang>'").append(datumVon).append("')");
                    } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and (trim(i.datumAbgang)='' or i.datumAbgang is null or i.datumAbgang>'").append(datumVon).append("')");
                    } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumZugang<='").append(datumVon).append("'");
                    }
                } else if (suchkriterium.getListart() == ListArt.ZUGANG) {
                    // Receipt list: a range, one day, or an open bound on datumZugang, chosen by
                    // the same rules as above.
                    if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                        select.
                                append(" and i.datumZugang>='").append(datumVon).append("'").
                                append(" and i.datumZugang<='").append(datumBis).append("'");
                    } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumZugang='").append(datumVon).append("'");
                    } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumZugang>='").append(datumVon).append("'");
                    } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumZugang<='").append(datumVon).append("'");
                    }
                } else if (suchkriterium.getListart() == ListArt.ABGANG) {
                    // Disposal list: the same rules applied to datumAbgang.
                    if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                        select.
                                append(" and i.datumAbgang>='").append(datumVon).append("'").
                                append(" and i.datumAbgang<='").append(datumBis).append("'");
                    } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumAbgang='").append(datumVon).append("'");
                    } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumAbgang>='").append(datumVon).append("'");
                    } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumAbgang<='").append(datumVon).append("'");
                    }
                } else if (suchkriterium.getListart() == ListArt.ERFASST) {
                    // Capture list: the same rules applied to datumerfassung.
                    if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                        select.
                                append(" and i.datumerfassung>='").append(datumVon).append("'").
                                append(" and i.datumerfassung<='").append(datumBis).append("'");
                    } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumerfassung='").append(datumVon).append("'");
                    } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumerfassung>='").append(datumVon).append("'");
                    } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumerfassung<='").append(datumVon).append("'");
                    }
                } else if (suchkriterium.getListart() == ListArt.LETZTEINV) {
                    // Last-inventory list: the same rules applied to datumletzteinvent.
                    if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                        select.
                                append(" and i.datumletzteinvent>='").append(datumVon).append("'").
                                append(" and i.datumletzteinvent<='").append(datumBis).append("'");
                    } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumletzteinvent='").append(datumVon).append("'");
                    } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumletzteinvent>='").append(datumVon).append("'");
                    } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumletzteinvent<='").append(datumVon).append("'");
                    }
                } else if (suchkriterium.getListart() == ListArt.LETZTESTAT) {
                    // Last-status-change list: the same rules applied to datumstatusaenderung.
                    if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                        select.
                                append(" and i.datumstatusaenderung>='").append(datumVon).append("'").
                                append(" and i.datumstatusaenderung<='").append(datumBis).append("'");
                    } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumstatusaenderung='").append(datumVon).append("'");
                    } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumstatusaenderung>='").append(datumVon).append("'");
                    } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                        select.append(" and i.datumstatusaenderung<='").append(datumVon).append("'");
                    }
                }
            }

            // NICHTS keeps items whose kzAbgang is blank or null, and A, U and L match that
            // letter. A null status, or any other value, adds no status filter.
            if (suchkriterium.getStatus() == Status.NICHTS) {
                select.append(" and (i.kzAbgang=' ' or kzAbgang is null)");
            } else if (suchkriterium.getStatus() == Status.A) {
                select.append(" and i.kzAbgang='A'");
            } else if (suchkriterium.getStatus() == Status.U) {
                select.append(" and i.kzAbgang='U'");
            } else if (suchkriterium.getStatus() == Status.L) {
                select.append(" and i.kzAbgang='L'");
            }

            // For SuchArt.A, Zuordnung N keeps items with noaanlbu 'X'. Every other value excludes
            // them and then filters on aapplid: O needs it blank or null, A needs a different
            // non-blank id, and the rest need it to equal this buckr's id. Among the rest, X, K
            // and F add conditions on iskoppelnummer and anlkey, and any other value needs a
            // non-blank anlkey.
            if (suchkriterium.getSuchart() == SuchArt.A) {
                if (suchkriterium.getZuordnung() == Zuordnung.N) {
                    select.append(" and noaanlbu='X'");
                } else {
                    select.append(" and noaanlbu<>'X'");
                    if (suchkriterium.getZuordnung()==Zuordnung.O) {
                        select.append(" and (trim(aapplid) = '' or aapplid is null)");
                    } else if (suchkriterium.getZuordnung()==Zuordnung.A) {
                        // getApplId yields " " when the buckr has no dialog tableau, so this
                        // branch then keeps every non-blank aapplid.
                        select.append(" and aapplid <> '").append(getApplId(user, buckrParams)).append("' and trim(aapplid) <> '' and not aapplid is null");
                    } else {
                        select.append(" and aapplid = '").append(getApplId(user, buckrParams)).append("'");
                        if (suchkriterium.getZuordnung()==Zuordnung.X) {
                            select.append(" and trim(iskoppelnummer)='' and trim(anlkey)<>'' and not anlkey is null");
                        } else if (suchkriterium.getZuordnung()==Zuordnung.K) {
                            select.append(" and iskoppelnummer='X'");
                        } else if (suchkriterium.getZuordnung()==Zuordnung.F) {
                            select.append(" and (trim(anlkey)=''").append(" or anlkey is null)");
                        } else {
                            select.append(" and trim(anlkey)<>'' and not anlkey is null");
                        }
                    }
                }
            }

            if (suchkriterium.isStapel()) {
                select.append(" and i.nummer in (select nummer from stapel s where ");
                appendToWhere(select, "s.mandant", buckr.getMandant(), "and", true);
                if (!buckr.getBuckr().equals("0000")) appendToWhere(select, "s.haushalt", buckr.getBuckr(), "and", true);
                appendToWhere(select, "s.userid", user.getUserid(), "and", true);
                if (suchkriterium.getSuchart()==null) suchkriterium.setSuchart(SuchArt.I);
                select.append(" trim(s.modus)='").append(suchkriterium.getSuchart().name()).append("' and");
                if (suchkriterium.getSuchart()==SuchArt.A && suchkriterium.getZuordnung() != null) select.append(" trim(s.zuordnung)='").append(suchkriterium.getZuordnung().name()).append("' and");
                // Removes the "and" left by the last subquery condition before the parenthesis
                // closes; for example "trim(s.modus)='I' and" becomes "trim(s.modus)='I' ".
                select.delete(select.length()-3, select.length());
                select.append(")");
            }
        }
        return select;
    }

    /**
     * Blank strings become null, so they add neither a condition nor the operator. Exact strings
     * compare with =; others use like, wrapped in % unless the value already holds one. Enums
     * compare with their toString. Only String and Enum values produce a condition, and op is
     * appended after every non-null value that remains.
     */
    private StringBuilder appendToWhere(StringBuilder sb, String name, Object value, String op, boolean exact) {
        if (value instanceof String) {
            if (((String) value).trim().length() == 0) {
                value = null;
            } else if (exact) {
                sb.append(" ").append(name).append("='").append(escapeSql((String)value)).append("'");
            } else if (((String) value).indexOf("%")==-1) {
                sb.append(" ").append(name).append(" like '%").append(escapeSql((String)value)).append("%'");
            } else {
                sb.append(" ").append(name).append(" like '").append(escapeSql((String)value)).append("'");
            }
        } else if (value instanceof Enum) {
            sb.append(" ").append(name).append("='").append(value.toString()).append("'");
        }
        if (value != null && op != null) sb.append(" ").append(op);
        return sb;
    }

    /**
     * Returns null for a missing or empty order. Otherwise each entry is checked and prefixed with
     * the alias, for example ["nummer","bez desc"] gives "i.nummer,i.bez desc".
     */
    private String getOrderString(List<String> order) {
        if (order == null || order.isEmpty()) return null;
        StringBuilder result = new StringBuilder();
        order.forEach(s -> result.append("i.").append(checkOrderColumn(s)).append(","));
        if (result.length() > 0) result.deleteCharAt(result.length()-1);
        return result.toString();
    }

    /**
     * Builds the keyset condition for rows after the token in the given order. For ["a","b desc"]
     * the result is " and (i.a>? or i.a=? and (i.b<?))", which reads as a>? or (a=? and b<?)
     * because and binds tighter than or. The last column has no equality branch, so rows tied with
     * the token on every order column are not returned; the order must end in a unique column for
     * paging to see every row.
     */
    private StringBuilder buildTokenWhere(Inventar token, List<String> order) {
        StringBuilder where = new StringBuilder();
        if (token != null) {
            // A token only makes sense relative to an ordering, so a token without an order is
            // rejected.
            if (order == null || order.isEmpty()) throw new RuntimeException("InventarService.buildTokenWhere: token ohne order!");
            where.append(" and ");
            for (Iterator<String> it = order.iterator(); it.hasNext();) {
                String o = checkOrderColumn(it.next());
                String comparator = ">";
                // A " desc" suffix flips the comparison to <, and the direction word is removed
                // before the column is used; "bez desc" gives column "bez" and comparator "<".
                int idx = o.toLowerCase().indexOf(" desc");
                if (idx != -1) {
                    comparator = "<";
                    o = o.substring(0,idx);
                } else {
                    idx = o.toLowerCase().indexOf(" asc");
                    if (idx != -1) o = o.substring(0,idx);
                }
                where.append("(").append("i.").append(o).append(comparator).append("?");
                // Every column except the last adds an equality branch that leads into the next
                // column's group.
                if (it.hasNext()) where.append(" or i.").append(o).append("=? and ");
            }
            // Closes one parenthesis for each group opened above.
            if (order != null && !order.isEmpty()) order.forEach(o -> where.append(")"));
        }
        return where;
    }

    /**
     * Produces the values for the ? markers of buildTokenWhere: for each order column, the value
     * Methods.getValue reads from the token for that bare column name, added twice for every
     * column but the last. For ["a","b desc"] that gives [a, a, b]. The entries are not checked
     * here; in getInventare buildTokenWhere has already checked them.
     */
    private List<Object> buildTokenParams(Inventar token, List<String> order) {
        List<Object> result = new ArrayList<>();
        if (token != null) {
            if (order == null || order.isEmpty())
                throw new RuntimeException("InventarService.buildTokenParams: token ohne order!");
            for (Iterator<String> it = order.iterator(); it.hasNext();) {
                String o = it.next();
                int idx = o.toLowerCase().indexOf(" desc");
                if (idx != -1) {
                    o = o.substring(0,idx);
                } else {
                    idx = o.toLowerCase().indexOf(" asc");
                    if (idx != -1) o = o.substring(0,idx);
                }
                Object v = Methods.getValue(token, o);
                result.add(v);
                if (it.hasNext()) result.add(v);
            }
        }
        return result;
    }

    /**
     * Falls back to a single blank when the buckr has no dialog tableau name, or when no tableau
     * is found for it.
     */
    private String getApplId(User user, Buchungskreis buckrParams) throws ServiceException {
        String result = " ";
        String dialogTab = buckrParams.getDialogtab();
        if (!((String)Optional.ofNullable(dialogTab).orElse("")).isEmpty()) {
            AnlagenTableau anltab = getServiceProvider().getAnlagenTableauService().getDialogTableau(user, buckrParams);
            if (anltab != null) result = anltab.getApplid();
        }
        return result;
    }

    @Override
    @Transactional
    public Inventar saveInventar(User user, Inventar inventar, byte[] foto, boolean check) throws ServiceException {
        Buchungskreis buckr = getBuckr(user, inventar);
        try {
            // A null foto leaves withfoto as it was. An empty array sets it to false, which later
            // deletes the stored photo. A non-empty array sets it to true.
            if (foto != null) inventar.setWithfoto(foto.length>0);

            // The record is turned into a DtaInv data group whose key and data parts fill row 0 of
            // the put request.
            DtaInv dtaInv = PojoConverter.convertToDataGroup(inventar, DtaInv.class);
            B3MessagePutRequest req = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putInvReq);
            B3MessagePutResponse resp = (B3MessagePutResponse) MessageFactory.newPutResp(MessageFactory.putInvResp);
            req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
            req.getDataZeile(0).copyFrom(dtaInv.data);
            Properties properties = new Properties();
            properties.setProperty("Connection", "Http");
            properties.setProperty("server.address", "???");

            // Each call opens its own connection for the "Kai" application and closes it in the
            // finally block below.
            B2Connection con = new B2Connection(properties, "Kai", "02.03");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            // When the connection client is an RmiDispatcher, it is handed the service from
            // getIpLen10Service before the request is sent.
            if ((Object) client instanceof RmiDispatcher) ((RmiDispatcher) (Object) client).setService(getServiceProvider().getIpLen10Service());
            try {
                // The op code is "CHCK" in check mode, "IWRT" when the record has no id yet, and
                // "IUPD" otherwise. A non-zero return code becomes a ServiceException with the
                // connection's message.
                int rc = con.anfragen3("INVPUT", check ? "CHCK" : inventar.getId() == null ? "IWRT" : "IUPD", req, resp);
                if (rc != 0) throw new ServiceException(con.getMessage());
                inventar = PojoConverter.convertToPojo(resp.data, inventar);
            } finally {
                con.close();
            }

            if (!check) {
                // Replaces the object with the stored row, so the returned value and the withfoto
                // test below reflect what the server stored and not what the caller sent.
                inventar = getInventar(user, buckr, inventar.getNummer());

                // Bilder verarbeiten
                if (foto != null) {
                    // Photo handling depends on the stored flag: true shrinks the photo and
                    // inserts or updates it, false deletes it, and null leaves it alone.
                    if (Boolean.TRUE.equals(inventar.getWithfoto())) {
                        int[] counter = new int[1];
                        try {
                            // The callback given to shrinkFoto answers false for its first 101
                            // calls and true from the 102nd on; the one-element array lets the
                            // lambda update the count. Any failure becomes a ServiceException.
                            foto = Methods2.shrinkFoto(foto, () -> counter[0]++ > 100);
                        } catch (Exception e) {
                            throw new ServiceException(e);
                        }
                        InventarFoto inventarFoto = new InventarFoto();
                        inventarFoto.setMandant(inventar.getMandant());
                        inventarFoto.setBuckr(inventar.getBuckr());
                        inventarFoto.setNummer(inventar.getNummer());
                        inventarFoto.setDaten(foto);
                        // Inserts when no photo row exists for mandant, buckr and nummer,
                        // otherwise updates it; in both cases exactly one row must be affected or
                        // a DatabaseException is thrown.
                        if (SQLHelper.countSearchKey(getSql(), inventarFoto, "SKEY_MANDANT_BUCKR_NUMMER") == 0) {
                            if (SQLHelper.insert(getSql(), inventarFoto) != 1) {
                                throw new DatabaseException("Einfügen des Fotos fehlgeschlagen.");
                            }
                            writeFotoHistorie(user, inventarFoto, "Foto wurde eingefügt.");
                        } else {
                            if (SQLHelper.updateSearchKey(getSql(), inventarFoto, "SKEY_MANDANT_BUCKR_NUMMER") != 1) {
                                throw new DatabaseException("Änderung des Fotos fehlgeschlagen.");
                            }
                            writeFotoHistorie(user, inventarFoto, "Foto wurde geändert.");
                        }
                    } else if (Boolean.FALSE.equals(inventar.getWithfoto())) {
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
    public void deleteInventar(User user, Inventar inventar) throws ServiceException {
        Buchungskreis buckr = getBuckr(user, inventar);

        deleteFoto(user, inventar);

        List<String> invnumList = new ArrayList<>();
        invnumList.add(inventar.getNummer());

        try {
            Stapel stapel = new Stapel();
            stapel.setMandant(buckr.getMandant());
            stapel.setNummer(inventar.getNummer());
            // The Stapel delete is keyed by mandant and nummer only, so entries of every user and
            // haushalt for this number in the mandant are removed.
            SQLHelper.deleteSearchKey(getSql(), stapel, "SKEY_MANDANT_NUMMER");

            DtaInv dtaInv = PojoConverter.convertToDataGroup(inventar, DtaInv.class);
            B3MessagePutRequest req = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putInvReq);
            req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
            req.getDataZeile(0).copyFrom(dtaInv.data);
            Properties properties = new Properties();
            properties.setProperty("Connection", "Http");
            properties.setProperty("server.address", "???");

            B2Connection con = new B2Connection(properties, "Kai", "02.03");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            if ((Object) client instanceof RmiDispatcher) ((RmiDispatcher) (Object) client).setService(getServiceProvider().getIpLen10Service());
            try {
                // A non-zero return code becomes a ServiceException carrying the connection's
                // message.
                int rc  = con.anfragen3("INVPUT", "IDEL", req, null);
                if (rc != 0) throw new ServiceException(con.getMessage());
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
        // Looks the photo up by mandant, buckr and nummer; the result is cast from the search-key
        // select.
        return (InventarFoto) SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER");
    }

    /**
     * Returns true and writes a history entry only when at least one photo row was deleted. A
     * record without a photo is a no-op that returns false.
     */
    private boolean deleteFoto(User user, Inventar inventar) throws ServiceException {
        InventarFoto search = new InventarFoto();
        search.setMandant(inventar.getMandant());
        search.setBuckr(inventar.getBuckr());
        search.setNummer(inventar.getNummer());
        if (SQLHelper.deleteSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER") > 0) {
            writeFotoHistorie(user, search, "Foto wurde gelöscht.");
            return true;
        }
        return false;
    }

    /**
     * Writes one historie row for the record with the current date and time and the given text in
     * text1. An insert that does not affect exactly one row throws DatabaseException. These rows
     * are what getHistorie later pages through.
     */
    private void writeFotoHistorie(User user, InventarFoto foto, String comment) throws ServiceException {
        Historie historie = new Historie();
        historie.setMandant(foto.getMandant());
        historie.setBuckr(foto.getBuckr());
        historie.setNummer(foto.getNummer());
        historie.setZeitstempel(Methods.getCurrentDateTime());
        historie.setText1(comment);
        historie.setUserid(user.getUserid());
        if (SQLHelper.insert(getSql(), historie) != 1) {
            throw new DatabaseException("Schreiben des Historieneintrags fehlgeschlagen");
        }
    }

    @Override
    @Transactional
    public List<Inventar> sammelAenderung(User user, Buchungskreis buckr, Map<String, Object> sammelAenderung, List<Number> invnumList) throws ServiceException {
        try {
            Buchungskreis dstBuckr = (Buchungskreis) sammelAenderung.get("buckr");
            Standort1 standort1 = (Standort1) sammelAenderung.get("standort1");
            Standort2 standort2 = (Standort2) sammelAenderung.get("standort2");
            Standort3 standort3 = (Standort3) sammelAenderung.get("standort3");
            HauptTyp haupttyp = (HauptTyp) sammelAenderung.get("haupttyp");
            UnterTyp untertyp = (UnterTyp) sammelAenderung.get("untertyp");
            OrgEinheit orgeinheit = (OrgEinheit) sammelAenderung.get("orgeinheit");
            Bereich bereich = (Bereich) sammelAenderung.get("bereich");

            String datumabgang = (String) sammelAenderung.get("datumabgang");
            String grundabgang = (String) sammelAenderung.get("grundabgang");
            String datumzugang = (String) sammelAenderung.get("datumzugang");

            // The destination buckr's rubriken are keyed by trimmed rubrik code, keeping the first
            // on duplicates; they are needed to write the free-item XML.
            Map<String, DtaRubrik> rubriken = serviceProvider.getRubrikService().getAllRubriken(user, dstBuckr, true).stream()
                    .map(v -> PojoConverter.convertToDataGroup(v, DtaRubrik.class))
                    .collect(Collectors.toMap(k1 -> k1.pKey.rubrik.toString().trim(), v -> v, (k1, k2) -> k1, () -> new TreeMap<>()));

            Properties properties = new Properties();
            properties.setProperty("Connection", "Http");
            properties.setProperty("server.address", "???");

            B2Connection con = new B2Connection(properties, "Kai", "02.03");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            if ((Object) client instanceof RmiDispatcher) ((RmiDispatcher) (Object) client).setService(getServiceProvider().getIpLen10Service());

            try {
                // Converts the date strings from the map into the timestamps the record expects.
                TimestampConverter tsc = new TimestampConverter();
                List<Inventar> result = new ArrayList<>();
                // The outer loop runs the check pass first, so the change pass is reached only
                // when every record passed the check.
                for (String opCode : new String[]{"ISTS", "ISUP"}) {
                    for (Number invId : invnumList) {
                        Inventar oldInv = getInventarById(user, invId.longValue());
                        // An unknown id gets a placeholder holding the id and a message. Because
                        // that message is not empty, the check pass then returns early.
                        if (oldInv == null) {
                            oldInv = new Inventar();
                            oldInv.setId(invId.longValue());
                            oldInv.setHistorycomment("Inventar nicht gefunden.");
                            result.add(oldInv);
                            continue;
                        }
                        Inventar newInv = (Inventar) PojoHelper.createPojoClone(oldInv);
                        // When the record names a template whose bezeichnung differs after
                        // trimming, it is reported with a message and skipped. The non-empty
                        // message also stops the change pass.
                        if (newInv.getInvmuster()!=null && !newInv.getInvmuster().trim().isEmpty()) {
                            Inventar muster = getInventar(user, dstBuckr, newInv.getInvmuster());
                            if (muster != null && !newInv.getBez().trim().equals(muster.getBez().trim())) {
                                oldInv.setHistorycomment("Abweichende Bezeichnung zur Vorlage "+newInv.getInvmuster());
                                result.add(oldInv);
                                continue;
                            }
                        }
                        // With a destination buckr, the buckr field is set from the buckr
                        // argument, and the destination code is put into historycomment; it is
                        // also written into the request's historyComment further down.
                        if (dstBuckr != null) {
                            newInv.setBuckr(buckr.getBuckr());
                            newInv.setHistorycomment(dstBuckr.getBuckr());
                        }
                        if (standort1 != null) newInv.setStandort1(standort1.getStandort1());
                        if (standort2 != null) newInv.setStandort2(standort2.getStandort2());
                        if (standort3 != null) newInv.setStandort3(standort3.getStandort3());
                        if (haupttyp != null) newInv.setHaupttyp(haupttyp.getHaupttyp());
                        if (untertyp != null) newInv.setUntertyp(untertyp.getUntertyp());
                        if (orgeinheit != null) newInv.setOrgeinheit(orgeinheit.getOrgeinheit());
                        if (bereich != null) newInv.setBereich(bereich.getBereich());
                        if (datumabgang != null) newInv.setDatumabgang(tsc.convert2Java(datumabgang));
                        if (grundabgang != null) newInv.setGrundabgang(grundabgang);
                        if (datumzugang != null) newInv.setDatumzugang(tsc.convert2Java(datumzugang));

                        // A status value sets kzabgang. Blank clears the disposal reason and date.
                        // "A" sets the disposal date to now only when the map gave none. Any other
                        // non-blank status clears the disposal date, even one taken from the map.
                        String status = (String) sammelAenderung.get("status");
                        if (status != null) {
                            newInv.setKzabgang(status);
                            if (status.trim().isEmpty()) {
                                newInv.setGrundabgang("");
                                newInv.setDatumabgang(null);
                            } else if (status.trim().equals("A")) {
                                if (datumabgang == null) newInv.setDatumabgang(new Timestamp(System.currentTimeMillis()));
                            } else {
                                newInv.setDatumabgang(null);
                            }
                        }

                        // Freeitems mit ihren aktuellen Werten aufbauen
                        Map<String, FreeItem> mFi = getFreifelder(user, newInv).stream().map(v -> {
                            try {
                                // Each free field gets a FreeItem holding its current value, with
                                // null turned into "" so the trims below cannot fail. A
                                // FreeItemException is rethrown unchecked and ends up wrapped by
                                // the outer catch.
                                FreeItem fi = new FreeItem(v);
                                fi.setStringValue(v.getStringValue()==null?"":v.getStringValue());
                                return fi;
                            } catch (FreeItemException fie) {
                                throw new RuntimeException(fie);
                            }
                        }).collect(Collectors.toMap(k -> k.getName(), v -> v, (k1,k2) -> k1, () -> new TreeMap<>()));

                        // Formeln berechnen
                        DtaInv newInv2 = PojoConverter.convertToDataGroup(newInv, DtaInv.class);
                        // Formulas run on the converted record and the free-item map before the
                        // value-list check below, so that check sees the values as they are after
                        // computing.
                        FormelParser fp = new FormelParser();
                        fp.init(newInv2, mFi, user.getUserid());
                        fp.computeAllFormeln(false);

                        // Wertefelder überprüfen
                        for (FreeItem fi : mFi.values()) {
                            // For "Werte" fields only an empty value is checked. If the list has
                            // no blank entry and is not empty, the first entry becomes the value;
                            // for example "" with ["X","Y"] becomes "X", while "" with ["","X"]
                            // stays "".
                            if (fi.getKategorie().equals("Werte")) {
                                String value = fi.getStringValue().trim();
                                if (value.length() == 0) {
                                    boolean validValue = false;
                                    String[] w = (String[]) fi.getWerteVorrat();
                                    for (int j = 0; j < w.length; j++) {
                                        if (value.equals(w[j].trim())) {
                                            validValue = true;
                                            break;
                                        }
                                    }
                                    if (!validValue && w.length > 0) fi.setStringValue(w[0]);
                                }
                            } else if (fi.getKategorie().equals("Werte2")) {
                                // For "Werte2" fields any value not found in the array, or not
                                // found among the map keys, is replaced by the first array entry
                                // or the first key. For a map, which key comes first depends on
                                // that map's order.
                                boolean validValue = false;
                                String value = fi.getStringValue().trim();
                                Object o = fi.getWerteVorrat();
                                if (o instanceof String[]) {
                                    String[] w = (String[]) o;
                                    for (int j = 0; j < w.length; j++) {
                                        if (value.equals(w[j].trim())) {
                                            validValue = true;
                                            break;
                                        }
                                    }
                                    if (!validValue && w.length > 0) fi.setStringValue(w[0]);
                                } else if (o instanceof Map) {
                                    Map<?, ?> m = (Map<?, ?>) o;
                                    for (Iterator<?> it = m.keySet().iterator(); it.hasNext(); ) {
                                        String k = (String) it.next();
                                        if (value.equals(k.trim())) {
                                            validValue = true;
                                            break;
                                        }
                                    }
                                    if (!validValue && m.size() > 0) fi.setStringValue((String) m.keySet().iterator().next());
                                }
                            }
                        }
                        // Freeitems-XML generieren
                        newInv2.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(mFi, rubriken));
                        // Prüfung bzw. Änderung an den Server senden
                        B3MessagePutRequest req = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putInvReq);
                        B3MessagePutResponse resp = (B3MessagePutResponse) MessageFactory.newPutResp(MessageFactory.putInvResp);
                        req.getPKeyZeile(0).copyFrom(newInv2.pKey);
                        req.getDataZeile(0).copyFrom(newInv2.data);
                        ((DtaInvData) req.getDataZeile(0)).historyComment.fromExternalString(dstBuckr.getBuckr());
                        // The same connection serves every record in both passes. The response is
                        // merged into the record even when the return code is non-zero.
                        int rc = con.anfragen3("INVPUT", opCode, req, resp);
                        newInv = PojoConverter.convertToPojo(resp.data, newInv);
                        if (rc == 0) {
                            if (opCode.equals("ISUP")) {

                            }
                            // Success clears the comment, so after the check pass only failed
                            // records have a non-empty historycomment.
                            newInv.setHistorycomment("");
                        } else {
                            // The connection's message becomes the record's comment, which the
                            // check pass uses to decide whether to stop.
                            newInv.setHistorycomment(con.getMessage());
                        }
                        result.add(newInv);
                    }
                    // Every result entry has had its comment set by one of the paths above, so the
                    // isEmpty test cannot meet a null here.
                    if (opCode.equals("ISTS")) {
                        // bei Fehlern in der Prüfung das Prüfergebnis zurückgeben, sonst ändern
                        if (result.stream().anyMatch(v -> !v.getHistorycomment().isEmpty())) return result;
                        result.clear();
                    }
                }
                return result;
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
    @Transactional
    public Integer sammelNeuanlage(User user, Buchungskreis buckr, List<String> invNumList, List<String> fremdSlList, Inventar template, byte[] foto) throws ServiceException {
        Map<String,Object> errors = new LinkedHashMap<>();
        for (int i=0; i<invNumList.size(); i++) {
            try {
                Inventar clone = (Inventar) PojoHelper.createPojoClone(template);
                clone.setId(null);
                clone.setNummer(invNumList.get(i));
                clone.setFremdschluessel(fremdSlList.get(i));
                saveInventar(user, clone, foto,false);
            } catch (Throwable t) {
                // Keys are the 1-based position plus the message and map to the 0-based index; for
                // example a failure of the third entry gives "3: <message>" mapped to 2. The
                // LinkedHashMap keeps the failures in input order.
                errors.put((i+1)+": "+t.getMessage(), i);
            }
        }
        if (errors.size()>0) throw new ServiceException("Inventargüter konnten nicht angelegt werden.", errors);
        return invNumList.size();
    }

    @Override
    @Transactional
    public Integer sammelNeuanlage(User user, Buchungskreis buckr, List<Inventar> templateList, List<byte[]> fotoList) throws ServiceException {
        Map<String,Object> errors = new LinkedHashMap<>();
        for (int i=0; i<templateList.size(); i++) {
            try {
                Inventar clone = (Inventar) PojoHelper.createPojoClone(templateList.get(i));
                clone.setId(null);
                saveInventar(user, clone, fotoList.get(i),false);
            } catch (Throwable t) {
                Throwable t1 = B2Protocol.getInstance().error(t);
                errors.put((i+1)+": "+t1.getMessage(), i);
            }
        }
        if (errors.size()>0) throw new ServiceException("Inventargüter konnten nicht angelegt werden.", errors);
        return templateList.size();
    }

    @Override
    @Cacheable("FREIFELD")
    public List<Freifeld> getFreifeldList(User user, String mandant, String buckr, String haupttyp, String untertyp) throws ServiceException {
        Buchungskreis bk = getServiceProvider().getMandantenService().getBuchungskreis(user, mandant, buckr);
        HauptTyp ht = haupttyp == null ? null : getServiceProvider().getTypService().getHaupttyp(user, bk, haupttyp);
        UnterTyp ut = ht == null ? null : getServiceProvider().getTypService().getUntertyp(user, bk, ht, untertyp);
        // On duplicate rubrik codes the later entry wins, unlike the other rubrik maps in this
        // service.
        Map<String,Rubrik> rbkList = getServiceProvider().getRubrikService().getAllRubriken(user, bk, true)
                .stream().collect(Collectors.toMap(k -> k.getRubrik(), v -> v, (k1,k2) -> k2, () -> new TreeMap<>()));
        List<Freifeld> result = getServiceProvider().getFreifeldDefService().getAllFreifeldDef(user, bk, ht, ut, true)
                .stream().map(ffd -> {
                    Rubrik rubrik = rbkList.get(ffd.getRubrik());
                    return new Freifeld(ffd, rubrik!=null?rubrik.getPos().intValue():0);
                }).collect(Collectors.toList());
        return result;
    }

    @Override
    public List<Freifeld> getFreifelder(User user, Inventar inventar) throws ServiceException {
        List<Freifeld> result = new ArrayList<>();
        // The list from getFreifeldList may be shared through the cache; cloning each entry keeps
        // the values set below off those shared objects.
        for (Freifeld ff : getServiceProvider().getInventarService().getFreifeldList(user, inventar.getMandant(), inventar.getBuckr(), inventar.getHaupttyp(), inventar.getUntertyp())) result.add((Freifeld) PojoHelper.createPojoClone(ff));

        // With stored free-item data, each field's value is taken from the decompressed XML, which
        // is decompressed again for every field. Without data, the values stay as the definitions
        // give them.
        if (!((String)Optional.ofNullable(inventar.getFreeitemsdata()).orElse("")).isEmpty()) {
            result.forEach(ff -> ff.setStringValue(extractDataFromXmlString(ff.getName(), B2Utils.decompress(inventar.getFreeitemsdata()))));
        }

        return result;
    }

    /**
     * Takes the text between the first <name> and the first </name> of the field name, with no
     * unescaping. For example "Farbe" in "<Farbe>rot</Farbe>" gives "rot". Empty XML, or a field
     * with neither tag, gives "". A field with only one of the two tags throws a RuntimeException.
     */
    private String extractDataFromXmlString(String ffName, String xmlString) {
        if (xmlString.length()>0) {
            StringBuffer start = new StringBuffer();
            StringBuffer end = new StringBuffer();
            start.append("<").append(ffName).append(">");
            end.append("</").append(ffName).append(">");
            int startIdx = xmlString.indexOf(start.toString());
            int endIdx = xmlString.indexOf(end.toString());
            if (startIdx==-1 || endIdx==-1) {
                if (startIdx==-1 && endIdx==-1) return "";
                throw new RuntimeException("extractDataFromXmlString: XML-Daten fehlerhaft: "+ffName);
            }
            startIdx += start.length();
            return xmlString.substring(startIdx, endIdx);
        }
        return "";
    }

    @Override
    @Cacheable("FREIFELD")
    public BigDecimal getBewegSum(User user, Buchungskreis buckr, String invnum, String rubrik, String fiName) throws ServiceException {
        try {
            BigDecimal result = BigDecimal.ZERO;
            ResultSet rs = getSql().executeQuery("select value from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?", new Object[]{buckr.getMandant(), buckr.getBuckr(), rubrik, invnum, fiName});
            try {
                while (rs.next()) {
                    String value = rs.getString(1);
                    value = value.trim().replaceAll("\\.", "").replaceAll(",", ".");
                    try {
                        result = result.add(new BigDecimal(value));
                    } catch (NumberFormatException nfe) {
                        if (B2Protocol.getInstance().showLevel(Level.FINE)) B2Protocol.getInstance().error(Level.FINE, nfe);
                    }
                }
            } finally {
                getSql().close(rs);
            }
            return result;
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    @Cacheable("FREIFELD")
    public Integer getBewegCount(User user, Buchungskreis buckr, String invnum, String rubrik, String fiName) throws ServiceException {
        try {
            Integer result = 0;
            ResultSet rs;
            if (fiName == null) {
                rs = getSql().executeQuery("select count(*) from bewegungen where mandant=? and haushalt=? and rubrik=? and nummer=?", new Object[]{buckr.getMandant(), buckr.getBuckr(), rubrik, invnum});
            } else {
                rs = getSql().executeQuery("select count(*) from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?", new Object[]{buckr.getMandant(), buckr.getBuckr(), rubrik, invnum, fiName});
            }
            try {
                if (rs.next()) result = rs.getInt(1);
            } finally {
                getSql().close(rs);
            }
            return result;
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public List<Historie> getHistorie(User user, Inventar inventar, Historie token, int limit) throws ServiceException {
        List<Object> parmList = new ArrayList<>();
        parmList.add(inventar.getMandant());
        parmList.add(inventar.getBuckr());
        parmList.add(inventar.getNummer());
        parmList.add(token == null ? "999999999999999999" : token.getZeitstempel());
        StringBuilder select = new StringBuilder();
        select.append("select").
                append(getSql().getSelectPrefix(limit)).append(SQLHelper.createSelectString(Historie.class)).append("from historie ");
        select.append("where mandant=? and haushalt=? and nummer=? and zeitstempel<?").
                append(getSql().getSelectSuffix("zeitstempel desc", limit));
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
        parmList.add(token == null ? Integer.MAX_VALUE : token.getLfdnr().intValue());
        StringBuilder select = new StringBuilder();
        select.append("select").
                append(getSql().getSelectPrefix(limit)).append(SQLHelper.createSelectString(Hisdetail.class)).append("from hisdetail ");
        select.append("where mandant=? and haushalt=? and nummer=? and zeitstempel=? and lfdnr<?").
                append(getSql().getSelectSuffix("lfdnr desc", limit));
        return SQLHelper.selectAll(getSql(), select.toString(), parmList, Hisdetail.class);
    }

    @Override
    @Cacheable("SUCHKRITERIEN")
    @WebCacheMethod
    public List<Suchkriterium> getAllSuchkriterien(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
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
    @WebCacheMethod
    public Suchkriterium saveSuchkriterium(User user, @WebCacheParam Suchkriterium suchkriterium) throws ServiceException {
        // The userid is set from the caller before validation, so a saved criterion always belongs
        // to the calling user; this also changes the object the caller passed in.
        suchkriterium.setUserid(user.userid);
        validateSuchkriterium(suchkriterium, ValidateMode.INSERT);
        // Works on a clone from here on, so clearing fields for M and setting the id leave the
        // caller's object as it was.
        suchkriterium = (Suchkriterium) PojoHelper.createPojoClone(suchkriterium);
        // M criteria drop foreign key, location and org fields, the same fields the M search
        // ignores or handles differently in buildSelectString.
        if (suchkriterium.getSuchart() == SuchArt.M) {
            suchkriterium.setFremdschluessel(null);
            suchkriterium.setStandort1(null);
            suchkriterium.setStandort2(null);
            suchkriterium.setStandort3(null);
            suchkriterium.setOrgeinheit(null);
            suchkriterium.setBereich(null);
        }

        // A criterion with the same mandant, buckr, userid and name is overwritten through its
        // primary key, reusing the stored id; otherwise a new row is inserted. An id sent by the
        // caller is never used.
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
    @WebCacheMethod
    public Boolean deleteSuchkriterium(User user, @WebCacheParam Suchkriterium suchkriterium) throws ServiceException {
        suchkriterium.setUserid(user.userid);
        validateSuchkriterium(suchkriterium, ValidateMode.DELETE);
        // Returns true only when exactly one row matched the name key.
        return SQLHelper.deleteSearchKey(getSql(), suchkriterium, "SKEY_MANDANT_BUCKR_USERID_NAME") == 1;
    }

    /**
     * Mandant, buckr, userid and name must all be non-null and non-empty; each failure names its
     * field in the ServiceValidationException.
     */
    private void validateSuchkriterium(Suchkriterium sk, ValidateMode mode) throws ServiceException {
        if (sk.getMandant() == null || sk.getMandant().isEmpty())
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if (sk.getBuckr() == null || sk.getBuckr().isEmpty())
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        if (sk.getUserid() == null || sk.getUserid().isEmpty())
            throw new ServiceValidationException("Benutzer erforderlich.", "userid");
        if (sk.getName() == null || sk.getName().isEmpty())
            throw new ServiceValidationException("Name erforderlich.", "name");
    }

    @Override
    public List<Stapel> getStapel(User user, Buchungskreis buckr) throws ServiceException {
        Stapel search = new Stapel();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setUserid(user.getUserid());
        // For the buckr value "0000" the key leaves out buckr, so the user's entries of every
        // haushalt in the mandant are returned.
        List<Stapel> result = SQLHelper.selectAllSearchKey(getSql(), search, buckr.getBuckr().equals("0000") ? "SKEY_MANDANT_USERID" : "SKEY_MANDANT_BUCKR_USERID");
        return result;
    }

    @Override
    @Transactional
    public Boolean deleteStapel(User user, Buchungskreis buckr) throws ServiceException {
        Stapel search = new Stapel();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setUserid(user.getUserid());
        search.setSuchart(SuchArt.I);
        String searchKey;
        if (buckr.getBuckr().equals("0000")) searchKey = "SKEY_MANDANT_USERID_SUCHART";
        else searchKey = "SKEY_MANDANT_BUCKR_USERID_SUCHART";
        return SQLHelper.deleteSearchKey(getSql(), search, searchKey) > 0;
    }

    @Override
    @Transactional
    public Integer addToStapel(User user, Buchungskreis buckr, List<String> invnumList) throws ServiceException {
        // Removes the numbers first, so no entry is stored twice. The count starts at minus the
        // removed rows and adds each insert. For example, with three numbers of which one was
        // already listed, the result is -1 + 3 = 2, the number of newly added entries.
        int count = -removeFromStapel(user, buckr, invnumList);
        for (String invnum : invnumList) {
            Stapel stapel = new Stapel();
            stapel.setMandant(buckr.getMandant());
            stapel.setBuckr(buckr.getBuckr());
            stapel.setUserid(user.getUserid());
            stapel.setSuchart(SuchArt.I);
            stapel.setNummer(invnum);
            count+=SQLHelper.insert(getSql(), stapel);
        }
        return count;
    }

    @Override
    @Transactional
    public Integer removeFromStapel(User user, Buchungskreis buckr, List<String> invnumList) throws ServiceException {
        // Deletes one entry per number and sums the deleted rows; numbers not on the list add 0.
        String searchKey;
        if (buckr.getBuckr().equals("0000")) searchKey = "SKEY_MANDANT_USERID_SUCHART_NUMMER";
        else searchKey = "SKEY_MANDANT_BUCKR_USERID_SUCHART_NUMMER";
        int count = 0;
        for (String invnum : invnumList) {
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

    @Override
    public void streamExcelExport(User user, Buchungskreis buckr, Suchkriterium suchkriterium, List<String> rubriken, List<String> order, OutputStream out) throws ServiceException {
        Collection<ExcelAnnotationValue> excelAnnotationValueList = new ArrayList<>(ExcelAnnotationValue.createExcelAnnotationValues(Inventar.class));
        excelAnnotationValueList.removeIf(eav -> {
            if (eav.getFieldName().equals("mandant") || eav.getFieldName().equals("withfoto")) return true;
            if (!buckr.getBuckr().equals("0000")) if (eav.getFieldName().equals("buckr")) return true;
            return false;
        });

        // Freifelder der gewählten Rubriken anfügen
        Map<String, FreifeldDef> ffdList = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true)
            .stream().collect(Collectors.toMap(k -> k.getName(), v -> v, (k1,k2) -> k1, () -> new TreeMap<>()));
        // A free-field column gets the caption "#" plus the upper-case name, which later marks it
        // as a free field. The cell type is BigDecimal for "Zahlen", Date for "Datum" and String
        // for everything else.
        ffdList.values().stream().forEach(ffd -> {
            if (rubriken.contains(ffd.getRubrik())) {
                excelAnnotationValueList.add(new ExcelAnnotationValue(
                    ffd.getDatatyp().equals("Zahlen")?BigDecimal.class:ffd.getDatatyp().equals("Datum")?Date.class:String.class,
                    ffd.getName(), "#"+ffd.getName().toUpperCase(), Methods.freifeldDef2ColumnFormatString(ffd), null));
            }
        });

        // Only the chosen rubriken are kept here; they are the ones whose visibility is checked
        // per row.
        List<Rubrik> rubrikList = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true)
            .stream().filter(r -> rubriken == null || rubriken.contains(r.getRubrik())).collect(Collectors.toList());

        try (DeferredSXSSFWorkbook wb = new DeferredSXSSFWorkbook()) {
            ExcelUtils excelUtils = new ExcelUtils(wb);
            // Styles for all output formats are created before any row is written.
            excelAnnotationValueList.forEach(eav -> { if (eav.getOutputFormatString() != null) excelUtils.getStyle(eav.getOutputFormatString()); });

            DeferredSXSSFSheet sheet = wb.createSheet("Inventargüter");
            sheet.trackAllColumnsForAutoSizing();
            // Freezes the header row so it stays visible while scrolling.
            sheet.createFreezePane(0,1);
            // The generator runs while writeAvoidingTempFiles streams the workbook. Columns are
            // auto-sized right after the header and before any data row exists, so the widths come
            // from the header text.
            sheet.setRowGenerator(s -> {
                excelUtils.writeHeader(sheet, 0,excelAnnotationValueList);
                for (int column=0; column<excelAnnotationValueList.size(); column++) sheet.autoSizeColumn(column);

                int row = 1;
                // The first page is fetched without a token. Every later page uses the last
                // returned record as token, so order must be non-empty whenever the search finds
                // at least one record.
                for (InventarIterator it = new InventarIterator(user, buckr, suchkriterium, order); it.hasNext();) {
                    Inventar value = it.next();
                    // Freifelder
                    Map<String, Freifeld> ffMap = getFreifelder(user, value).stream()
                        .collect(Collectors.toMap(k -> k.getName(), v -> v, (k1,k2) -> k1, () -> new TreeMap<>()));
                    Map<String, FreeItem> freeItems = new TreeMap<>();
                    // Each free field also becomes a FreeItem, which the rubrik visibility check
                    // needs for this row.
                    for (Freifeld ff : ffMap.values()) freeItems.put(ff.getName(), new FreeItem(ff));

                    // sichtbare Rubriken
                    List<String> rubrikVisibleList = new ArrayList<>();
                    for (Rubrik rubrik : rubrikList) {
                        // A rubrik with a blank fsichtbar is always visible. Otherwise
                        // Methods.isRubrikSichtbar2 decides for this record, based on its data and
                        // free items and the user.
                        if (!((String)Optional.ofNullable(rubrik.getFsichtbar()).orElse("")).trim().isEmpty()
                            && !Methods.isRubrikSichtbar2(PojoConverter.convertToDataGroup(rubrik, DtaRubrik.class), PojoConverter.convertToDataGroup(value, DtaInv.class), freeItems, user.getUserid()))
                            continue;
                        rubrikVisibleList.add(rubrik.getRubrik());
                    }

                    // Zellen der Zeile schreiben
                    int column = 0;
                    for (ExcelAnnotationValue eav : excelAnnotationValueList) {
                        Object pojoCellValue = null;
                        // Free-field cells stay empty when the record has no such field or its
                        // rubrik is hidden for this record.
                        if (eav.getCaption().startsWith("#")) {
                            Freifeld ff = ffMap.get(eav.getFieldName());
                            if (ff !=null && rubrikVisibleList.contains(ff.getRubrik())) {
                                // das Freifeld gibt es, also bearbeiten
                                if (eav.getClazz()==BigDecimal.class) {
                                    // Numbers are read in German format, as in getBewegSum:
                                    // "1.234,50" becomes 1234.50, and an empty value is written as
                                    // 0.
                                    if (ff.getStringValue() != null && !ff.getStringValue().isEmpty()) {
                                        String ss = ff.getStringValue().replaceAll("\\.", "").replaceAll(",", ".");
                                        pojoCellValue = new BigDecimal(ss);
                                    } else pojoCellValue = BigDecimal.ZERO;
                                } else if (eav.getClazz()==Date.class) {
                                    // Dates are parsed with the column's output format when it has
                                    // one, and written as the raw string when it does not; an
                                    // empty value leaves the cell empty.
                                    if (ff.getStringValue() != null && !ff.getStringValue().isEmpty()) {
                                        if (eav.getOutputFormatString() == null) pojoCellValue = ff.getStringValue();
                                        else pojoCellValue = new SimpleDateFormat(eav.getOutputFormatString()).parse(ff.getStringValue());
                                    } else pojoCellValue = null;
                                } else {
                                    pojoCellValue = ff.getStringValue();
                                }
                            }
                        } else {
                            // Regular columns read the field through its getter and pass it
                            // through the column's converter when it has one.
                            Object originPojoCellValue = eav.getGetterMethod().invoke(value);
                            pojoCellValue = originPojoCellValue;
                            if (eav.getConverter() != null) pojoCellValue = eav.getConverter().convert2Excel(pojoCellValue);
                        }
                        excelUtils.createCell(sheet, row, column, eav.getOutputFormatString(), pojoCellValue);
                        column++;
                    }
                    row++;
                }
            });
            try {
                // Writing the workbook runs the row generator; dispose in the finally block then
                // releases the workbook's temporary data, even when writing fails.
                wb.writeAvoidingTempFiles(out);
            } finally {
                wb.dispose();
            }
        } catch (IOException e) {
            // Only I/O failures are wrapped here as a ServiceException.
            throw new ServiceException(e);
        }
    }

    /**
     * Pages through getInventare 100 records at a time with a one-record lookahead. queue holds
     * the rest of the current page, and nextInv is both the next record to return and, once the
     * page is used up, the token for fetching the following page.
     */
    private class InventarIterator implements Iterator<Inventar> {
        private Queue<Inventar> queue;
        private Inventar currInv;
        private Inventar nextInv;
        private final User user;
        private final Buchungskreis buckr;
        private final Suchkriterium suchkriterium;
        private final List<String> order;
        public InventarIterator(User user, Buchungskreis buckr, Suchkriterium suchkriterium, List<String> order) {
            this.user = user;
            this.buckr = buckr;
            this.suchkriterium = suchkriterium;
            this.order = order;
            // The first page is fetched at construction without a token, so a search error shows
            // up here as a RuntimeException.
            fillQueue();
            nextInv = queue.poll();
        }
        private void fillQueue() {
            try {
                // nextInv is null only on the first fetch; later it is the record just handed out,
                // so the next page continues after it.
                queue = new ArrayDeque<>(InventarServiceImpl.this.getInventare(user, buckr, suchkriterium, order, nextInv, 100));
            } catch (ServiceException e) {
                throw new RuntimeException(e);
            }
        }
        @Override
        public boolean hasNext() {
            // The lookahead alone decides whether more records remain.
            return nextInv != null;
        }
        @Override
        public Inventar next() {
            currInv = nextInv;
            // A refill happens when the page runs empty. After a short last page this makes one
            // more query that returns nothing, which ends the iteration. For example, 150 results
            // take a page of 100, a page of 50, and one empty query.
            if (nextInv!=null && queue.isEmpty()) fillQueue();
            nextInv = queue.poll();
            // Once the records are used up, next returns null instead of a record.
            return currInv;
        }
    }
}
