/*
 * Stores one imported inventory item per call according to the import mode. REORG hands the item
 * to the inventory service. INSERT, INSUPD and UPDATE validate it, merge it with an existing
 * record if one is found, fill its free fields and template values, and then save it. Any other
 * mode throws. The work is done on target, created from the read item by
 * PojoHelper.createPojoClone. Every rejection is a ServiceException with a German message that
 * propagates to the calling step.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.spring.PojoHelper;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class InventarPojoWriter extends PojoWriter<Inventar> {
	private final ImportItemType itemType;
	/**
	 * Parameters of the job's Buchungskreis, loaded once in the constructor. They are read only
	 * for the org-unit and area labels in permission error messages.
	 */
	private final Buchungskreis buckrParam;

	public InventarPojoWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr,
			ImportItemType importItemType, ImportMode importMode) throws ServiceException {
		super(name, serviceProvider, user, buckr, importMode);
		itemType = importItemType;
		buckrParam = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
	}

	/**
	 * Forwards to the base class only when the MaBu has no buckr yet, so a MaBu that already
	 * carries one is left as it is.
	 */
	@Override
	protected void setMaBu(MaBu maBu) {
		if (maBu.getBuckr() == null)
			super.setMaBu(maBu);
	}

	@Override
	public void writeItem(Inventar inventar) throws Exception {
		Inventar target = PojoHelper.<Inventar>createPojoClone(inventar);
		if (mode == ImportMode.REORG) {
			serviceProvider.getInventarService().reorgInventar(user, target);
		} else if (mode == ImportMode.INSERT || mode == ImportMode.INSUPD || mode == ImportMode.UPDATE) {
			target.setMandant(buckr.getMandant());
			// A non-blank item buckr must equal the job's buckr unless the job runs under "0000".
			// For example, job 0100 with item 0200 is rejected, while job 0000 accepts item 0200,
			// and a blank item buckr always passes this check.
			if (!Optional.ofNullable(target.getBuckr()).orElse("").isBlank() && !buckr.getBuckr().equals("0000")
					&& !buckr.getBuckr().equals(target.getBuckr()))
				throw new ServiceException("Falscher Buchungskreis " + target.getBuckr() + ".");
			// Numbers inside the template range may only be imported as MUSTER, and numbers
			// outside it only as INVENTAR. The check is skipped when itemType is null or the
			// number is blank.
			if (itemType != null && !Optional.ofNullable(inventar.getNummer()).orElse("").isBlank()) {
				boolean muster = Methods.isInTemplateRange(inventar.getNummer());
				if (itemType == ImportItemType.MUSTER && !muster)
					throw new ServiceException("Inventar kann nicht als Muster importiert werden.");
				if (itemType == ImportItemType.INVENTAR && muster)
					throw new ServiceException("Muster kann nicht als Inventar importiert werden.");
			}
			Inventar inventarAlt = null;
			Map<String, Freifeld> mFF = null;
			// INSERT never looks up an existing record and always takes the job's buckr.
			if (mode == ImportMode.INSERT)
				target.setBuckr(buckr.getBuckr());
			else {
				// Lookup uses the number first and the foreign key only when the number is blank.
				// UPDATE requires one of the two and a hit. INSUPD with no hit, or with neither
				// key, continues as a new item.
				if (mode == ImportMode.UPDATE && Optional.ofNullable(target.getNummer()).orElse("").isBlank()
						&& Optional.ofNullable(target.getFremdschluessel()).orElse("").isBlank()) {
					throw new ServiceException("Inventarnummer oder Fremdschlüssel erforderlich.");
				}
				if (!Optional.ofNullable(target.getNummer()).orElse("").isBlank()) {
					inventarAlt = serviceProvider.getInventarService().getInventar(user, target.getMandant(),
							target.getNummer());
					if (mode == ImportMode.UPDATE && inventarAlt == null)
						throw new ServiceException("Inventar " + target.getNummer() + " nicht vorhanden.");
				} else if (!Optional.ofNullable(target.getFremdschluessel()).orElse("").isBlank()) {
					inventarAlt = serviceProvider.getInventarService().getInventarByFS(user, target.getMandant(),
							target.getFremdschluessel());
					if (mode == ImportMode.UPDATE && inventarAlt == null)
						throw new ServiceException(
								"Inventar mit Fremdschlüssel " + target.getFremdschluessel() + " nicht vorhanden.");
				}
			}

			// A record with an Abinummer set is under a running inventory and is rejected. The
			// message adds the record's buckr only for "0000" jobs, since only those span several
			// buckr.
			if (inventarAlt != null) {
				if (!Optional.ofNullable(inventarAlt.getAbinummer()).orElse("").isBlank()) {
					if (buckr.getBuckr().equals("0000"))
						throw new ServiceException("Inventargut kann wegen laufender Inventur "
								+ inventarAlt.getBuckr() + "/" + inventarAlt.getAbinummer() + " nicht geändert werden.");
					else
						throw new ServiceException("Inventargut kann wegen laufender Inventur "
								+ inventarAlt.getAbinummer() + " nicht geändert werden.");
				}
				// The id and buckr always come from the stored record, so an update cannot move an
				// item to another buckr. For the other fields, a null import value keeps the
				// stored value, while an empty string is non-null and overwrites it. withfoto
				// always keeps the stored value.
				target.setId(inventarAlt.getId());
				target.setBuckr(inventarAlt.getBuckr());
				if (target.getNummer() == null)
					target.setNummer(inventarAlt.getNummer());
				if (target.getFremdschluessel() == null)
					target.setFremdschluessel(inventarAlt.getFremdschluessel());
				if (target.getHaupttyp() == null)
					target.setHaupttyp(inventarAlt.getHaupttyp());
				if (target.getUntertyp() == null)
					target.setUntertyp(inventarAlt.getUntertyp());
				if (target.getOrgeinheit() == null)
					target.setOrgeinheit(inventarAlt.getOrgeinheit());
				if (target.getBereich() == null)
					target.setBereich(inventarAlt.getBereich());
				if (target.getInvmuster() == null)
					target.setInvmuster(inventarAlt.getInvmuster());
				if (target.getBez() == null)
					target.setBez(inventarAlt.getBez());
				if (target.getBeschreib() == null)
					target.setBeschreib(inventarAlt.getBeschreib());
				if (target.getStandort1() == null)
					target.setStandort1(inventarAlt.getStandort1());
				if (target.getStandort2() == null)
					target.setStandort2(inventarAlt.getStandort2());
				if (target.getStandort3() == null)
					target.setStandort3(inventarAlt.getStandort3());
				if (target.getKzabgang() == null)
					target.setKzabgang(inventarAlt.getKzabgang());
				if (target.getDatumzugang() == null)
					target.setDatumzugang(inventarAlt.getDatumzugang());
				if (target.getDatumabgang() == null)
					target.setDatumabgang(inventarAlt.getDatumabgang());
				if (target.getMenge() == null)
					target.setMenge(inventarAlt.getMenge());
				if (target.getEinheit() == null)
					target.setEinheit(inventarAlt.getEinheit());
				if (target.getNoaanlbu() == null)
					target.setNoaanlbu(inventarAlt.getNoaanlbu());
				if (target.getApplid() == null)
					target.setApplid(inventarAlt.getApplid());
				if (target.getAnlkey() == null)
					target.setAnlkey(inventarAlt.getAnlkey());
				if (target.getBatchnum() == null)
					target.setBatchnum(inventarAlt.getBatchnum());
				if (target.getIskoppelnummer() == null)
					target.setIskoppelnummer(inventarAlt.getIskoppelnummer());
				if (target.getGrundabgang() == null)
					target.setGrundabgang(inventarAlt.getGrundabgang());
				target.setWithfoto(inventarAlt.getWithfoto());
				// The free fields are kept in a TreeMap keyed by name, and the first entry wins on
				// duplicate names. Existing records use their stored free fields. New items get
				// the definitions for mandant, buckr, haupttyp and untertyp after the merge above.
				mFF = serviceProvider.getInventarService().getFreifelder(user, inventarAlt).stream()
						.collect(Collectors.toMap(ff -> ff.getName(), ff -> ff, (e1, e2) -> e1, TreeMap::new));
			} else {
				if (Optional.ofNullable(target.getBuckr()).orElse("").isBlank())
					target.setBuckr(buckr.getBuckr());
				mFF = serviceProvider.getFreifeldDefService()
						.getFreifeldList(user, target.getMandant(), target.getBuckr(), target.getHaupttyp(),
								target.getUntertyp(), null)
						.stream().collect(Collectors.toMap(ff -> ff.getName(), ff -> ff, (e1, e2) -> e1, TreeMap::new));
			}

			// The permission check runs on the org unit and area that result after merging, so
			// values inherited from the stored record are checked too.
			if (!serviceProvider.getOrgEinheitService().checkOrgeinheitBereichBerechtigung(user, buckr,
					target.getOrgeinheit(), target.getBereich())) {
				if (Optional.ofNullable(target.getBereich()).orElse("").isBlank())
					throw new ServiceException("Keine Berechtigung für " + buckrParam.getBezeichnungorgeinheit() + " "
							+ target.getOrgeinheit() + ".");
				else
					throw new ServiceException("Keine Berechtigung für " + buckrParam.getBezeichnungbereich() + " "
							+ target.getOrgeinheit() + "/" + target.getBereich() + ".");
			}

			// Free-field values from the imported compressed XML replace a field only when
			// non-blank, so empty cells keep the stored or default value. Names not present in mFF
			// are lost, because freeitemsdata is rebuilt from mFF before saving.
			String xmlString = B2Utils.decompress(target.getFreeitemsdata());
			for (var entry : mFF.entrySet()) {
				String value = Freifeld.extractDataFromXmlString(entry.getKey(), xmlString);
				if (!value.isBlank())
					entry.getValue().setStringValue(value);
			}

			// With a template number set, a blank bez is copied from the template. Otherwise it
			// must match the template's bez, ignoring case and surrounding whitespace, and INSERT
			// also copies the description. A missing template fails only INSERT; other modes save
			// without template values.
			if (!Optional.ofNullable(target.getInvmuster()).orElse("").isBlank()) {
				Inventar muster = serviceProvider.getInventarService().getInventar(user, buckr, target.getInvmuster());
				if (muster != null) {
					if (Optional.ofNullable(target.getBez()).orElse("").isBlank())
						target.setBez(muster.getBez());
					else {
						if (!target.getBez().trim().equalsIgnoreCase(muster.getBez().trim()))
							throw new ServiceException("Abweichende Bezeichnung zur Vorlage " + muster.getNummer());
					}
					if (mode == ImportMode.INSERT)
						target.setBeschreib(muster.getBeschreib());

					String xmlStringMuster = B2Utils.decompress(muster.getFreeitemsdata());
					B2Protocol.getInstance().severe(xmlStringMuster);

					for (var v : serviceProvider.getInventarService().getFreifelder(user, muster)) {
						// Template fields flagged "H" are copied when the import left them blank,
						// and otherwise must equal the template value exactly. Fields flagged "W"
						// overwrite the imported value, but only on INSERT.
						if ("H".equals(v.getFreifeldDef().getMusterflag())) {
							var ff = mFF.get(v.getName());
							var ffsv = Optional.ofNullable(ff.getStringValue()).orElse("");
							if (ffsv.isBlank())
								ff.setStringValue(v.getStringValue());
							else {
								if (!ffsv.equals(v.getStringValue()))
									throw new ServiceException(
											ff.getName() + ": abweichender Feldinhalt zur Vorlage " + muster.getNummer());
							}
						} else if ("W".equals(v.getFreifeldDef().getMusterflag())) {
							if (mode == ImportMode.INSERT) {
								var ff = mFF.get(v.getName());
								ff.setStringValue(v.getStringValue());
							}
						}
					}
				} else if (mode == ImportMode.INSERT)
					throw new ServiceException("Vorlage " + target.getInvmuster() + " nicht vorhanden.");
			}
			// Free fields are serialised from mFF in name order, and every save is marked with
			// history comment "Import".
			target.setFreeitemsdata(Freifeld.toXMLString(mFF.values()));
			target.setHistorycomment("Import");
			serviceProvider.getInventarService().saveInventar(user, target, null, null, false);
		} else {
			throw new ServiceException("Modus " + mode.name() + " wird nicht unterstützt.");
		}
	}

}
