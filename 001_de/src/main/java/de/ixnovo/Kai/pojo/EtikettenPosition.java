/*
 * Holds one positioned display element, keyed by mandant, buckr, etityp, etilay and an x/y
 * position. Beyond the key it carries breite, ausrichtung, schrift, groesse, three style flags and
 * a formel. Field annotations give each column's JDBC type and length. They also list the key
 * names each field belongs to, and the three SKEY constants repeat some of those names as strings.
 * equals and hashCode use only the six fields of the widest key, so the generated id plays no part
 * in identity.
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
@Table("etipos")
@Excel("Darstellungselemente")
public class EtikettenPosition implements Serializable,Id,MaBu {
	public final static String SKEY_MANDANT_BUCKR_ETITYP = "SKEY_MANDANT_BUCKR_ETITYP";
	public final static String SKEY_MANDANT_BUCKR_ETITYP_ETILAY = "SKEY_MANDANT_BUCKR_ETITYP_ETILAY";
	public final static String SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS = "SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS";
	
	/**
	 * The id is left out of equals and hashCode, so an unsaved row with a null id equals a stored
	 * row with the same six key fields.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;
	/**
	 * mandant is in all five key names, buckr in four, etityp in three, etilay in two, and xpos
	 * and ypos in one. Each name therefore covers a prefix of the order mandant, buckr, etityp,
	 * etilay, xpos/ypos.
	 */
	@SKey(namen = {"SKEY_MANDANT","SKEY_MANDANT_BUCKR","SKEY_MANDANT_BUCKR_ETITYP","SKEY_MANDANT_BUCKR_ETITYP_ETILAY","SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS"})
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String mandant;	
	@SKey(namen = {"SKEY_MANDANT_BUCKR","SKEY_MANDANT_BUCKR_ETITYP","SKEY_MANDANT_BUCKR_ETITYP_ETILAY","SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS"})
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
	private String buckr;	
	@SKey(namen = {"SKEY_MANDANT_BUCKR_ETITYP","SKEY_MANDANT_BUCKR_ETITYP_ETILAY","SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS"})
	@DB(len = 20, jdbcType = Types.VARCHAR)
	@Excel
	private String etityp;
	@SKey(namen = {"SKEY_MANDANT_BUCKR_ETITYP_ETILAY","SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS"})
	@DB(len = 20, jdbcType = Types.VARCHAR)
	@Excel
	private String etilay;
	/**
	 * equals treats two elements as the same when they agree in xpos and ypos and in the four key
	 * fields above.
	 */
	@SKey(namen = {"SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS"})
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer xpos;
	@SKey(namen = {"SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS"})
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer ypos;
	/**
	 * breite through formel are plain data outside every key name and outside equality, so
	 * changing them never changes which element an instance equals.
	 */
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer breite;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer ausrichtung;
	@DB(len = 30, jdbcType = Types.VARCHAR)
	@Excel
	private String schrift;
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer groesse;
	@DB(jdbcType = Types.BOOLEAN)
	@Excel
	private Boolean fett;
	@DB(jdbcType = Types.BOOLEAN)
	@Excel
	private Boolean kursiv;
	@DB(jdbcType = Types.BOOLEAN)
	@Excel
	private Boolean unterstrichen;
	@DB(len = 255, jdbcType = Types.VARCHAR)
	@Excel
	private String formel;
	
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
	public String getEtilay() {
		return etilay;
	}
	public void setEtilay(String etilay) {
		this.etilay = etilay;
	}
	public Integer getXpos() {
		return xpos;
	}
	public void setXpos(Integer xpos) {
		this.xpos = xpos;
	}
	public Integer getYpos() {
		return ypos;
	}
	public void setYpos(Integer ypos) {
		this.ypos = ypos;
	}
	public Integer getBreite() {
		return breite;
	}
	public void setBreite(Integer breite) {
		this.breite = breite;
	}
	public Integer getAusrichtung() {
		return ausrichtung;
	}
	public void setAusrichtung(Integer ausrichtung) {
		this.ausrichtung = ausrichtung;
	}
	public String getSchrift() {
		return schrift;
	}
	public void setSchrift(String schrift) {
		this.schrift = schrift;
	}
	public Integer getGroesse() {
		return groesse;
	}
	public void setGroesse(Integer groesse) {
		this.groesse = groesse;
	}
	public Boolean getFett() {
		return fett;
	}
	public void setFett(Boolean fett) {
		this.fett = fett;
	}
	public Boolean getKursiv() {
		return kursiv;
	}
	public void setKursiv(Boolean kursiv) {
		this.kursiv = kursiv;
	}
	public Boolean getUnterstrichen() {
		return unterstrichen;
	}
	public void setUnterstrichen(Boolean unterstrichen) {
		this.unterstrichen = unterstrichen;
	}
	public String getFormel() {
		return formel;
	}
	public void setFormel(String formel) {
		this.formel = formel;
	}
	/**
	 * Hashes exactly the six fields that equals compares, keeping the two consistent; changing any
	 * of them while the object sits in a hash set or map leaves it unfindable there.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, etilay, etityp, mandant, xpos, ypos);
	}
	/**
	 * The getClass comparison means an instance of a subclass never equals an EtikettenPosition,
	 * even with identical key fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EtikettenPosition other = (EtikettenPosition) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(etilay, other.etilay)
				&& Objects.equals(etityp, other.etityp) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(xpos, other.xpos) && Objects.equals(ypos, other.ypos);
	}
	/**
	 * Prints every field, including id and the non-key values, so two equal objects can still
	 * print differently.
	 */
	@Override
	public String toString() {
		return "EtikettenPosition [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", etityp=" + etityp
				+ ", etilay=" + etilay + ", xpos=" + xpos + ", ypos=" + ypos + ", breite=" + breite + ", ausrichtung="
				+ ausrichtung + ", schrift=" + schrift + ", groesse=" + groesse + ", fett=" + fett + ", kursiv="
				+ kursiv + ", unterstrichen=" + unterstrichen + ", formel=" + formel + "]";
	}

}
