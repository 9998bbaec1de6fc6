/*
 * Holds one record of the table named in @Table, with every stored field annotated with its JDBC
 * type and, for text, a length. Two key names group the owner fields: mandant, buckr and userid
 * form one, and adding name forms the other. equals and hashCode compare only those four fields,
 * so two objects that differ only in id or in search values are equal. The two
 * SuchKriteriumFreifeld lists are read through lazy getters and are declared as CLOB columns
 * through a converter class. sqlWhere, stapel and nummernList carry no @DB annotation.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.SuchKriteriumFreifelderConverter;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.Status;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "suchkriterien")
public class Suchkriterium implements Serializable, MaBu, Id {

	final public static transient String SKEY_MANDANT_BUCKR_USERID = "SKEY_MANDANT_BUCKR_USERID";
	final public static transient String SKEY_MANDANT_BUCKR_USERID_NAME = "SKEY_MANDANT_BUCKR_USERID_NAME";

	/**
	 * Declared as the primary key with identity = true. It is not used by equals or hashCode.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	/**
	 * Appears under both key names. As declared text it has length 3.
	 */
	@SKey(namen = { SKEY_MANDANT_BUCKR_USERID, SKEY_MANDANT_BUCKR_USERID_NAME })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;

	@SKey(namen = { SKEY_MANDANT_BUCKR_USERID, SKEY_MANDANT_BUCKR_USERID_NAME })
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String buckr;

	@SKey(namen = { SKEY_MANDANT_BUCKR_USERID, SKEY_MANDANT_BUCKR_USERID_NAME })
	@DB(jdbcType = Types.VARCHAR, len = 50)
	private String userid;

	/**
	 * Only name is in the longer key alone. Together with mandant, buckr and userid it makes up
	 * the four fields that equals and hashCode compare.
	 */
	@SKey(namen = { SKEY_MANDANT_BUCKR_USERID_NAME })
	@DB(jdbcType = Types.VARCHAR, len = 20)
	private String name;

	/**
	 * An enum field declared as VARCHAR of length 10, the same as zuordnung, listart and status.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 10)
	private SuchArt suchart;

	@DB(jdbcType = Types.VARCHAR, len = 10)
	private Zuordnung zuordnung;

	@DB(jdbcType = Types.VARCHAR, len = 30)
	private String invnummer;

	@DB(jdbcType = Types.VARCHAR, len = 50)
	private String fremdschluessel;

	@DB(jdbcType = Types.VARCHAR, len = 30)
	private String invmuster;

	/**
	 * A primitive boolean, so it is false until it is set and can never be null, unlike the object
	 * fields.
	 */
	@DB(jdbcType = Types.BOOLEAN)
	private boolean issuchebez;

	@DB(jdbcType = Types.BOOLEAN)
	private boolean issuchebes;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String invbez;

	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String haupttyp;

	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String untertyp;

	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String standort1;

	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String standort2;

	@DB(jdbcType = Types.VARCHAR, len = 6)
	private String standort3;

	@DB(jdbcType = Types.VARCHAR, len = 10)
	private String orgeinheit;

	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String bereich;

	@DB(jdbcType = Types.VARCHAR, len = 10)
	private ListArt listart;

	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String kennzdatumvon;

	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String kennzdatumbis;

	/**
	 * Also reachable through the getDatumvon/setDatumvon aliases, which read and write this same
	 * field.
	 */
	@DB(jdbcType = Types.TIMESTAMP)
	private Timestamp invdatumvon;

	@DB(jdbcType = Types.TIMESTAMP)
	private Timestamp invdatumbis;

	@DB(jdbcType = Types.VARCHAR, len = 10)
	private Status status;

	/**
	 * Declared as a CLOB with SuchKriteriumFreifelderConverter, the same as bewegungenwerte. The
	 * field stays null until getFreeitemswerte or setFreeitemswerte is called.
	 */
	@DB(jdbcType = Types.CLOB, converter = SuchKriteriumFreifelderConverter.class)
	private List<SuchKriteriumFreifeld> freeitemswerte;

	@DB(jdbcType = Types.CLOB, converter = SuchKriteriumFreifelderConverter.class)
	private List<SuchKriteriumFreifeld> bewegungenwerte;
	@DB(jdbcType = Types.VARCHAR, len = 4)
	private String applid;
	@DB(jdbcType = Types.VARCHAR, len = 40)
	private String anlkey;
	@DB(jdbcType = Types.VARCHAR, len = 18)
	private String batchnum;
	/**
	 * Zusätzliche where-Bedingung, die nur der Server selbst setzt; sie wird weder gespeichert
	 * noch übertragen.
	 */
	@JsonIgnore
	private transient String sqlWhere;

	private boolean stapel;

	private List<String> nummernList;


	/**
	 * getId/setId and the mandant and buckr accessors implement the Id and MaBu interfaces.
	 */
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

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SuchArt getSuchart() {
		return suchart;
	}

	public void setSuchart(SuchArt suchart) {
		this.suchart = suchart;
	}

	public Zuordnung getZuordnung() {
		return zuordnung;
	}

	public void setZuordnung(Zuordnung zuordnung) {
		this.zuordnung = zuordnung;
	}

	public String getInvnummer() {
		return invnummer;
	}

	public void setInvnummer(String invnummer) {
		this.invnummer = invnummer;
	}

	public String getFremdschluessel() {
		return fremdschluessel;
	}

	public void setFremdschluessel(String fremdschluessel) {
		this.fremdschluessel = fremdschluessel;
	}

	public String getInvmuster() {
		return invmuster;
	}

	public void setInvmuster(String invmuster) {
		this.invmuster = invmuster;
	}

	public boolean isIssuchebez() {
		return issuchebez;
	}

	public void setIssuchebez(boolean issuchebez) {
		this.issuchebez = issuchebez;
	}

	public boolean isIssuchebes() {
		return issuchebes;
	}

	public void setIssuchebes(boolean issuchebes) {
		this.issuchebes = issuchebes;
	}

	public String getInvbez() {
		return invbez;
	}

	public void setInvbez(String invbez) {
		this.invbez = invbez;
	}

	public String getHaupttyp() {
		return haupttyp;
	}

	public void setHaupttyp(String haupttyp) {
		this.haupttyp = haupttyp;
	}

	public String getUntertyp() {
		return untertyp;
	}

	public void setUntertyp(String untertyp) {
		this.untertyp = untertyp;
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

	public String getOrgeinheit() {
		return orgeinheit;
	}

	public void setOrgeinheit(String orgeinheit) {
		this.orgeinheit = orgeinheit;
	}

	public String getBereich() {
		return bereich;
	}

	public void setBereich(String bereich) {
		this.bereich = bereich;
	}

	public ListArt getListart() {
		return listart;
	}

	public void setListart(ListArt listart) {
		this.listart = listart;
	}

	public String getKennzdatumvon() {
		return kennzdatumvon;
	}

	public void setKennzdatumvon(String kennzdatumvon) {
		this.kennzdatumvon = kennzdatumvon;
	}

	public String getKennzdatumbis() {
		return kennzdatumbis;
	}

	public void setKennzdatumbis(String kennzdatumbis) {
		this.kennzdatumbis = kennzdatumbis;
	}

	public Timestamp getInvdatumvon() {
		return invdatumvon;
	}

	public void setInvdatumvon(Timestamp invdatumvon) {
		this.invdatumvon = invdatumvon;
	}

	public Timestamp getInvdatumbis() {
		return invdatumbis;
	}

	public void setInvdatumbis(Timestamp invdatumbis) {
		this.invdatumbis = invdatumbis;
	}

	/** anderer Name für getInvdatumvon */
	@JsonIgnore
	public Timestamp getDatumvon() {
		// Returns the same field as getInvdatumvon. @JsonIgnore keeps this alias from becoming a
		// second JSON property beside invdatumvon.
		return invdatumvon;
	}

	/** anderer Name für setInvdatumvon */
	@JsonIgnore
	public void setDatumvon(Timestamp datumvon) {
		this.invdatumvon = datumvon;
	}

	/** anderer Name für getInvdatumbis */
	@JsonIgnore
	public Timestamp getDatumbis() {
		return invdatumbis;
	}

	/** anderer Name für setInvdatumbis */
	@JsonIgnore
	public void setDatumbis(Timestamp datumbis) {
		// Writes the same field as setInvdatumbis, so a later getInvdatumbis returns this value.
		this.invdatumbis = datumbis;
	}

	public String getApplid() {
		return applid;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	public String getAnlkey() {
		return anlkey;
	}

	public void setAnlkey(String anlkey) {
		this.anlkey = anlkey;
	}

	public String getBatchnum() {
		return batchnum;
	}

	public void setBatchnum(String batchnum) {
		this.batchnum = batchnum;
	}

	@JsonIgnore
	public String getSqlWhere() {
		// Because the field is transient, it is dropped by Java serialization, and @JsonIgnore
		// keeps it out of JSON. A copy that passes through either arrives with null here.
		return sqlWhere;
	}

	@JsonIgnore
	public void setSqlWhere(String sqlWhere) {
		this.sqlWhere = sqlWhere;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public List<SuchKriteriumFreifeld> getFreeitemswerte() {
		// Replaces null with a new empty ArrayList, so callers never see null. The field itself is
		// returned, so getFreeitemswerte().add(x) changes this object directly.
		if (freeitemswerte == null)
			freeitemswerte = new ArrayList<SuchKriteriumFreifeld>();
		return freeitemswerte;
	}

	public void setFreeitemswerte(List<SuchKriteriumFreifeld> freeitemswerte) {
		// Stores the reference as given. Passing null is allowed; the next get creates an empty
		// list.
		this.freeitemswerte = freeitemswerte;
	}

	public List<SuchKriteriumFreifeld> getBewegungenwerte() {
		// Also fills in an empty list when null, but returns an unmodifiableList view. Calling add
		// on it throws UnsupportedOperationException, so changes must go through
		// setBewegungenwerte. The view still shows later changes made to the list that was passed
		// to the setter.
		if (bewegungenwerte == null)
			bewegungenwerte = new ArrayList<SuchKriteriumFreifeld>();
		return Collections.unmodifiableList(this.bewegungenwerte);
	}

	public void setBewegungenwerte(List<SuchKriteriumFreifeld> bewegungenwerte) {
		this.bewegungenwerte = bewegungenwerte;
	}

	public boolean isStapel() {
		return stapel;
	}

	public void setStapel(boolean isStapel) {
		this.stapel = isStapel;
	}

	/**
	 * Returns the field as is, which is null when never set.
	 */
	public List<String> getNummernList() {
		return nummernList;
	}

	public void setNummernList(List<String> nummernList) {
		this.nummernList = nummernList;
	}

	@Override
	public int hashCode() {
		// Combines buckr, mandant, name and userid in that order, the same fields equals compares.
		// A null field adds 0. With all four null the result is 1 → 31 → 961 → 29791 → 923521.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((userid == null) ? 0 : userid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares buckr, mandant, name and userid, with null equal only to null. The getClass
		// check means a subclass instance never equals a Suchkriterium.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Suchkriterium other = (Suchkriterium) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (userid == null) {
			if (other.userid != null)
				return false;
		} else if (!userid.equals(other.userid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists most fields, but leaves out applid, anlkey, batchnum, sqlWhere and nummernList. It
		// reads the list fields directly, so it prints null rather than [] when no getter has run.
		return "Suchkriterium [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", userid=" + userid
				+ ", name=" + name + ", suchart=" + suchart + ", zuordnung=" + zuordnung + ", invnummer=" + invnummer
				+ ", fremdschluessel=" + fremdschluessel + ", invmuster=" + invmuster + ", issuchebez=" + issuchebez
				+ ", issuchebes=" + issuchebes + ", invbez=" + invbez + ", haupttyp=" + haupttyp + ", untertyp="
				+ untertyp + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3=" + standort3
				+ ", orgeinheit=" + orgeinheit + ", bereich=" + bereich + ", listart=" + listart + ", kennzdatumvon="
				+ kennzdatumvon + ", kennzdatumbis=" + kennzdatumbis + ", invdatumvon=" + invdatumvon + ", invdatumbis="
				+ invdatumbis + ", status=" + status + ", freeitemswerte=" + freeitemswerte + ", bewegungenwerte="
				+ bewegungenwerte + ", stapel=" + stapel + "]";
	}

}
