/*
 * Holds one record of inventar_view as a bean whose annotations describe, field by field, its
 * database columns, its spreadsheet columns and its JSON form. Outside equals, hashCode and
 * toString, every method only reads or writes one field. Key groups are not declared in one place;
 * they come from key names listed in @SKey on several fields, so a group is the set of fields that
 * name it. Equality and hashing rest only on buckr, mandant and nummer, so the generated id plays
 * no part in comparing records. A few deprecated getters return fields under their database column
 * names.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@JsonIgnoreProperties(ignoreUnknown = true)
@Table(name="inventar_view", updateName="inventar")
@Excel("Inventare")
public class Inventar implements Serializable, Id, MaBu
{
	public final static String SKEY_MANDANT_NUMMER = "SKEY_MANDANT_NUMMER";
	public final static String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
	/**
	 * The constant's name ends in OE, but its value ends in ORGEINHEIT. That full text is also the
	 * literal that orgeinheit lists.
	 */
	public final static String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_ORGEINHEIT";
	public final static String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";
	
	/**
	 * automatisch generierte Datenbanknummer
	 */
	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
  private Long id;


	@SKey(namen={"SKEY_MANDANT","SKEY_MANDANT_BUCKR","SKEY_MANDANT_NUMMER","SKEY_MANDANT_BUCKR_NUMMER","SKEY_MANDANT_BUCKR_ORGEINHEIT","SKEY_MANDANT_BUCKR_ABINUMMER",
	}) @DB(len=3, jdbcType=Types.VARCHAR)
	private String mandant;
	
	/**
	 * DB Name: haushalt
	 */
	@SKey(namen={"SKEY_MANDANT_BUCKR","SKEY_MANDANT_BUCKR_NUMMER","SKEY_MANDANT_BUCKR_ORGEINHEIT","SKEY_MANDANT_BUCKR_ABINUMMER",
	}) @DB(len=4, jdbcType=Types.VARCHAR, name="haushalt") @Excel(caption="BucKr", upperCase=true, sort="010")
	private String buckr;

	/**
	 * nummer is in the two NUMMER key groups only. With mandant and buckr it forms
	 * SKEY_MANDANT_BUCKR_NUMMER, the same three fields that equals and hashCode compare.
	 */
	@SKey(namen={SKEY_MANDANT_BUCKR_NUMMER,SKEY_MANDANT_NUMMER,
	}) @DB(len=30, jdbcType=Types.VARCHAR) @Excel(caption="nummer", nullIfEmpty=false, sort="020")
	private String nummer;

	@DB(len=50, jdbcType=Types.VARCHAR, readOnly=true) @Excel(caption="fremdschluessel", nullIfEmpty=false, sort="030")
	private String fremdschluessel;

	@DB(len=3, jdbcType=Types.VARCHAR) @Excel(caption="haupttyp", upperCase=true, nullIfEmpty=false, sort="060")
	private String haupttyp;
	
	@DB(len=3, jdbcType=Types.VARCHAR) @Excel(caption="untertyp", upperCase=true, nullIfEmpty=false, sort="070")
	private String untertyp;

	/**
	 * orgeinheit names only SKEY_MANDANT_BUCKR_ORGEINHEIT, which, read across the fields, groups
	 * it with mandant and buckr.
	 */
	@SKey(namen={"SKEY_MANDANT_BUCKR_ORGEINHEIT"
	}) @DB(len=10, jdbcType=Types.VARCHAR) @Excel(caption="orgeinheit", upperCase=true,
	nullIfEmpty=false, sort="090")
	private String orgeinheit;

	/**
	 * bereich is the one field whose spreadsheet caption, UEinheit, differs from both its field
	 * name and its column name.
	 */
	@DB(len=4, jdbcType=Types.VARCHAR) @Excel(caption="UEinheit", upperCase=true, nullIfEmpty=false, sort="100")
	private String bereich;
	
	@DB(len=30, jdbcType=Types.VARCHAR, name="invMuster") @Excel(caption="invMuster", nullIfEmpty=false, sort="080")
	private String invmuster;

	/**
	 * bez and beschreib map to the full column names bezeichnung and beschreibung; getBezeichnung
	 * gives the same value as getBez.
	 */
	@DB(len=50, jdbcType=Types.VARCHAR, name="bezeichnung") @Excel(caption="bezeichnung", nullIfEmpty=false, sort="040")
	private String bez;

	@DB(len=255, jdbcType=Types.VARCHAR, name="beschreibung") @Excel(caption="beschreibung", nullIfEmpty=false, sort="050")
	private String beschreib;
	
	/**
	 * standort1 to standort3 map to the columns gebaeude, etage and raum. Those names return as
	 * the deprecated getters at the end of the class, while the spreadsheet captions stay
	 * Standort1 to Standort3.
	 */
	@DB(len=10, jdbcType=Types.VARCHAR, name="gebaeude") @Excel(caption="Standort1", upperCase=true, nullIfEmpty=false, sort="110")
	private String standort1;

	@DB(len=4, jdbcType=Types.VARCHAR, name="etage") @Excel(caption="Standort2", upperCase=true, nullIfEmpty=false, sort="120")
	private String standort2;

	@DB(len=6, jdbcType=Types.VARCHAR, name="raum") @Excel(caption="Standort3", upperCase=true, nullIfEmpty=false, sort="130")
	private String standort3;
	
	/**
	 * kzabgang is limited to one character (len=1) and carries upperCase=true like the other short
	 * code columns.
	 */
	@DB(len=1, jdbcType=Types.VARCHAR, name="kzAbgang") @Excel(caption="kzAbgang", upperCase=true, nullIfEmpty=false, sort="140")
	private String kzabgang;

	/**
	 * Each Timestamp field is declared as an 8-character VARCHAR column converted by
	 * TimestampConverter, and its JSON form comes from JSONTimestampConverter. Spreadsheet cells
	 * use their own pattern, dd.MM.yyyy, for both input and output, so a cell holds 10 characters
	 * such as 05.03.2021.
	 */
	@DB(len=8, jdbcType=Types.VARCHAR, converter = TimestampConverter.class, name="datumZugang") @JsonSerialize(using = JSONTimestampConverter.class)
  @Excel(caption="datumZugang", outputFormatString="dd.MM.yyyy", inputFormatString="dd.MM.yyyy", nullIfEmpty=false, sort="150")
	private Timestamp datumzugang;

	@DB(len=8, jdbcType=Types.VARCHAR, converter = TimestampConverter.class, name="datumAbgang") @JsonSerialize(using = JSONTimestampConverter.class)
	@Excel(caption="datumAbgang", outputFormatString="dd.MM.yyyy", inputFormatString="dd.MM.yyyy", sort="160")
	private Timestamp datumabgang;
	
	/**
	 * menge has no len. Read as a DecimalFormat pattern, "#,##0.00" writes 1234.5 as 1,234.50
	 * (grouping and two decimals; the actual symbols depend on locale).
	 */
	@DB(jdbcType=Types.DECIMAL) @Excel(caption="menge", outputFormatString="#,##0.00", nullIfEmpty=false, sort="170")
	private BigDecimal menge;
	
	@DB(len=3, jdbcType=Types.VARCHAR) @Excel(caption="einheit", upperCase=true, nullIfEmpty=false, sort="180")
	private String einheit;
	
	/**
	 * The wrapper type Boolean lets the field be null when no value is set. BooleanConverter
	 * carries the value to and from a VARCHAR column that has no declared length.
	 */
	@DB(jdbcType=Types.VARCHAR, converter = BooleanConverter.class)	@Excel(caption="noaanlbu", sort="190")
	private Boolean noaanlbu;
	
	/**
	 * DB Name: aapplid
	 */
  @DB(len=4, jdbcType=Types.VARCHAR, name="aapplid") @Excel(caption="aapplid", nullIfEmpty=false, sort="200")
	private String applid;
  
  @DB(len=40, jdbcType=Types.VARCHAR) @Excel(caption="anlkey", nullIfEmpty=false, sort="210")
	private String anlkey;
  
 /**
  * batchnum has sort 230, so in the spreadsheet it comes after iskoppelnummer (220), which is
  * declared below it.
  */
 @DB(len=18, jdbcType=Types.VARCHAR)
 @Excel(caption="batchnum", nullIfEmpty=false, sort="230")
 private String batchnum;
 
