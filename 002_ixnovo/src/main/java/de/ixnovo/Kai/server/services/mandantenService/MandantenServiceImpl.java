/*
 * Manages mandants and their buchungskreise. Cached lookups are filtered by the calling user's
 * compact permissions. Inserts, updates and deletes check rights through the Berechtigungs service
 * and write journal entries. One mandant's data can be copied into a new mandant, and the code
 * keeps per-mandant lock (Sperre) rows plus one global info row. The static tables map lists the
 * per-mandant tables that the deletes walk, while copying names its tables one by one. Creating a
 * mandant also seeds a 0000 buchungskreis with default units, rubriken, label types and list
 * layouts, and every write evicts at least the MANDANTEN cache so that cached reads see the
 * change.
 */
package de.ixnovo.Kai.server.services.mandantenService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldExt;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBewColValue;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemErw;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFoto;
import de.ixnovo.Kai.data.DtaInvFotoTmp;
import de.ixnovo.Kai.data.DtaInvFremd;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaMandantData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaStapel;
import de.ixnovo.Kai.data.DtaSuchFelder;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.formatter.GenericPattern10;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Sperre;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.factories.BereichOhneOrg;
import de.ixnovo.Kai.print.factories.Etage;
import de.ixnovo.Kai.print.factories.Gebaeude;
import de.ixnovo.Kai.print.factories.HauptTyp;
import de.ixnovo.Kai.print.factories.InventarNrGesamt;
import de.ixnovo.Kai.print.factories.InventarSeite;
import de.ixnovo.Kai.print.factories.Organisation;
import de.ixnovo.Kai.print.factories.Raum;
import de.ixnovo.Kai.print.factories.UnterTyp;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.Journal;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = { "MANDANTEN" })
public class MandantenServiceImpl extends AbstractKaiServiceImpl implements MandantenService {
    // Holds the per-mandant tables and their key columns, kept in insertion order by the
    // LinkedHashMap. The first column is always mandant. Two-column entries add a buchungskreis
    // column, which is named haushalt in most tables and buckr in buchungskreise, permissions and
    // suchkriterien. deleteMandant deletes by the first column for every entry.
    // deleteBuchungskreis deletes only from two-column entries and binds the buckr code to the
    // second column. A new table with per-mandant data must be listed here to be removed along
    // with its mandant.
    private static Map<String,String[]> tables = new LinkedHashMap<>();
    static {
        tables.put("abibereich", new String[]{"mandant", "haushalt"});
        tables.put("abistamm", new String[]{"mandant", "haushalt"});
        tables.put("anltab", new String[]{"mandant", "haushalt"});
        tables.put("anltabfieldext", new String[]{"mandant", "haushalt"});
        tables.put("anltabfields", new String[]{"mandant", "haushalt"});
        // benutzer and permissions are listed here, but deleteMandant skips them in its loop and
        // deletes them separately, so the current user's rows can be kept.
        tables.put("benutzer", new String[]{"mandant"});
        tables.put("bereich", new String[]{"mandant", "haushalt"});
        tables.put("bewcolvalue", new String[]{"mandant", "haushalt"});
        tables.put("bewegungen", new String[]{"mandant", "haushalt"});
        tables.put("buchungskreise", new String[]{"mandant", "buckr"});
        tables.put("connections", new String[]{"mandant", "haushalt"});
        tables.put("ergebnisliste", new String[]{"mandant", "haushalt"});
        tables.put("etagen", new String[]{"mandant", "haushalt"});
        tables.put("etilay", new String[]{"mandant", "haushalt"});
        tables.put("etipos", new String[]{"mandant", "haushalt"});
        tables.put("etityp", new String[]{"mandant", "haushalt"});
        tables.put("freeitemsdef", new String[]{"mandant", "haushalt"});
        tables.put("freeitemsext", new String[]{"mandant", "haushalt"});
        tables.put("gangliste", new String[]{"mandant", "haushalt"});
        tables.put("gebaeude", new String[]{"mandant", "haushalt"});
        tables.put("haupttypen", new String[]{"mandant", "haushalt"});
        tables.put("hisdetail", new String[]{"mandant", "haushalt"});
        tables.put("historie", new String[]{"mandant", "haushalt"});
        tables.put("inventar", new String[]{"mandant", "haushalt"});
        tables.put("inventarfoto", new String[]{"mandant", "haushalt"});
        // Entries that have only the mandant column, like this one and sperre or suchfelder, are
        // left untouched by deleteBuchungskreis.
        tables.put("inventarfremd", new String[]{"mandant"});
        tables.put("inventartmp", new String[]{"mandant", "haushalt"});
        tables.put("inventarfototmp", new String[]{"mandant", "haushalt"});
        tables.put("journal", new String[]{"mandant", "haushalt"});
        tables.put("journaldetail", new String[]{"mandant", "haushalt"});
        tables.put("layoutdef", new String[]{"mandant", "haushalt"});
        tables.put("mandanten", new String[]{"mandant"});
        tables.put("meldeclientconfig", new String[]{"mandant"});
        tables.put("mengeneinheit", new String[]{"mandant", "haushalt"});
        tables.put("orgeinheit", new String[]{"mandant", "haushalt"});
        tables.put("permissions", new String[]{"mandant", "buckr"});
        tables.put("raeume", new String[]{"mandant", "haushalt"});
        tables.put("raumliste", new String[]{"mandant", "haushalt"});
        tables.put("rubrik", new String[]{"mandant", "haushalt"});
        tables.put("sperre", new String[]{"mandant"});
        tables.put("stapel", new String[]{"mandant", "haushalt"});
        tables.put("suchfelder", new String[]{"mandant"});
        tables.put("suchkriterien", new String[]{"mandant", "buckr"});
        tables.put("tabellen", new String[]{"mandant", "haushalt"});
        tables.put("untertypen", new String[]{"mandant", "haushalt"});
        tables.put("zaehlliste", new String[]{"mandant", "haushalt"});
    }

    // Looks up one mandant by id through SQLHelper.select, using a search pojo that holds only the
    // id. The user argument is never read and only becomes part of the cache key.
    @Override
    @Cacheable
    public Mandant getMandantById(User user, Long id) throws ServiceException {
        Mandant search = new Mandant();
        search.setId(id);
        return SQLHelper.select(getSql(), search);
    }

    // Same id lookup as getMandantById but for the buchungskreise table, and not cached.
    @Override
    public Buchungskreis getBuchungskreisById(User user, Long id) throws ServiceException {
        Buchungskreis search = new Buchungskreis();
        search.setId(id);
        return SQLHelper.select(getSql(), search);
    }

