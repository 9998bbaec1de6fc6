/*
 * Serves inventory records (Inventar) and their attached data: the search SQL for lists and
 * counts, writes through a B2Connection message exchange, and local bookkeeping for bewegungen,
 * photos, history, saved Suchkriterien and the user's Stapel. Reads go straight to tables and
 * views through getSql() and SQLHelper. getInventare and getInventarCount share the FROM/WHERE
 * fragment built by buildSelectString, so both see the same rows. Writes send INVPUT or INVGET
 * requests built from a DtaInv conversion, merge the response back into the pojo, then adjust
 * local tables. saveInventar is the central write path, reused by saveMuster, both sammelNeuanlage
 * variants and setAnlbuZuo, and writing methods evict the INVENTAR, MUSTER, SUCHKRITERIEN or
 * STAPEL caches that the read methods fill.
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
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.SammelAenderung;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Stapel;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig
public class InventarServiceImpl extends AbstractKaiServiceImpl implements InventarService {

    @Override
    public Inventar getInventarById(User user, Long id) throws ServiceException {
        return getPojoById(id, Inventar.class);
    }

    /**
     * Fills only mandant and nummer on a search pojo and selects through the SKEY_MANDANT_NUMMER
     * search key, so the buckr plays no part in the match; use the Buchungskreis overload when the
     * same nummer can exist in several buckr.
     */
    @Override
    public Inventar getInventar(User user, String mandant, String nummer) throws ServiceException {
        Inventar search = new Inventar();
        search.setMandant(mandant);
        search.setNummer(nummer);
        return SQLHelper.<Inventar>selectSearchKey(getSql(), search, "SKEY_MANDANT_NUMMER");
    }
    
    /**
     * Matches on mandant, buckr and nummer. saveInventar uses this overload to re-read a record
     * after writing it, and sammelAenderung uses it to load the Muster named in invmuster.
     */
    @Override
    public Inventar getInventar(User user, Buchungskreis buckr, String nummer) throws ServiceException {
        Inventar search = new Inventar();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setNummer(nummer);
        return SQLHelper.<Inventar>selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER");
    }
    
    /**
     * mandant and fremdschluessel are bound as statement parameters. Only the first row is read,
     * so duplicates beyond it are ignored, and null is returned when nothing matches. SQL and
     * parse errors are wrapped in a ServiceException, and the result set is closed in the finally
     * block either way.
     */
    @Override
    public Inventar getInventarByFS(User user, String mandant, String fremdschluessel) throws ServiceException {
        Inventar result = null;
        try {
            ResultSet rs = getSql().executeQuery("select " + SQLHelper.createSelectString(Inventar.class) + " from inventar_view where mandant=? and fremdschluessel=?", new Object[]{mandant, fremdschluessel});
            try {
                if (rs.next()) {
                    // The assignment inside the call creates the pojo only when a row exists;
                    // otherwise result stays null.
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
    public List<Inventar> getInventare(User user, Buchungskreis buckr, Suchkriterium suchkriterium, List<String> order, Inventar token, int limit) throws ServiceException {
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit)).append(SQLHelper.createSelectString("i", Inventar.class));
        select.append(buildSelectString(user, buckr, suchkriterium));
        if (token != null) {
            // Appending " and " is valid because buildSelectString's WHERE clause ends with a
            // complete condition (the template-range check or a later " and ..." clause), never
            // with a dangling operator.
            select.append(" and ").append(SQLHelper.buildTokenWhere("i", token, order));
        }
        select.append(getSql().getSelectSuffix(SQLHelper.getOrderString("i", order), limit));
        return SQLHelper.selectAll(getSql(), select.toString(), SQLHelper.buildTokenParams(token, order), Inventar.class);
    }

    @Override
    public Map<String, String> getInventarNumBezList(User user, Buchungskreis buckr, String haupttyp, String untertyp) throws ServiceException {
        Map<String, String> result = new TreeMap<>();
        IFormatter formatter = InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
        try {
            if (haupttyp.isEmpty())
                haupttyp = null;
            if (untertyp.isEmpty())
                untertyp = null;
            ResultSet rs = null;
            String[] templateRange = Methods.getTemplateRange();
            // After the empty-to-null step, the null checks pick one of three query variants: type
            // and subtype, type only, or neither. An untertyp given without a haupttyp is ignored.
            if (haupttyp != null && !haupttyp.isEmpty()) {
                if (untertyp != null && !untertyp.isEmpty()) {
                    rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where" +
                            " mandant=? and haushalt=? and haupttyp=? and untertyp=?" +
                            " and not (nummer>='" + templateRange[0] + "' and nummer<='" + templateRange[1] + "') "
                            + getSql().getSelectSuffix("haushalt, nummer", -1), new Object[]{buckr.getMandant(), buckr.getBuckr(), haupttyp, untertyp});
                } else {
                    rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where" +
                            " mandant=? and haushalt=? and haupttyp=?" +
                            " and not (nummer>='" + templateRange[0] + "' and nummer<='" + templateRange[1] + "') "
                            + getSql().getSelectSuffix("haushalt, nummer", -1), new Object[]{buckr.getMandant(), buckr.getBuckr(), haupttyp});
                }
            } else {
                rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where" +
                        " mandant=? and haushalt=?" +
                        " and not (nummer>='" + templateRange[0] + "' and nummer<='" + templateRange[1] + "') "
                        + getSql().getSelectSuffix("haushalt, nummer", -1), new Object[]{buckr.getMandant(), buckr.getBuckr()});
            }
            try {
                while (rs.next()) {
                    // The stored nummer passes through the formatter named by the buckr's
                    // invnumformatclass, so map keys are in display form.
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
            throw new DatabaseException(e);
        }
        return result;
    }
    
    private StringBuilder buildSelectString(User user, Buchungskreis buckr, Suchkriterium suchkriterium) throws ServiceException {
        StringBuilder select = new StringBuilder();
        Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);
        if (perm != null && perm.getP_online() != 0) {
            Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
            // Dates become yyyyMMdd strings and are compared as text against the date columns. An
            // unset date stays null, so the date block further down is skipped only when both are
            // null.
            String datumVon = suchkriterium.getDatumvon() == null ? null : Const.SDF_yyyyMMdd.format(suchkriterium.getDatumvon());
            String datumBis = suchkriterium.getDatumbis() == null ? null : Const.SDF_yyyyMMdd.format(suchkriterium.getDatumbis());
            // For ListArt.AENDERUNG the row source is the distinct (mandant, haushalt, nummer)
            // keys from historie within the date window, joined to inventar_view under the alias
            // i. Every later condition on i.* still applies to the joined rows.
            if (suchkriterium.getListart() == ListArt.AENDERUNG) {
                select.append(" from (select distinct mandant, haushalt, nummer from historie where");
                // A buckr of "0000" adds no haushalt condition, so history of every buckr of the
                // mandant is searched. The "and" left by the last appendToWhere is what the text2
                // condition follows.
                this.appendToWhere(select, "mandant", buckr.getMandant(), "and", true);
                if (!buckr.getBuckr().equals("0000")) {
                    this.appendToWhere(select, "haushalt", buckr.getBuckr(), "and", true);
                }
                // Drops history rows whose text2 equals the value B2Convert.fill produces at
                // length 50.
                select.append(" text2 <> '" + B2Convert.fill("", 50) + "'");
                // The zeitstempel values are compared as strings: a day d becomes the bounds
                // d+"0000000000" and d+"9999999999", which covers every timestamp of that day.
                // kennzdatumbis "bis" selects a von..bis range. Otherwise kennzdatumvon "=", "von"
                // or "bis" uses datumVon alone as the exact day, the lower bound or the upper
                // bound. Any other combination adds no time condition.
                if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                    select.append(" and zeitstempel>='")
                            .append(datumVon)
                            .append("0000000000' and zeitstempel<='")
                            .append(datumBis)
                            .append("9999999999'");
                } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and zeitstempel>='")
                            .append(datumVon)
                            .append("0000000000' and zeitstempel<='")
                            .append(datumVon)
                            .append("9999999999'");
                } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and zeitstempel>='")
                            .append(datumVon)
                            .append("0000000000'");
                } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                    select.append(" and zeitstempel<='")
                            .append(datumVon)
                            .append("9999999999'");
                }
                select.append(") h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer");
            } else {
                select.append(" from inventar_view i");
            }
            // Criteria on bewegung values are used only when they carry a key. The key packs
            // haupttyp in characters 0 to 2, untertyp in characters 3 to 5 and the field name from
            // character 6 on, each trimmed. For example "ABCDEFPreis" gives "ABC", "DEF" and
            // "Preis". Keys must therefore have at least six characters.
            List<SuchKriteriumFreifeld> skfList = suchkriterium.getBewegungenwerte().stream().filter(skf -> skf.getKey() != null).toList();
            if (!skfList.isEmpty()) {
                StringBuilder sbSkf = new StringBuilder();
                for (SuchKriteriumFreifeld skf : skfList) {
                    // A criterion without a first operator or first value contributes nothing.
                    if (skf.getOp1() == null || skf.getCv1() == null) {
                        continue;
                    }
                    // The field definition is looked up for the criterion's own rubrik and type
                    // pair, and the first definition with the same name is taken. If none matches,
                    // the criterion is silently dropped.
                    List<Rubrik> rubrikList = new ArrayList<>();
                    rubrikList.add(serviceProvider.getRubrikService().getRubrik(user, buckr, skf.getRubrik()));
                    String ht = skf.getKey().substring(0, 3).trim();
                    String ut = skf.getKey().substring(3, 6).trim();
                    String fn = skf.getKey().substring(6).trim();
                    Optional<Freifeld> freifeld = serviceProvider.getFreifeldDefService().getFreifeldList(user, buckr.getMandant(), buckr.getBuckr(), ht, ut, rubrikList).stream()
                            .filter(ffd -> ffd.getName().equals(fn))
                            .findFirst();
                    if (freifeld.isPresent()) {
                        try {
                            // Each search value is parsed by the field's data item and rendered
                            // back with toCompareString. The literal then has the same normalised
                            // form as the stored bewcolvalue.value, so string comparisons such as
                            // >= order correctly. The same item is reused for the second value
                            // only after the first has been captured as a string.
                            FreeItem fi = new FreeItem(freifeld.get());
                            String v1 = null;
                            if (skf.getCv1() != null) {
                                fi.getDataItem().fromCompareString(skf.getCv1());
                                v1 = fi.getDataItem().toCompareString().trim().replace("'", "''");
                            }
                            String v2 = null;
                            if (skf.getCv2() != null) {
                                fi.getDataItem().fromCompareString(skf.getCv2());
                                v2 = fi.getDataItem().toCompareString().trim().replace("'", "''");
                            }
                            // Each criterion becomes "rubrik=... and name=... and value..."
                            // followed by "or ". Because AND binds tighter than OR, the groups
                            // stay intact, and a bewcolvalue row matching any one criterion
                            // qualifies.
                            sbSkf.append("rubrik='")
                                    .append(escapeQuotes(skf.getRubrik()))
                                    .append("' and name='")
                                    .append(escapeQuotes(skf.getKey().substring(6).trim()))
                                    .append("'")
                                    .append(" and ");
                            if ("von".equalsIgnoreCase(skf.getOp1()) && "bis".equalsIgnoreCase(skf.getOp2())) {
                                sbSkf.append("value>='").append(v1).append("' and value<='").append(v2).append("' ");
                            } else if ("von".equalsIgnoreCase(skf.getOp1())) {
                                sbSkf.append("value>='").append(v1).append("' ");
                            } else if ("bis".equalsIgnoreCase(skf.getOp1())) {
                                sbSkf.append("value<='").append(v1).append("' ");
                            } else if ("=".equalsIgnoreCase(skf.getOp1())) {
                                // With "=", a value containing % is used as a LIKE pattern as
                                // given. Without %, string items match as a substring (like '%v%')
                                // and every other data type must match exactly.
                                if (v1.contains("%")) {
                                    sbSkf.append("value like '").append(v1).append("' ");
                                } else {
                                    // like oder =, je nach Datentyp
                                    if (fi.getDataItem() instanceof B2DataElementStringItem) {
                                        sbSkf.append("value like '%").append(v1).append("%' ");
                                    } else {
                                        sbSkf.append("value='").append(v1).append("' ");
                                    }
                                }
                            }
                            sbSkf.append("or ");
                        } catch (FreeItemException e) {
                            throw new ServiceException(e);
                        }
                    }
                }
                // The subquery filters bewcolvalue by mandant only. The join on haushalt and
                // nummer ties the matches to each inventory row, and DISTINCT keeps a row from
                // multiplying when several values match.
                if (sbSkf.length() > 0) {
                    sbSkf.delete(sbSkf.length() - 4, sbSkf.length()); // " or " am Ende löschen
                    select.append(" inner join (select distinct mandant,haushalt,nummer from bewcolvalue where mandant='")
                            .append(escapeQuotes(buckr.getMandant()))
                            .append("' and (")
                            .append(sbSkf)
                            .append(")) b on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer");
                }
            }
            // From here on, every appendToWhere call leaves a trailing operator. The chain is
            // closed by the template-range clause below, which carries no operator after it.
            select.append(" where");
            this.appendToWhere(select, "i.mandant", buckr.getMandant(), "and", true);
            if (!buckr.getBuckr().equals("0000")) {
                this.appendToWhere(select, "i.haushalt", buckr.getBuckr(), "and", true);
            }
            // Nummernliste
            if (suchkriterium.getNummernList() != null && !suchkriterium.getNummernList().isEmpty()) {
                // An explicit number list is one more condition; the search fields, permission,
                // template, date, status and stapel conditions below still apply.
                select.append(" i.nummer IN (");
                suchkriterium.getNummernList().forEach(s -> select.append("'").append(escapeQuotes(s)).append("'").append(","));
                select.deleteCharAt(select.length() - 1);
                select.append(") and");
            }
            {
                // Both fields use non-exact matching: a value without % matches as a substring,
                // and a value with % is taken as the pattern. A blank value adds neither a
                // condition nor its "and".
                this.appendToWhere(select, "i.nummer", suchkriterium.getInvnummer(), "and", false);
                this.appendToWhere(select, "i.fremdschluessel", suchkriterium.getFremdschluessel(), "and", false);
                if (!Optional.ofNullable(suchkriterium.getInvbez()).orElse("").trim().isEmpty()) {
                    // OR-Suche in Bezeichnungen
                    if (suchkriterium.isIssuchebez() && suchkriterium.isIssuchebes()) {
                        select.append("(");
                        this.appendToWhere(select, "i.bezeichnung", suchkriterium.getInvbez(), "or", false);
                        this.appendToWhere(select, "i.beschreibung", suchkriterium.getInvbez(), null, false);
                        select.append(") and");
                    } else if (suchkriterium.isIssuchebez()) {
                        this.appendToWhere(select, "i.bezeichnung", suchkriterium.getInvbez(), "and", false);
                    } else if (suchkriterium.isIssuchebes()) {
                        this.appendToWhere(select, "i.beschreibung", suchkriterium.getInvbez(), "and", false);
                    }
                }
                // Type, location and organisation fields compare exactly; blank values are
                // skipped. Enum values compare against their toString form.
                this.appendToWhere(select, "i.haupttyp", suchkriterium.getHaupttyp(), "and", true);
                this.appendToWhere(select, "i.untertyp", suchkriterium.getUntertyp(), "and", true);
                this.appendToWhere(select, "i.gebaeude", suchkriterium.getStandort1(), "and", true);
                this.appendToWhere(select, "i.etage", suchkriterium.getStandort2(), "and", true);
                this.appendToWhere(select, "i.raum", suchkriterium.getStandort3(), "and", true);
                this.appendToWhere(select, "i.orgeinheit", suchkriterium.getOrgeinheit(), "and", true);
                this.appendToWhere(select, "i.bereich", suchkriterium.getBereich(), "and", true);
                this.appendToWhere(select, "i.invMuster", suchkriterium.getInvmuster(), "and", true);
                String[] templateRange = Methods.getTemplateRange();
                // Outside SuchArt.M the permission lists are ANDed in. Entry i of oeList is paired
                // with entry i of beList, and % switches to LIKE. For example, oe ["10","2%"] with
                // be ["A"] gives "(orgeinheit='10' and bereich='A' or orgeinheit like '2%') and".
                // A blank oe entry drops its pair, and when no pair remains no organisation
                // condition is added.
                if (suchkriterium.getSuchart() != SuchArt.M) {
                    // Berechtigungsselektion anwenden, wenn nicht auf Musterliste
                    StringBuilder orgWhere = new StringBuilder();
                    String[] oeList = perm.getOeList();
                    String[] beList = perm.getBeList();
                    for (int i = 0; i < oeList.length; i++) {
                        String oe = oeList[i];
                        if (!Optional.ofNullable(oe).orElse("").trim().isEmpty()) {
                            orgWhere.append("orgeinheit").append(oe.contains("%") ? " like '" : "='").append(oe).append("'");
                            String be = beList.length > i ? beList[i] : null;
                            if (!Optional.ofNullable(be).orElse("").trim().isEmpty()) {
                                orgWhere.append(" and bereich").append(be.contains("%") ? " like '" : "='").append(be).append("'");
                            }
                            orgWhere.append(" or ");
                        }
                    }
                    if (orgWhere.length() > 0) {
                        select.append("(").append(orgWhere.substring(0, orgWhere.length() - 4)).append(") and");
                    }
                    // The correlated subquery takes the highest p_online among the user's
                    // permission rows that apply to this row's mandant and haushalt (a blank
                    // mandant or buckr acts as a wildcard). It is restricted to rows whose buckr
                    // equals the highest applicable buckr, so a row for a specific buckr outranks
                    // a blank wildcard row. The row qualifies only if that value is above 0.
                    String permUserid = serviceProvider.getUserService().getPermUserid(user);
                    select.append(" (select max(p_online) from permissions where userid='").append(permUserid).append("'");
                    select.append(" and (mandant='' or mandant=' ' or mandant=i.mandant and (buckr='' or buckr=' ' or buckr=i.haushalt))");
                    select.append(" and buckr=(select max(buckr) from permissions where userid='").append(permUserid).append("'");
                    select.append(" and (mandant='' or mandant=' ' or mandant=i.mandant and (buckr='' or buckr=' ' or buckr=i.haushalt))))>0 and not");
                }
                // The text above ends with "and not" when the permission filter applies. Normal
                // searches therefore exclude the template range of nummer, while SuchArt.M
                // searches match only that range, and this is how getMusterList gets just the
                // Muster records.
                select.append(" (i.nummer>='" + templateRange[0] + "' and i.nummer<='" + templateRange[1] + "')");
                // freifelder
                if (suchkriterium.getFreeitemswerte() != null && !suchkriterium.getFreeitemswerte().isEmpty()) {
                    Map<String, Freifeld> ffMap = serviceProvider.getFreifeldDefService().getFreifeldList(user, buckr.getMandant(), buckr.getBuckr(), suchkriterium.getHaupttyp(), suchkriterium.getUntertyp(), null)
                            .stream()
                            .collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, () -> new TreeMap<>()));
                    StringBuilder fiWhere = new StringBuilder();
                    for (SuchKriteriumFreifeld skf : suchkriterium.getFreeitemswerte()) {
                        if (skf.getIndex() > 0) {
                            String cv1 = skf.getCv1() != null ? skf.getCv1().replace("'", "''") : "";
                            String cv2 = skf.getCv2() != null ? skf.getCv2().replace("'", "''") : "";
                            Freifeld ff = ffMap.get(skf.getKey().substring(6).trim());
                            if (ff != null) {
                                String colName = "suchfeld" + skf.getIndex();
                                if ("von".equalsIgnoreCase(skf.getOp1()) && "bis".equalsIgnoreCase(skf.getOp2())) {
                                    fiWhere.append(colName).append(">='").append(cv1).append("' and ")
                                            .append(colName).append("<='").append(cv2).append("' and ");
                                } else if ("von".equalsIgnoreCase(skf.getOp1())) {
                                    fiWhere.append(colName).append(">='").append(cv1).append("' and ");
                                } else if ("bis".equalsIgnoreCase(skf.getOp1())) {
                                    fiWhere.append(colName).append("<='").append(cv1).append("' and ");
                                } else if ("=".equalsIgnoreCase(skf.getOp1())) {
                                    // Schalter fields compare exactly. For other types, "="
                                    // becomes a LIKE: a value without % matches as a substring,
                                    // while a value with % gets one more % appended. For example
                                    // "A%B" becomes like 'A%B%'.
                                    if (ff.getFreifeldDef().getDatatyp().equals("Schalter")) {
                                        // Schalter
                                        fiWhere.append(colName).append("='").append(cv1).append("' and ");
                                    }
                                    else {
                                        if (cv1.indexOf("%") == -1)
                                            fiWhere
                                                    .append(colName).append(" like '%").append(cv1).append("%' and ");
                                        else
                                            fiWhere
                                                    .append(colName).append(" like '").append(cv1).append("%' and ");
                                    }
                                }
                            }
                        }
                    }
                    if (fiWhere.length() > 0) {
                        select.append(" and ").append(fiWhere.substring(0, fiWhere.length() - 4));
                    }
                }
                // Datumsselektion je nach Listenart
                if (datumVon != null || datumBis != null) {
                    // BESTAND means the item existed during the period: it was acquired on or
                    // before the end, and its datumAbgang is blank, null or after the start. For
                    // "=" both dates are the same day. For "von" only the disposal part applies,
                    // and for "bis" only the acquisition part.
                    if (suchkriterium.getListart() == ListArt.BESTAND) {
                        if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                            select.append(" and i.datumZugang<='")
                                    .append(datumBis)
                                    .append("' and (i.datumAbgang='' or i.datumAbgang=' ' or i.datumAbgang is null or i.datumAbgang>'")
                                    .append(datumVon)
                                    .append("')");
                        } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumZugang<='")
                                    .append(datumVon)
                                    .append("' and (i.datumAbgang='' or i.datumAbgang=' ' or i.datumAbgang is null or i.datumAbgang>'")
                                    .append(datumVon)
                                    .append("')");
                        } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and (i.datumAbgang='' or i.datumAbgang=' ' or i.datumAbgang is null or i.datumAbgang>'")
                                    .append(datumVon)
                                    .append("')");
                        } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumZugang<='")
                                    .append(datumVon)
                                    .append("'");
                        }
                    } else if (suchkriterium.getListart() == ListArt.ZUGANG) {
                        if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                            select.append(" and i.datumZugang>='")
                                    .append(datumVon)
                                    .append("' and i.datumZugang<='")
                                    .append(datumBis)
                                    .append("'");
                        } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumZugang='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumZugang>='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumZugang<='")
                                    .append(datumVon)
                                    .append("'");
                        }
                    } else if (suchkriterium.getListart() == ListArt.ABGANG) {
                        if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                            select.append(" and i.datumAbgang>='")
                                    .append(datumVon)
                                    .append("' and i.datumAbgang<='")
                                    .append(datumBis)
                                    .append("'");
                        } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumAbgang='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumAbgang>='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumAbgang<='")
                                    .append(datumVon)
                                    .append("'");
                        }
                    } else if (suchkriterium.getListart() == ListArt.ERFASST) {
                        if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                            select.append(" and i.datumerfassung>='")
                                    .append(datumVon)
                                    .append("' and i.datumerfassung<='")
                                    .append(datumBis)
                                    .append("'");
                        } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumerfassung='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumerfassung>='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumerfassung<='")
                                    .append(datumVon)
                                    .append("'");
                        }
                    } else if (suchkriterium.getListart() == ListArt.LETZTEINV) {
                        if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                            select.append(" and i.datumletzteinvent>='")
                                    .append(datumVon)
                                    .append("' and i.datumletzteinvent<='")
                                    .append(datumBis)
                                    .append("'");
                        } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumletzteinvent='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumletzteinvent>='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumletzteinvent<='")
                                    .append(datumVon)
                                    .append("'");
                        }
                    } else if (suchkriterium.getListart() == ListArt.LETZTESTAT) {
                        if ("bis".equals(suchkriterium.getKennzdatumbis())) {
                            select.append(" and i.datumstatusaenderung>='")
                                    .append(datumVon)
                                    .append("' and i.datumstatusaenderung<='")
                                    .append(datumBis)
                                    .append("'");
                        } else if ("=".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumstatusaenderung='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("von".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumstatusaenderung>='")
                                    .append(datumVon)
                                    .append("'");
                        } else if ("bis".equals(suchkriterium.getKennzdatumvon())) {
                            select.append(" and i.datumstatusaenderung<='")
                                    .append(datumVon)
                                    .append("'");
                        }
                    }
                }
                // Status.NICHTS keeps rows without a kzAbgang (blank or null). A, U and L each
                // require that exact code, and a null or any other status adds no condition.
                if (suchkriterium.getStatus() == Status.NICHTS) {
                    select.append(" and (i.kzAbgang=' ' or kzAbgang is null)");
                } else if (suchkriterium.getStatus() == Status.A) {
                    select.append(" and i.kzAbgang='A'");
                } else if (suchkriterium.getStatus() == Status.U) {
                    select.append(" and i.kzAbgang='U'");
                } else if (suchkriterium.getStatus() == Status.L) {
                    select.append(" and i.kzAbgang='L'");
                }
                // Anlagenbuchhaltung
                if (suchkriterium.getSuchart() == SuchArt.A) {
                    if (suchkriterium.getZuordnung() == Zuordnung.N) {
                        select.append(" and noaanlbu='X'");
                    } else {
                        select.append(" and noaanlbu<>'X'");
                        if (suchkriterium.getZuordnung() == Zuordnung.O) {
                            select.append(" and (aapplid = '' or aapplid = ' ' or aapplid is null)");
                        } else if (suchkriterium.getZuordnung() == Zuordnung.A) {
                            select.append(" and aapplid <> '").append(this.getApplId(user, buckrParams)).append("' and aapplid <> '' and aapplid <> ' ' and not aapplid is null");
                        } else {
                            select.append(" and aapplid = '").append(this.getApplId(user, buckrParams)).append("'");
                            if (suchkriterium.getZuordnung() == Zuordnung.X) {
                                select.append(" and (iskoppelnummer='' or iskoppelnummer=' ' or iskoppelnummer is null) and anlkey<>'' and anlkey<>' ' and not anlkey is null");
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
                // Keeps only numbers on the user's Stapel for this mandant. For a specific buckr,
                // entries stored under haushalt "0000" also count. modus must equal the suchart
                // name, and for SuchArt.A zuordnung must match too. Each piece ends in " and", so
                // the delete of three characters always removes a trailing "and" before the
                // bracket is closed.
                if (suchkriterium.isStapel()) {
                    select.append(" and i.nummer in (select nummer from stapel s where ");
                    this.appendToWhere(select, "s.mandant", buckr.getMandant(), "and", true);
                    if (!buckr.getBuckr().equals("0000")) {
                        select.append(" (s.haushalt='0000' or s.haushalt='")
                                .append(escapeQuotes(buckr.getBuckr()))
                                .append("') and");
                    }
                    this.appendToWhere(select, "s.userid", user.getUserid(), "and", true);
                    if (suchkriterium.getSuchart() == null) {
                        suchkriterium.setSuchart(SuchArt.I);
                    }
                    select.append(" trim(s.modus)='")
                            .append(suchkriterium.getSuchart().name())
                            .append("' and");
                    if (suchkriterium.getSuchart() == SuchArt.A && suchkriterium.getZuordnung() != null) {
                        select.append(" trim(s.zuordnung)='")
                                .append(suchkriterium.getZuordnung().name())
                                .append("' and");
                    }
                    select.delete(select.length() - 3, select.length());
                    select.append(")");
                }
                if (suchkriterium.getApplid() != null && !suchkriterium.getApplid().isBlank()) {
                    select.append(" and i.aapplid='")
                            .append(escapeQuotes(suchkriterium.getApplid()))
                            .append("'");
                }
                if (suchkriterium.getAnlkey() != null && !suchkriterium.getAnlkey().isBlank()) {
                    select.append(" and i.anlkey='")
                            .append(escapeQuotes(suchkriterium.getAnlkey()))
                            .append("'");
                }
            }
        }
        else
            throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung für Buchungskreis " + buckr.getMandant() + "/" + buckr.getBuckr());
        return select;
    }

    /**
     * Appends one condition and returns the same builder. A blank String is turned into null, so
     * neither a condition nor the operator is added. exact gives name='v'. Otherwise a value
     * without % becomes like '%v%' and a value with % is used as the pattern; quotes are doubled
     * in every String case. For example ("i.nummer", "12", "and", false) gives " i.nummer like
     * '%12%' and". Enums compare exactly against toString, and a null operator leaves the
     * condition unterminated, as inside the bracketed bezeichnung/beschreibung pair.
     */
    private StringBuilder appendToWhere(StringBuilder sb, String name, Object value, String op, boolean exact) {
        if (value instanceof String) {
            if (((String) value).trim().length() == 0) {
                value = null;
            } else if (exact) {
                sb.append(" ").append(name).append("='").append(((String) value).replace("'", "''")).append("'");
            } else if (((String) value).indexOf("%") == -1) {
                sb.append(" ").append(name).append(" like '%").append(((String) value).replace("'", "''")).append("%'");
            } else {
                sb.append(" ").append(name).append(" like '").append(((String) value).replace("'", "''")).append("'");
            }
        } else if (value instanceof Enum) {
            sb.append(" ").append(name).append("='").append(value.toString()).append("'");
        }
        if (value != null && op != null) {
            sb.append(" ").append(op);
        }
        return sb;
    }

    /**
     * Doubles single quotes so a value can sit inside a SQL string literal; null is passed through
     * unchanged.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the applid of the buckr's dialog tableau. It falls back to a single space when the
     * buckr has no dialogtab or no tableau is found, so the SuchArt.A conditions still get a
     * literal to compare.
     */
    private String getApplId(User user, Buchungskreis buckrParams) throws ServiceException {
        String result = " ";
        String dialogTab = buckrParams.getDialogtab();
        if (!Optional.ofNullable(dialogTab).orElse("").isEmpty()) {
            AnlTab anltab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckrParams);
            if (anltab != null) {
                result = anltab.getApplid();
            }
        }
        return result;
    }
    
    /**
     * Writes one inventory record: it checks a changed anlkey against the asset accounting, sends
     * the record with INVPUT, and unless check is set re-reads it from the database. It then
     * applies bewegung changes (and reorganises the record if any were passed), reports a
     * disposal, and stores or removes the photo. With check set, only the INVPUT CHCK exchange
     * happens and the pojo merged from its response is returned. A ServiceException passes through
     * unchanged; any other exception is logged through B2Protocol and wrapped.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "INVENTAR", allEntries = true)
    public Inventar saveInventar(User user, Inventar inventar, List<BewColValue> beweg, byte[] foto, boolean check) throws ServiceException {
        Buchungskreis buckr = getBuckr(user, inventar);
        try {
            // Anlagennummer-Prüfung
            Inventar oldInv = null;
            // The anlkey is only checked when the record is linked (noaanlbu not set, with applid
            // and anlkey) and the buckr has a dialogtab. oldInv is loaded only inside this block,
            // so for every other record oldInv stays null and the disposal report further down
            // runs on every non-check save.
            if (!Optional.ofNullable(inventar.getNoaanlbu()).orElse(false) &&
                    !Optional.ofNullable(inventar.getApplid()).orElse("").isBlank() &&
                    !Optional.ofNullable(inventar.getAnlkey()).orElse("").isBlank() &&
                    !Optional.ofNullable(buckr.getDialogtab()).orElse("").isBlank()) {
                String oldAnlKey = "";
                if (inventar.getId() != null) {
                    oldInv = getInventarById(user, inventar.getId());
                    if (oldInv != null) {
                        oldAnlKey = oldInv.getAnlkey();
                    }
                }
                if (!Optional.ofNullable(inventar.getAnlkey()).orElse("").equals(oldAnlKey)) {
                    AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
                    if (anlTab.getApplid().equals(inventar.getApplid())) {
                        // The new anlkey is split into the tableau's primary-key fields in
                        // definition order, each taking up to its field length. For example,
                        // lengths 4 and 6 turn "1000123456" into {first:"1000", second:"123456"}.
                        // A shorter key leaves the later fields partial or empty. getAnlage is
                        // then called with this map; its return value is not used.
                        List<AnlTabFeldDef> atfdPKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X']", false);
                        Map<String, Object> pkMap = new LinkedHashMap<>();
                        String anlkey = inventar.getAnlkey();
                        for(AnlTabFeldDef atfd : atfdPKeyList) {
                            int atfKeyLen = Math.min(anlkey.length(), atfd.getLen().intValue());
                            pkMap.put(atfd.getFieldname(), anlkey.substring(0, atfKeyLen));
                            anlkey = anlkey.substring(atfKeyLen);
                        }
                        serviceProvider.getAnlagenService().getAnlage(user, buckr, pkMap);
                    }
                }
            }
            // A non-null photo sets withfoto: an empty array marks the photo for removal and a
            // non-empty one marks it for storing. A null photo leaves withfoto and the stored
            // photo untouched.
            if (foto != null) {
                inventar.setWithfoto(foto.length > 0);
            }
            // The pojo becomes a DtaInv whose pKey and data fill row 0 of the put request. The
            // response group is reused to merge back whatever the server returns.
            DtaInv dtaInv = PojoConverter.convertToDataGroup(inventar, DtaInv.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
            req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
            req.getDataZeile(0).copyFrom(dtaInv.data);
            Properties properties = new Properties();
            properties.setProperty("Connection", "Http");
            properties.setProperty("server.address", "???");
            B2Connection con = new B2Connection(properties, "Kai", "02.03");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            if (client instanceof RmiDispatcher) {
                ((RmiDispatcher) client).setService(serviceProvider.getIpLen10Service());
            }
            try {
                // The opcode is CHCK for a check-only run, IWRT when the record has no id yet and
                // IUPD otherwise. A non-zero return code raises the connection's message as a
                // ServiceException, and the connection is closed in every case.
                int rc = con.anfragen3("INVPUT", check ? "CHCK" : inventar.getId() == null ? "IWRT" : "IUPD", req, resp);
                if (rc != 0) {
                    throw new ServiceException(con.getMessage());
                }
                inventar = PojoConverter.convertToPojo(resp.data, inventar);
            } finally {
                con.close();
            }
            if (!check) {
                // Inventar neu aus der Datenbank lesen
                inventar = getInventar(user, buckr, inventar.getNummer());
                // Each BewColValue is one value of a Bewegung identified by rubrik and lfdnr. An
                // lfdnr of Const.BASE_TEMPID or more is a placeholder that gets a real number
                // here. lfdnrMap remembers placeholder to real number, so later values sharing the
                // placeholder land on the same new Bewegung. Duplicate detection through
                // bewegungList.contains relies on Bewegung.equals.
                if (beweg != null) {
                    List<Bewegung> bewegungList = new ArrayList<>();
                    Map<Long, Long> lfdnrMap = new HashMap<>();
                    for (BewColValue bcv: beweg) {
                        bcv.setMandant(inventar.getMandant());
                        bcv.setBuckr(inventar.getBuckr());
                        bcv.setNummer(inventar.getNummer());
                        if (bcv.getLfdnr() != null && bcv.getLfdnr() >= Const.BASE_TEMPID) {
                            // bereits vergebene lfdnr zur temporären Id verwenden, falls vorhanden
                            bcv.setLfdnr(lfdnrMap.getOrDefault(bcv.getLfdnr(), bcv.getLfdnr()));
                        }
                        Bewegung bewegung = new Bewegung();
                        bewegung.setMandant(bcv.getMandant());
                        bewegung.setBuckr(bcv.getBuckr());
                        bewegung.setNummer(bcv.getNummer());
                        bewegung.setRubrik(bcv.getRubrik());
                        bewegung.setLfdnr(bcv.getLfdnr());
                        // A value without a name is a deletion marker. For a real lfdnr, the
                        // Bewegung and all its values are deleted. For a placeholder nothing is
                        // stored. In either case the marker is excluded from the batch insert
                        // below.
                        if (bcv.getName() == null) {
                            if (bcv.getLfdnr() != null && bcv.getLfdnr() < Const.BASE_TEMPID) {
                                // löschen einer bestehenden Bewegung
                                SQLHelper.deleteSearchKey(getSql(), bewegung, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
                                SQLHelper.deleteSearchKey(getSql(), bcv, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
                            }
                            continue;
                        }
                        // For an existing lfdnr, the first value seen deletes all stored values of
                        // that Bewegung, and the batch insert then writes the new set, so the
                        // values are replaced rather than merged. For a placeholder, the next
                        // lfdnr is max+1 (an empty table yields getLong 0, hence 1). For example,
                        // with max 4 and placeholder T, the Bewegung is inserted as 5 and T maps
                        // to 5. Because the list holds the same object whose lfdnr was just set, a
                        // second value for T is recognised and skipped.
                        if (!bewegungList.contains(bewegung)) {
                            // erster Wert dieser Bewegung: bei temporärer Id eine neue Bewegung erzeugen
                            bewegungList.add(bewegung);
                            if (bcv.getLfdnr() != null && bcv.getLfdnr() < Const.BASE_TEMPID) {
                                // Werte einer bestehenden Bewegung werden ersetzt
                                SQLHelper.deleteSearchKey(getSql(), bcv, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
                                continue;
                            }
                            ResultSet rs = getSql().executeQuery("select max(lfdnr) from bewegungen where mandant=? and haushalt=? and nummer=? and rubrik=? ",
                                    new Object[]{bewegung.getMandant(), bewegung.getBuckr(), bewegung.getNummer(), bewegung.getRubrik()});
                            try {
                                if (rs.next()) {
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
                    // Every named value is inserted in one batch. A non-null result from
                    // batchInsert is treated as failure. The record is then reorganised through
                    // INVGET so values derived on the server reflect the new bewegungen.
                    List<BewColValue> result = SQLHelper.batchInsert(getSql(), beweg.stream().filter(v -> v.getName() != null).toList());
                    if (result != null) {
                        throw new ServiceException("Bewegungen konnten nicht gespeichert werden.");
                    }
                    inventar = reorgInventar(user, inventar);
                }
                // Verschrottung an die Anlagenbuchhaltung melden, wenn sich der Abgangsstatus geändert hat
                if (oldInv == null || !Optional.ofNullable(inventar.getKzabgang()).orElse("").trim().equals(oldInv.getKzabgang()) && !"A".equals(oldInv.getKzabgang()) && !"L".equals(oldInv.getKzabgang())) {
                    serviceProvider.getAnlagenService().verschrottung(user, buckr, inventar);
                }
                if (foto != null) {
                    // The supplier passed to shrinkFoto returns false for its first 101 calls and
                    // true from the 102nd call on. The photo row is inserted when none exists for
                    // mandant/buckr/nummer and updated otherwise. Either way exactly one affected
                    // row is required, and a history entry records the change.
                    if (Boolean.TRUE.equals(inventar.getWithfoto())) {
                        int[] counter = new int[1];
                        try {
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
                            if (SQLHelper.insert(getSql(), inventarFoto) != 1) {
                                throw new DatabaseException("Einfügen des Fotos fehlgeschlagen.");
                            } else {
                                writeFotoHistorie(user, inventarFoto, "Foto wurde eingefügt.");
                            }
                        } else {
                            if (SQLHelper.updateSearchKey(getSql(), inventarFoto, "SKEY_MANDANT_BUCKR_NUMMER") != 1) {
                                throw new DatabaseException("Änderung des Fotos fehlgeschlagen.");
                            } else {
                                writeFotoHistorie(user, inventarFoto, "Foto wurde geändert.");
                            }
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
    
    /**
     * Sends only the primary key with INVGET/IRFR and merges the server's response into the given
     * pojo, which is also returned. saveInventar calls this after storing bewegungen. Error
     * messages are prefixed with the record's nummer so batch callers can tell records apart.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "INVENTAR", allEntries = true)
    public Inventar reorgInventar(User user, Inventar inventar) throws ServiceException {
        try {
            DtaInv dtaInv = PojoConverter.convertToDataGroup(inventar, DtaInv.class);
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
            req.pKey.copyFrom(dtaInv.pKey);
            Properties properties = new Properties();
            properties.setProperty("Connection", "Http");
            properties.setProperty("server.address", "???");
            B2Connection con = new B2Connection(properties, "Kai", "02.03");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            if (client instanceof RmiDispatcher) {
                ((RmiDispatcher) client).setService(serviceProvider.getIpLen10Service());
            }
            try {
                int rc = con.anfragen3("INVGET", "IRFR", req, resp);
                if (rc != 0) {
                    throw new ServiceException(inventar.getNummer() + ": " + con.getMessage());
                }
                inventar = PojoConverter.convertToPojo(resp.data, inventar);
            } finally {
                con.close();
            }
            return inventar;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Local data goes first: the photo (with a history entry) and every Stapel entry with this
     * mandant and nummer, for all users and buckr. Then the record itself is removed with
     * INVPUT/IDEL, which sends no response group; a non-zero return code becomes a
     * ServiceException.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "INVENTAR", allEntries = true)
    public void deleteInventar(User user, Inventar inventar) throws ServiceException {
        Buchungskreis buckr = getBuckr(user, inventar);
        deleteFoto(user, inventar);
        List<String> invnumList = new ArrayList<>();
        invnumList.add(inventar.getNummer());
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
            B2Connection con = new B2Connection(properties, "Kai", "02.03");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            if (client instanceof RmiDispatcher) {
                ((RmiDispatcher) client).setService(serviceProvider.getIpLen10Service());
            }
            try {
                int rc = con.anfragen3("INVPUT", "IDEL", req, null);
                if (rc != 0) {
                    throw new ServiceException(con.getMessage());
                }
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
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER");
    }

    /**
     * Deletes the photo row by mandant, buckr and nummer. It returns true and writes a history
     * entry only when at least one row was removed, so calling it for a record without a photo
     * leaves no trace.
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
     * Writes one historie row stamped with Methods.getCurrentDateTime() and the acting user. Any
     * insert count other than 1 raises a DatabaseException, which fails the photo operation that
     * triggered it.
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

    /**
     * Lists the Muster records of a buckr. SuchArt.M makes buildSelectString skip the permission
     * filter and keep only numbers inside the template range. The list is sorted by nummer with no
     * token, cached under MUSTER and evicted by saveMuster and deleteMuster.
     */
    @Override
    @Cacheable(cacheNames = "MUSTER")
    @WebCacheMethod
    public List<Inventar> getMusterList(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        Suchkriterium suchkriterium = new Suchkriterium();
        suchkriterium.setSuchart(SuchArt.M);
        List<String> order = new ArrayList<>();
        order.add("nummer");
        return getInventare(user, buckr, suchkriterium, order, null, -1);
    }

    /**
     * Evicts MUSTER on top of the INVENTAR eviction done by saveInventar, which receives no
     * bewegungen and check false.
     */
    @Override
    @CacheEvict(cacheNames = "MUSTER", allEntries = true)
    @Transactional
    public Inventar saveMuster(User user, @WebCacheParam Inventar inventar, byte[] foto) throws ServiceException {
        return saveInventar(user, inventar, null, foto, false);
    }

    @Override
    @CacheEvict(cacheNames = "MUSTER", allEntries = true)
    @Transactional
    public void deleteMuster(User user, @WebCacheParam Inventar inventar) throws ServiceException {
        deleteInventar(user, inventar);
    }

    /**
     * Applies one set of changes to many records in two passes over the same ids. The ISTS pass
     * runs first. If any record comes back with a non-empty historycomment (not found, bezeichnung
     * differing from its Muster, or a server message), those ISTS results are returned and ISUP
     * never runs. Otherwise the list is cleared and ISUP repeats the work. One connection serves
     * all requests and is closed at the end.
     */
    @Override
    @Transactional
    public List<Inventar> sammelAenderung(User user, Buchungskreis buckr, SammelAenderung sammelAenderung, List<Long> invnumList) throws ServiceException {
        try {
            // Each id follows one rule: null leaves the field unchanged, 0 uses a freshly created
            // pojo instead of a lookup, and any other value loads the referenced object whose code
            // is then copied into each record.
            Buchungskreis dstBuckr = sammelAenderung.getDstbuckrid() == null ? null :
                    sammelAenderung.getDstbuckrid() == 0L ? new Buchungskreis() : serviceProvider.getMandantenService().getBuchungskreisById(user, sammelAenderung.getDstbuckrid());
            Standort1 standort1 = sammelAenderung.getStandort1id() == null ? null :
                    sammelAenderung.getStandort1id() == 0L ? new Standort1() : serviceProvider.getStandortService().getStandort1ById(user, sammelAenderung.getStandort1id());
            Standort2 standort2 = sammelAenderung.getStandort2id() == null ? null :
                    sammelAenderung.getStandort2id() == 0L ? new Standort2() : serviceProvider.getStandortService().getStandort2ById(user, sammelAenderung.getStandort2id());
            Standort3 standort3 = sammelAenderung.getStandort3id() == null ? null :
                    sammelAenderung.getStandort3id() == 0L ? new Standort3() : serviceProvider.getStandortService().getStandort3ById(user, sammelAenderung.getStandort3id());
            HauptTyp haupttyp = sammelAenderung.getHaupttypid() == null ? null :
                    sammelAenderung.getHaupttypid() == 0L ? new HauptTyp() : serviceProvider.getTypService().getHaupttypById(user, sammelAenderung.getHaupttypid());
            UnterTyp untertyp = sammelAenderung.getUntertypid() == null ? null :
                    sammelAenderung.getUntertypid() == 0L ? new UnterTyp() : serviceProvider.getTypService().getUntertypById(user, sammelAenderung.getUntertypid());
            OrgEinheit orgeinheit = sammelAenderung.getOrgeinheitid() == null ? null :
                    sammelAenderung.getOrgeinheitid() == 0L ? new OrgEinheit() : serviceProvider.getOrgEinheitService().getOrgeinheitById(user, sammelAenderung.getOrgeinheitid());
            Bereich bereich = sammelAenderung.getBereichid() == null ? null :
                    sammelAenderung.getBereichid() == 0L ? new Bereich() : serviceProvider.getOrgEinheitService().getBereichById(user, sammelAenderung.getBereichid());
            Timestamp datumabgang = sammelAenderung.getDatumabgang();
            String status = sammelAenderung.getStatus();
            String grundabgang = sammelAenderung.getGrundabgang();
            Timestamp datumzugang = sammelAenderung.getDatumzugang();
            // Rubriken des Zielbuchungskreises lesen
            Map<String, DtaRubrik> rubriken = serviceProvider.getRubrikService().getAllRubriken(user, dstBuckr != null ? dstBuckr : buckr, true).stream()
                    .map(v -> (DtaRubrik) PojoConverter.convertToDataGroup(v, DtaRubrik.class))
                    .collect(Collectors.toMap(k -> k.pKey.rubrik.toString().trim(), v -> v, (k1, k2) -> k1, () -> new TreeMap<>()));
            Properties properties = new Properties();
            properties.setProperty("Connection", "Http");
            properties.setProperty("server.address", "???");
            B2Connection con = new B2Connection(properties, "Kai", "02.03");
            con.setUser(user.getUserid(), null);
            B2ConnectionClient client = con.getConnectionClient();
            if (client instanceof RmiDispatcher) {
                ((RmiDispatcher) client).setService(serviceProvider.getIpLen10Service());
            }
            try {
                FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user, buckr);
                List<Inventar> result = new ArrayList<>();
                for (String opCode : new String[]{"ISTS", "ISUP"}) {
                    for (Long invId: invnumList) {
                        Inventar oldInv = getInventarById(user, invId);
                        if (oldInv == null) {
                            oldInv = new Inventar();
                            oldInv.setId(invId);
                            oldInv.setHistorycomment("Inventar nicht gefunden.");
                            result.add(oldInv);
                            continue;
                        }
                        Inventar newInv = PojoHelper.createPojoClone(oldInv);
                        if (newInv.getInvmuster() != null && !newInv.getInvmuster().trim().isEmpty()) {
                            Inventar muster = getInventar(user, dstBuckr != null ? dstBuckr : buckr, newInv.getInvmuster());
                            if (muster != null && !newInv.getBez().trim().equals(muster.getBez().trim())) {
                                oldInv.setHistorycomment("Abweichende Bezeichnung zur Vorlage " + newInv.getInvmuster());
                                result.add(oldInv);
                                continue;
                            }
                        }
                        // With a target buckr, the record keeps buckr.getBuckr() and the target
                        // code travels in historycomment. That code is also written into the
                        // request's historyComment field below.
                        if (dstBuckr != null) {
                            newInv.setBuckr(buckr.getBuckr());
                            // Buchungskreisversetzungsmarkierung
                            newInv.setHistorycomment(dstBuckr.getBuckr());
                        }
                        if (standort1 != null) {
                            newInv.setStandort1(standort1.getStandort1());
                        }
                        if (standort2 != null) {
                            newInv.setStandort2(standort2.getStandort2());
                        }
                        if (standort3 != null) {
                            newInv.setStandort3(standort3.getStandort3());
                        }
                        if (haupttyp != null) {
                            newInv.setHaupttyp(haupttyp.getHaupttyp());
                        }
                        if (untertyp != null) {
                            newInv.setUntertyp(untertyp.getUntertyp());
                        }
                        if (orgeinheit != null) {
                            newInv.setOrgeinheit(orgeinheit.getOrgeinheit());
                        }
                        if (bereich != null) {
                            newInv.setBereich(bereich.getBereich());
                        }
                        if (datumabgang != null) {
                            newInv.setDatumabgang(datumabgang);
                        }
                        if (grundabgang != null) {
                            newInv.setGrundabgang(grundabgang);
                        }
                        if (datumzugang != null) {
                            newInv.setDatumzugang(datumzugang);
                        }
                        // A blank status clears grundabgang and datumabgang. Status "A" keeps a
                        // given datumabgang or stamps the current time. Any other status clears
                        // datumabgang, even one supplied in the change set.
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
                        // The free fields come from getFreifelder for the changed types, wrapped
                        // in FreeItem with null values turned into "" and keyed by name. A
                        // FreeItemException is rethrown unchecked inside the lambda and ends up
                        // wrapped as a ServiceException by the outer catch.
                        Map<String, FreeItem> mFi = getFreifelder(user, newInv).stream().map(v -> {
                            try {
                                FreeItem fi = new FreeItem(v);
                                fi.setStringValue(v.getStringValue() == null ? "" : v.getStringValue());
                                return fi;
                            } catch (FreeItemException e) {
                                throw new RuntimeException(e);
                            }
                        }).collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, () -> new TreeMap<>()));
                        // Formulas are recomputed against the converted, already changed record,
                        // because formelFunctions is bound to newInv2 before computeAllFormeln
                        // runs.
                        DtaInv newInv2 = PojoConverter.convertToDataGroup(newInv, DtaInv.class);
                        formelFunctions.setInv(newInv2);
                        FormelParser fp = new FormelParser();
                        fp.init(mFi, formelFunctions);
                        fp.computeAllFormeln(false);
                        // ungültige Auswahlwerte auf den ersten Wert des Wertevorrats setzen
                        for (FreeItem fi : mFi.values()) {
                            // For the Werte category only an empty value is examined: it is set to
                            // the first entry of the value list unless some entry trims to empty.
                            // For Werte2 any value is checked against a String[] list or the keys
                            // of a Map, and a value not found is replaced by the first entry or
                            // key.
                            if (fi.getKategorie().equals("Werte")) {
                                String value = fi.getStringValue().trim();
                                if (value.length() == 0) {
                                    boolean validValue = false;
                                    String[] w = (String[]) fi.getWerteVorrat(formelFunctions);
                                    for (int j = 0; j < w.length; j++) {
                                        if (value.equals(w[j].trim())) {
                                            validValue = true;
                                            break;
                                        }
                                    }
                                    if (!validValue && w.length > 0) {
                                        fi.setStringValue(w[0]);
                                    }
                                }
                            } else if (fi.getKategorie().equals("Werte2")) {
                                boolean validValue = false;
                                String value = fi.getStringValue().trim();
                                Object o2 = fi.getWerteVorrat(formelFunctions);
                                if (o2 instanceof String[] w) {
                                    for (int j = 0; j < w.length; j++) {
                                        if (value.equals(w[j].trim())) {
                                            validValue = true;
                                            break;
                                        }
                                    }
                                    if (!validValue && w.length > 0) {
                                        fi.setStringValue(w[0]);
                                    }
                                } else if (o2 instanceof Map<?, ?> m) {
                                    Iterator<?> it2 = m.keySet().iterator();
                                    while (it2.hasNext()) {
                                        String k = (String) it2.next();
                                        if (value.equals(k.trim())) {
                                            validValue = true;
                                            break;
                                        }
                                    }
                                    if (!validValue && m.size() > 0) {
                                        fi.setStringValue((String) m.keySet().iterator().next());
                                    }
                                }
                            }
                        }
                        // The XML built from the adjusted items replaces the freeItemsData content
                        // before the put request is built from newInv2.
                        newInv2.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(mFi, rubriken));
                        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
                        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
                        req.getPKeyZeile(0).copyFrom(newInv2.pKey);
                        req.getDataZeile(0).copyFrom(newInv2.data);
                        if (dstBuckr != null) {
                            ((DtaInvData) req.getDataZeile(0)).historyComment.fromExternalString(dstBuckr.getBuckr());
                        }
                        // The response is merged even when the return code is non-zero, and the
                        // connection's message is then kept as historycomment. Only a successful
                        // ISUP with a changed status, and an old status other than A or L, reports
                        // the disposal, using the target buckr when one is given.
                        int rc = con.anfragen3("INVPUT", opCode, req, resp);
                        newInv = PojoConverter.convertToPojo(resp.data, newInv);
                        if (rc == 0) {
                            if (opCode.equals("ISUP")
                                    && !Optional.ofNullable(newInv.getKzabgang()).orElse("").trim().equals(oldInv.getKzabgang())
                                    && !"A".equals(oldInv.getKzabgang()) && !"L".equals(oldInv.getKzabgang())) {
                                serviceProvider.getAnlagenService().verschrottung(user, dstBuckr != null ? dstBuckr : buckr, newInv);
                            }
                            newInv.setHistorycomment("");
                        } else {
                            newInv.setHistorycomment(con.getMessage());
                        }
                        result.add(newInv);
                    }
                    // After ISTS, the presence of any non-empty historycomment decides the
                    // outcome. When there is none, the list is emptied so that only ISUP results
                    // are returned.
                    if (opCode.equals("ISTS")) {
                        if (!result.stream().anyMatch(v -> !v.getHistorycomment().isEmpty())) {
                            result.clear();
                        } else {
                            return result;
                        }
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

    /**
     * Creates one record per number from a clone of the template with the id cleared, so
     * saveInventar uses IWRT. The same photo goes to every record. fremdSlList is read by the same
     * index, so it must be at least as long as invNumList; otherwise the index error is caught and
     * recorded like any other failure. Failures do not stop the loop. They are collected under
     * keys like "3: message" (1-based position) with the 0-based index as value and raised
     * together at the end.
     */
    @Override
    @Transactional
    public Integer sammelNeuanlage(User user, Buchungskreis buckr, List<String> invNumList, List<String> fremdSlList, Inventar template, byte[] foto) throws ServiceException {
        Map<String, Object> errors = new LinkedHashMap<>();
        for (int i = 0; i < invNumList.size(); i++) {
            try {
                Inventar clone = PojoHelper.createPojoClone(template);
                clone.setId(null);
                clone.setNummer(invNumList.get(i));
                clone.setFremdschluessel(fremdSlList.get(i));
                saveInventar(user, clone, null, foto, false);
            } catch (Throwable t) {
                errors.put(i + 1 + ": " + t.getMessage(), i);
            }
        }
        if (errors.size() > 0) {
            throw new ServiceException("Inventargüter konnten nicht angelegt werden.", errors);
        }
        return invNumList.size();
    }

    /**
     * Like the number-list variant, but each record comes from its own template and the photo at
     * the same index. fotoList must therefore be at least as long as templateList. Error messages
     * pass through B2Protocol.error before they are collected.
     */
    @Override
    @Transactional
    public Integer sammelNeuanlage(User user, Buchungskreis buckr, List<Inventar> templateList, List<byte[]> fotoList) throws ServiceException {
        Map<String, Object> errors = new LinkedHashMap<>();
        for (int i = 0; i < templateList.size(); i++) {
            try {
                Inventar clone = PojoHelper.createPojoClone(templateList.get(i));
                clone.setId(null);
                saveInventar(user, clone, null, fotoList.get(i), false);
            } catch (Throwable t) {
                Throwable t1 = B2Protocol.getInstance().error(t);
                errors.put(i + 1 + ": " + t1.getMessage(), i);
            }
        }
        if (errors.size() > 0) {
            throw new ServiceException("Inventargüter konnten nicht angelegt werden.", errors);
        }
        return templateList.size();
    }

    /**
     * Sets the asset-accounting link on each listed record and saves it through saveInventar.
     * noaanlbu true detaches completely. A null anlageMap keeps the record unlinked but sets or
     * clears applid. Otherwise applid is set, and for neu the anlkey is cleared, while without neu
     * it gets the key built from anlageMap. The return value is the last computed anlkey, or null
     * when none was built.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "INVENTAR", allEntries = true)
    public String setAnlbuZuo(User user, Mandant mandant, Boolean noaanlbu, String applid, Map<String, Object> anlageMap, Boolean neu, List<Long> invnumList) throws ServiceException {
        Buchungskreis buckr = null;
        List<AnlTabFeldDef> atfList = null;
        String anlkey = null;
        for(Long invId: invnumList) {
            Inventar inv = getInventarById(user, invId);
            if (noaanlbu) {
                B2Protocol.getInstance().severe("setAnlBuZuo (N): " + inv.getNummer() + " " + noaanlbu + " " + applid);
                inv.setNoaanlbu(true);
                inv.setApplid(null);
                inv.setAnlkey(null);
                inv.setIskoppelnummer(false);
                inv.setBatchnum(null);
            } else if (anlageMap == null) {
                inv.setNoaanlbu(false);
                inv.setAnlkey(null);
                inv.setIskoppelnummer(false);
                inv.setBatchnum(null);
                if (applid == null) {
                    B2Protocol.getInstance().severe("setAnlBuZuo (O): " + inv.getNummer() + " " + noaanlbu + " " + applid);
                    inv.setApplid(null);
                } else {
                    B2Protocol.getInstance().severe("setAnlBuZuo (?): " + inv.getNummer() + " " + noaanlbu + " " + applid);
                    inv.setApplid(applid);
                }
            } else {
                // The buckr parameters, the applid check and the anlkey are recomputed only when
                // the record's buckr differs from the previous record's. The comparison uses the
                // buckr code alone, and without an applid the anlkey keeps its previous value.
                if (buckr == null || !buckr.getBuckr().equals(inv.getBuckr())) {
                    buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inv.getMandant(), inv.getBuckr());
                    buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
                    if (applid != null) {
                        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
                        if (!applid.equals(anlTab.getApplid())) {
                            throw new ServiceException("Anlagentableau nicht kompatibel (anderer Text!!)");
                        }
                        atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
                        if (atfList != null) {
                            Map<String, AnlTabField> atfMap = null;
                            // Each primary-key and data field of the tableau is filled from
                            // anlageMap by field name; fields absent from the map keep their
                            // initial value. On duplicate field names the first definition wins.
                            atfMap = atfList.stream().collect(Collectors.toMap(k -> k.getFieldname(), v -> {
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
                            }, (k1, k2) -> k1, () -> new LinkedHashMap<>()));
                            anlkey = "";
                            // atfMap is a LinkedHashMap, so anlkey is built from the external strings
                            // of the primary-key fields in definition order.
                            for(AnlTabField atf: atfMap.values()) {
                                if (atf.isPKey()) {
                                    anlkey += atf.getDataItem().toExternalString();
                                }
                            }
                        }
                    }
                }
                if (neu) {
                    B2Protocol.getInstance().severe("setAnlBuZuo (NEU!): " + inv.getNummer() + " " + noaanlbu + " " + applid);
                    inv.setNoaanlbu(false);
                    inv.setApplid(applid);
                    inv.setAnlkey(null);
                    inv.setIskoppelnummer(false);
                    inv.setBatchnum(null);
                }
                else {
                    B2Protocol.getInstance().severe("setAnlBuZuo (ZUO!): " + inv.getNummer() + " " + noaanlbu + " " + applid);
                    inv.setNoaanlbu(false);
                    inv.setApplid(applid);
                    inv.setAnlkey(anlkey);
                    inv.setIskoppelnummer(false);
                    inv.setBatchnum(null);
                }
            }
            saveInventar(user, inv, null, null, false);
        }
        return anlkey;
    }

    /**
     * The field definitions come from the record's mandant, buckr, haupttyp and untertyp. When
     * freeitemsdata is present it is decompressed once, and each field's value is pulled from that
     * XML by name. Without data, the values stay as the definition service delivered them.
     */
    @Override
    public List<Freifeld> getFreifelder(User user, Inventar inventar) throws ServiceException {
        List<Freifeld> result = serviceProvider.getFreifeldDefService().getFreifeldList(user,
                inventar.getMandant(), inventar.getBuckr(), inventar.getHaupttyp(), inventar.getUntertyp(), null);
        if (!Optional.ofNullable(inventar.getFreeitemsdata()).orElse("").isEmpty()) {
            String ffd = B2Utils.decompress(inventar.getFreeitemsdata());
            result.forEach(ff -> ff.setStringValue(Freifeld.extractDataFromXmlString(ff.getName(), ffd)));
        }
        return result;
    }

    @Override
    public Bewegung getBewegungById(User user, Long id) throws ServiceException {
        return getPojoById(id, Bewegung.class);
    }

    @Override
    public BewColValue getBewColValueById(User user, Long id) throws ServiceException {
        return getPojoById(id, BewColValue.class);
    }

    /**
     * Pages one rubrik's bewegungen of a record, newest first by lfdnr desc. The four fixed
     * parameters are followed by the token parameters, matching the placeholder order of the fixed
     * WHERE and the appended token condition.
     */
    @Override
    public List<Bewegung> getBewegungen(User user, Inventar inventar, Rubrik rubrik, Bewegung token, int limit) throws ServiceException {
        List<String> order = new ArrayList<>();
        order.add("lfdnr desc");
        List<Object> parmList = new ArrayList<>();
        parmList.add(inventar.getMandant());
        parmList.add(inventar.getBuckr());
        parmList.add(inventar.getNummer());
        parmList.add(rubrik.getRubrik());
        parmList.addAll(SQLHelper.buildTokenParams(token, order));
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit)).append(SQLHelper.createSelectString(Bewegung.class));
        select.append("from bewegungen where mandant=? and haushalt=? and nummer=? and rubrik=?");
        if (token != null) {
            select.append(" and ").append(SQLHelper.buildTokenWhere(null, token, order));
        }
        select.append(getSql().getSelectSuffix(SQLHelper.getOrderString(order), limit));
        List<Bewegung> result = SQLHelper.selectAll(getSql(), select.toString(), parmList, Bewegung.class);
        return result;
    }

    /**
     * Returns the values of every Bewegung with an lfdnr from toBewegung's up to fromBewegung's,
     * both inclusive, newest first. With a newest-first page from getBewegungen, from is the first
     * element and to the last; for example 10 and 7 cover 7, 8, 9 and 10. Mandant, haushalt,
     * nummer and rubrik are taken from fromBewegung alone.
     */
    @Override
    public List<BewColValue> getBewegWerte(User user, Bewegung fromBewegung, Bewegung toBewegung) throws ServiceException {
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
        select.append(getSql().getSelectSuffix("lfdnr desc", -1));
        List<BewColValue> result = SQLHelper.selectAll(getSql(), select.toString(), parmList, BewColValue.class);
        return result;
    }

    @Override
    public Integer getBewegungCount(User user, Inventar inventar, Rubrik rubrik) throws ServiceException {
        Bewegung search = new Bewegung();
        search.setMandant(inventar.getMandant());
        search.setBuckr(inventar.getBuckr());
        search.setNummer(inventar.getNummer());
        search.setRubrik(rubrik.getRubrik());
        return SQLHelper.countSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK");
    }

    /**
     * Sums one decimal free field over all stored values of a rubrik for the record. A field that
     * is not found or not decimal yields zero. Each stored value is parsed back through the item's
     * compare form, and values that raise a NumberFormatException are skipped and logged at FINE.
     * A missing rubrik raises a ServiceException directly. The result is cached under INVENTAR,
     * which saves evict.
     */
    @Override
    @Cacheable(cacheNames = "INVENTAR")
    @WebCacheMethod
    public BigDecimal getBewegSum(User user, Inventar inv, String rubrik, String fiName) throws ServiceException {
        BigDecimal result = BigDecimal.ZERO;
        try {
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inv.getMandant(), inv.getBuckr());
            List<Rubrik> rubrikList = new ArrayList<>();
            Rubrik bewegRubrik = serviceProvider.getRubrikService().getRubrik(user, buckr, rubrik);
            if (bewegRubrik == null) {
                throw new ServiceException("Rubrik " + rubrik + " nicht vorhanden.");
            }
            rubrikList.add(bewegRubrik);
            List<Freifeld> ffList = serviceProvider.getFreifeldDefService().getFreifeldList(user, inv.getMandant(), inv.getBuckr(), inv.getHaupttyp(), inv.getUntertyp(), rubrikList);
            ffList = ffList.stream().filter(v -> v.getName().equals(fiName)).toList();
            if (!ffList.isEmpty()) {
                FreeItem fi = new FreeItem(ffList.get(0));
                if (fi.getDataItem() instanceof B2DataElementDecimalItem) {
                    B2DataElementDecimalItem item = (B2DataElementDecimalItem) fi.getDataItem();
                    ResultSet rs = getSql().executeQuery("select value from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?",
                            new Object[]{inv.getMandant(), inv.getBuckr(), rubrik, inv.getNummer(), fiName});
                    try {
                       while (rs.next()) {
                           String value = rs.getString(1);
                           item.fromCompareString(value);
                           try {
                               result = result.add(item.getContent());
                           } catch(NumberFormatException nfe) {
                               if (B2Protocol.getInstance().showLevel(Level.FINE)) {
                                   B2Protocol.getInstance().error(Level.FINE, nfe);
                               }
                           }
                       }
                    } finally {
                        getSql().close(rs);
                    }
                }
            }
            return result;
        } catch (SQLException | ParseException | FreeItemException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    @Cacheable(cacheNames = "INVENTAR")
    @WebCacheMethod
    public Integer getBewegCount(User user, Inventar inv, String rubrik, String fiName) throws ServiceException {
        Integer result = 0;
        try {
            ResultSet rs;
            // Without a field name the Bewegung rows of the rubrik are counted; with one, the
            // stored values of that field are counted.
            if (fiName == null) {
                rs = getSql().executeQuery("select count(*) from bewegungen where mandant=? and haushalt=? and rubrik=? and nummer=?",
                        new Object[]{inv.getMandant(), inv.getBuckr(), rubrik, inv.getNummer()});
            } else {
                rs = getSql().executeQuery("select count(*) from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?",
                        new Object[]{inv.getMandant(), inv.getBuckr(), rubrik, inv.getNummer(), fiName});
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

    /**
     * Pages history newest first by zeitstempel, which is compared as a string. The first page
     * uses eighteen nines as the exclusive upper bound, and later pages continue below the token's
     * timestamp.
     */
    @Override
    public List<Historie> getHistorie(User user, Inventar inventar, Historie token, int limit) throws ServiceException {
        List<Object> parmList = new ArrayList<>();
        parmList.add(inventar.getMandant());
        parmList.add(inventar.getBuckr());
        parmList.add(inventar.getNummer());
        parmList.add(token == null ? "999999999999999999" : token.getZeitstempel());
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit)).append(SQLHelper.createSelectString(Historie.class)).append("from historie ");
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

    /**
     * Lists the detail rows of one history entry, identified by its key and exact zeitstempel,
     * paged by lfdnr descending. Integer.MAX_VALUE is the exclusive bound for the first page.
     */
    @Override
    public List<Hisdetail> getHisdetail(User user, Historie historie, Hisdetail token, int limit) throws ServiceException {
        List<Object> parmList = new ArrayList<>();
        parmList.add(historie.getMandant());
        parmList.add(historie.getBuckr());
        parmList.add(historie.getNummer());
        parmList.add(historie.getZeitstempel());
        parmList.add(Integer.valueOf(token == null ? Integer.MAX_VALUE : token.getLfdnr().intValue()));
        StringBuilder select = new StringBuilder();
        select.append("select").append(getSql().getSelectPrefix(limit)).append(SQLHelper.createSelectString(Hisdetail.class)).append("from hisdetail ");
        select.append("where mandant=? and haushalt=? and nummer=? and zeitstempel=? and lfdnr<?").append(getSql().getSelectSuffix("lfdnr desc", limit));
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
    @Cacheable(cacheNames = "SUCHKRITERIEN")
    public Suchkriterium getSuchkriteriumById(User user, Long id) throws ServiceException {
        return getPojoById(id, Suchkriterium.class);
    }

    /**
     * Upserts a saved search by mandant, buckr, userid and name. The userid is always the
     * caller's, so one user cannot write another's entry. The clone isolates the stored object
     * from later changes by the caller. For SuchArt.M, fremdschluessel, location and organisation
     * criteria are cleared before storing. The returned clone carries the id of the existing row
     * or the newly inserted one.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "SUCHKRITERIEN", allEntries = true)
    public Suchkriterium saveSuchkriterium(User user, @WebCacheParam Suchkriterium suchkriterium) throws ServiceException {
        suchkriterium.setUserid(user.userid);
        validateSuchkriterium(suchkriterium, ValidateMode.INSERT);
        suchkriterium = PojoHelper.createPojoClone(suchkriterium);
        if (suchkriterium.getSuchart() == SuchArt.M) {
            // bei Musterlisten werden Standort- und Organisationsangaben gelöscht
            suchkriterium.setFremdschluessel(null);
            suchkriterium.setStandort1(null);
            suchkriterium.setStandort2(null);
            suchkriterium.setStandort3(null);
            suchkriterium.setOrgeinheit(null);
            suchkriterium.setBereich(null);
        }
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
        // The userid is overwritten as on save, so only the caller's own entry of that name can be
        // deleted. The result is true only when exactly one row was removed.
        suchkriterium.setUserid(user.userid);
        validateSuchkriterium(suchkriterium, ValidateMode.DELETE);
        return SQLHelper.deleteSearchKey(getSql(), suchkriterium, "SKEY_MANDANT_BUCKR_USERID_NAME") == 1;
    }

    /**
     * Checks mandant, buckr, userid and name in that order. The first null or empty one raises a
     * ServiceValidationException naming that field. The mode argument does not change the checks.
     */
    private void validateSuchkriterium(Suchkriterium sk, ValidateMode mode) throws ServiceException {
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
        // Loads all Stapel entries for the buckr through getAllPojos and keeps those of the
        // calling user.
        return getAllPojos(buckr, Stapel.class, true).stream().filter(v -> v.getUserid().equals(user.getUserid())).toList();
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "STAPEL", allEntries = true)
    public Boolean deleteStapel(User user, Buchungskreis buckr) throws ServiceException {
        Stapel search = new Stapel();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setUserid(user.getUserid());
        search.setSuchart(SuchArt.I);
        String searchKey;
        // For buckr "0000" the search key leaves the buckr out, so the user's SuchArt.I entries
        // are removed for every buckr of the mandant. Otherwise only this buckr's entries are
        // removed.
        if (buckr.getBuckr().equals("0000")) {
            searchKey = "SKEY_MANDANT_USERID_SUCHART";
        } else {
            searchKey = "SKEY_MANDANT_BUCKR_USERID_SUCHART";
        }
        return SQLHelper.deleteSearchKey(getSql(), search, searchKey) > 0;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "STAPEL", allEntries = true)
    public Integer addToStapel(User user, Buchungskreis buckr, List<String> invnumList) throws ServiceException {
        // Removing the numbers first prevents duplicate entries. The count starts at minus the
        // removed rows and adds each insert, so the result is the net number of new entries. For
        // example, three numbers of which one was already stacked give -1 + 3 = 2.
        int count = -removeFromStapel(user, buckr, invnumList).intValue();
        for (String invnum: invnumList) {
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
    public Integer removeFromStapel(User user, Buchungskreis buckr, List<String> invnumList) throws ServiceException {
        // The search key has no buckr, so an entry is removed from the user's SuchArt.I Stapel of
        // the mandant whichever buckr it was stacked under. The return value is the total of
        // deleted rows.
        String searchKey = "SKEY_MANDANT_USERID_SUCHART_NUMMER";
        int count = 0;
        for (String invnum: invnumList) {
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
}