@DB(jdbcType=Types.VARCHAR, converter = BooleanConverter.class)	@Excel(caption="iskoppelnummer", sort="220")
private Boolean iskoppelnummer;
 
@DB(jdbcType=Types.CLOB)
private String freeitemsdata;

@DB(len=50, jdbcType=Types.VARCHAR)	@Excel(caption="grundabgang", nullIfEmpty=false, sort="240")
private String grundabgang;

@SKey(namen = {
		SKEY_MANDANT_BUCKR_ABINUMMER
}) @DB(len=10, jdbcType=Types.VARCHAR)
private String abinummer;

/**
 * DB Name: datumletzteinvent
 */
@DB(len=8, jdbcType=Types.VARCHAR, name="datumletzteinvent", converter = TimestampConverter.class) @JsonSerialize(using = JSONTimestampConverter.class)
@Excel(caption="datumletzteinvent", outputFormatString="dd.MM.yyyy", inputFormatString="dd.MM.yyyy", sort="260")
private Timestamp datumletzteinventur;

/**
 * DB Name: datumerfassung
 */
@DB(len=8, jdbcType=Types.VARCHAR, converter = TimestampConverter.class) @JsonSerialize(using = JSONTimestampConverter.class)
@Excel(caption="datumerfassung", outputFormatString="dd.MM.yyyy", inputFormatString="dd.MM.yyyy", sort="250")
private Timestamp datumerfassung;

