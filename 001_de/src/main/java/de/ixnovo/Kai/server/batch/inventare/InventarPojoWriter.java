/*
 * Imports one Inventar item per writeItem call, handling it according to the inherited ImportMode.
 * REORG hands the item straight to the inventory service. INSERT, INSUPD and UPDATE first check
 * the item against the writer's Buchungskreis and look up an existing record by number or
 * Fremdschluessel. They then merge unset fields from that record, check rights on the asset
 * accounting link and the org unit, fill the free fields from the compressed XML and an optional
 * template, and save. The constructor loads the Buchungskreis parameters and the number formatter
 * once, and every item of this writer shares them with the inherited fields mode, user, buckr and
 * serviceProvider.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.spring.PojoHelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class InventarPojoWriter extends PojoWriter<Inventar> {
    /**
     * Parameters of the writer's Buchungskreis, loaded once; here they supply only the org unit
     * and area labels used in permission error messages.
     */
    private final Buchungskreis buckrParam;
    /**
     * Chosen once from the Buchungskreis' invnumformatclass, so each incoming number of this
     * writer is normalized the same way before any lookup.
     */
    private final IInvNumFormatter formatter;
    /**
     * Passed unchanged to saveInventar; when true the service only checks the item (test run).
     */
    private final boolean check;

    public InventarPojoWriter(
            String name,
            ServiceProvider serviceProvider,
            User user,
            Buchungskreis buckr,
            ImportMode mode) throws ServiceException {
        // Delegates with check false, so items are saved.
        this(name, serviceProvider, user, buckr, mode, false);
    }

    /**
     * With check set, the items are only checked by the service (test run), not saved.
     */
    public InventarPojoWriter(
            String name,
            ServiceProvider serviceProvider,
            User user,
            Buchungskreis buckr,
            ImportMode mode,
            boolean check) throws ServiceException {

        super(name, serviceProvider, user, buckr, mode);
        this.check = check;
        this.buckrParam = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
        this.formatter = (IInvNumFormatter) InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
    }

    @Override
    protected void setMaBu(MaBu value) {
        // Only a MaBu whose Buchungskreis is null reaches the inherited setter; a MaBu bound to a
        // Buchungskreis is dropped without notice.
        if (value.getBuckr() == null) {
            super.setMaBu(value);
        }
    }

    @Override
    public void writeItem(Inventar invx) throws Exception {
        // Works on a clone so the normalizing and merging below do not change the item the caller
        // passed in.
        Inventar inv = PojoHelper.createPojoClone(invx);

        // REORG skips every validation and merge step below.
        if (mode == ImportMode.REORG) {
            serviceProvider.getInventarService().reorgInventar(user, inv);
        } else if (mode == ImportMode.INSERT
                || mode == ImportMode.INSUPD
                || mode == ImportMode.UPDATE) {
            // The Mandant is always forced to the writer's, so an item cannot target another
            // client.
            inv.setMandant(buckr.getMandant());
            // An item Buchungskreis of "0000" counts as none and is cleared; in that case the
            // number is not passed through the formatter, e.g. buckr "0000" with nummer "123"
            // keeps "123" as given.
            if ("0000".equals(inv.getBuckr())) {
                inv.setBuckr("");
            } else if (inv.getNummer() != null) {
                inv.setNummer(formatter.formatOutput(inv.getNummer()));
            }

            // A named Buchungskreis must equal the writer's unless the writer runs for "0000", and
            // it must exist for the Mandant.
            if (!Optional.ofNullable(inv.getBuckr()).orElse("").isBlank()) {
                if (!buckr.getBuckr().equals("0000") && !buckr.getBuckr().equals(inv.getBuckr()))
                    throw new ServiceException("Falscher Buchungskreis " + inv.getBuckr() + ".");

                if (serviceProvider.getMandantenService().getBuchungskreis(user, inv.getMandant(), inv.getBuckr()) == null)
                    throw new ServiceException("Buchungskreis " + inv.getBuckr() + " ung\u00fcltig.");
            }

            // Numbers inside the template range are rejected, so this import cannot create
            // templates.
            if (!Optional.ofNullable(inv.getNummer()).orElse("").isBlank()
                    && Methods.isInTemplateRange(inv.getNummer()))
                throw new ServiceException("Inventar kann nicht als Muster importiert werden.");

            // Stays null for INSERT, so INSERT always takes the new-item branch below, even when a
            // record with that number exists.
            Inventar oldInv = null;
            if (mode != ImportMode.INSERT) {
                // UPDATE needs a key; INSUPD without both keys goes on with oldInv null and is
                // handled as a new item.
                if (mode == ImportMode.UPDATE) {
                    if (Optional.ofNullable(inv.getNummer()).orElse("").isBlank()
                            && Optional.ofNullable(inv.getFremdschluessel()).orElse("").isBlank()) {
                        throw new ServiceException("Inventarnummer oder Fremdschl\u00fcssel erforderlich.");
                    }
                }
                // The number wins over the Fremdschluessel: when both are given, only the number
                // lookup runs, and under INSUPD a miss means a new item.
                if (!Optional.ofNullable(inv.getNummer()).orElse("").isBlank()) {
                    oldInv = serviceProvider.getInventarService().getInventar(user, inv.getMandant(), inv.getNummer());
                    if (mode==ImportMode.UPDATE && oldInv == null)
                        throw new ServiceException("Inventar " + inv.getNummer() + " nicht vorhanden.");
                } else if (!Optional.ofNullable(inv.getFremdschluessel()).orElse("").isBlank()) {
                    oldInv = serviceProvider.getInventarService().getInventarByFS(user, inv.getMandant(), inv.getFremdschluessel());
                    if (mode==ImportMode.UPDATE && oldInv == null)
                        throw new ServiceException("Inventar mit Fremdschl\u00fcssel " + inv.getFremdschluessel() + " nicht vorhanden.");
                }
                // The import cannot move a record to another Buchungskreis, and a writer for a
                // specific Buchungskreis cannot touch records of a different one; records without
                // a Buchungskreis are allowed.
                if (oldInv != null && !Optional.ofNullable(inv.getBuckr()).orElse("").isBlank()
                        && !oldInv.getBuckr().equals(inv.getBuckr()))
                    throw new ServiceException("Falscher Buchungskreis " + inv.getBuckr() + ".");
                if (oldInv != null && !buckr.getBuckr().equals("0000")
                        && !Optional.ofNullable(oldInv.getBuckr()).orElse("").isBlank()
                        && !buckr.getBuckr().equals(oldInv.getBuckr()))
                    throw new ServiceException("Falscher Buchungskreis " + oldInv.getBuckr() + ".");
            }
            // Rights for the writer's Buchungskreis; a null permission is treated like P_anl below
            // 2 in the link checks.
            Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);

            // A null result means no asset accounting for this Buchungskreis; link fields from the
            // input are then ignored or cleared.
            AnlbuMetaData anlbuMeta = serviceProvider.getAnlagenService().getAnlBuMetaData(user, buckr);
            Map<String, Freifeld> ffMap;

            if (oldInv != null) {
                if (!Optional.ofNullable(oldInv.getAbinummer()).orElse("").isBlank()) {
                    if (buckr.getBuckr().equals("0000"))
                        throw new ServiceException("Inventargut kann wegen laufender Inventur "
                                + oldInv.getBuckr() + "/" + oldInv.getAbinummer() + " nicht ge\u00e4ndert werden.");
                    else
                        throw new ServiceException("Inventargut kann wegen laufender Inventur "
                                + oldInv.getAbinummer() + " nicht ge\u00e4ndert werden.");
                }

                // Daten aus oldInv nach inv übertragen
                inv.setId(oldInv.getId());
                // The Buchungskreis always comes from the existing record, so it cannot change
                // here.
                inv.setBuckr(oldInv.getBuckr());
                // Null means "not supplied" and keeps the old value; any non-null value, even an
                // empty string, overwrites it.
                if (inv.getNummer() == null)
                    inv.setNummer(oldInv.getNummer());
                if (inv.getFremdschluessel() == null)
                    inv.setFremdschluessel(oldInv.getFremdschluessel());
                if (inv.getHaupttyp() == null)
                    inv.setHaupttyp(oldInv.getHaupttyp());
                if (inv.getUntertyp() == null)
                    inv.setUntertyp(oldInv.getUntertyp());
                if (inv.getOrgeinheit() == null)
                    inv.setOrgeinheit(oldInv.getOrgeinheit());
                if (inv.getBereich() == null)
                    inv.setBereich(oldInv.getBereich());
                if (inv.getInvmuster() == null)
                    inv.setInvmuster(oldInv.getInvmuster());
                if (inv.getBez() == null)
                    inv.setBez(oldInv.getBez());
                if (inv.getBeschreib() == null)
                    inv.setBeschreib(oldInv.getBeschreib());
                if (inv.getStandort1() == null)
                    inv.setStandort1(oldInv.getStandort1());
                if (inv.getStandort2() == null)
                    inv.setStandort2(oldInv.getStandort2());
                if (inv.getStandort3() == null)
                    inv.setStandort3(oldInv.getStandort3());
                if (inv.getKzabgang() == null)
                    inv.setKzabgang(oldInv.getKzabgang());
                // A date at epoch time 0 clears the date, while null keeps the old one; e.g. new
                // Date(0) stores no Datumzugang.
                if (inv.getDatumzugang() == null)
                    inv.setDatumzugang(oldInv.getDatumzugang());
                else if (inv.getDatumzugang().getTime() == 0)
                    inv.setDatumzugang(null);
                if (inv.getDatumabgang() == null)
                    inv.setDatumabgang(oldInv.getDatumabgang());
                else if (inv.getDatumabgang().getTime() == 0)
                    inv.setDatumabgang(null);
                if (inv.getMenge() == null)
                    inv.setMenge(oldInv.getMenge());
                if (inv.getEinheit() == null)
                    inv.setEinheit(oldInv.getEinheit());
                // Without asset accounting all five link fields are copied from the old record,
                // whatever the input holds.
                if (inv.getNoaanlbu() == null || anlbuMeta == null)
                    inv.setNoaanlbu(oldInv.getNoaanlbu());
                if (inv.getApplid() == null || anlbuMeta == null)
                    inv.setApplid(oldInv.getApplid());
                if (inv.getAnlkey() == null || anlbuMeta == null)
                    inv.setAnlkey(oldInv.getAnlkey());
                if (inv.getBatchnum() == null || anlbuMeta == null)
                    inv.setBatchnum(oldInv.getBatchnum());
                if (inv.getIskoppelnummer() == null || anlbuMeta == null)
                    inv.setIskoppelnummer(oldInv.getIskoppelnummer());
                if (inv.getGrundabgang() == null)
                    inv.setGrundabgang(oldInv.getGrundabgang());
                // Foto flag, status, capture and last-inventory dates and the status user always
                // come from the old record; the import cannot set them.
                inv.setWithfoto(oldInv.getWithfoto());

                inv.setDatumstatusaenderung(oldInv.getDatumstatusaenderung());
                inv.setDatumerfassung(oldInv.getDatumerfassung());
                inv.setDatumletzteinventur(oldInv.getDatumletzteinventur());
                inv.setUseridstatusaenderung(oldInv.getUseridstatusaenderung());

                // plausibilisierungen
                if (anlbuMeta != null) {
                    // P_anl 2 is needed to change noaanlbu and 3 to change applid, anlkey
                    // (compared trimmed) or iskoppelnummer (null counts as false); e.g. P_anl 2
                    // with anlkey " A1" against "A1" passes.
                    if ((perm == null || perm.getP_anl() < 2) && !Objects.equals(inv.getNoaanlbu(), oldInv.getNoaanlbu()))
                        throw new ServiceException("Keine Berechtigung zur \u00c4nderung der Anlagenverkn\u00fcpfung.");
                    if ((perm == null || perm.getP_anl() < 3) &&
                            (!Objects.equals(inv.getApplid(), oldInv.getApplid())
                                    || !Optional.ofNullable(inv.getAnlkey()).orElse("").trim().equals(Optional.ofNullable(oldInv.getAnlkey()).orElse("").trim())
                                    || !Optional.ofNullable(inv.getIskoppelnummer()).orElse(false).equals(Optional.ofNullable(oldInv.getIskoppelnummer()).orElse(false))
                            ))
                        throw new ServiceException("Keine Berechtigung zur \u00c4nderung der Anlagenverkn\u00fcpfung.");
                    // Consistency checks run on the merged values, so an old anlkey combined with
                    // a newly set noaanlbu is also rejected.
                    if (Boolean.TRUE.equals(inv.getNoaanlbu()) && inv.getAnlkey() != null && !inv.getAnlkey().isBlank())
                        throw new ServiceValidationException("Zuordnung zur Anlagenbuchhaltung ung\u00fcltig: \"nicht zuordnen\" und Anlagennummer angegeben.", "noaanl", "anlkey");
                    if (Boolean.TRUE.equals(inv.getIskoppelnummer()) && (inv.getAnlkey() == null || inv.getAnlkey().isBlank()))
                        throw new ServiceValidationException("Zuordnung zur Anlagenbuchhaltung ung\u00fclig: keine Koppelnummer angegeben.", "iskoppelnummer", "anlkey");
                    if (Boolean.TRUE.equals(inv.getIskoppelnummer()) && !anlbuMeta.getCanReimport())
                        throw new ServiceValidationException("Koppelnummern sind f\u00fcr " + anlbuMeta.getApplid() + " nicht zul\u00e4ssig", "iskoppelnummer");
                }

                // Free fields of the existing record, keyed by name in sorted order; on duplicate
                // names the first is kept. Input values are applied to these below.
                ffMap = serviceProvider.getInventarService().getFreifelder(user, oldInv, false, false)
                        .stream()
                        .collect(Collectors.toMap(k->k.getName(), v->v, (k1, k2)->k1, TreeMap::new));
            } else {
                if (anlbuMeta!=null) {
                    // For a new item any link value given counts as a change, so the same P_anl
                    // levels 2 and 3 apply.
                    if ((perm == null || perm.getP_anl() < 2) && Boolean.TRUE.equals(inv.getNoaanlbu()))
                        throw new ServiceException("Keine Berechtigung zur \u00c4nderung der Anlagenverkn\u00fcpfung.");
                    if ((perm == null || perm.getP_anl() < 3) &&
                            ((inv.getApplid()!=null&&!inv.getApplid().isBlank())
                            || (inv.getAnlkey()!=null&&!inv.getAnlkey().isBlank())
                            || Boolean.TRUE.equals(inv.getIskoppelnummer())))
                        throw new ServiceException("Keine Berechtigung zur \u00c4nderung der Anlagenverkn\u00fcpfung.");
                    if (Boolean.TRUE.equals(inv.getNoaanlbu()) && inv.getAnlkey() != null && !inv.getAnlkey().isBlank())
                        throw new ServiceValidationException("Zuordnung zur Anlagenbuchhaltung ung\u00fcltig: \"nicht zuordnen\" und Anlagennummer angegeben.", "noaanl", "anlkey");
                    if (Boolean.TRUE.equals(inv.getIskoppelnummer()) && (inv.getAnlkey() == null || inv.getAnlkey().isBlank()))
                        throw new ServiceValidationException("Zuordnung zur Anlagenbuchhaltung ung\u00fclig: keine Koppelnummer angegeben.", "iskoppelnummer", "anlkey");
                    if (Boolean.TRUE.equals(inv.getIskoppelnummer()) && !anlbuMeta.getCanReimport())
                        throw new ServiceValidationException("Koppelnummern sind f\u00fcr " + anlbuMeta.getApplid() + " nicht zul\u00e4ssig", "iskoppelnummer");
                } else {
                    // Without asset accounting a new item never carries link values.
                    inv.setNoaanlbu(null);
                    inv.setApplid(null);
                    inv.setAnlkey(null);
                    inv.setIskoppelnummer(null);
                }

                // Zeitpunkt 0 steht für "kein Datum"
                if (inv.getDatumzugang() != null && inv.getDatumzugang().getTime() == 0)
                    inv.setDatumzugang(null);
                if (inv.getDatumabgang() != null && inv.getDatumabgang().getTime() == 0)
                    inv.setDatumabgang(null);

                // A new record starts with these dates and the status user unset; its free fields
                // then come from the definitions for its Buchungskreis, Haupttyp and Untertyp.
                inv.setDatumstatusaenderung(null);
                inv.setDatumerfassung(null);
                inv.setDatumletzteinventur(null);
                inv.setUseridstatusaenderung(null);

                // freifelder
                ffMap = serviceProvider.getFreifeldDefService().getFreifeldList(user, inv.getMandant(), inv.getBuckr(), inv.getHaupttyp(), inv.getUntertyp(), null)
                        .stream()
                        .collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, TreeMap::new));
            }

            // Freifelder füllen
            List<String> writeableRubrikList = null;
            try {
                // Writable rubrics are those that are not movement rubrics and whose visibility is
                // unset or computes to a value not found by a substring test on "A|N" (e.g. "A" or
                // "N" excludes it). Visibility is computed on the merged item and on ffMap before
                // input values are applied.
                writeableRubrikList = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(r -> {
                            try {
                                return !r.isBewegung()
                                        && (Optional.ofNullable(r.getFsichtbar()).orElse("").isBlank()
                                        || !"A|N".contains(serviceProvider.getRubrikService()
                                        .calcRubrikSichtbarkeit(user, buckr, inv, r, ffMap).toUpperCase())
                                );
                            } catch (Exception e) {
                                // The checked exception is wrapped to leave the lambda; it is
                                // turned back into a ServiceException just below.
                                throw new RuntimeException(e);
                            }
                        })
                        .map(r -> r.getRubrik())
                        .collect(Collectors.toList());
            } catch (RuntimeException e) {
                // Any RuntimeException from the stream, not only the wrapped ones, ends up as a
                // ServiceException.
                throw new ServiceException(e);
            }

            // darf für OE/B bearbeiten
            if (!serviceProvider.getOrgEinheitService().checkOrgeinheitBereichBerechtigung(user, buckr, inv.getOrgeinheit(), inv.getBereich(), false)) {
                // The message names the org unit alone when no Bereich is given, otherwise org
                // unit and Bereich under the Bereich label.
                if (Optional.ofNullable(inv.getBereich()).orElse("").isBlank())
                    throw new ServiceException("Keine Berechtigung f\u00fcr " + buckrParam.getBezeichnungorgeinheit() + " " + inv.getOrgeinheit() + ".");
                else
                    throw new ServiceException("Keine Berechtigung f\u00fcr " + buckrParam.getBezeichnungbereich() + " " + inv.getOrgeinheit() + "/" + inv.getBereich() + ".");
            }

            // The input's freeitemsdata holds compressed XML; it is decompressed once and each
            // field is read from it by name.
            String xmlString = B2Utils.decompress(inv.getFreeitemsdata());
            for (var e : ffMap.entrySet()) {
                // Only fields of writable rubrics take input; a null result (field not in the XML)
                // keeps the existing or default value, so partial input does not clear other
                // fields.
                if (writeableRubrikList.contains(e.getValue().getRubrik())) {
                    String ffValue = Freifeld.extractDataFromXmlString(e.getKey(), xmlString);
                    if (ffValue != null)
                        e.getValue().setValue(ffValue);
                }
            }

            // gibt es ein muster?
            if (!Optional.ofNullable(inv.getInvmuster()).orElse("").isBlank()) {
                // The template is looked up by invmuster in the item's Buchungskreis.
                var muster = serviceProvider.getInventarService().getInventar(user, inv.getMandant(), inv.getBuckr(), inv.getInvmuster());
                if (muster != null) {
                    // An empty Bez is taken from the template; a given one must match it ignoring
                    // case and surrounding spaces.
                    if (Optional.ofNullable(inv.getBez()).orElse("").isBlank()) {
                        inv.setBez(muster.getBez());
                    } else if (!inv.getBez().trim().equalsIgnoreCase(muster.getBez().trim())) {
                        throw new ServiceException("Abweichende Bezeichnung zur Vorlage " + muster.getNummer() );
                    }

                    // The description is filled from the template only on INSERT.
                    if (mode == ImportMode.INSERT && Optional.ofNullable(inv.getBeschreib()).orElse("").isBlank()) {
                        inv.setBeschreib(muster.getBeschreib());
                    }

                    for (var musterFF :
                            serviceProvider.getInventarService().getFreifelder(user, muster, true, true)) {
                        // Musterflag "H" enforces the template value: it fills an empty field and
                        // rejects a differing one. "W" only fills empty fields, and only on
                        // INSERT. Template fields not in ffMap are skipped.
                        if ("H".equals(musterFF.getFreifeldDef().getMusterflag())) {
                            var ff = ffMap.get(musterFF.getName());
                            if (ff == null)
                                continue;
                            if (ff.isEmpty()) {
                                ff.setValue(musterFF.getValue());
                            } else if (!ff.isEqual(musterFF.getValue())) {
                                throw new ServiceException(ff.getName() + ": abweichender Feldinhalt zur Vorlage " + muster.getNummer());
                            }
                        } else if ("W".equals(musterFF.getFreifeldDef().getMusterflag()) && mode == ImportMode.INSERT) {
                            var ff = ffMap.get(musterFF.getName());
                            if (ff != null && ff.isEmpty())
                                ff.setValue(musterFF.getValue());
                        }
                    }
                } else if (mode==ImportMode.INSERT){
                    throw new ServiceException("Vorlage " + inv.getInvmuster() + " nicht vorhanden.");
                }
            }

            // The merged free fields are serialized back into the item before saving, and the
            // history comment is always "Import".
            inv.setFreeitemsdata(Freifeld.toXMLString(ffMap.values()));
            inv.setHistorycomment("Import");
            serviceProvider.getInventarService().saveInventar(user, inv, null, null, check);
        } else {
            // Any other mode fails each item.
            throw new ServiceException("Modus " + mode.name() + " wird nicht unterst\u00fctzt.");
        }
    }
}
