/*
 * Manages tenant records (Mandant) and their accounting units (Buchungskreis), keeping the
 * database, the Spring caches and the journal in step. Lookups normalise codes and filter the
 * loaded lists by the caller's compact permissions, by licence and by ManBuckrMode. A new tenant
 * is seeded with unit "0000", whose values later fill the gaps in other units through
 * Methods.mergeBuckr. The static tables map drives the cascaded deletes. copyMandant clones a
 * tenant table by table with insert-select statements, and if an SQL error interrupts it, it
 * deletes the half-built target. Lock and info texts are stored on the tenant row and in the
 * server info service.
 */
package de.ixnovo.Kai.server.services.mandantenService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.ProgressListener;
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
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.DocumentTemplateData;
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
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "MANDANTEN")
public class MandantenServiceImpl extends AbstractKaiServiceImpl implements MandantenService {
    /**
     * Pushes server-sent events: LOGOUT after a tenant is deleted and LOCKED after a tenant is
     * locked.
     */
    @Autowired
    private KaiSSEPublisher kaiSSEPublisher;
    /**
     * Maps each tenant-scoped table to its key columns, in insertion order. A one-element array
     * means the table is keyed by tenant only. A two-element array adds a unit column, named
     * "haushalt" or "buckr" depending on the table. deleteMandant walks every entry in this order,
     * while deleteBuchungskreis uses only the two-element entries.
     */
    private static Map<String, String[]> tables = new LinkedHashMap<>();
    static {
        tables.put("abibereich", new String[] {"mandant", "haushalt"});
        tables.put("abistamm", new String[] {"mandant", "haushalt"});
        tables.put("anltab", new String[] {"mandant", "haushalt"});
        tables.put("anltabfields", new String[] {"mandant", "haushalt"});
        // Tables such as this one carry only a mandant column, so deleteBuchungskreis leaves their
        // rows untouched.
        tables.put("batchjob", new String[] {"mandant"});
        tables.put("batchjobresult", new String[] {"mandant"});
        // deleteMandant skips this entry in its loop and deletes benutzer rows separately, so that
        // it can honour preserveAdminPermissions.
        tables.put("benutzer", new String[] {"mandant"});
        tables.put("bereich", new String[] {"mandant", "haushalt"});
        tables.put("bewcolvalue", new String[] {"mandant", "haushalt"});
        tables.put("bewegungen", new String[] {"mandant", "haushalt"});
        // The unit table itself is listed with (mandant, buckr). The cascade in
        // deleteBuchungskreis therefore also runs a delete on it, after the keyed delete has
        // already removed the row.
        tables.put("buchungskreise", new String[] {"mandant", "buckr"});
        tables.put("connections", new String[] {"mandant", "haushalt"});
        tables.put("documenttemplate", new String[] {"mandant", "buckr"});
        tables.put("documenttemplatedata", new String[] {"mandant", "buckr"});
        tables.put("ergebnisliste", new String[] {"mandant", "haushalt"});
        tables.put("etagen", new String[] {"mandant", "haushalt"});
        tables.put("etilay", new String[] {"mandant", "haushalt"});
        tables.put("etipos", new String[] {"mandant", "haushalt"});
        tables.put("etityp", new String[] {"mandant", "haushalt"});
        tables.put("freeitemsdef", new String[] {"mandant", "haushalt"});
        tables.put("gangliste", new String[] {"mandant", "haushalt"});
        tables.put("gebaeude", new String[] {"mandant", "haushalt"});
        tables.put("haupttypen", new String[] {"mandant", "haushalt"});
        tables.put("hisdetail", new String[] {"mandant", "haushalt"});
        tables.put("historie", new String[] {"mandant", "haushalt"});
        tables.put("inventar", new String[] {"mandant", "haushalt"});
        tables.put("inventarfoto", new String[] {"mandant", "haushalt"});
        tables.put("inventarfremd", new String[] {"mandant"});
        tables.put("inventartmp", new String[] {"mandant", "haushalt"});
        tables.put("inventarfototmp", new String[] {"mandant", "haushalt"});
        tables.put("journal", new String[] {"mandant", "haushalt"});
        tables.put("journaldetail", new String[] {"mandant", "haushalt"});
        tables.put("layoutdef", new String[] {"mandant", "haushalt"});
        // Including the tenant table means the deleteMandant loop removes the tenant row itself
        // together with its data.
        tables.put("mandanten", new String[] {"mandant"});
        tables.put("mengeneinheit", new String[] {"mandant", "haushalt"});
        tables.put("orgeinheit", new String[] {"mandant", "haushalt"});
        // Like benutzer, this table is skipped by the deleteMandant loop and handled by the
        // preserveAdminPermissions branch.
        tables.put("permissions", new String[] {"mandant", "buckr"});
        tables.put("raeume", new String[] {"mandant", "haushalt"});
        tables.put("raumliste", new String[] {"mandant", "haushalt"});
        tables.put("rubrik", new String[] {"mandant", "haushalt"});
        tables.put("stapel", new String[] {"mandant", "haushalt"});
        tables.put("suchfelder", new String[] {"mandant"});
        tables.put("suchkriterien", new String[] {"mandant", "buckr"});
        tables.put("tabellen", new String[] {"mandant", "haushalt"});
        tables.put("untertypen", new String[] {"mandant", "haushalt"});
        tables.put("zaehlliste", new String[] {"mandant", "haushalt"});
    }

