package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Row of table "gangliste". Identity is the business key mandant, buckr, abinummer and gangnr; the
 * generated id takes no part in equals or hashCode.
 */
@AutoProperty
@Table(name = "gangliste")
public class AbiGang implements Serializable, Id, MaBu {
	
	public static final transient String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";
	public static final transient String SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR = "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR";
		
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;
	
	/**
	 * Each field lists every secondary key it belongs to. A key consists of the fields that name
	 * it, so mandant is part of all four keys.
	 */
	@SKey(namen = {
			"SKEY_MANDANT",
			"SKEY_MANDANT_BUCKR",
			"SKEY_MANDANT_BUCKR_ABINUMMER",
			"SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR"})
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String mandant;
	/**
	 * Stored in column "haushalt" although the field and accessors use buckr.
	 */
	@SKey(namen = {
			"SKEY_MANDANT_BUCKR",
			"SKEY_MANDANT_BUCKR_ABINUMMER",
			"SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR"})
	@DB(name = "haushalt", len = 4, jdbcType = Types.VARCHAR)
	private String buckr;
	@SKey(namen = {
			"SKEY_MANDANT_BUCKR_ABINUMMER",
			"SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR"})
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String abinummer;
	/**
	 * Only field unique to the narrowest key; together with the three above it identifies one row.
	 */
	@SKey(namen = "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR")
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String gangnr;

	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String ansager;
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String aufschreiber;
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String kontrolleur;
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String inventurleiter;
	/**
	 * Stored as an 8-character VARCHAR through TimestampConverter, not as a SQL timestamp; the
	 * converter must fit the value into that width.
	 */
	@DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class)
    @JsonSerialize(using=JSONTimestampConverter.class)
	private Timestamp datumstart;
	@DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class)
    @JsonSerialize(using=JSONTimestampConverter.class)
	private Timestamp datumende;
	
	/**
	 * Primitive int, so an unset status is 0, never null.
	 */
	@DB(jdbcType = Types.INTEGER)
	private int status;
	@DB(len = 30, jdbcType = Types.VARCHAR)
	private String numvon;
	@DB(len = 30, jdbcType = Types.VARCHAR)
	private String numbis;
	
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String bemerkung;
	
	@DB(len = 8, jdbcType = Types.VARCHAR)
	private String resourceid;
	
	/**
	 * @return the id
	 */
	@Override
	public Long getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	/**
	 * @return the mandant
	 */
	@Override
	public String getMandant() {
		return mandant;
	}
	/**
	 * @param mandant the mandant to set
	 */
	@Override
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}
	/**
	 * @return the buckr
	 */
	@Override
	public String getBuckr() {
		return buckr;
	}
	/**
	 * @param buckr the buckr to set
	 */
	@Override
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}
	/**
	 * @return the abinummer
	 */
	public String getAbinummer() {
		return abinummer;
	}
	/**
	 * @param abinummer the abinummer to set
	 */
	public void setAbinummer(String abinummer) {
		this.abinummer = abinummer;
	}
	/**
	 * @return the gangnr
	 */
	public String getGangnr() {
		return gangnr;
	}
	/**
	 * @param gangnr the gangnr to set
	 */
	public void setGangnr(String gangnr) {
		this.gangnr = gangnr;
	}
	/**
	 * @return the ansager
	 */
	public String getAnsager() {
		return ansager;
	}
	/**
	 * @param ansager the ansager to set
	 */
	public void setAnsager(String ansager) {
		this.ansager = ansager;
	}
	/**
	 * @return the aufschreiber
	 */
	public String getAufschreiber() {
		return aufschreiber;
	}
	/**
	 * @param aufschreiber the aufschreiber to set
	 */
	public void setAufschreiber(String aufschreiber) {
		this.aufschreiber = aufschreiber;
	}
	/**
	 * @return the kontrolleur
	 */
	public String getKontrolleur() {
		return kontrolleur;
	}
	/**
	 * @param kontrolleur the kontrolleur to set
	 */
	public void setKontrolleur(String kontrolleur) {
		this.kontrolleur = kontrolleur;
	}
	/**
	 * @return the inventurleiter
	 */
	public String getInventurleiter() {
		return inventurleiter;
	}
	/**
	 * @param inventurleiter the inventurleiter to set
	 */
	public void setInventurleiter(String inventurleiter) {
		this.inventurleiter = inventurleiter;
	}
	/**
	 * @return the datumstart
	 */
	public Timestamp getDatumstart() {
		return datumstart;
	}
	/**
	 * @param datumstart the datumstart to set
	 */
	public void setDatumstart(Timestamp datumstart) {
		this.datumstart = datumstart;
	}
	/**
	 * @return the datumende
	 */
	public Timestamp getDatumende() {
		return datumende;
	}
	/**
	 * @param datumende the datumende to set
	 */
	public void setDatumende(Timestamp datumende) {
		this.datumende = datumende;
	}
	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * @return the numvon
	 */
	public String getNumvon() {
		return numvon;
	}
	/**
	 * @param numvon the numvon to set
	 */
	public void setNumvon(String numvon) {
		this.numvon = numvon;
	}
	/**
	 * @return the numbis
	 */
	public String getNumbis() {
		return numbis;
	}
	/**
	 * @param numbis the numbis to set
	 */
	public void setNumbis(String numbis) {
		this.numbis = numbis;
	}
	/**
	 * @return the bemerkung
	 */
	public String getBemerkung() {
		return bemerkung;
	}
	/**
	 * @param bemerkung the bemerkung to set
	 */
	public void setBemerkung(String bemerkung) {
		this.bemerkung = bemerkung;
	}
	/**
	 * @return the resourceid
	 */
	public String getResourceid() {
		return resourceid;
	}
	/**
	 * @param resourceid the resourceid to set
	 */
	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same four fields as equals; keep the two in step, or hashed collections will
		// break.
		return Objects.hash(abinummer, buckr, gangnr, mandant);
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals an AbiGang.
		if (getClass() != obj.getClass())
			return false;
		AbiGang other = (AbiGang) obj;
		// Objects.equals treats two null key fields as equal, so two unsaved rows with all four
		// keys null compare equal.
		return Objects.equals(abinummer, other.abinummer) && Objects.equals(buckr, other.buckr) && Objects.equals(gangnr, other.gangnr)
				&& Objects.equals(mandant, other.mandant);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Label is the table name, not the class name.
		return "gangliste ["
				+ "id=" + id + ", "
				+ "mandant=" + mandant + ", "
				+ "buckr=" + buckr + ", "
				+ "abinummer=" + abinummer + ", "
				+ "gangnr=" + gangnr + ", "
				+ "ansager=" + ansager + ", "
				+ "aufschreiber=" + aufschreiber + ", "
				+ "kontrolleur=" + kontrolleur + ", "
				+ "inventurleiter=" + inventurleiter + ", "
				+ "datumstart=" + datumstart + ", "
				+ "datumende=" + datumende + ", "
				+ "status=" + status + ", "
				+ "numvon=" + numvon + ", "
				+ "numbis=" + numbis + ", "
				+ "bemerkung=" + bemerkung + ", "
				+ "resourceid=" + resourceid + "]";
	}

}