    @Override
    @Cacheable
    public Mandant getMandant(User user, String mandant) throws ServiceException {
        Mandant search = new Mandant();
        // Normalizes the code before the lookup: null becomes "", Methods.trimRight cuts trailing
        // characters and the rest is upper-cased. For example, "abc  " searches for "ABC". The
        // cache key uses the raw argument, so "abc" and "ABC" are cached as separate entries that
        // resolve to the same row.
        search.setMandant(Methods.trimRight(Optional.ofNullable(mandant).orElse("")).toUpperCase());
        return SQLHelper.selectSearchKey(getSql(), search, "mandant");
    }

    // Applies the same null/trim/upper-case normalization to both codes and finds the row by the
    // composite search key SKEY_MANDANT_BUCKR. getBuchungskreisParams uses this to fetch a
    // mandant's 0000 row.
    @Override
    @Cacheable
    public Buchungskreis getBuchungskreis(User user, String mandant, String buckr) throws ServiceException {
        Buchungskreis search = new Buchungskreis();
        search.setMandant(Methods.trimRight(Optional.ofNullable(mandant).orElse("")).toUpperCase());
        search.setBuckr(Methods.trimRight(Optional.ofNullable(buckr).orElse("")).toUpperCase());
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR");
    }

    // Returns every mandant row the user may see, judged by the user's compact mandant permissions
    // for the given mode. Permissions are mapped by "mandant|buckr". When two permissions have the
    // same key, the merge function keeps the later one.
    @Override
    @Cacheable
    public List<Mandant> getAllMandanten(User user, ManBuckrMode mode) throws ServiceException {
        List<Mandant> result = SQLHelper.selectAll(getSql(), Mandant.class);
        
        // mandanten ohne berechtigungen entfernen
        Map<String,Permission> permMap = getServiceProvider().getUserService()
            .getAllCompactMandantPermissions(user, user, mode).stream()
            .collect(Collectors.toMap(p -> p.getMandant() + "|" + p.getBuckr(), p -> p, (p1,p2) -> p2, TreeMap::new));
        // The key "|" arises only when both the mandant and the buckr of a permission are empty,
        // and that entry is treated as the global permission. It counts only when its five flags
        // p_online, p_offline, p_config, p_anl and p_admin sum above zero.
        Permission gp = permMap.get("|");
        boolean hasGlobal;
        if(gp != null) {
            hasGlobal = gp.getP_online() + gp.getP_offline() + gp.getP_config() + gp.getP_anl() + gp.getP_admin() > 0;
        } else {
            hasGlobal = false;
        }
        
        // A mandant with its own entry, keyed "CODE|" with an empty buckr, is kept only if that
        // entry's flags sum above zero, whatever the global entry says. A mandant without such an
        // entry is kept only if hasGlobal is true. Example: global flags all 0, mandant A has
        // p_online=1 and mandant B has no entry; A stays and B is removed.
        result.removeIf(m -> {
            Permission p = permMap.get(m.getMandant() + "|");
            return p == null ? !hasGlobal : p.getP_online() + p.getP_offline() + p.getP_config() + p.getP_anl() + p.getP_admin() == 0;
        });
        
        // hat der mandant überhaupt buchungskreise mit berechtigungen?
        if(mode == ManBuckrMode.SYNC) {
            // In SYNC mode a mandant is also dropped when none of its buchungskreise survive
            // getAllBuchungskreise for the same mode. That filter hides every 0000 row in SYNC
            // mode, so a mandant whose only permitted buchungskreis is 0000 disappears from the
            // result.
            Set<String> validBuckrSet = getServiceProvider().getMandantenService().getAllBuchungskreise(user, mode).stream()
                .map(Buchungskreis::getMandant).collect(Collectors.toSet());
            result.removeIf(m -> {
                return !validBuckrSet.contains(m.getMandant());
            });
        }
        return result;
    }
    
    // Returns the buchungskreise the user may see. Each row is looked up by "mandant|buckr" among
    // the compact buckr permissions. Unlike getAllMandanten, there is no global fallback: a row
    // without a matching entry, or whose five flags sum to zero, is removed.
    @Override
    @Cacheable
    public List<Buchungskreis> getAllBuchungskreise(User user, ManBuckrMode mode) throws ServiceException {
        List<Buchungskreis> result = SQLHelper.selectAll(getSql(), Buchungskreis.class);
        
        // buchungskreise ohne berechtigungen entfernen
        Map<String,Permission> permMap = getServiceProvider().getUserService()
            .getAllCompactBuckrPermissions(user, user, mode).stream()
            .collect(Collectors.toMap(p -> p.getMandant() + "|" + p.getBuckr(), p -> p, (p1,p2) -> p2, TreeMap::new));
        
        result.removeIf(b -> {
            // im SYNC-Modus buchungskreis 0000 ausblenden
            if(mode == ManBuckrMode.SYNC && b.getBuckr().equals("0000"))
                return true;
            // Example: an entry A|0001 with p_config=1 keeps A/0001, and A/0002 without an entry
            // is removed. In SYNC mode the check above has already dropped A/0000 before the
            // lookup.
            Permission p = permMap.get(b.getMandant() + "|" + b.getBuckr());
            return p == null ? true : p.getP_online() + p.getP_offline() + p.getP_config() + p.getP_anl() + p.getP_admin() == 0;
        });
        
        return result;
    }

    // Works like getAllBuchungskreise, except that each non-0000 row is replaced by
    // Methods.mergeBuckr with the 0000 row as first argument. The TreeMap orders rows by
    // "mandant|buckr" string order, so a mandant's 0000 row comes before its other codes when
    // those sort higher, for example A|0000 before A|0001.
    @Override
    @Cacheable
    public List<Buchungskreis> getAllBuchungskreiseWithParams(User user, ManBuckrMode mode) throws ServiceException {
        List<Buchungskreis> result = new ArrayList<>();
        
        // buchungskreise mit den parametern des buchungskreises 0000 zusammenführen
        Map<String,Buchungskreis> bkMap = SQLHelper.selectAll(getSql(), Buchungskreis.class).stream()
            .collect(Collectors.toMap(bk -> bk.getMandant() + "|" + bk.getBuckr(), bk -> bk, (bk1, bk2) -> bk2, TreeMap::new));
        // Holds the most recent 0000 row met in key order. Rows met before any 0000 row are added
        // without merging.
        Buchungskreis bk0000 = null;
        for(Buchungskreis bk: bkMap.values()) {
            if(bk.getBuckr().equals("0000")) {
                bk0000 = bk;
                result.add(bk);
            } else
                if(bk0000 != null)
                    result.add(Methods.mergeBuckr(bk0000,  bk));
                else
                    result.add(bk);
        }
        
        // buchungskreise ohne berechtigungen entfernen
        Map<String,Permission> permMap = getServiceProvider().getUserService()
            .getAllCompactBuckrPermissions(user, user, mode).stream()
            .collect(Collectors.toMap(p -> p.getMandant() + "|" + p.getBuckr(), p -> p, (p1,p2) -> p2, TreeMap::new));
        
        // Applies the same permission filter as getAllBuchungskreise, but to the merged rows. In
        // SYNC mode the 0000 rows are removed only after they have served as the merge base for
        // the others.
        result.removeIf(b -> {
            // im SYNC-Modus buchungskreis 0000 ausblenden
            if(mode == ManBuckrMode.SYNC && b.getBuckr().equals("0000"))
                return true;
            Permission p = permMap.get(b.getMandant() + "|" + b.getBuckr());
            return p == null ? true : p.getP_online() + p.getP_offline() + p.getP_config() + p.getP_anl() + p.getP_admin() == 0;
        });
        
        return result;
    }

