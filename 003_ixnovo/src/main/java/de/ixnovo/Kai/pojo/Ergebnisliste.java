/*
 * Holds one row of the ergebnisliste table: mandant, buckr, abinummer, nummer and gangnr locate an
 * entry, and the remaining fields carry its texts, three location parts, a quantity with unit,
 * user and time-stamp strings, several remarks and five Boolean flags. Annotations give each
 * field's JDBC type and length, rename some columns and attach BooleanConverter to the flags,
 * while @SKey lists which fields take part in each named key. Getters and setters do no checks.
 * equals and hashCode compare five fields: the four of the narrowest key plus nummer, which
 * belongs to no key group.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "ergebnisliste")
public class Ergebnisliste implements Serializable, Id, MaBu {

	/**
	 * Only the two narrowest key names get constants here; the broader ones are written as
	 * literals in the annotations below.
	 */
	public final static transient String	SKEY_MANDANT_BUCKR_ABINUMMER			= "SKEY_MANDANT_BUCKR_ABINUMMER";
	public final static transient String	SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR		= "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long							id;

	/**
	 * The literals "SKEY_MANDANT" and "SKEY_MANDANT_BUCKR" have the same text as
	 * DocumentTemplate's constants of those names but are not tied to them, so renaming one side
	 * leaves the other unchanged. mandant is in all four groups.
	 */
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String							mandant;
	@SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
	private String							buckr;
	@SKey(namen = { SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String							abinummer;
	@DB(len = 30, jdbcType = Types.VARCHAR)
	private String							nummer;
	@SKey(namen = { SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String							gangnr;
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String							origbuckr;
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String							fremdschluessel;
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String							bezeichnung;
	@DB(len = 10, jdbcType = Types.VARCHAR, name = "gebaeude")
	private String							standort1;
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "etage")
	private String							standort2;
	@DB(len = 6, jdbcType = Types.VARCHAR, name = "raum")
	private String							standort3;
	@DB(jdbcType = Types.DECIMAL)
	private BigDecimal						menge;
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String							einheit;
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String							userid;
	/**
	 * Kept as a String of at most 18 characters rather than a timestamp type, so this class does
	 * no parsing or time ordering on it.
	 */
	@DB(len = 18, jdbcType = Types.VARCHAR)
	private String							zeitstempel;
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String							zaehlbemerkung1;
	@DB(len = 100, jdbcType = Types.VARCHAR)
	private String							zaehlbemerkung2;
	@DB(len = 100, jdbcType = Types.VARCHAR)
	private String							raumbemerkung;
	@DB(len = 100, jdbcType = Types.VARCHAR)
	private String							nachbemerkung;
	@DB(len = 100, jdbcType = Types.VARCHAR)
	private String							grundabgang;
	/**
	 * Each of the five flags is a Boolean declared with jdbcType VARCHAR and BooleanConverter, so
	 * reading and writing go through that converter; the getters return the wrapper and may yield
	 * null.
	 */
	@DB(jdbcType = Types.VARCHAR, converter = BooleanConverter.class)
	private Boolean							neu;
	@DB(jdbcType = Types.VARCHAR, converter = BooleanConverter.class)
	private Boolean							chkfertig;
	@DB(jdbcType = Types.VARCHAR, converter = BooleanConverter.class)
	private Boolean							chkabgang;
	@DB(jdbcType = Types.VARCHAR, converter = BooleanConverter.class)
	private Boolean							chkignore;
	@DB(jdbcType = Types.VARCHAR, converter = BooleanConverter.class)
	private Boolean							chkauswahl;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * getMandant, setMandant, getBuckr and setBuckr override inherited declarations, so their
	 * names and signatures must stay as they are.
	 */
	@Override
	public String getMandant() {
		return mandant;
	}

	@Override
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

	@Override
	public String getBuckr() {
		return buckr;
	}

	@Override
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	public String getAbinummer() {
		return abinummer;
	}

	public void setAbinummer(String abinummer) {
		this.abinummer = abinummer;
	}

	public String getNummer() {
		return nummer;
	}

	public void setNummer(String nummer) {
		this.nummer = nummer;
	}

	public String getGangnr() {
		return gangnr;
	}

	public void setGangnr(String gangnr) {
		this.gangnr = gangnr;
	}

	public String getOrigbuckr() {
		return origbuckr;
	}

	public void setOrigbuckr(String origbuckr) {
		this.origbuckr = origbuckr;
	}

	public String getFremdschluessel() {
		return fremdschluessel;
	}

	public void setFremdschluessel(String fremdschluessel) {
		this.fremdschluessel = fremdschluessel;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getStandort1() {
		return standort1;
	}

	public void setStandort1(String standort1) {
		this.standort1 = standort1;
	}

	public String getStandort2() {
		return standort2;
	}

	public void setStandort2(String standort2) {
		this.standort2 = standort2;
	}

	public String getStandort3() {
		return standort3;
	}

	public void setStandort3(String standort3) {
		this.standort3 = standort3;
	}

	public BigDecimal getMenge() {
		return menge;
	}

	public void setMenge(BigDecimal menge) {
		this.menge = menge;
	}

	public String getEinheit() {
		return einheit;
	}

	public void setEinheit(String einheit) {
		this.einheit = einheit;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getZeitstempel() {
		return zeitstempel;
	}

	public void setZeitstempel(String zeitstempel) {
		this.zeitstempel = zeitstempel;
	}

	public String getZaehlbemerkung1() {
		return zaehlbemerkung1;
	}

	public void setZaehlbemerkung1(String zaehlbemerkung1) {
		this.zaehlbemerkung1 = zaehlbemerkung1;
	}

	public String getZaehlbemerkung2() {
		return zaehlbemerkung2;
	}

	public void setZaehlbemerkung2(String zaehlbemerkung2) {
		this.zaehlbemerkung2 = zaehlbemerkung2;
	}

	public String getRaumbemerkung() {
		return raumbemerkung;
	}

	public void setRaumbemerkung(String raumbemerkung) {
		this.raumbemerkung = raumbemerkung;
	}

	public String getNachbemerkung() {
		return nachbemerkung;
	}

	public void setNachbemerkung(String nachbemerkung) {
		this.nachbemerkung = nachbemerkung;
	}

	public String getGrundabgang() {
		return grundabgang;
	}

	public void setGrundabgang(String grundabgang) {
		this.grundabgang = grundabgang;
	}

	public Boolean getNeu() {
		return neu;
	}

	public void setNeu(Boolean neu) {
		this.neu = neu;
	}

	public Boolean getChkfertig() {
		return chkfertig;
	}

	public void setChkfertig(Boolean chkfertig) {
		this.chkfertig = chkfertig;
	}

	public Boolean getChkabgang() {
		return chkabgang;
	}

	public void setChkabgang(Boolean chkabgang) {
		this.chkabgang = chkabgang;
	}

	public Boolean getChkignore() {
		return chkignore;
	}

	public void setChkignore(Boolean chkignore) {
		this.chkignore = chkignore;
	}

	public Boolean getChkauswahl() {
		return chkauswahl;
	}

	public void setChkauswahl(Boolean chkauswahl) {
		this.chkauswahl = chkauswahl;
	}

	/**
	 * Objects.hash runs over the same five fields as equals, with null counted as 0, so equal rows
	 * always hash alike. Example: two rows with mandant "001", buckr "A", abinummer "7" and gangnr
	 * "1" but nummer "X" and "Y" share the SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR values, yet they
	 * are unequal and normally hash differently.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(abinummer, buckr, gangnr, mandant, nummer);
	}

	/**
	 * Requires the exact runtime class, then compares abinummer, buckr, gangnr, mandant and nummer
	 * with Objects.equals, which counts two nulls as equal. id, menge, the flags and the remarks
	 * are ignored, so a changed quantity leaves equality untouched.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Ergebnisliste other = (Ergebnisliste) obj;
		return Objects.equals(abinummer, other.abinummer) && Objects.equals(buckr, other.buckr)
				&& Objects.equals(gangnr, other.gangnr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(nummer, other.nummer);
	}

	/**
	 * Prints every field, including id and the flags that equals ignores.
	 */
	@Override
	public String toString() {
		return "Ergebnisliste [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer
				+ ", nummer=" + nummer + ", gangnr=" + gangnr + ", origbuckr=" + origbuckr + ", fremdschluessel="
				+ fremdschluessel + ", bezeichnung=" + bezeichnung + ", standort1=" + standort1 + ", standort2="
				+ standort2 + ", standort3=" + standort3 + ", menge=" + menge + ", einheit=" + einheit + ", userid="
				+ userid + ", zeitstempel=" + zeitstempel + ", zaehlbemerkung1=" + zaehlbemerkung1 + ", zaehlbemerkung2="
				+ zaehlbemerkung2 + ", raumbemerkung=" + raumbemerkung + ", nachbemerkung=" + nachbemerkung
				+ ", grundabgang=" + grundabgang + ", neu=" + neu + ", chkfertig=" + chkfertig + ", chkabgang="
				+ chkabgang + ", chkignore=" + chkignore + ", chkauswahl=" + chkauswahl + "]";
	}

}