/**
 * DB Name: datumstatusaenderung
 */
@DB(len=8, jdbcType=Types.VARCHAR, converter = TimestampConverter.class) @JsonSerialize(using = JSONTimestampConverter.class)
@Excel(caption="datumstatusaenderung", outputFormatString="dd.MM.yyyy", inputFormatString="dd.MM.yyyy", sort="270")
private Timestamp datumstatusaenderung;

/**
 * DB Name: useridstatusaenderung
 */
@DB(len=50, jdbcType=Types.VARCHAR)
@Excel(caption="useridstatusaenderung", sort="280")
private String useridstatusaenderung;



@DB(jdbcType=Types.VARCHAR, converter = BooleanConverter.class)	
private Boolean withfoto;


@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld1;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld2;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld3;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld4;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld5;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld6;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld7;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld8;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld9;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld10;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld11;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld12;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld13;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld14;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld15;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld16;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld17;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld18;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld19;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld20;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld21;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld22;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld23;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld24;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld25;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld26;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld27;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld28;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld29;
@DB(len=255, jdbcType=Types.VARCHAR, readOnly=true) private String suchfeld30;
private String historycomment;
private String finamewitherror;
	
	/**
	 * id holds the generated key but takes no part in equals or hashCode, so a record can be
	 * compared before it has an id.
	 */
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getMandant() {
		return mandant;
	}
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}
	public String getBuckr()
	{
		return buckr;
	}
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}
	public String getNummer() {
		return nummer;
	}
	public void setNummer(String nummer) {
		this.nummer = nummer;
	}
	public String getFremdschluessel() {
		return fremdschluessel;
	}
	public void setFremdschluessel(String fremdschluessel) {
		this.fremdschluessel = fremdschluessel;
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
	public String getInvmuster() {
		return invmuster;
	}
	public void setInvmuster(String invmuster) {
		this.invmuster = invmuster;
	}
	public String getBez() {
		return bez;
	}
	/**
	 * getBezeichnung delegates to getBez, so both names always return the same value. With
	 * Jackson's default getter detection, both bez and bezeichnung appear as JSON properties.
	 */
	public String getBezeichnung()
	{
		return getBez();
	}
	public void setBez(String bez) {
		this.bez = bez;
	}
	public String getBeschreib() {
		return beschreib;
	}
	public void setBeschreib(String beschreib) {
		this.beschreib = beschreib;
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
	public String getKzabgang() {
		return kzabgang;
	}
	public void setKzabgang(String kzabgang) {
		this.kzabgang = kzabgang;
	}
	public Timestamp getDatumzugang() {
		return datumzugang;
	}
	public void setDatumzugang(Timestamp datumzugang) {
		this.datumzugang = datumzugang;
	}
	public Timestamp getDatumabgang() {
		return datumabgang;
	}
	public void setDatumabgang(Timestamp datumabgang) {
		this.datumabgang = datumabgang;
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
	public Boolean getNoaanlbu() {
		return noaanlbu;
	}
	public void setNoaanlbu(Boolean noaanlbu) {
		this.noaanlbu = noaanlbu;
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
	public Boolean getIskoppelnummer() {
		return iskoppelnummer;
	}
	public void setIskoppelnummer(Boolean iskoppelnummer) {
		this.iskoppelnummer = iskoppelnummer;
	}
	public String getFreeitemsdata() {
		return freeitemsdata;
	}
	public void setFreeitemsdata(String freeitemsdata) {
		this.freeitemsdata = freeitemsdata;
	}
	public String getGrundabgang()
	{
		return grundabgang;
	}
	public void setGrundabgang(String grundabgang)
	{
		this.grundabgang = grundabgang;
	}
	public String getAbinummer()
	{
		return abinummer;
	}
	public void setAbinummer(String abinummer)
	{
		this.abinummer = abinummer;
	}
	public Timestamp getDatumletzteinventur() {
		return datumletzteinventur;
	}
	public void setDatumletzteinventur(Timestamp datumletzteinventur) {
		this.datumletzteinventur = datumletzteinventur;
	}
	public Timestamp getDatumerfassung() {
		return datumerfassung;
	}
	public void setDatumerfassung(Timestamp datumerfassung) {
		this.datumerfassung = datumerfassung;
	}
	public Timestamp getDatumstatusaenderung() {
		return datumstatusaenderung;
	}
	public void setDatumstatusaenderung(Timestamp datumstatusaenderung) {
		this.datumstatusaenderung = datumstatusaenderung;
	}
	public String getUseridstatusaenderung() {
		return useridstatusaenderung;
	}
	public void setUseridstatusaenderung(String useridstatusaenderung) {
		this.useridstatusaenderung = useridstatusaenderung;
	}
	public Boolean getWithfoto() {
		return withfoto;
	}
	public void setWithfoto(Boolean withfoto) {
		this.withfoto = withfoto;
	}
	public String getSuchfeld1() {
		return suchfeld1;
	}
	public void setSuchfeld1(String suchfeld1) {
		this.suchfeld1 = suchfeld1;
	}
	public String getSuchfeld2() {
		return suchfeld2;
	}
	public void setSuchfeld2(String suchfeld2) {
		this.suchfeld2 = suchfeld2;
	}
	public String getSuchfeld3() {
		return suchfeld3;
	}
	public void setSuchfeld3(String suchfeld3) {
		this.suchfeld3 = suchfeld3;
	}
	public String getSuchfeld4() {
		return suchfeld4;
	}
	public void setSuchfeld4(String suchfeld4) {
		this.suchfeld4 = suchfeld4;
	}
	public String getSuchfeld5() {
		return suchfeld5;
	}
	public void setSuchfeld5(String suchfeld5) {
		this.suchfeld5 = suchfeld5;
	}
	public String getSuchfeld6() {
		return suchfeld6;
	}
	public void setSuchfeld6(String suchfeld6) {
		this.suchfeld6 = suchfeld6;
	}
	public String getSuchfeld7() {
		return suchfeld7;
	}
	public void setSuchfeld7(String suchfeld7) {
		this.suchfeld7 = suchfeld7;
	}
	public String getSuchfeld8() {
		return suchfeld8;
	}
	public void setSuchfeld8(String suchfeld8) {
		this.suchfeld8 = suchfeld8;
	}
	public String getSuchfeld9() {
		return suchfeld9;
	}
	public void setSuchfeld9(String suchfeld9) {
		this.suchfeld9 = suchfeld9;
	}
	public String getSuchfeld10() {
		return suchfeld10;
	}
	public void setSuchfeld10(String suchfeld10) {
		this.suchfeld10 = suchfeld10;
	}
	public String getSuchfeld11() {
		return suchfeld11;
	}
	public void setSuchfeld11(String suchfeld11) {
		this.suchfeld11 = suchfeld11;
	}
	public String getSuchfeld12() {
		return suchfeld12;
	}
	public void setSuchfeld12(String suchfeld12) {
		this.suchfeld12 = suchfeld12;
	}
	public String getSuchfeld13() {
		return suchfeld13;
	}
	public void setSuchfeld13(String suchfeld13) {
		this.suchfeld13 = suchfeld13;
	}
	public String getSuchfeld14() {
		return suchfeld14;
	}
	public void setSuchfeld14(String suchfeld14) {
		this.suchfeld14 = suchfeld14;
	}
	public String getSuchfeld15() {
		return suchfeld15;
	}
	public void setSuchfeld15(String suchfeld15) {
		this.suchfeld15 = suchfeld15;
	}
	public String getSuchfeld16() {
		return suchfeld16;
	}
	public void setSuchfeld16(String suchfeld16) {
		this.suchfeld16 = suchfeld16;
	}
	public String getSuchfeld17() {
		return suchfeld17;
	}
	public void setSuchfeld17(String suchfeld17) {
		this.suchfeld17 = suchfeld17;
	}
	public String getSuchfeld18() {
		return suchfeld18;
	}
	public void setSuchfeld18(String suchfeld18) {
		this.suchfeld18 = suchfeld18;
	}
	public String getSuchfeld19() {
		return suchfeld19;
	}
	public void setSuchfeld19(String suchfeld19) {
		this.suchfeld19 = suchfeld19;
	}
	public String getSuchfeld20() {
		return suchfeld20;
	}
	public void setSuchfeld20(String suchfeld20) {
		this.suchfeld20 = suchfeld20;
	}
	public String getSuchfeld21() {
		return suchfeld21;
	}
	public void setSuchfeld21(String suchfeld21) {
		this.suchfeld21 = suchfeld21;
	}
	public String getSuchfeld22() {
		return suchfeld22;
	}
	public void setSuchfeld22(String suchfeld22) {
		this.suchfeld22 = suchfeld22;
	}
	public String getSuchfeld23() {
		return suchfeld23;
	}
	public void setSuchfeld23(String suchfeld23) {
		this.suchfeld23 = suchfeld23;
	}
	public String getSuchfeld24() {
		return suchfeld24;
	}
	public void setSuchfeld24(String suchfeld24) {
		this.suchfeld24 = suchfeld24;
	}
	public String getSuchfeld25() {
		return suchfeld25;
	}
	public void setSuchfeld25(String suchfeld25) {
		this.suchfeld25 = suchfeld25;
	}
	public String getSuchfeld26() {
		return suchfeld26;
	}
	public void setSuchfeld26(String suchfeld26) {
		this.suchfeld26 = suchfeld26;
	}
	public String getSuchfeld27() {
		return suchfeld27;
	}
	public void setSuchfeld27(String suchfeld27) {
		this.suchfeld27 = suchfeld27;
	}
	public String getSuchfeld28() {
		return suchfeld28;
	}
	public void setSuchfeld28(String suchfeld28) {
		this.suchfeld28 = suchfeld28;
	}
	public String getSuchfeld29() {
		return suchfeld29;
	}
	public void setSuchfeld29(String suchfeld29) {
		this.suchfeld29 = suchfeld29;
	}
	public String getSuchfeld30() {
		return suchfeld30;
	}
	public void setSuchfeld30(String suchfeld30) {
		this.suchfeld30 = suchfeld30;
	}
	public String getHistorycomment() {
		return historycomment;
	}
	public void setHistorycomment(String historycomment) {
		this.historycomment = historycomment;
	}
	public String getFinamewitherror() {
		return finamewitherror;
	}
	public void setFinamewitherror(String finamewitherror) {
		this.finamewitherror = finamewitherror;
	}
	/**
	 * hashCode combines buckr, mandant and nummer in that order with factor 31, counting null as
	 * 0. With all three null: ((31·1+0)·31+0)·31+0 = 29791. Changing any of the three after the
	 * object is stored in a HashSet, or used as a HashMap key, leaves it filed under its old hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((nummer == null) ? 0 : nummer.hashCode());
		return result;
	}
	/**
	 * equals reads the same three fields as hashCode, so equal objects share a hash code. Two
	 * records with different ids, or differing in any other field, are still equal when buckr,
	 * mandant and nummer match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The check compares classes exactly rather than using instanceof, so an instance of a
		// subclass is never equal to a plain Inventar, and the check gives the same answer in both
		// directions.
		if (getClass() != obj.getClass())
			return false;
		Inventar other = (Inventar) obj;
		// Each of the three blocks treats two nulls as equal and a null against a value as
		// unequal. The first mismatch returns false at once.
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
		if (nummer == null) {
			if (other.nummer != null)
				return false;
		} else if (!nummer.equals(other.nummer))
			return false;
		return true;
	}
	@Override
	public String toString() {
		// toString prints id and most fields but leaves out freeitemsdata and suchfeld1 to
		// suchfeld30.
		return "Inventar [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr
				+ ", nummer=" + nummer + ", fremdschluessel=" + fremdschluessel
				+ ", haupttyp=" + haupttyp + ", untertyp=" + untertyp
				+ ", orgeinheit=" + orgeinheit + ", bereich=" + bereich
				+ ", invmuster=" + invmuster + ", bez=" + bez
				+ ", beschreib=" + beschreib + ", standort1=" + standort1 + ", standort2="
				+ standort2 + ", standort3=" + standort3 + ", kzabgang=" + kzabgang
				+ ", datumzugang=" + datumzugang + ", datumabgang=" + datumabgang
				+ ", menge=" + menge + ", einheit=" + einheit + ", noaanlbu="
				+ noaanlbu + ", applid=" + applid + ", anlkey=" + anlkey
				+ ", batchnum=" + batchnum + ", iskoppelnummer=" + iskoppelnummer
				+ ", grundabgang=" + grundabgang + ", abinummer=" + abinummer
				+ ", datumletzteinventur=" + datumletzteinventur
				+ ", datumerfassung=" + datumerfassung + ", datumstatusaenderung="
				+ datumstatusaenderung + ", useridstatusaenderung="
				+ useridstatusaenderung + ", withfoto=" + withfoto
				+ ", historycomment=" + historycomment
				+ ", finamewitherror=" + finamewitherror + "]";
	}



	
	@Deprecated
	public String getHaushalt()
	{
		return buckr;
	}

	@Deprecated
	public String getGebaeude()
	{
		return standort1;
	}

	@Deprecated
	public String getEtage()
	{
		return standort2;
	}

	@Deprecated
	public String getRaum()
	{
		return standort3;
	}
}