    // Narrows getAllBuchungskreise's result to one mandant by exact comparison of the mandant
    // code, changing that returned list in place. The mandant argument must not be null, and its
    // code is compared without the trimming and upper-casing that getMandant applies.
    @Override
    @Cacheable
    public List<Buchungskreis> getAllBuchungskreisePerMandant(User user, Mandant mandant, ManBuckrMode mode) throws ServiceException {
        List<Buchungskreis> result = getAllBuchungskreise(user, mode); 
        result.removeIf(b -> !b.getMandant().equals(mandant.getMandant()));
        return result;
    }

    // Gives the effective parameters of one buchungskreis. Methods.mergeBuckr receives the
    // mandant's 0000 row first and the requested row second, both read through getBuchungskreis
    // and its normalization. Asking for 0000 itself passes the same row twice.
    @Override
    @Cacheable
    public Buchungskreis getBuchungskreisParams(User user, Buchungskreis buckr) throws ServiceException {
        return Methods.mergeBuckr(
            getBuchungskreis(user, buckr.getMandant(), "0000"), 
            getBuchungskreis(user, buckr.getMandant(), buckr.getBuckr()));
    }

    // Creates a mandant and its initial data in one transaction. The steps run in order: right
    // check, clone, default description, validation, insert of the mandant row, then seeding
    // through initBK0000. The @Journal annotation records the insert with DtaMandantPKey and
    // DtaMandantData, and the MANDANTEN and BENUTZER caches are cleared.
    @Override
    @Transactional
    @Journal(tac = "MANPUT", opc = "IWRT", keyClass = DtaMandantPKey.class, dataClass = DtaMandantData.class, msg = "'Mandant \"'+mandant+'\" hinzugefügt.'")
    @CacheEvict(cacheNames = { "MANDANTEN", "BENUTZER" }, allEntries = true)
    public Mandant insertMandant(User user, Mandant mandant) throws ServiceException {
        if(!getServiceProvider().getBerechtigungsService().darfMandantVerwalten(user, mandant)) {
            throw new ServiceValidationException("Keine Berechtigung zum Anlegen des Mandanten.");
        }

        // Everything below works on the object from PojoHelper.createPojoClone. That object is
        // what gets inserted and returned, so the empty-description default is applied to it.
        mandant = PojoHelper.createPojoClone(mandant);
        if(mandant.getBeschreibung() == null)
            mandant.setBeschreibung("");
        
        validateMandant(mandant, ValidateMode.INSERT);
        
        // The catch also covers initBK0000, so a duplicate-key error raised while seeding is
        // reported with the same "bereits vorhanden" message on field mandant. Any other
        // SQLRuntimeException is rethrown unchanged.
        try {
            SQLHelper.insert(getSql(), mandant);
            // insert initial buchungskreis + stammdaten
            initBK0000(user, mandant);
        } catch (SQLRuntimeException e) {
            if(getSql().isDuplicateKey(e)) {
                throw new ServiceValidationException("Mandant \"" + mandant.getMandant() + "\" bereits vorhanden.", "mandant");
            } else {
                throw e;
            }
        }
        return mandant;
    }

    // Updates a mandant row, found by search key mandant. The old row is read before cloning so
    // the journal entry gets both before and after images. It is logged directly with opc IUPD
    // rather than through @Journal, and only the default MANDANTEN cache is evicted.
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Mandant updateMandant(User user, Mandant mandant) throws ServiceException {
        if(!getServiceProvider().getBerechtigungsService().darfMandantVerwalten(user, mandant)) {
            throw new ServiceValidationException("Keine Berechtigung zum Ändern des Mandanten.");
        }

        Mandant oldMandant = SQLHelper.selectSearchKey(getSql(), mandant, "mandant");
        
        mandant = PojoHelper.createPojoClone(mandant);
        if(mandant.getBeschreibung() == null)
            mandant.setBeschreibung("");
        
        validateMandant(mandant, ValidateMode.UPDATE);
        
        // updateSearchKey returns the number of changed rows, and 0 means no row matched the code,
        // which is reported as a validation error on field mandant.
        if(SQLHelper.updateSearchKey(getSql(), mandant, "mandant") == 0) {
            throw new ServiceValidationException("Mandant \"" + mandant.getMandant() + "\" nicht gefunden.", "mandant");
        }

        getServiceProvider().getJournalService().log("MANPUT", "IUPD", mandant, null, user, oldMandant, mandant, 0, "Mandant \"" + mandant.getMandant() + "\" geändert.");
        
        return mandant;
    }

    // Deletes all data of a mandant in one transaction. validateMandant in DELETE mode only
    // requires the code. copyMandant also calls this method to remove a partly copied target.
    @Override
    @Transactional
    @Journal(tac = "MANPUT", opc = "IDEL", keyClass = DtaMandantPKey.class, dataClass = DtaMandantData.class, msg = "'Mandant \"'+mandant+'\" gelöscht.'")
    @CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN", "LIZENZ", "MANDANTEN" }, allEntries = true)
    public Mandant deleteMandant(User user, Mandant mandant, boolean preserveAdminPermissions) throws ServiceException {
        if (!getServiceProvider().getBerechtigungsService().darfMandantVerwalten(user, mandant)) {
            throw new ServiceValidationException("Keine Berechtigung zum Löschen des Mandanten.");
        }
        
        validateMandant(mandant, ValidateMode.DELETE);

        // alle daten löschen
        for(String tableName: tables.keySet()) {
            // Clears every table in the map by mandant, including the mandanten row itself.
            // benutzer and permissions are skipped here and handled below.
            if(!tableName.equalsIgnoreCase("benutzer") && !tableName.equalsIgnoreCase("permissions")) {
                SQLHelper.executeUpdate(getSql(), "delete from " + tableName + " where mandant=?", mandant.getMandant());
            }
        }
        
        // With preserveAdminPermissions, the benutzer and permissions rows whose userid equals the
        // current user's remain and all others of the mandant are removed; without it, every such
        // row goes.
        if(preserveAdminPermissions) {
            // alle benutzer und berechtigungen löschen (außer für current user)
            SQLHelper.executeUpdate(getSql(), "delete from benutzer where mandant=? and userid<>?", mandant.getMandant(), user.getUserid());
            SQLHelper.executeUpdate(getSql(), "delete from permissions where mandant=? and userid<>?", mandant.getMandant(), user.getUserid());
        } else {
            // alle benutzer und berechtigungen des mandanten löschen
            SQLHelper.executeUpdate(getSql(), "delete from benutzer where mandant=?", mandant.getMandant());
            SQLHelper.executeUpdate(getSql(), "delete from permissions where mandant=? ", mandant.getMandant());
            
        }
        
        return mandant;
    }

