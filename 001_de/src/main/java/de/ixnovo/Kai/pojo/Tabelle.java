/*
 * Holds one row of a keyed lookup table: a mandant, a buckr, up to six keys key1 to key6, a free
 * text daten and a database id. The SKey annotations group the fields into nested key sets, and
 * equals and hashCode follow those key fields rather than the id. Each row can also hold child
 * rows at runtime in a sorted map keyed by a string, which any of its three accessors creates on
 * first use.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.pojomatic.annotations.AutoProperty;

@Table(name="tabellen")
@AutoProperty
public class Tabelle implements Serializable, Id, MaBu {

	/**
	 * Names of the key sets used in the SKey annotations below; KEYn covers mandant, buckr and
	 * key1 through keyn, so KEY1 spans three fields, KEY6 spans eight, and the combined name spans
	 * the same eight as KEY6.
	 */
	public static final transient String SKEY_MANDANT_BUCKR_KEY1 = "SKEY_MANDANT_BUCKR_KEY1";
	public static final transient String SKEY_MANDANT_BUCKR_KEY2 = "SKEY_MANDANT_BUCKR_KEY2";
	public static final transient String SKEY_MANDANT_BUCKR_KEY3 = "SKEY_MANDANT_BUCKR_KEY3";
	public static final transient String SKEY_MANDANT_BUCKR_KEY4 = "SKEY_MANDANT_BUCKR_KEY4";
	public static final transient String SKEY_MANDANT_BUCKR_KEY5 = "SKEY_MANDANT_BUCKR_KEY5";
	public static final transient String SKEY_MANDANT_BUCKR_KEY6 = "SKEY_MANDANT_BUCKR_KEY6";
	public static final transient String SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6 = "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6";

	/**
	 * Left out of equals and hashCode, so two rows with different ids but the same mandant, buckr
	 * and keys compare equal.
	 */
	@PKey(identity=true)
	@DB(jdbcType=java.sql.Types.BIGINT)
	private Long id;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * mandant is the only field in the plain SKEY_MANDANT set and belongs to every other set as
	 * well.
	 */
	@SKey(namen={"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	@DB(len=3, jdbcType=java.sql.Types.VARCHAR)
	private String mandant;

	@Override
	public String getMandant() {
		return mandant;
	}

	@Override
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

	@SKey(namen={"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6 })
	@DB(len=4, name="haushalt", jdbcType=java.sql.Types.VARCHAR)
	private String buckr;

	@Override
	public String getBuckr() {
		return buckr;
	}

	@Override
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	/**
	 * Each keyN field is listed under KEYN through KEY6 and the combined set, so removing a name
	 * here changes which key sets include this column.
	 */
	@SKey(namen={SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	@DB(len=50, name="key1", jdbcType=java.sql.Types.VARCHAR)
	@Excel(caption = "Tabelle", upperCase = true)
	private String key1;

	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	@SKey(namen={SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	@DB(len=50, name="key2", jdbcType=java.sql.Types.VARCHAR)
	@Excel(caption = "Schlüssel 1", upperCase = true)
	private String key2;

	public String getKey2() {
		return key2;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	@SKey(namen={SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	@DB(len=50, name="key3", jdbcType=java.sql.Types.VARCHAR)
	@Excel(caption = "Schlüssel 2", upperCase = true)
	private String key3;

	public String getKey3() {
		return key3;
	}

	public void setKey3(String key3) {
		this.key3 = key3;
	}

	@SKey(namen={SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	@DB(len=50, name="key4", jdbcType=java.sql.Types.VARCHAR)
	@Excel(caption = "Schlüssel 3", upperCase = true)
	private String key4;

	public String getKey4() {
		return key4;
	}

	public void setKey4(String key4) {
		this.key4 = key4;
	}

	@SKey(namen={SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	@DB(len=50, name="key5", jdbcType=java.sql.Types.VARCHAR)
	@Excel(caption = "Schlüssel 4", upperCase = true)
	private String key5;

	public String getKey5() {
		return key5;
	}

	public void setKey5(String key5) {
		this.key5 = key5;
	}

	@SKey(namen={SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	@DB(len=50, name="key6", jdbcType=java.sql.Types.VARCHAR)
	@Excel(caption = "Schlüssel 5", upperCase = true)
	private String key6;

	public String getKey6() {
		return key6;
	}

	public void setKey6(String key6) {
		this.key6 = key6;
	}

    /**
     * Has no SKey entry and takes no part in equals or hashCode, so rows that differ only in daten
     * are equal.
     */
    @DB(len=50, jdbcType=java.sql.Types.VARCHAR)
	@Excel(caption = "Inhalt")
	private String daten;

	public String getDaten() {
		return daten;
	}

	public void setDaten(String daten) {
		this.daten = daten;
	}

	// diese Strukturen sind nicht Datenbank.
	@JsonIgnore
	private volatile Map<String, Tabelle> childMap;

	/**
	 * Replaces any child already stored under the same columnMap; the TreeMap keeps children in
	 * natural key order. JsonIgnore keeps the map out of JSON, but as a non-transient field it
	 * still goes into Java serialization.
	 */
	public void putChild(String columnMap, Tabelle child) {
		if (childMap==null) childMap = new TreeMap<>();
		childMap.put(columnMap, child);
	}

	/**
	 * Returns null when nothing is stored under columnMap, and even this read creates the empty
	 * map; a TreeMap with natural ordering throws NullPointerException for a null columnMap.
	 */
	public Tabelle getChild(String columnMap) {
		if (childMap==null) childMap = new TreeMap<>();
		return childMap.get(columnMap);
	}

	/**
	 * Returns the live map, so callers that add or remove entries change this row's children
	 * directly.
	 */
	public Map<String, Tabelle> getChildren() {
		if (childMap==null) childMap = new TreeMap<>();
		return childMap;
	}

	@Override
	public int hashCode() {
		// Mixes the eight key fields in a fixed order, with a null field counting as 0; if all
		// eight are null the result is 31 to the eighth power, wrapped into int.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((key1 == null) ? 0 : key1.hashCode());
		result = prime * result + ((key2 == null) ? 0 : key2.hashCode());
		result = prime * result + ((key3 == null) ? 0 : key3.hashCode());
		result = prime * result + ((key4 == null) ? 0 : key4.hashCode());
		result = prime * result + ((key5 == null) ? 0 : key5.hashCode());
		result = prime * result + ((key6 == null) ? 0 : key6.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The exact class check means a subclass instance is never equal to a Tabelle; after it, a
		// null field matches only another null field.
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Tabelle other = (Tabelle) obj;
		if (buckr == null) {
			if (other.buckr != null) return false;
		} else if (!buckr.equals(other.buckr)) return false;
		if (key1 == null) {
			if (other.key1 != null) return false;
		} else if (!key1.equals(other.key1)) return false;
		if (key2 == null) {
			if (other.key2 != null) return false;
		} else if (!key2.equals(other.key2)) return false;
		if (key3 == null) {
			if (other.key3 != null) return false;
		} else if (!key3.equals(other.key3)) return false;
		if (key4 == null) {
			if (other.key4 != null) return false;
		} else if (!key4.equals(other.key4)) return false;
		if (key5 == null) {
			if (other.key5 != null) return false;
		} else if (!key5.equals(other.key5)) return false;
		if (key6 == null) {
			if (other.key6 != null) return false;
		} else if (!key6.equals(other.key6)) return false;
		if (mandant == null) {
			if (other.mandant != null) return false;
		} else if (!mandant.equals(other.mandant)) return false;
		return true;
	}

	@Override
	public String toString() {
		// Includes id and daten, which equals ignores, so two equal rows can print differently.
		return "Tabellen [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", key1=" + key1
				+ ", key2=" + key2 + ", key3=" + key3 + ", key4=" + key4 + ", key5=" + key5
				+ ", key6=" + key6 + ", daten=" + daten + "]";
	}

}
