/*
 * Holds one etityp record for a mandant and buckr. It carries a bezeichnung, paper width and
 * height, a one-character papierausrichtung, four margins, a grid of columns and rows with the
 * spacing between entries, and a veraenderbar flag. Field annotations give column types and
 * lengths and the key names each field joins, and the single SKEY constant names the widest of
 * those keys. equals and hashCode use exactly that key's three fields. EtikettenPosition carries
 * the same mandant, buckr and etityp fields under the same key name, so relating its rows to a
 * type means comparing those three values.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table("etityp")
@Excel("Etikettentypen")
public class EtikettenTyp implements Serializable,Id,MaBu {
	public final static String SKEY_MANDANT_BUCKR_ETITYP = "SKEY_MANDANT_BUCKR_ETITYP";

	/**
	 * The generated identity is left out of equals and hashCode, so an object with a null id still
	 * equals a stored one with the same key.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;
	/**
	 * Key names nest as prefixes: mandant joins all three, buckr two, and etityp only the widest.
	 */
	@SKey(namen = {"SKEY_MANDANT","SKEY_MANDANT_BUCKR","SKEY_MANDANT_BUCKR_ETITYP"})
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String mandant;	
	/**
	 * Stored under the column name haushalt with length 4, the same mapping as in
	 * EtikettenPosition.
	 */
	@SKey(namen = {"SKEY_MANDANT_BUCKR","SKEY_MANDANT_BUCKR_ETITYP"})
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
	private String buckr;	
	@SKey(namen = {"SKEY_MANDANT_BUCKR_ETITYP"})
	@DB(len = 20, jdbcType = Types.VARCHAR)
	@Excel
	private String etityp;
	@DB(len = 30, jdbcType = Types.VARCHAR)
	@Excel
	private String bezeichnung;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer papierbreite;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer papierhoehe;
	/**
	 * Length 1 allows a single character, while the other paper settings are integers.
	 */
	@DB(len = 1, jdbcType = Types.VARCHAR)
	@Excel
	private String papierausrichtung;
	/**
	 * Every numeric field here is a nullable Integer, and no getter or setter checks a range or
	 * fills a default, so null stays null.
	 */
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer papierrandoben;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer papierrandunten;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer papierrandlinks;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer papierrandrechts;
	/**
	 * No method here relates the column and row counts or the two spacings to the paper size or
	 * margins.
	 */
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer anzahlspalten;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer anzahlzeilen;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer etikettenzeilenabstand;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer etikettenspaltenabstand;
	/**
	 * A Boolean object, so besides true and false the flag can be null.
	 */
	@DB(jdbcType = Types.BOOLEAN)
	@Excel
	private Boolean veraenderbar;
	@Override
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
	}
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
	public String getEtityp() {
		return etityp;
	}
	public void setEtityp(String etityp) {
		this.etityp = etityp;
	}
	public String getBezeichnung() {
		return bezeichnung;
	}
	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}
	public Integer getPapierbreite() {
		return papierbreite;
	}
	public void setPapierbreite(Integer papierbreite) {
		this.papierbreite = papierbreite;
	}
	public Integer getPapierhoehe() {
		return papierhoehe;
	}
	public void setPapierhoehe(Integer papierhoehe) {
		this.papierhoehe = papierhoehe;
	}
	public String getPapierausrichtung() {
		return papierausrichtung;
	}
	public void setPapierausrichtung(String papierausrichtung) {
		this.papierausrichtung = papierausrichtung;
	}
	public Integer getPapierrandoben() {
		return papierrandoben;
	}
	public void setPapierrandoben(Integer papierrandoben) {
		this.papierrandoben = papierrandoben;
	}
	public Integer getPapierrandunten() {
		return papierrandunten;
	}
	public void setPapierrandunten(Integer papierrandunten) {
		this.papierrandunten = papierrandunten;
	}
	public Integer getPapierrandlinks() {
		return papierrandlinks;
	}
	public void setPapierrandlinks(Integer papierrandlinks) {
		this.papierrandlinks = papierrandlinks;
	}
	public Integer getPapierrandrechts() {
		return papierrandrechts;
	}
	public void setPapierrandrechts(Integer papierrandrechts) {
		this.papierrandrechts = papierrandrechts;
	}
	public Integer getAnzahlspalten() {
		return anzahlspalten;
	}
	public void setAnzahlspalten(Integer anzahlspalten) {
		this.anzahlspalten = anzahlspalten;
	}
	public Integer getAnzahlzeilen() {
		return anzahlzeilen;
	}
	public void setAnzahlzeilen(Integer anzahlzeilen) {
		this.anzahlzeilen = anzahlzeilen;
	}
	public Integer getEtikettenzeilenabstand() {
		return etikettenzeilenabstand;
	}
	public void setEtikettenzeilenabstand(Integer etikettenzeilenabstand) {
		this.etikettenzeilenabstand = etikettenzeilenabstand;
	}
	public Integer getEtikettenspaltenabstand() {
		return etikettenspaltenabstand;
	}
	public void setEtikettenspaltenabstand(Integer etikettenspaltenabstand) {
		this.etikettenspaltenabstand = etikettenspaltenabstand;
	}
	public Boolean getVeraenderbar() {
		return veraenderbar;
	}
	public void setVeraenderbar(Boolean veraenderbar) {
		this.veraenderbar = veraenderbar;
	}
	/**
	 * Hashes the three key fields that equals compares; changing mandant, buckr or etityp of an
	 * instance held in a hash-based collection strands it there.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, etityp, mandant);
	}
	/**
	 * Uses getClass rather than instanceof, so subclass instances never compare equal to this
	 * class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EtikettenTyp other = (EtikettenTyp) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(etityp, other.etityp)
				&& Objects.equals(mandant, other.mandant);
	}
	/**
	 * Prints all fields, including id and the non-key layout values.
	 */
	@Override
	public String toString() {
		return "EtikettenTyp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", etityp=" + etityp
				+ ", bezeichnung=" + bezeichnung + ", papierbreite=" + papierbreite + ", papierhoehe=" + papierhoehe
				+ ", papierausrichtung=" + papierausrichtung + ", papierrandoben=" + papierrandoben + ", papierrandunten="
				+ papierrandunten + ", papierrandlinks=" + papierrandlinks + ", papierrandrechts=" + papierrandrechts
				+ ", anzahlspalten=" + anzahlspalten + ", anzahlzeilen=" + anzahlzeilen + ", etikettenzeilenabstand="
				+ etikettenzeilenabstand + ", etikettenspaltenabstand=" + etikettenspaltenabstand + ", veraenderbar="
				+ veraenderbar + "]";
	}
	

}