    // Inserts a buchungskreis after the general darfBuchungskreiseVerwalten check; there is no
    // per-mandant check. validateBuckr may change autoinvnum and invnummervorb on the clone, so
    // the returned object can differ from the argument. A duplicate mandant/buckr pair becomes a
    // validation error on both fields.
    @Override
    @Transactional
    @Journal(tac = "MANPUT", opc = "IWRT", keyClass = DtaMandantPKey.class, dataClass = DtaMandantData.class, msg = "'Buchungskreis \"'+buckr+'\" hinzugefügt.'")
    @CacheEvict(cacheNames = { "MANDANTEN", "BENUTZER" }, allEntries = true)
    public Buchungskreis insertBuchungskreis(User user, Buchungskreis buckr) throws ServiceException {
        if(!getServiceProvider().getBerechtigungsService().darfBuchungskreiseVerwalten(user)) {
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Buchungskreisen.");
        }

        buckr = PojoHelper.createPojoClone(buckr);
        validateBuckr(buckr, ValidateMode.INSERT);
        
        try {
            SQLHelper.insert(getSql(), buckr);
        } catch (SQLRuntimeException e) {
            if(getSql().isDuplicateKey(e)) {
                throw new ServiceValidationException("Buchungskreis \"" + buckr.getMandant() + "/" + buckr.getBuckr() + "\" bereits vorhanden.", "mandant", "buckr");
            } else {
                throw e;
            }
        }
        return buckr;
    }

    // Updates a buchungskreis by composite key. The old row is read with the caller's object
    // before cloning, for the journal's before image. validateBuckr normalizes autoinvnum on the
    // clone. A count of 0 changed rows is reported as not found. ANLAGENTABLEAU is evicted along
    // with MANDANTEN.
    @Override
    @Transactional
    @CacheEvict(cacheNames = { "MANDANTEN", "ANLAGENTABLEAU" }, allEntries = true)
    public Buchungskreis updateBuchungskreis(User user, Buchungskreis buckr) throws ServiceException {
        if(!getServiceProvider().getBerechtigungsService().darfBuchungskreiseVerwalten(user)) {
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Buchungskreisen.");
        }

        Buchungskreis oldBuckr = SQLHelper.selectSearchKey(getSql(), buckr, "SKEY_MANDANT_BUCKR");
        
        buckr = PojoHelper.createPojoClone(buckr);
        validateBuckr(buckr, ValidateMode.UPDATE);
        
        if(SQLHelper.updateSearchKey(getSql(), buckr, "SKEY_MANDANT_BUCKR") == 0) {
            throw new ServiceValidationException("Buchungskreis \"" + buckr.getMandant() + "/" + buckr.getBuckr() + "\" nicht gefunden.", "mandant", "buckr");
        }

        getServiceProvider().getJournalService().log("MANPUT", "IUPD", null, buckr, user, oldBuckr, buckr, 0, "Buchungskreis \"" + buckr.getBuckr() + "\" geändert.");
        
        return buckr;
    }

    // Deletes a buchungskreis and every row keyed to it. validateBuckr refuses 0000. Deletion is
    // also refused while inventory outside the template number range still exists; otherwise the
    // buchungskreise row and all two-column tables are cleared.
    @Override
    @Transactional
    @Journal(tac = "MANPUT", opc = "IDEL", keyClass = DtaMandantPKey.class, dataClass = DtaMandantData.class, msg = "'Buchungskreis \"'+buckr+'\" gelöscht.'")
    @CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN", "LIZENZ", "MANDANTEN", "ANLAGENTABLEAU" }, allEntries = true)
    public Buchungskreis deleteBuchungskreis(User user, Buchungskreis buckr) throws ServiceException {
        if(!getServiceProvider().getBerechtigungsService().darfBuchungskreiseVerwalten(user)) {
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Buchungskreisen.");
        }

        validateBuckr(buckr, ValidateMode.DELETE);

        // prüfen, ob noch inventargüter außerhalb des vorlagenbereichs existieren
        try {
            // Inventory whose nummer lies between templateRange[0] and templateRange[1], inclusive
            // in the database's comparison, does not block the delete. A count of 1 gives the
            // singular message, and 3 gives "existieren noch 3 Inventargüter". That
            // ServiceException is not a SQLException or ParseException, so it passes the outer
            // catch unchanged.
            String[] templateRange = Methods.getTemplateRange();
            ResultSet rs = getSql().executeQuery("select count(*) from inventar where mandant=? and haushalt=? and not (nummer>=? and nummer<=?)", 
                buckr.getMandant(), buckr.getBuckr(), templateRange[0], templateRange[1]);
            try {
                if(rs.next()) {
                    int count = rs.getInt(1);
                    if(count > 0)
                        throw new ServiceException("Für den Buchungskreis " + buckr.getBuckr() 
                            + (count == 1 ? " existiert" + " noch " + count + " Inventargut." : " existieren noch " + count + " Inventargüter."));
                }
            } finally {
                // The result set is closed even when the count check throws.
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new ServiceException(e, "buckr");
        }

        // alle daten löschen
        SQLHelper.deleteSearchKey(getSql(), buckr, "SKEY_MANDANT_BUCKR");
        // Example: the entry inventar with {mandant, haushalt} becomes "delete from inventar where
        // mandant=? and haushalt=?", bound to the mandant and buckr codes. Entries with one
        // column, such as sperre, are skipped, and the template-range inventory rows are deleted
        // here as well.
        for(Map.Entry<String,String[]> entry: tables.entrySet()) {
            String[] keyNames = entry.getValue();
            if(keyNames.length == 2) {
                SQLHelper.executeUpdate(getSql(), "delete from " + entry.getKey() + " where " + keyNames[0] + "=? and " + keyNames[1] + "=?", 
                    buckr.getMandant(), buckr.getBuckr());
            }
        }
        
        return buckr;
    }

    // The mandant code is required in every mode. bezeichnung is required only outside DELETE, so
    // a delete needs nothing but the code.
    private void validateMandant(Mandant mandant, ValidateMode mode) throws ServiceException {
        if(mandant.getMandant() == null || mandant.getMandant().isEmpty())
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        
        if(mode != ValidateMode.DELETE) {
            if(mandant.getBezeichnung() == null || mandant.getBezeichnung().isEmpty())
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
        }
    }

    // Checks the required fields and also changes the pojo in place. Callers pass their clone, so
    // the adjustments reach the stored row. The 0000 rule is checked last and applies only to
    // DELETE.
    private void validateBuckr(Buchungskreis buckr, ValidateMode mode) throws ServiceException {
        if(buckr.getMandant() == null || buckr.getMandant().isEmpty())
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        
        if(buckr.getBuckr() == null || buckr.getBuckr().isEmpty())
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        
        if(mode != ValidateMode.DELETE) {
            if(buckr.getBezeichnung() == null || buckr.getBezeichnung().isEmpty())
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
            if(buckr.getInvnumformatclass() == null || buckr.getInvnumformatclass().isEmpty())
                throw new ServiceValidationException("Inventarnummern-Format erforderlich.", "invnumformatclass");
        }
        
        // For INSERT and UPDATE, automatic numbering is switched off when the formatter named by
        // invnumformatclass, obtained from InvNumFormatterFactory and cast to IInvNumFormatter,
        // reports canIncrement false. invnummervorb is cleared whenever autoinvnum is null or
        // false. Example: autoinvnum true with a non-incrementing formatter ends with autoinvnum
        // false and invnummervorb null.
        if(mode == ValidateMode.INSERT || mode == ValidateMode.UPDATE) {
            if(buckr.getInvnumformatclass() == null ||  !((IInvNumFormatter)InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass())).canIncrement()) {
                buckr.setAutoinvnum(false);
            }
            if(buckr.getAutoinvnum() == null || !buckr.getAutoinvnum()) {
                buckr.setInvnummervorb(null);
            }
        }

        // hauptbuchungskreis darf nicht gelöscht werden
        if(mode == ValidateMode.DELETE && buckr.getBuckr().equals("0000")) {
            throw new ServiceValidationException("Der Buchungskreis 0000 kann nicht gelöscht werden.", "buckr");
        }
    }
    