    @Override
    @Cacheable
    public Mandant getMandantById(User user, Long id) throws ServiceException {
        // The lookup is by primary key only, and the result is cached per (user, id) argument
        // pair.
        Mandant search = new Mandant();
        search.setId(id);
        return SQLHelper.select(getSql(), search);
    }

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
        // A null code becomes "" and then goes through Methods.trimRight and toUpperCase, so "abc"
        // and "ABC" hit the same row. The cache key, however, is built from the raw argument, so
        // the two spellings are cached as separate entries.
        search.setMandant(Methods.trimRight(Optional.ofNullable(mandant).orElse("")).toUpperCase());
        // Looks the row up by the business key SKEY_MANDANT (the tenant code) rather than by id.
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT");
    }

    @Override
    @Cacheable
    public Buchungskreis getBuchungskreis(User user, String mandant, String buckr) throws ServiceException {
        Buchungskreis search = new Buchungskreis();
        // Both codes are normalised the same way as in getMandant; the pair is the key
        // SKEY_MANDANT_BUCKR.
        search.setMandant(Methods.trimRight(Optional.ofNullable(mandant).orElse("")).toUpperCase());
        search.setBuckr(Methods.trimRight(Optional.ofNullable(buckr).orElse("")).toUpperCase());
        return SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR");
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<Mandant> getAllMandanten(User user, ManBuckrMode mode) throws ServiceException {
        // lade Mandanten
        List<Mandant> result = SQLHelper.selectAll(getSql(), Mandant.class);

        // lade Berechtigungen des aktuellen Benutzers
        Map<String, Permission> permMap = serviceProvider.getUserService().getAllCompactMandantPermissions(user, user, mode).stream()
                .collect(Collectors.toMap(p -> p.getMandant() + "|" + p.getBuckr(), p -> p, (p1, p2) -> p2, TreeMap::new));

        // A permission whose mandant and buckr are both empty strings yields the key "|" and acts
        // as the global grant. It counts only if at least one of the five flags is non-zero.
        Permission gp = permMap.get("|");
        boolean hasGlobal = gp != null && gp.getP_online() + gp.getP_offline() + gp.getP_config() + gp.getP_anl() + gp.getP_admin() > 0;
        // teste auf Berechtigung
        result.removeIf(m -> {
            // Looks up the tenant-level permission (empty buckr). With no entry, the global grant
            // decides. An entry whose five flags sum to zero removes the tenant even when
            // hasGlobal is true. Example: global flags 0+0+1+0+0, no "A|" entry → tenant A is
            // kept; an "A|" entry with all zeros → A is dropped.
            Permission p = permMap.get(m.getMandant() + "|");
            return p == null ? !hasGlobal : p.getP_online() + p.getP_offline() + p.getP_config() + p.getP_anl() + p.getP_admin() == 0;
        });

        // teste auf Lizenz
        if (mode != ManBuckrMode.ADMIN && mode != ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL) {
            result.removeIf(m -> {
                try {
                    return !serviceProvider.getLizenzService().isMandantLizensiert(m);
                } catch (LizenzException e) {
                    return true;
                }
            });
        }

        // In SYNC mode getAllBuchungskreise also drops every "0000" unit. A tenant therefore
        // survives only if the caller may use at least one other unit of it.
        if (mode == ManBuckrMode.SYNC) {
            // nur Mandanten mit mindestens einem gültigen Buchungskreis
            Set<String> validBuckrSet = serviceProvider.getMandantenService().getAllBuchungskreise(user, mode).stream()
                    .map(Buchungskreis::getMandant)
                    .collect(Collectors.toSet());
            result.removeIf(m -> !validBuckrSet.contains(m.getMandant()));
        } else if (mode == ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL && hasGlobal) {
            // optionale Gesamtauswahl für Ereignisprotokoll
            Mandant alleMandanten = new Mandant();
            // Appends a pseudo tenant with an empty code as the "all tenants" choice, last in the
            // list and only for callers with a global grant.
            alleMandanten.setMandant("");
            alleMandanten.setBezeichnung("Alle Mandanten");
            result.add(alleMandanten);
        }

        return result;
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<Buchungskreis> getAllBuchungskreise(User user, ManBuckrMode mode) throws ServiceException {
        // lade Buchungskreise
        List<Buchungskreis> result = SQLHelper.selectAll(getSql(), Buchungskreis.class);
        // lade Berechtigungen des aktuellen Benutzers
        Map<String, Permission> permMap = serviceProvider.getUserService().getAllCompactBuckrPermissions(user, user, mode).stream()
                        .collect(Collectors.toMap(p -> p.getMandant() + "|" + p.getBuckr(), p -> p, (p1, p2) -> p2, TreeMap::new));

        // teste auf Berechtigung
        result.removeIf(b -> {
            // SYNC never lists the central unit "0000".
            if (mode == ManBuckrMode.SYNC && b.getBuckr().equals("0000")) {
                return true;
            }
            // Unlike getAllMandanten, there is no fallback to a global grant here: a unit stays
            // only if its exact "mandant|buckr" permission exists and has a non-zero flag.
            Permission p = permMap.get(b.getMandant() + "|" + b.getBuckr());
            return p == null
                    ? true
                    : p.getP_online() + p.getP_offline() + p.getP_config() + p.getP_anl() + p.getP_admin() == 0;
        });

        // optionale Gesamtauswahl für Ereignisprotokoll
        if (mode == ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL) {
            // Adds one "all units" pseudo entry with an empty buckr for each tenant visible in the
            // same mode. In this mode that includes the empty-code pseudo tenant, which produces
            // an entry with both codes empty.
            serviceProvider.getMandantenService().getAllMandanten(user, mode).forEach(m -> {
                Buchungskreis alleBuckr = new Buchungskreis();
                alleBuckr.setMandant(m.getMandant());
                alleBuckr.setBuckr("");
                alleBuckr.setBezeichnung("Alle Buchungskreise");
                result.add(alleBuckr);
            });
        }

        return result;
    }

    @Override
    @Cacheable
    public List<Buchungskreis> getAllBuchungskreiseWithParams(User user, ManBuckrMode mode) throws ServiceException {
        List<Buchungskreis> result = new ArrayList<>();

        // Keying by "mandant|buckr" in a TreeMap orders the rows by tenant and then by unit code.
        // The loop below relies on this order so that a tenant's "0000" is met before the tenant's
        // other units whose codes sort after it.
        Map<String, Buchungskreis> bkMap = SQLHelper.selectAll(getSql(), Buchungskreis.class).stream()
                .collect(Collectors.toMap(bk1 -> bk1.getMandant() + "|" + bk1.getBuckr(), bk1 -> bk1, (bk1, bk2) -> bk2, TreeMap::new));

        // Holds the most recent "0000" row seen. It is added unchanged and serves as the base for
        // merging the rows that follow.
        Buchungskreis bk0000 = null;
        for (Buchungskreis bk : bkMap.values()) {
            if (bk.getBuckr().equals("0000")) {
                bk0000 = bk;
                result.add(bk);
                continue;
            }
            if (bk0000 != null) {
                // The following rows are returned as a Methods.mergeBuckr combination with the
                // central unit rather than as raw rows.
                result.add(Methods.mergeBuckr(bk0000, bk));
            } else {
                result.add(bk);
            }
        }

        // lade Berechtigungen
        Map<String, Permission> permMap = serviceProvider.getUserService().getAllCompactBuckrPermissions(user, user, mode).stream()
                .collect(Collectors.toMap(p -> p.getMandant() + "|" + p.getBuckr(), p -> p, (p1, p2) -> p2, TreeMap::new));
        // teste auf Berechtigung
        result.removeIf(b -> {
            // The permission filter matches getAllBuchungskreise, but it runs on the merged rows.
            // The pseudo "all units" entries are not added here.
            if (mode == ManBuckrMode.SYNC && b.getBuckr().equals("0000")) {
                return true;
            }
            Permission p = permMap.get(b.getMandant() + "|" + b.getBuckr());
            return p == null
                    ? true
                    : p.getP_online() + p.getP_offline() + p.getP_config() + p.getP_anl() + p.getP_admin() == 0;
        });

        return result;
    }

    /**
     * Lädt alle Buchungskreise für einen Mandanten.
     * Hinweis: die fehlenden Parameter 0000 werden nicht nachgefüllt!
     * @throws ServiceException bei Fehler
     */
    @Override
    @Cacheable
    public List<Buchungskreis> getAllBuchungskreisePerMandant(User user, Mandant mandant, ManBuckrMode mode)
            throws ServiceException {
        // Reuses the permission- and mode-filtered list and keeps only rows whose tenant code
        // equals the given tenant's. In ADMIN_MIT_EREIGNISPROTOKOLL mode this includes its "Alle
        // Buchungskreise" entry.
        List<Buchungskreis> result = getAllBuchungskreise(user, mode);
        result.removeIf(b -> !b.getMandant().equals(mandant.getMandant()));
        return result;
    }

    @Override
    @Cacheable
    public Buchungskreis getBuchungskreisParams(User user, Buchungskreis buckr) throws ServiceException {
        // fehlende Parameter werden aus dem Buchungskreis 0000 ergänzt
        return Methods.mergeBuckr(
                getBuchungskreis(user, buckr.getMandant(), "0000"),
                getBuchungskreis(user, buckr.getMandant(), buckr.getBuckr()));
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = {"MANDANTEN", "BENUTZER", "LIZENZ"}, allEntries = true)
    @OldCacheEvict
    public Mandant saveMandant(User user, Mandant mandant) throws ServiceException {
        // wenn neuer Mandant, dann muss der user Mandanten verwalten dürfen
        if (mandant.getId() == null && !serviceProvider.getBerechtigungsService().darfMandantenVerwalten(user)) {
            throw new ServiceValidationException("Keine Berechtigung zum Anlegen des Mandanten.");
        } else if (!serviceProvider.getBerechtigungsService().darfMandantVerwalten(user, mandant)) {
            throw new ServiceValidationException("Keine Berechtigung zum Ändern des Mandanten.");
        }

        // From here on, only the object returned by createPojoClone is changed, saved and
        // returned.
        mandant = PojoHelper.createPojoClone(mandant);
        if (mandant.getBeschreibung() == null) {
            mandant.setBeschreibung("");
        }

        // SAVE validation requires a non-empty code and a non-empty description (Bezeichnung).
        validateMandant(mandant, ValidateMode.SAVE);

        // Insert and seeding run in one try block under @Transactional. A duplicate-key
        // SQLRuntimeException raised anywhere in it, including inside initBK0000, is reported as
        // "Mandant already exists" on field "mandant". Other SQL errors are rethrown unchanged.
        if (mandant.getId() == null) {
            try {
                SQLHelper.insert(getSql(), mandant);
                initBK0000(user, mandant);
            } catch (SQLRuntimeException e) {
                if (getSql().isDuplicateKey(e)) {
                    throw new ServiceValidationException("Mandant \"" + mandant.getMandant() +
                            "\" bereits vorhanden.", "mandant");
                } else {
                    throw e;
                }
            }
            serviceProvider.getJournalService().log("MANPUT", "IWRT", user, null, mandant, 0,
                    "Mandant \"" + mandant.getMandant() + "\" hinzugefügt.");

        } else {
            // The old row is read before the update so the journal can record before and after.
            // The update matches by tenant code, not by id. A missing row, or zero updated rows,
            // becomes a "not found" validation error.
            Mandant oldMandant = SQLHelper.selectSearchKey(getSql(), mandant, "SKEY_MANDANT");
            if (oldMandant == null || SQLHelper.updateSearchKey(getSql(), mandant, "SKEY_MANDANT") == 0) {
                throw new ServiceValidationException("Mandant \"" + mandant.getMandant() +
                        "\" nicht gefunden.", "mandant");
            }
            serviceProvider.getJournalService().log("MANPUT", "IUPD", user, oldMandant, mandant, 0,
                    "Mandant \"" + mandant.getMandant() + "\" geändert.");
        }

        return mandant;
    }

    @Override
    public Boolean deleteMandant(User user, Mandant mandant, boolean preserveAdminPermissions, boolean logout) throws ServiceException {
        // Delegates with no progress listener through the service from serviceProvider, so the
        // annotated overload's handling applies to that call.
        return serviceProvider.getMandantenService().deleteMandant(user, mandant, preserveAdminPermissions, logout, null);
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = {"BENUTZER", "BERECHTIGUNGEN", "MANDANTEN"}, allEntries = true)
    @OldCacheEvict
    public Boolean deleteMandant(User user, Mandant mandant, boolean preserveAdminPermissions, boolean logout, ProgressListener listener) throws ServiceException {
        // Only the tenant code is validated for DELETE; the description is not checked.
        if (!serviceProvider.getBerechtigungsService().darfMandantVerwalten(user, mandant)) {
            throw new ServiceValidationException("Keine Berechtigung zum Löschen des Mandanten.");
        }
        validateMandant(mandant, ValidateMode.DELETE);

        // löscht die Einträge des Mandanten aus allen Tabellen mit Mandanten-Bezug

        int recordCount = 0;
        // tables holds 46 entries; minus benutzer and permissions this gives 44 progress steps,
        // numbered 0 to 43.
        int totalRecordCount = tables.size() - 2; // benutzer und permissions übersprungen

        for (String tableName: tables.keySet()) {
            if (tableName.equalsIgnoreCase("benutzer") || tableName.equalsIgnoreCase("permissions")) {
                continue;
            }
            if (listener != null) {
                listener.onProgress("Lösche Tabelle " + tableName, recordCount++, totalRecordCount);
            }
            // Deletes every row of the tenant across all of its units. The table name comes from
            // the static map, and only the tenant code is bound as a parameter.
            SQLHelper.executeUpdate(getSql(), "delete from " + tableName + " where mandant=?", new Object[] {mandant.getMandant()});
        }
        // löscht alle Benutzer zum Mandanten
        // löscht alle Permissions zum Mandanten

        if (preserveAdminPermissions) {
            SQLHelper.executeUpdate(getSql(), "delete from benutzer where mandant=? and userid<>?", new Object[] {mandant.getMandant(), user.getUserid()});
            SQLHelper.executeUpdate(getSql(), "delete from permissions where mandant=? and userid<>?", new Object[] {mandant.getMandant(), user.getUserid()});
        } else {
            SQLHelper.executeUpdate(getSql(), "delete from benutzer where mandant=?", new Object[] {mandant.getMandant()});
            SQLHelper.executeUpdate(getSql(), "delete from permissions where mandant=? ", new Object[] {mandant.getMandant()});
        }

        // Publishes a LOGOUT message scoped to the deleted tenant code, with the first two event
        // arguments left null.
        if (logout) {
            kaiSSEPublisher.publishEvent(null, null, mandant.getMandant(), "MESSAGE", "LOGOUT",
                    "Mandant " + mandant.getMandant() + " wurde gelöscht.");
        }

        serviceProvider.getJournalService().log("MANPUT", "IDEL", null, null, user, null, mandant, 0,
                "Mandant \"" + mandant.getMandant() + "\" gelöscht.");

        return true;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = {"MANDANTEN", "BENUTZER", "ANLAGENTABLEAU", "CONNECTION"}, allEntries = true)
    @OldCacheEvict
    public Buchungskreis saveBuchungskreis(User user, Buchungskreis buckr) throws ServiceException {
        // Saving any unit needs the general unit-management right; there is no per-tenant check.
        if (!serviceProvider.getBerechtigungsService().darfBuchungskreiseVerwalten(user)) {
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Buchungskreisen.");
        }

        buckr = PojoHelper.createPojoClone(buckr);

        // SAVE validation may clear autoinvnum and invnummervorb on the clone before it is
        // written.
        validateBuckr(buckr, ValidateMode.SAVE);

        // A new unit is inserted, and a duplicate (mandant, buckr) becomes a validation error on
        // both fields. The journal entry below is written with action code "IUPD" in both
        // branches.
        if (buckr.getId() == null) {
            try {
                SQLHelper.insert(getSql(), buckr);
            } catch (SQLRuntimeException e) {
                if (getSql().isDuplicateKey(e)) {
                    throw new ServiceValidationException("Buchungskreis \"" + buckr.getMandant() + "/" +
                            buckr.getBuckr() + "\" bereits vorhanden.", "mandant", "buckr");
                } else {
                    throw e;
                }
            }
            serviceProvider.getJournalService().log("MANPUT", "IUPD", user, null, buckr, 0, "Buchungskreis \"" + buckr.getBuckr() + "\" hinzugefügt.");
        } else {
            // The update path works like saveMandant, but with the two-part key
            // SKEY_MANDANT_BUCKR.
            Buchungskreis oldBuckr = SQLHelper.selectSearchKey(getSql(), buckr, "SKEY_MANDANT_BUCKR");
            if (oldBuckr == null || SQLHelper.updateSearchKey(getSql(), buckr, "SKEY_MANDANT_BUCKR") == 0) {
                throw new ServiceValidationException("Buchungskreis \"" + buckr.getMandant() + "/" +
                        buckr.getBuckr() + "\" nicht gefunden.", "mandant", "buckr");
            }
            serviceProvider.getJournalService().log("MANPUT", "IUPD", user, oldBuckr, buckr, 0, "Buchungskreis \"" + buckr.getBuckr() + "\" geändert.");
        }

        return buckr;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = {"BENUTZER", "BERECHTIGUNGEN", "LIZENZ", "MANDANTEN", "ANLAGENTABLEAU", "CONNECTION"}, allEntries = true)
    @OldCacheEvict
    public Boolean deleteBuchungskreis(User user, Buchungskreis buckr) throws ServiceException {
        if (!serviceProvider.getBerechtigungsService().darfBuchungskreiseVerwalten(user)) {
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Buchungskreisen.");
        }

        validateBuckr(buckr, ValidateMode.DELETE);

        try {
            // Inventory numbers inside the template range returned by Methods.getTemplateRange are
            // left out of the count, so template records alone do not block deletion.
            String [] templateRange = Methods.getTemplateRange();
            ResultSet rs = getSql().executeQuery("select count(*) from inventar where mandant=? and haushalt=? and not (nummer>=? and nummer<=?)",
                    new Object[] {buckr.getMandant(), buckr.getBuckr(), templateRange[0], templateRange[1]});
            try {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    // Any remaining non-template inventory aborts the delete. The message uses the
                    // singular for a count of 1 and the plural otherwise, e.g. 3 gives "existieren
                    // noch 3 Inventargüter".
                    if (count > 0) {
                        throw new ServiceException("Für den Buchungskreis " + buckr.getBuckr() +
                                (count == 1 ? " existiert noch " + count + " Inventargut." : " existieren noch " + count + " Inventargüter."));
                    }
                }
            } finally {
                // The result set is closed in finally, so it is also released when the
                // ServiceException above is thrown.
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new ServiceException(e, "buckr");
        }

        // The cascade runs only if the unit row itself was deleted. When nothing matched, the
        // method returns false and touches no other table.
        if (SQLHelper.deleteSearchKey(getSql(), buckr, "SKEY_MANDANT_BUCKR") > 0) {
            // löscht die Einträge des Buchungskreises aus allen Tabellen mit Buchungskreis-Bezug
            for (Map.Entry<String, String[]> entry: tables.entrySet()) {
                String[] keyNames = entry.getValue();
                // Skips tenant-only tables. Each two-key table is cleared on tenant plus its unit
                // column, e.g. "delete from bereich where mandant=? and haushalt=?".
                if (keyNames.length != 2) {
                    continue;
                }

                SQLHelper.executeUpdate(getSql(), "delete from " + entry.getKey() + " where " + keyNames[0] + "=? and " + keyNames[1] + "=?",
                        new Object[] {buckr.getMandant(), buckr.getBuckr()});
            }

            // This journal call uses the overload that takes the tenant code explicitly, unlike
            // the add and change logs above.
            serviceProvider.getJournalService().log("MANPUT", "IDEL", buckr.getMandant(), null, user, null, buckr, 0, "Buchungskreis \"" + buckr.getBuckr() + "\" gelöscht.");
            return true;
        }
        return false;
    }

    private void validateMandant (Mandant mandant, ValidateMode mode) throws ServiceException {
        // The tenant code is required in every mode; the description is required in every mode
        // except DELETE.
        if (mandant.getMandant() == null || mandant.getMandant().isEmpty()) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }
        if (mode != ValidateMode.DELETE) {
            if (mandant.getBezeichnung() == null || mandant.getBezeichnung().isEmpty()) {
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
            }
        }
    }

    /**
     * Both codes are required in every mode. Description and number format class are required
     * except for DELETE. SAVE normalises the number settings, and DELETE protects "0000".
     */
    private void validateBuckr (Buchungskreis buckr, ValidateMode mode) throws ServiceException {
        if (buckr.getMandant() == null || buckr.getMandant().isEmpty()) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }
        if (buckr.getBuckr() == null || buckr.getBuckr().isEmpty()) {
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        }
        if (mode != ValidateMode.DELETE) {
            if (buckr.getBezeichnung() == null || buckr.getBezeichnung().isEmpty()) {
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
            }
            if (buckr.getInvnumformatclass() == null || buckr.getInvnumformatclass().isEmpty()) {
                throw new ServiceValidationException("Inventarnummern-Format erforderlich.", "invnumformatclass");
            }
        }

        if (mode == ValidateMode.SAVE) {
            // If the configured formatter reports canIncrement() as false, automatic numbering is
            // switched off. Then invnummervorb is cleared whenever autoinvnum is null or false.
            // Example: a format that cannot increment with autoinvnum true ends up with autoinvnum
            // false and invnummervorb null.
            if (buckr.getInvnumformatclass() == null || !((IInvNumFormatter) InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass())).canIncrement()) {
                buckr.setAutoinvnum(false);
            }
            if (buckr.getAutoinvnum() == null || !buckr.getAutoinvnum()) {
                buckr.setInvnummervorb(null);
            }
        }

        if (mode == ValidateMode.DELETE) {
            // The central unit "0000" can never be deleted, because other units take their missing
            // values from it.
            if (buckr.getBuckr().equals("0000")) {
                throw new ServiceValidationException("Der Buchungskreis 0000 kann nicht gelöscht werden.", "buckr");
            }
        }
    }

    /**
     * Legt Defaults bei Neuanlage eines Mandanten an
     */
    private void initBK0000(User user, Mandant mandant) throws ServiceException {
        // Seeds a new tenant with its central unit "0000", using GenericPattern10 as the number
        // format and default labels for buildings, floors, rooms and units. It also writes a
        // quantity unit, the Rubriken from Const, label types, layouts and positions, three sample
        // list layouts and the standard document templates.
        Buchungskreis bk0000;
        bk0000 = new Buchungskreis();
        bk0000.setMandant(mandant.getMandant());
        bk0000.setBuckr("0000");
        bk0000.setBezeichnung("Zentrale Stammdaten");
        bk0000.setInvnumformatclass(GenericPattern10.class.getName());
        bk0000.setNoanlbu(false);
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

        // This goes through the provider's saveBuchungskreis, so creating a tenant also needs
        // darfBuchungskreiseVerwalten and runs SAVE validation on the seed row.
        bk0000 = serviceProvider.getMandantenService().saveBuchungskreis(user, bk0000);

        // The key holds the new tenant code with unit "0000" and is copied into each seeded record
        // below, so all seed data belongs to the central unit.
        DtaMandantPKey dtaManPKey = new DtaMandantPKey();
        dtaManPKey.mandant.fromExternalString(bk0000.getMandant());
        dtaManPKey.haushalt.fromExternalString(bk0000.getBuckr());

        DtaMengenEinheit dtaMen;
        dtaMen = new DtaMengenEinheit();
        dtaMen.pKey.manHH.copyFrom(dtaManPKey);
        dtaMen.pKey.einheit.setContent("STK");
        dtaMen.data.bezeichnung.setContent("Stück");
        // Exactly one quantity unit, "STK", is created.
        SQLHelper.executeUpdate(getSql(), "INSERT INTO mengeneinheit " + dtaMen.getInsertString(), new Object[] {dtaMen});

        // Rubriken
        for (int i = 0; i < Const.RUBRIKEN.length; i++) {
            DtaRubrik dtaRubrik = new DtaRubrik();
            dtaRubrik.pKey.manHH.copyFrom(dtaManPKey);
            dtaRubrik.pKey.rubrik.setContent((String) Const.RUBRIKEN[i][1]);
            dtaRubrik.data.bezeichnung.setContent((String) Const.RUBRIKEN[i][2]);
            dtaRubrik.data.fsichtbar.setContent((String)Const.RUBRIKEN[i][3]);
            dtaRubrik.data.pos.setContent((Integer)Const.RUBRIKEN[i][4]);
            SQLHelper.executeUpdate(getSql(), "INSERT INTO rubrik " + dtaRubrik.getInsertString(), new Object[] {dtaRubrik});
        }

        // etypes
        SQLHelper.batchInsert(getSql(), serviceProvider.getEtikettenService().getAllEtikettenTypen(user, null, false, BarcodeMode.ALL).stream().map(v->{
            v.setMandant(mandant.getMandant());
            return v;
        }).toList());

        // elays
        SQLHelper.batchInsert(getSql(), serviceProvider.getEtikettenService().getAllEtikettenLayouts(user, null, false, BarcodeMode.ALL).stream().map(v->{
            v.setMandant(mandant.getMandant());
            return v;
        }).toList());

        // eposis
        SQLHelper.batchInsert(getSql(), serviceProvider.getEtikettenService().getAllEtikettenPositionen(user,null, false).stream().map(v->{
            v.setMandant(mandant.getMandant());
            return v;
        }).toList());

        // layoutdef
        DtaLayoutDef dtaLayoutDef = new DtaLayoutDef();
        dtaLayoutDef.pKey.manHH.copyFrom(dtaManPKey);
        dtaLayoutDef.data.level0.setContent(InventarSeite.class.getSimpleName());
        dtaLayoutDef.data.level7.setContent(InventarNrGesamt.class.getSimpleName());
        dtaLayoutDef.data.hisFelder1.setContent(
                "HAUSHALT;NUMMER;TYP;ORGANISATION;STANDORT;INVMUSTER;BEZEICHNUNG;BESCHREIBUNG;KZABGANG;DATUMZUGANG;DATUMABGANG;MENGE;EINHEIT;ANLKEY;NOAANLBU;ISKOPPELNUMMER;GRUNDABGANG;ABINUMMER;");

        dtaLayoutDef.pKey.layout.setContent("*MUS_ORT");
        dtaLayoutDef.data.name.setContent("Musterliste Standorte");
        dtaLayoutDef.data.level1.setContent(Gebaeude.class.getSimpleName());
        dtaLayoutDef.data.level2.setContent(Etage.class.getSimpleName());
        dtaLayoutDef.data.level3.setContent(Raum.class.getSimpleName());
        try {
            getSql().executeUpdate("INSERT INTO layoutdef " + dtaLayoutDef.getInsertString(), new Object[] {dtaLayoutDef});
        } catch (Exception e) {
            // A sample layout that already exists is skipped silently; any other failure is
            // wrapped in a ServiceException.
            if (getSql().isDuplicateKey(e)) {
                // schluck
            } else {
                throw new ServiceException(e);
            }
        }

        dtaLayoutDef.pKey.layout.setContent("*MUS_ORG");
        dtaLayoutDef.data.name.setContent("Musterliste Org.-Einheiten");
        dtaLayoutDef.data.level1.setContent(Organisation.class.getSimpleName());
        dtaLayoutDef.data.level2.setContent(BereichOhneOrg.class.getSimpleName());
        // level3 must be reset because the previous insert set it to Raum.
        dtaLayoutDef.data.level3.setContent("");
        try {
            getSql().executeUpdate("INSERT INTO layoutdef " + dtaLayoutDef.getInsertString(), new Object[] {dtaLayoutDef});
        } catch (Exception e) {
            if (getSql().isDuplicateKey(e)) {
                // schluck
            } else {
                throw new ServiceException(e);
            }
        }

        dtaLayoutDef.pKey.layout.setContent("*MUS_TYP");
        dtaLayoutDef.data.name.setContent("Musterliste Inventar-Typen");
        dtaLayoutDef.data.level1.setContent(HauptTyp.class.getSimpleName());
        dtaLayoutDef.data.level2.setContent(UnterTyp.class.getSimpleName());
        dtaLayoutDef.data.level3.setContent("");
        try {
            getSql().executeUpdate("INSERT INTO layoutdef " + dtaLayoutDef.getInsertString(), new Object[] {dtaLayoutDef});
        } catch (Exception e) {
            if (getSql().isDuplicateKey(e)) {
                // schluck
            } else {
                throw new ServiceException(e);
            }
        }

        // Document templates are created for the saved "0000" unit returned by saveBuchungskreis.
        serviceProvider.getBerichtsDokumentService().updateStandardDocumentTemplates(bk0000);
    }

    @Override
    @CacheEvict(cacheNames = {"BENUTZER", "BERECHTIGUNGEN", "MANDANTEN"}, allEntries = true)
    @OldCacheEvict
    public Mandant copyMandant(User user, Mandant sourceMandant, Mandant targetMandant, boolean deleteAnlbuVerbindung, ManCopyFlags[] copyFlags, ProgressListener listener) throws ServiceException {
        // Creating a copy needs darfMandantenVerwalten, a source code, a target code and a target
        // description. The target must not exist yet, since it is inserted below.
        if (!serviceProvider.getBerechtigungsService().darfMandantenVerwalten(user)) {
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Mandanten.");
        }
        if (sourceMandant == null || Optional.ofNullable(sourceMandant.getMandant()).orElse("").isEmpty()) {
            throw new ServiceException("Quell-Mandant erforderlich.");
        }
        if (targetMandant == null || Optional.ofNullable(targetMandant.getMandant()).orElse("").isEmpty()) {
            throw new ServiceException("Neuer Mandant erforderlich.", "mandant");
        }
        if (Optional.ofNullable(targetMandant.getBezeichnung()).orElse("").isEmpty()) {
            throw new ServiceException("Bezeichnung für neuen Mandanten erforderlich.", "bezeichnung");
        }

        // The progress total counts one step per copyTable call the flags will trigger: 1 for
        // units, 7 for INVENTUREN plus 1 if FOTOS is also set, 20 for STAMMDATEN, 6 for INVENTARE,
        // and 2 each for HISTORIE, BENUTZER and EREIGNISPROTOKOLL, plus 1 more for FOTOS. Example:
        // STAMMDATEN and INVENTARE give 1+20+6 = 27; all flags give 42.
        int recordCount = 0;
        int totalRecordCount = 1;

        EnumSet<ManCopyFlags> _copyFlags = EnumSet.noneOf(ManCopyFlags.class);
        // Collections.addAll throws a NullPointerException if copyFlags is null; repeated flags
        // collapse in the EnumSet.
        Collections.addAll(_copyFlags, copyFlags);

        if (_copyFlags.contains(ManCopyFlags.INVENTUREN)) {
            totalRecordCount+=7;
            if (_copyFlags.contains(ManCopyFlags.FOTOS)) {
                totalRecordCount++;
            }
        }
        if (_copyFlags.contains(ManCopyFlags.STAMMDATEN)) {
            totalRecordCount += 20;
        }
        if (_copyFlags.contains(ManCopyFlags.INVENTARE)) {
            totalRecordCount += 6;
        }
        if (_copyFlags.contains(ManCopyFlags.HISTORIE)) {
            totalRecordCount += 2;
        }
        if (_copyFlags.contains(ManCopyFlags.FOTOS)) {
            totalRecordCount += 1;
        }

        if (_copyFlags.contains(ManCopyFlags.BENUTZER)) {
            totalRecordCount += 2;
        }

        if (_copyFlags.contains(ManCopyFlags.EREIGNISPROTOKOLL)) {
            totalRecordCount += 2;
        }

        try {
            targetMandant = PojoHelper.createPojoClone(targetMandant);
            if (targetMandant.getBeschreibung() == null) {
                targetMandant.setBeschreibung("");
            }

            try {
                // A duplicate target code raises a ServiceValidationException. That exception is
                // not caught by the SQLException/ParseException handler below, so no cleanup
                // delete runs in that case.
                SQLHelper.insert(getSql(), targetMandant);
            } catch (SQLRuntimeException e) {
                if (getSql().isDuplicateKey(e)) {
                    throw new ServiceValidationException("Mandant \"" + targetMandant.getMandant() +
                            "\" bereits vorhanden.", "mandant");
                } else {
                    throw e;
                }
            }

            // buchungskreise
            copyTable(sourceMandant, targetMandant, Buchungskreis.class, listener, recordCount++, totalRecordCount);

            // With INVENTUREN, copies the stocktaking tables; inventarfototmp is copied only when
            // FOTOS is also set.
            if (_copyFlags.contains(ManCopyFlags.INVENTUREN)) {
                // abibereich
                copyTable(sourceMandant, targetMandant, "abibereich", new DtaAbiBereich(), listener, recordCount++, totalRecordCount);

                // abistamm
                copyTable(sourceMandant, targetMandant, "abistamm", new DtaAbiStamm(), listener, recordCount++, totalRecordCount);

                // ergebnisliste
                copyTable(sourceMandant, targetMandant, "ergebnisliste", new DtaErgListe(), listener, recordCount++, totalRecordCount);

                // gangliste
                copyTable(sourceMandant, targetMandant, "gangliste", new DtaGang(), listener, recordCount++, totalRecordCount);

                // inventartmp
                copyTable(sourceMandant, targetMandant, "inventartmp", new DtaInvTmp(), listener, recordCount++, totalRecordCount);

                if (_copyFlags.contains(ManCopyFlags.FOTOS)) {
                    // inventarfototmp
                    copyTable(sourceMandant, targetMandant, "inventarfototmp", new DtaInvFotoTmp(), listener, recordCount++, totalRecordCount);
                }

                // raumliste
                copyTable(sourceMandant, targetMandant, "raumliste", new DtaRaumListe(), listener, recordCount++, totalRecordCount);

                // zaehlliste
                copyTable(sourceMandant, targetMandant, "zaehlliste", new DtaZaehlListe(), listener, recordCount++, totalRecordCount);
            }

            // Copies master data, including document templates through the Class-based overload
            // and all unit-scoped label and layout tables.
            if (_copyFlags.contains(ManCopyFlags.STAMMDATEN)) {
                // anltab
                copyTable(sourceMandant, targetMandant, "anltab", new DtaAnlTab(), listener, recordCount++, totalRecordCount);

                // anltabfields
                copyTable(sourceMandant, targetMandant, "anltabfields", new DtaAnlTabField(), listener, recordCount++, totalRecordCount);

                // bereich
                copyTable(sourceMandant, targetMandant, "bereich", new DtaBereich(), listener, recordCount++, totalRecordCount);

                // connections
                copyTable(sourceMandant, targetMandant, "connections", new DtaConnection(), listener, recordCount++, totalRecordCount);

                copyTable(sourceMandant, targetMandant, DocumentTemplate.class, listener, recordCount++, totalRecordCount);

                copyTable(sourceMandant, targetMandant, DocumentTemplateData.class, listener, recordCount++, totalRecordCount);

                // etagen
                copyTable(sourceMandant, targetMandant, "etagen", new DtaEtage(), listener, recordCount++, totalRecordCount);

                // etilays
                copyTable(sourceMandant, targetMandant, "etilay", new DtaEtiLay(), listener, recordCount++, totalRecordCount);

                // etipos
                copyTable(sourceMandant, targetMandant, "etipos", new DtaEtiPos(), listener, recordCount++, totalRecordCount);

                // etitypes
                copyTable(sourceMandant, targetMandant, "etityp", new DtaEtiTyp(), listener, recordCount++, totalRecordCount);

                // freeitemsdef
                copyTable(sourceMandant, targetMandant, "freeitemsdef", new DtaFreeItem(), listener, recordCount++, totalRecordCount);

                // gebaeude
                copyTable(sourceMandant, targetMandant, "gebaeude", new DtaGebaeude(), listener, recordCount++, totalRecordCount);

                // haupttypen
                copyTable(sourceMandant, targetMandant, "haupttypen", new DtaHType(), listener, recordCount++, totalRecordCount);

                // layoutdef
                copyTable(sourceMandant, targetMandant, "layoutdef", new DtaLayoutDef(), listener, recordCount++, totalRecordCount);

                // mengeneinheit
                copyTable(sourceMandant, targetMandant, "mengeneinheit", new DtaMengenEinheit(), listener, recordCount++, totalRecordCount);

                // orgeinheit
                copyTable(sourceMandant, targetMandant, "orgeinheit", new DtaOrgEinheit(), listener, recordCount++, totalRecordCount);

                // raeume
                copyTable(sourceMandant, targetMandant, "raeume", new DtaRaum(), listener, recordCount++, totalRecordCount);

                // rubrik
                copyTable(sourceMandant, targetMandant, "rubrik", new DtaRubrik(), listener, recordCount++, totalRecordCount);

                // tabellen
                copyTable(sourceMandant, targetMandant, "tabellen", new DtaTabellen(), listener, recordCount++, totalRecordCount);

                // untertypen
                copyTable(sourceMandant, targetMandant, "untertypen", new DtaUType(), listener, recordCount++, totalRecordCount);
            }
            if (_copyFlags.contains(ManCopyFlags.INVENTARE)) {
                // bewcolvalue
                copyTable(sourceMandant, targetMandant, "bewcolvalue", new DtaBewColValue(), listener, recordCount++, totalRecordCount);

                // bewegungen
                copyTable(sourceMandant, targetMandant, "bewegungen", new DtaBewegungen(), listener, recordCount++, totalRecordCount);

                // inventar
                DtaInv dtaInv = new DtaInv();
                // Nulling the DB field name drops the column from the generated insert and select
                // lists, the same way copyTable drops mandant. As a result, inventar rows are
                // copied without fremdschluessel.
                dtaInv.data.fremdschluessel.setDbFieldName(null);
                copyTable(sourceMandant, targetMandant, "inventar", dtaInv, listener, recordCount++, totalRecordCount);

                // inventarfremd
                copyTable(sourceMandant, targetMandant, "inventarfremd", new DtaInvFremd(), listener, recordCount++, totalRecordCount);

                // stapel
                copyTable(sourceMandant, targetMandant, "stapel", new DtaStapel(), listener, recordCount++, totalRecordCount);

                // suchfelder
                copyTable(sourceMandant, targetMandant, "suchfelder", new DtaSuchFelder(), listener, recordCount++, totalRecordCount);
            }

            if (_copyFlags.contains(ManCopyFlags.HISTORIE)) {
                // hisdetail
                copyTable(sourceMandant, targetMandant, "hisdetail", new DtaHisDetail(), listener, recordCount++, totalRecordCount);

                // historie
                copyTable(sourceMandant, targetMandant, "historie", new DtaHis(), listener, recordCount++, totalRecordCount);
            }

            if (_copyFlags.contains(ManCopyFlags.FOTOS)) {
                // inventarfoto
                copyTable(sourceMandant, targetMandant, "inventarfoto", new DtaInvFoto(), listener, recordCount++, totalRecordCount);
            }

            if (_copyFlags.contains(ManCopyFlags.BENUTZER)) {
                // benutzer
                copyTable(sourceMandant, targetMandant, User.class, listener, recordCount++, totalRecordCount);

                // permissions
                copyTable(sourceMandant, targetMandant, Permission.class, listener, recordCount++, totalRecordCount);
            }


            // journal
            if (_copyFlags.contains(ManCopyFlags.EREIGNISPROTOKOLL)) {
                copyTable(sourceMandant, targetMandant, "journal", new DtaJournal(), listener, recordCount++, totalRecordCount);

                // journaldetail
                copyTable(sourceMandant, targetMandant, "journaldetail", new DtaJournalDetail(), listener, recordCount++, totalRecordCount);
            }

            // anlagen-buchungskreis-verbindungen
            if (deleteAnlbuVerbindung) {
                // Blanks the external connection and table settings on every copied unit of the
                // target, storing a single space in each column.
                getSql().executeUpdate("update buchungskreise set conname = ' ', dialogtab=' ', exporttab=' ', importtab=' ' where mandant=?", new Object[] {targetMandant.getMandant()});
            }

            // Without copied stocktakings, inventory rows keep references to stocktakings that no
            // longer exist, so cleanUpInventuren blanks them. Without copied photos, cleanUpFotos
            // resets the photo flags.
            if (!_copyFlags.contains(ManCopyFlags.INVENTUREN)) {
                cleanUpInventuren(targetMandant);
            }
            if (!_copyFlags.contains(ManCopyFlags.FOTOS)) {
                cleanUpFotos(targetMandant);
            }

            serviceProvider.getJournalService().log("MANPUT", "ICPY", user, 0, "Mandant \"" + sourceMandant.getMandant() + "\" nach \"" + targetMandant.getMandant() + "\" kopiert.");

            return targetMandant;
        } catch (SQLException | ParseException e) {
            try {
                deleteMandant(user, targetMandant, true, true, listener);
            } catch (ServiceException e1) {
                B2Protocol.getInstance().error(e1);
            }
            throw new DatabaseException(e);
        }
    }

    /**
     * Copies a POJO-mapped table by building an insert-select statement. The insert column list is
     * getInsertString cut before " values(". In the select list, everything up to the first comma
     * is replaced with "?". Example: "mandant, buckr, bez" becomes "? , buckr, bez", with the
     * target code bound first and the source code second. This assumes mandant is the first
     * selected column. If getTableName returns null, nothing is copied.
     */
    private void copyTable(Mandant sourceMandant, Mandant targetMandant, Class<?> pojoClass, ProgressListener listener, int recordCount, int totalRecordCount) throws SQLException, ParseException, DatabaseException {
        String tableName = SQLHelper.getTableName(pojoClass);
        if (tableName != null) {
            String insertString = SQLHelper.getInsertString(pojoClass, false);
            insertString = insertString.substring(0, insertString.indexOf(" values("));

            // erste Spalte (mandant) durch den Ziel-Mandanten ersetzen
            String selectString = SQLHelper.createSelectString(tableName, pojoClass, false);
            selectString = "? " + selectString.substring(selectString.indexOf(","));
            getSql().executeUpdate("insert into " + tableName + " " + insertString + " select " + selectString + " from "
                            + tableName + " where mandant=?", new Object[] {targetMandant.getMandant(), sourceMandant.getMandant()});
        }
    }

    /**
     * Copies a table described by a data group. It reports progress, then nulls the mandant item's
     * DB field name so that mandant is dropped from the generated lists. It strips the leading "("
     * and prefixes "(mandant, ". Example: "(haushalt, nummer) values(...)" becomes "(mandant,
     * haushalt, nummer)", filled by "select ?, <columns>". A group without a mandant item copies
     * nothing. The field-name change stays on grp, which is why every call site passes a fresh
     * object.
     */
    private void copyTable(Mandant sourceMandant, Mandant targetMandant, String tableName, B3DataGroupItem grp, ProgressListener listener, int recordCount, int totalRecordCount) throws SQLException, ParseException, DatabaseException {
        if (listener != null) {
            listener.onProgress("Kopiere Tabelle " + tableName, recordCount, totalRecordCount);
        }
        B2DataElementItem item = grp.deepSearchItemByName("mandant");
        if (item != null) {
            item.setDbFieldName(null);

            String values = grp.getInsertString().toString();
            values = "(mandant, " + values.substring(1, values.indexOf(" values("));

            getSql().executeUpdate("insert into " + tableName + " " + values + " select ?," + grp.getSelectString() + " from "
                            + tableName + " where mandant=?", new Object[] {targetMandant.getMandant(), sourceMandant.getMandant()});

        }
    }

    private void cleanUpInventuren(Mandant mandant) throws SQLException, ParseException, DatabaseException {
        // Blanks abinummer on the tenant's inventory rows whose stocktaking key has no matching
        // abistamm row for the same tenant and unit. The number of rows changed is logged.
        int count = getSql().executeUpdate("update inventar set abinummer=' ' where mandant=? and abinummer<>' ' and not exists (select 1 from abistamm a where a.mandant=inventar.mandant and a.haushalt=inventar.haushalt and a.abinummer=inventar.abinummer)", new Object[] {mandant.getMandant()});
        if (count > 0) {
            B2Protocol.getInstance().severe(count + " Inventare freigegeben");
        }
    }

    private void cleanUpFotos(Mandant mandant) throws SQLException, ParseException, DatabaseException {
        // Clears withfoto on inventar rows without a photo in inventarfoto. For inventartmp and
        // zaehlliste, the check is against inventarfototmp.
        getSql().executeUpdate("update inventar set withfoto=' ' where mandant=? and not exists (select 1 from inventarfoto f where f.mandant=inventar.mandant  and f.haushalt=inventar.haushalt and f.nummer=inventar.nummer)", new Object[] {mandant.getMandant()});
        getSql().executeUpdate("update inventartmp set withfoto=' ' where mandant=? and not exists (select 1 from inventarfototmp f where f.mandant=inventartmp.mandant  and f.haushalt=inventartmp.haushalt and f.nummer=inventartmp.nummer)", new Object[] {mandant.getMandant()});
        getSql().executeUpdate("update zaehlliste set withfoto=' ' where mandant=? and not exists (select 1 from inventarfototmp f where f.mandant=zaehlliste.mandant  and f.haushalt=zaehlliste.haushalt and f.nummer=zaehlliste.nummer)", new Object[] {mandant.getMandant()});
    }

    /**
     * The eviction clears the whole default MANDANTEN cache. A global admin may lock or unlock any
     * tenant; otherwise darfMandantVerwalten is required.
     */
    @Override
    @CacheEvict(allEntries = true)
    @Transactional
    @OldCacheEvict
    public Mandant setSperre(User user, Mandant mandant, String sperrText) throws ServiceException {
        boolean isGlobalAdmin = serviceProvider.getBerechtigungsService().isGlobalAdmin(user);
        if (!isGlobalAdmin && !serviceProvider.getBerechtigungsService().darfMandantVerwalten(user, mandant)) {
            throw new ServiceException("Keine Berechtigung zum Sperren " +
                    "oder Entsperren des Mandanten.");
        }

        // nochmal neu laden, um die aktuellen Sperr-Attribute zu erhalten
        mandant = getMandantById(user, mandant.getId());

        // wenn keine Änderung, dann wird nichts weiter überprüft
        if (Optional.ofNullable(mandant.getSperrtext()).orElse("").equals(Optional.ofNullable(sperrText).orElse(""))) {
            return null;
        }

        // wenn neue Sperre, dann Sicherstellen, dass nicht schon eine andere Sperre besteht
        if (sperrText != null && !sperrText.isBlank()) {
            if (Optional.ofNullable(mandant.getSperruser()).orElse("").isEmpty() ||
                    (isGlobalAdmin && user.getUserid().equals(mandant.getSperruser()))) {
                mandant.setSperruser(user.getUserid());
                mandant.setSperrtext(sperrText);
                // Saving goes through saveMandant, so its darfMandantVerwalten check and
                // validation apply as well, and the returned object replaces mandant.
                mandant = saveMandant(user, mandant);
                serviceProvider.getJournalService().log("MANSPR", "MSPE", mandant.getMandant(), null, user, null, null, 0, "Mandant gesperrt.");

                // The LOCKED event carries the lock text and the locking user's id, scoped to this
                // tenant.
                kaiSSEPublisher.publishEvent(null, user.getId(), mandant.getMandant(), "MESSAGE", "LOCKED", sperrText);
            } else {
                throw new ServiceException("Mandant " + mandant.getMandant() + " ist bereits durch Benutzer " +
                        mandant.getSperruser() + " gesperrt.");
            }
        } else {
            // wenn Freigabe, darf nur der sperrende Benutzer oder ein globaler Admin freigeben
            if (isGlobalAdmin || user.getUserid().equals(mandant.getSperruser())) {
                mandant.setSperruser(null);
                mandant.setSperrtext(null);
                mandant = saveMandant(user, mandant);
                serviceProvider.getJournalService().log("MANSPR", "MESP", mandant.getMandant(), null, user, null, null, 0, "Mandant freigegeben.");
            } else {
                throw new ServiceException("Mandant " + mandant.getMandant() + " wurde durch Benutzer " +
                        mandant.getSperruser() + " gesperrt.");
            }
        }
        return mandant;
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public Integer getMandantCount(User user, Mandant mandant) throws ServiceException {
        // The counting is delegated to countPojos with the Mandant and Buchungskreis classes; the
        // result is cached per argument pair.
        return countPojos(mandant, Mandant.class, Buchungskreis.class);
    }

    @Override
    public Sperre getSperre(Mandant mandant) throws ServiceException {
        // The lock state is read through the cached getMandant with a null user. A tenant is
        // locked only when its lock user is non-blank; otherwise null is returned.
        Mandant m = getMandant(null, mandant.getMandant());
        if (m == null || Optional.ofNullable(m.getSperruser()).orElse("").isBlank()) {
            return null;
        }
        Sperre result = new Sperre();
        result.setMandant(m.getMandant());
        result.setUserid(m.getSperruser());
        result.setSperrtext(m.getSperrtext());
        return result;
    }

    @Override
    public void releaseSperre(User user, Mandant mandant) throws ServiceException {
        // A null text always takes the release branch of setSperre, with its owner-or-global-admin
        // rule.
        serviceProvider.getMandantenService().setSperre(user, mandant, null);
    }

    @Override
    public Sperre getInfo() throws ServiceException {
        // The info text is server-wide, so the returned Sperre has an empty tenant code and no
        // user id. A blank text yields null.
        String infoText = serviceProvider.getServerInfoService().getInfoText();
        if (Optional.ofNullable(infoText).orElse("").isBlank()) {
            return null;
        }
        Sperre result = new Sperre();
        result.setMandant("");
        result.setSperrtext(infoText);
        return result;
    }

    @Override
    public Sperre setInfo(User user, String text) throws ServiceException {
        // The text is trimmed and null is passed on as null. The result is read back through
        // getInfo, so an empty or blank text returns null.
        serviceProvider.getServerInfoService().setInfotext(user, text == null ? null : text.trim());
        return getInfo();
    }
}