    // Seeds a newly inserted mandant with its 0000 buchungskreis and default master data.
    // insertMandant calls it right after inserting the mandant row, inside that transaction. Every
    // seeded row is keyed by the new mandant code with haushalt 0000.
    private void initBK0000(User user, Mandant mandant) throws ServiceException {
        // buchungskreis 0000
        Buchungskreis bk0000 = new Buchungskreis();
        bk0000.setMandant(mandant.getMandant());
        bk0000.setBuckr("0000");
        bk0000.setBezeichnung("Zentrale Stammdaten");
        // The 0000 row always gets GenericPattern10 as its number format and fixed default labels
        // for buildings, floors, rooms, organisation units and sub-units.
        bk0000.setInvnumformatclass(GenericPattern10.class.getName());
        bk0000.setBezeichnunggebaeude("Gebäude");
        bk0000.setBezeichnunggebaeude2("Gebäude");
        bk0000.setBezeichnungetagen("Etagen");
        bk0000.setBezeichnungetage("Etage");
        bk0000.setBezeichnungraeume("Räume");
        bk0000.setBezeichnungraum("Raum");
        bk0000.setBezeichnungorgeinheiten("Org.-Einheiten");
        bk0000.setBezeichnungorgeinheit("Org.-Einheit");
        bk0000.setBezeichnungbereiche("U.-Einheiten");
        bk0000.setBezeichnungbereich("U.-Einheit");
        // Inserted through the service provider's insertBuchungskreis, so that method's
        // validation, buchungskreis right check, journal entry and cache eviction apply. The
        // returned object is used afterwards because validation may have changed it.
        bk0000 = getServiceProvider().getMandantenService().insertBuchungskreis(user, bk0000);


        // Builds the key template from the inserted row's mandant and buckr codes. Each seeded row
        // copies it through manHH.copyFrom.
        DtaMandantPKey dtaManPKey = new DtaMandantPKey();
        dtaManPKey.mandant.fromExternalString(bk0000.getMandant());
        dtaManPKey.haushalt.fromExternalString(bk0000.getBuckr());
        
        // einheiten
        DtaMengenEinheit dtaMen = new DtaMengenEinheit();
        dtaMen.pKey.manHH.copyFrom(dtaManPKey);
        dtaMen.pKey.einheit.setContent("STK");
        dtaMen.data.bezeichnung.setContent("Stück");
        SQLHelper.executeUpdate(getSql(), "INSERT INTO mengeneinheit " + dtaMen.getInsertString(), dtaMen);

        // rubriken
        for(int i = 0; i < Const.RUBRIKEN.length; i++) {
            DtaRubrik dtaRubrik = new DtaRubrik();
            dtaRubrik.pKey.manHH.copyFrom(dtaManPKey);
            dtaRubrik.pKey.rubrik.setContent((String)Const.RUBRIKEN[i][1]);
            dtaRubrik.data.bezeichnung.setContent((String)Const.RUBRIKEN[i][2]);
            dtaRubrik.data.fsichtbar.setContent((String)Const.RUBRIKEN[i][3]);
            dtaRubrik.data.pos.setContent((Integer)Const.RUBRIKEN[i][4]);
            SQLHelper.executeUpdate(getSql(), "INSERT INTO rubrik " + dtaRubrik.getInsertString(), dtaRubrik);
        }
        
        // standard etikettentypen 
        for(DtaEtiTyp dtaEtiTyp: Methods.getStandartEtiTypen(dtaManPKey)) {
            SQLHelper.executeUpdate(getSql(), "INSERT INTO etityp " + dtaEtiTyp.getInsertString(), dtaEtiTyp);
            for(DtaEtiLay dtaEtiLay: Methods.getStandartEtikettenLayout(dtaEtiTyp.pKey)) {
                SQLHelper.executeUpdate(getSql(), "INSERT INTO etilay " + dtaEtiLay.getInsertString(), dtaEtiLay);
                try {
                    for(DtaEtiPos dtaEtiPos: Methods.getStandartEtikettenPositionen(dtaEtiTyp, dtaEtiLay.pKey)) {
                        SQLHelper.executeUpdate(getSql(), "INSERT INTO etipos " + dtaEtiPos.getInsertString(), dtaEtiPos);
                    }
                } catch(Exception e) {
                    // Checked exceptions from building or inserting positions are rethrown wrapped
                    // in a RuntimeException.
                    if(!(e instanceof RuntimeException))
                        throw new RuntimeException(e);
                }
            }
        }

        // dynamische listen 
        DtaLayoutDef dtaLayoutDef = new DtaLayoutDef();
        // One DtaLayoutDef object is reused for three list definitions. level0, level7 and
        // hisFelder1 are set once here and shared by all three, while the key, name and levels 1
        // to 3 are overwritten for each list. Levels hold the simple class names of print
        // factories.
        dtaLayoutDef.pKey.manHH.copyFrom(dtaManPKey);
        dtaLayoutDef.data.level0.setContent(InventarSeite.class.getSimpleName());
        dtaLayoutDef.data.level7.setContent(InventarNrGesamt.class.getSimpleName());
        dtaLayoutDef.data.hisFelder1.setContent("HAUSHALT;NUMMER;TYP;ORGANISATION;STANDORT;INVMUSTER;BEZEICHNUNG;BESCHREIBUNG;KZABGANG;DATUMZUGANG;DATUMABGANG;MENGE;EINHEIT;ANLKEY;NOAANLBU;ISKOPPELNUMMER;GRUNDABGANG;ABINUMMER;"); 

        // - standorte
        dtaLayoutDef.pKey.layout.setContent("*MUS_ORT");
        dtaLayoutDef.data.name.setContent("Musterliste Standorte");
        dtaLayoutDef.data.level1.setContent(Gebaeude.class.getSimpleName());
        dtaLayoutDef.data.level2.setContent(Etage.class.getSimpleName());
        dtaLayoutDef.data.level3.setContent(Raum.class.getSimpleName());
        // A duplicate key leaves the existing list definition in place. Any other error becomes a
        // ServiceException.
        try {
            getSql().executeUpdate("INSERT INTO layoutdef " + dtaLayoutDef.getInsertString(), dtaLayoutDef);
        } catch (Exception e) {
            if(!getSql().isDuplicateKey(e))
                throw new ServiceException(e);
        }
        // - organisation
        dtaLayoutDef.pKey.layout.setContent("*MUS_ORG");
        dtaLayoutDef.data.name.setContent("Musterliste Org.-Einheiten");
        dtaLayoutDef.data.level1.setContent(Organisation.class.getSimpleName());
        dtaLayoutDef.data.level2.setContent(BereichOhneOrg.class.getSimpleName());
        // level3 is cleared because the previous list set it to Raum and this list uses only two
        // levels.
        dtaLayoutDef.data.level3.setContent("");
        try {
            getSql().executeUpdate("INSERT INTO layoutdef " + dtaLayoutDef.getInsertString(), dtaLayoutDef);
        } catch (Exception e) {
            if(!getSql().isDuplicateKey(e))
                throw new ServiceException(e);
        }
        // - typen
        dtaLayoutDef.pKey.layout.setContent("*MUS_TYP");
        dtaLayoutDef.data.name.setContent("Musterliste Inventar-Typen");
        dtaLayoutDef.data.level1.setContent(HauptTyp.class.getSimpleName());
        dtaLayoutDef.data.level2.setContent(UnterTyp.class.getSimpleName());
        // Cleared again since the object still carries values from the earlier lists.
        dtaLayoutDef.data.level3.setContent("");
        try {
            getSql().executeUpdate("INSERT INTO layoutdef " + dtaLayoutDef.getInsertString(), dtaLayoutDef);
        } catch (Exception e) {
            if(!getSql().isDuplicateKey(e))
                throw new ServiceException(e);
        }
    }
    // Copies a mandant into a new one. It requires the general darfMandantenVerwalten right,
    // non-empty source and target codes, a target bezeichnung and a non-null copyFlags. The target
    // row is inserted first, buchungskreise are always copied, and other table groups follow their
    // flags. The method has no @Transactional; on SQLException or ParseException, deleteMandant
    // removes the target and a DatabaseException is thrown. ServiceExceptions and runtime
    // exceptions propagate without that removal.
    @Override
    @Journal(tac = "MANPUT", opc = "ICPY", msg = "'Mandant nach Mandant \"'+mandant+'\" kopiert.'")
    @CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN", "LIZENZ", "MANDANTEN" }, allEntries = true)
    public Mandant copyMandant(User user, Mandant sourceMandant, Mandant targetMandant, boolean deleteAnlbuVerbindung, EnumSet<ManCopyFlags> copyFlags) throws ServiceException {
        if (!getServiceProvider().getBerechtigungsService().darfMandantenVerwalten(user)) {
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Mandanten.");
        }
        
        if(sourceMandant == null || Optional.ofNullable(sourceMandant.getMandant()).orElse("").isEmpty())
            throw new ServiceException("Quell-Mandant erforderlich.");
        
        if(targetMandant == null || Optional.ofNullable(targetMandant.getMandant()).orElse("").isEmpty())
            throw new ServiceException("Neuer Mandant erforderlich.", "mandant");
        
        if(Optional.ofNullable(targetMandant.getBezeichnung()).orElse("").isEmpty())
            throw new ServiceException("Bezeichnung für neuen Mandanten erforderlich.", "bezeichnung");
        
        try {
            // mandant
            targetMandant = PojoHelper.createPojoClone(targetMandant);
            if(targetMandant.getBeschreibung() == null)
                targetMandant.setBeschreibung("");

            try {
                // A duplicate target code becomes a validation error on field mandant before any
                // data is copied.
                SQLHelper.insert(getSql(), targetMandant);
            } catch (SQLRuntimeException e) {
                if(getSql().isDuplicateKey(e)) {
                    throw new ServiceValidationException("Mandant \"" + targetMandant.getMandant() + "\" bereits vorhanden.", "mandant");
                } else {
                    throw e;
                }
            }

            // buchungskreise
            copyTable(sourceMandant, targetMandant, Buchungskreis.class);
            
            // inventuren
            if(copyFlags.contains(ManCopyFlags.INVENTUREN)) {
                copyTable(sourceMandant, targetMandant,  "abibereich", new DtaAbiBereich());
                copyTable(sourceMandant, targetMandant,  "abistamm", new DtaAbiStamm());
                copyTable(sourceMandant, targetMandant,  "ergebnisliste", new DtaErgListe());
                copyTable(sourceMandant, targetMandant,  "gangliste", new DtaGang());
                copyTable(sourceMandant, targetMandant,  "inventartmp", new DtaInvTmp());
                // inventarfototmp rows are copied only when both INVENTUREN and FOTOS are set.
                if(copyFlags.contains(ManCopyFlags.FOTOS))
                    copyTable(sourceMandant, targetMandant,  "inventarfototmp", new DtaInvFotoTmp());
                copyTable(sourceMandant, targetMandant,  "raumliste", new DtaRaumListe());
                copyTable(sourceMandant, targetMandant,  "zaehlliste", new DtaZaehlListe());
            }
            // Stammdaten
            if(copyFlags.contains(ManCopyFlags.STAMMDATEN)) {
                copyTable(sourceMandant, targetMandant,  "anltab", new DtaAnlTab());
                copyTable(sourceMandant, targetMandant,  "anltabfieldext", new DtaAnlTabFieldExt());
                copyTable(sourceMandant, targetMandant,  "anltabfields", new DtaAnlTabField());
                copyTable(sourceMandant, targetMandant,  "bereich", new DtaBereich());
                copyTable(sourceMandant, targetMandant,  "connections", new DtaConnection());
                copyTable(sourceMandant, targetMandant,  "etagen", new DtaEtage());
                copyTable(sourceMandant, targetMandant,  "etilay", new DtaEtiLay());
                copyTable(sourceMandant, targetMandant,  "etipos", new DtaEtiPos());
                copyTable(sourceMandant, targetMandant,  "etityp", new DtaEtiTyp());
                copyTable(sourceMandant, targetMandant,  "freeitemsdef", new DtaFreeItem());
                copyTable(sourceMandant, targetMandant,  "freeitemsext", new DtaFreeItemErw());
                copyTable(sourceMandant, targetMandant,  "gebaeude", new DtaGebaeude());
                copyTable(sourceMandant, targetMandant,  "haupttypen", new DtaHType());
                copyTable(sourceMandant, targetMandant,  "layoutdef", new DtaLayoutDef());
                copyTable(sourceMandant, targetMandant,  "mengeneinheit", new DtaMengenEinheit());
                copyTable(sourceMandant, targetMandant,  "orgeinheit", new DtaOrgEinheit());
                copyTable(sourceMandant, targetMandant,  "raeume", new DtaRaum());
                copyTable(sourceMandant, targetMandant,  "rubrik", new DtaRubrik());
                copyTable(sourceMandant, targetMandant,  "tabellen", new DtaTabellen());
                copyTable(sourceMandant, targetMandant,  "untertypen", new DtaUType());
            }
            // Inventardaten
            if(copyFlags.contains(ManCopyFlags.INVENTARE)) {
                copyTable(sourceMandant, targetMandant, "bewcolvalue", new DtaBewColValue());
                copyTable(sourceMandant, targetMandant, "bewegungen", new DtaBewegungen());
                DtaInv dtaInv = new DtaInv();
                // fremdschlüssel des inventars nicht mitkopieren
                dtaInv.data.fremdschluessel.setDbFieldName(null);
                copyTable(sourceMandant, targetMandant, "inventar", dtaInv);
                copyTable(sourceMandant, targetMandant, "inventarfremd", new DtaInvFremd());
                copyTable(sourceMandant, targetMandant, "stapel", new DtaStapel());
                copyTable(sourceMandant, targetMandant, "suchfelder", new DtaSuchFelder());
            }
            // Historie
            if(copyFlags.contains(ManCopyFlags.HISTORIE)) {
                copyTable(sourceMandant, targetMandant, "hisdetail", new DtaHisDetail());
                copyTable(sourceMandant, targetMandant, "historie", new DtaHis());
            }
            // Fotos
            if(copyFlags.contains(ManCopyFlags.FOTOS)) {
                copyTable(sourceMandant, targetMandant, "inventarfoto", new DtaInvFoto());
            }
            // Benutzer
            if(copyFlags.contains(ManCopyFlags.BENUTZER)) {
                // User and Permission rows of the source mandant are copied with the mandant
                // replaced, keeping their user ids.
                copyTable(sourceMandant, targetMandant, User.class);
                copyTable(sourceMandant, targetMandant, Permission.class);
            }
            // Journal
            if(copyFlags.contains(ManCopyFlags.JOURNAL)) {
                copyTable(sourceMandant, targetMandant, "journal", new DtaJournal());
                copyTable(sourceMandant, targetMandant, "journaldetail", new DtaJournalDetail());
            }
            
            if(deleteAnlbuVerbindung) {
                // Blanks conname, dialogtab, exporttab and importtab on every buchungskreis of the
                // target.
                getSql().executeUpdate("update buchungskreise set conname = ' ', dialogtab=' ', exporttab=' ', importtab=' ' where mandant=?", targetMandant.getMandant());
            }
            
            // Without INVENTUREN, copied inventory may still reference abistamm rows that were not
            // copied, and cleanUpInventuren clears those references.
            if(!copyFlags.contains(ManCopyFlags.INVENTUREN))
                cleanUpInventuren(targetMandant);
            // Without FOTOS, withfoto flags can point at photo rows that were not copied, and
            // cleanUpFotos clears them.
            if(!copyFlags.contains(ManCopyFlags.FOTOS))
                cleanUpFotos(targetMandant);
            
            return targetMandant;
        } catch (SQLException | ParseException e) {
            try {
                // deleteMandant with preserveAdminPermissions false removes the partly copied
                // target, including any copied users and permissions, and it needs
                // darfMandantVerwalten for the target. A failure here is only logged, so the
                // DatabaseException below still carries the original cause.
                deleteMandant(user, targetMandant, false);
            } catch (ServiceException e1) {
                B2Protocol.getInstance().error(e1);
            }
            throw new DatabaseException(e);
        }
    }

    // Copies all rows of a pojo-mapped table from the source to the target mandant in one INSERT
    // ... SELECT. Nothing happens when SQLHelper finds no table name. The column list is the
    // insert string up to " values(". In the select list, everything before the first comma is
    // replaced by the quoted target code, so mandant must be the first column.
    private void copyTable(Mandant sourceMandant, Mandant targetMandant, Class<?> pojoClass) throws SQLException, ParseException, DatabaseException {
        String tableName = SQLHelper.getTableName(pojoClass);
        if(tableName != null) {
            String insertString = SQLHelper.getInsertString(pojoClass, false);
            insertString = insertString.substring(0, insertString.indexOf(" values("));
            
            // erste spalte (mandant) durch den zielmandanten als literal ersetzen
            String selectString = SQLHelper.createSelectString(tableName, pojoClass, false);
            // Example: for a select list "mandant, buckr, bezeichnung" and target NEU this gives
            // "'NEU' , buckr, bezeichnung". Single quotes in the code are doubled, so O'K becomes
            // 'O''K'.
            selectString = "'" + targetMandant.getMandant().replace("'", "''") + "' " + selectString.substring(selectString.indexOf(","));
            
            getSql().executeUpdate("insert into " + tableName + " " + insertString + " select " + selectString + " from " + tableName + " where mandant=?", sourceMandant.getMandant());
        }
    }

    // Copies a data-group table from the source to the target mandant. Groups without a mandant
    // item are skipped without error. setDbFieldName(null) changes the group itself, which is why
    // each call site passes a new instance.
    private void copyTable(Mandant sourceMandant, Mandant targetMandant, String tableName, B3DataGroupItem grp) throws SQLException, ParseException, DatabaseException {
        B2DataElementItem item;
        if((item = grp.deepSearchItemByName("mandant")) != null) {
            // mandant aus insert/select ausnehmen, er wird durch den zielmandanten ersetzt
            item.setDbFieldName(null);
            String values = grp.getInsertString().toString();
            // Example: an insert string "(haushalt, nummer) values(?, ?)" becomes "(mandant,
            // haushalt, nummer)". The select then starts with the quoted target code followed by
            // the group's own select list, which no longer contains mandant.
            values = "(mandant, " + values.substring(1, values.indexOf(" values("));
            getSql().executeUpdate("insert into " + tableName + " " + values + " select '" + targetMandant.getMandant().replace("'", "''") + "'," + grp.getSelectString() + " from " + tableName + " where mandant=?", sourceMandant.getMandant());
        }
    }
    
    // Blanks abinummer on the mandant's inventory rows whose referenced abistamm row, matched on
    // mandant, haushalt and abinummer, does not exist. The number of released rows is written to
    // the protocol at severe level.
    private void cleanUpInventuren(Mandant mandant) throws SQLException, ParseException, DatabaseException {
        int count = getSql().executeUpdate("update inventar set abinummer=' ' where mandant=? and abinummer<>' ' "
                + "and not exists (select 1 from abistamm a where a.mandant=inventar.mandant and a.haushalt=inventar.haushalt and a.abinummer=inventar.abinummer)", mandant.getMandant());
        if(count > 0)
            B2Protocol.getInstance().severe("" + count + " Inventare freigegeben");
    }
    // Clears withfoto on inventar, inventartmp and zaehlliste rows that have no matching photo row
    // by mandant, haushalt and nummer. inventar is checked against inventarfoto, and both other
    // tables against inventarfototmp.
    private void cleanUpFotos(Mandant mandant) throws SQLException, ParseException, DatabaseException {
        getSql().executeUpdate("update inventar set withfoto=' ' where mandant=? and not exists "
            + "(select 1 from inventarfoto f where f.mandant=inventar.mandant  and f.haushalt=inventar.haushalt and f.nummer=inventar.nummer)", 
            mandant.getMandant());
        getSql().executeUpdate("update inventartmp set withfoto=' ' where mandant=? and not exists "
            + "(select 1 from inventarfototmp f where f.mandant=inventartmp.mandant  and f.haushalt=inventartmp.haushalt and f.nummer=inventartmp.nummer)", 
            mandant.getMandant());
        getSql().executeUpdate("update zaehlliste set withfoto=' ' where mandant=? and not exists "
            + "(select 1 from inventarfototmp f where f.mandant=zaehlliste.mandant  and f.haushalt=zaehlliste.haushalt and f.nummer=zaehlliste.nummer)", 
            mandant.getMandant());
    }

    // Returns the first lock row of the mandant, or null when there is none. The result is cached
    // by the mandant argument, and setSperre and releaseSperre evict MANDANTEN, so a cached row or
    // null is dropped after either call.
    @Override
    @Cacheable
    public Sperre getSperre(Mandant mandant) throws ServiceException {
        Sperre search = new Sperre();
        search.setMandant(mandant.getMandant());
        List<Sperre> sperrList = SQLHelper.selectAllSearchKey(getSql(), search, "mandant");
        if (!sperrList.isEmpty()) {
            return sperrList.get(0);
        }
        return null;
    }

    // Locks a mandant for the user; this method itself checks no rights. An existing lock is an
    // error, with a different message depending on whether the current user holds it. The new row
    // stores the userid and text and is journaled with opc MSPE.
    @Override
    @CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN", "LIZENZ", "MANDANTEN"    }, allEntries = true)
    @Transactional
    public Sperre setSperre(User user, Mandant mandant, String sperrText) throws ServiceException {
        Sperre sperre = getSperre(mandant);
        if (sperre != null) {
            if (user.getUserid().equals(sperre.getUserid()))
                throw new ServiceException("Mandant " + sperre.getMandant() + " ist bereits gesperrt.");
            else
                throw new ServiceException("Mandant " + sperre.getMandant() + " ist bereits durch Benutzer " + sperre.getUserid() + " gesperrt.");
        }
        sperre = new Sperre();
        sperre.setMandant(mandant.getMandant());
        sperre.setUserid(user.getUserid());
        sperre.setSperrtext(sperrText);
        SQLHelper.insert(getSql(), sperre);
        
        getServiceProvider().getJournalService().log ("MANSPR", "MSPE", mandant, null, user, null, null, 0, "Mandant gesperrt.");

        return sperre;
    }

    // Removes a mandant's lock. Only the user who set it or a global admin may do so.
    // deletePrimaryKey must report exactly one deleted row, otherwise a ServiceException is thrown
    // before the MESP journal entry is written.
    @Override
    @CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN", "LIZENZ", "MANDANTEN"    }, allEntries = true)
    @Transactional
    public void releaseSperre(User user, Mandant mandant) throws ServiceException {
        Sperre sperre = getSperre(mandant);
        if (sperre == null) {
            throw new ServiceException("Der Mandant " + mandant.getMandant() + " ist nicht gesperrt.");
        }
        if(!sperre.getUserid().equals(user.getUserid()) && !getServiceProvider().getBerechtigungsService().isGlobalAdmin(user)) {
            throw new ServiceException("Der Mandant " + mandant.getMandant() + " wurde durch Benutzer " + sperre.getUserid() + " gesperrt und kann nicht freigegeben werden.");
        }
        if (SQLHelper.deletePrimaryKey(getSql(), sperre) != 1) {
            throw new ServiceException("Fehler beim Löschen der Sperre für Mandant " + mandant.getMandant() + ".");
        }

        getServiceProvider().getJournalService().log ("MANSPR", "MESP", mandant, null, user, null, null, 0, "Mandant freigegeben.");

    }

    // Reads the global info text. It is stored as Sperre rows whose mandant is the empty string,
    // the same rows setInfo writes, and the first one or null is returned. The cache key has no
    // arguments, so setInfo's eviction of MANDANTEN is what makes a change visible.
    @Override
    @Cacheable
    public Sperre getInfo() throws ServiceException {
        Sperre search = new Sperre();
        search.setMandant("");
        List<Sperre> sperrList = SQLHelper.selectAllSearchKey(getSql(), search, "mandant");
        if (!sperrList.isEmpty()) {
            return sperrList.get(0);
        }
        return null;
   }

    // Replaces the global info text. All rows with an empty mandant are deleted first, and the
    // trimmed text is inserted only if it is not blank; for example "  Hello  " is stored as
    // "Hello". Null or blank text only removes the info and returns null, and both outcomes are
    // journaled with opc USRI.
    @Override
    @CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN", "LIZENZ", "MANDANTEN"    }, allEntries = true)
    @Transactional
    public Sperre setInfo(User user, String infoText) throws ServiceException {
           Sperre sperre = new Sperre();
           sperre.setMandant("");
           sperre.setSperrtext(infoText == null ? null : infoText.trim());
           SQLHelper.deleteSearchKey(getSql(), sperre, "mandant");
           if (!Optional.ofNullable(infoText).orElse("").trim().isEmpty()) {
               SQLHelper.insert(getSql(), sperre);
               getServiceProvider().getJournalService().log ("MANSPR", "USRI", null, null, user, null, null, 0, "Benutzerinformation gespeichert.");
               return sperre;
           } else {
               getServiceProvider().getJournalService().log ("MANSPR", "USRI", null, null, user, null, null, 0, "Benutzerinformation gelöscht.");
               return null;
           }
    }

}
