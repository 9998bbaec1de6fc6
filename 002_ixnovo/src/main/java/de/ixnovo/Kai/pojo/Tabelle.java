/*
 * Holds one row of the table named in @Table: mandant, buckr, up to six string keys key1..key6 and
 * one string value daten. The @SKey names are nested. Each SKEY_MANDANT_BUCKR_KEYn is placed on
 * mandant, buckr and key1 through keyn, so each wider key name adds one field to the one before
 * it. equals and hashCode compare mandant, buckr and all six keys, but ignore id and daten.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "tabellen")
public class Tabelle implements Serializable, Id, MaBu {

	/**
	 * KEYn spans mandant, buckr and key1..keyn. For example, KEY3 covers five fields: mandant,
	 * buckr, key1, key2 and key3.
	 */
	final public static transient String SKEY_MANDANT_BUCKR_KEY1 = "SKEY_MANDANT_BUCKR_KEY1";
	final public static transient String SKEY_MANDANT_BUCKR_KEY2 = "SKEY_MANDANT_BUCKR_KEY2";
	final public static transient String SKEY_MANDANT_BUCKR_KEY3 = "SKEY_MANDANT_BUCKR_KEY3";
	final public static transient String SKEY_MANDANT_BUCKR_KEY4 = "SKEY_MANDANT_BUCKR_KEY4";
	final public static transient String SKEY_MANDANT_BUCKR_KEY5 = "SKEY_MANDANT_BUCKR_KEY5";
	final public static transient String SKEY_MANDANT_BUCKR_KEY6 = "SKEY_MANDANT_BUCKR_KEY6";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	/**
	 * Besides the six constants, mandant carries the literal names "SKEY_MANDANT" and
	 * "SKEY_MANDANT_BUCKR", which are not constants of this class.
	 */
	@SKey(namen = {
			"SKEY_MANDANT",
			"SKEY_MANDANT_BUCKR",
			SKEY_MANDANT_BUCKR_KEY1,
			SKEY_MANDANT_BUCKR_KEY2,
			SKEY_MANDANT_BUCKR_KEY3,
			SKEY_MANDANT_BUCKR_KEY4,
			SKEY_MANDANT_BUCKR_KEY5,
			SKEY_MANDANT_BUCKR_KEY6
	})
	@DB(jdbcType = Types.VARCHAR, len = 3)
	private String mandant;

	/**
	 * The name attribute gives this field the column name "haushalt" instead of buckr. It is in
	 * every key name except "SKEY_MANDANT".
	 */
	@SKey(namen = {
			"SKEY_MANDANT_BUCKR",
			SKEY_MANDANT_BUCKR_KEY1,
			SKEY_MANDANT_BUCKR_KEY2,
			SKEY_MANDANT_BUCKR_KEY3,
			SKEY_MANDANT_BUCKR_KEY4,
			SKEY_MANDANT_BUCKR_KEY5,
			SKEY_MANDANT_BUCKR_KEY6
	})
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	private String buckr;

	/**
	 * key1 is in all six KEYn names. Each following key field drops the narrowest name, down to
	 * key6, which has only KEY6.
	 */
	@SKey(namen = {
			SKEY_MANDANT_BUCKR_KEY1,
			SKEY_MANDANT_BUCKR_KEY2,
			SKEY_MANDANT_BUCKR_KEY3,
			SKEY_MANDANT_BUCKR_KEY4,
			SKEY_MANDANT_BUCKR_KEY5,
			SKEY_MANDANT_BUCKR_KEY6
	}) @DB(jdbcType = Types.VARCHAR, len = 50, name = "key1")
	private String key1;

	@SKey(namen = {
			SKEY_MANDANT_BUCKR_KEY2,
			SKEY_MANDANT_BUCKR_KEY3,
			SKEY_MANDANT_BUCKR_KEY4,
			SKEY_MANDANT_BUCKR_KEY5,
			SKEY_MANDANT_BUCKR_KEY6
	}) @DB(jdbcType = Types.VARCHAR, len = 50, name = "key2")
	private String key2;

	@SKey(namen = {
			SKEY_MANDANT_BUCKR_KEY3,
			SKEY_MANDANT_BUCKR_KEY4,
			SKEY_MANDANT_BUCKR_KEY5,
			SKEY_MANDANT_BUCKR_KEY6
	}) @DB(jdbcType = Types.VARCHAR, len = 50, name = "key3")
	private String key3;

	@SKey(namen = {
			SKEY_MANDANT_BUCKR_KEY4,
			SKEY_MANDANT_BUCKR_KEY5,
			SKEY_MANDANT_BUCKR_KEY6
	}) @DB(jdbcType = Types.VARCHAR, len = 50, name = "key4")
	private String key4;

	@SKey(namen = {
			SKEY_MANDANT_BUCKR_KEY5,
			SKEY_MANDANT_BUCKR_KEY6
	}) @DB(jdbcType = Types.VARCHAR, len = 50, name = "key5")
	private String key5;

	/**
	 * Only the widest key name includes key6, so it is the one key name that spans all eight
	 * identifying fields.
	 */
	@SKey(namen = {
			SKEY_MANDANT_BUCKR_KEY6
	}) @DB(jdbcType = Types.VARCHAR, len = 50, name = "key6")
	private String key6;

	/**
	 * Not in any key name and not compared by equals or hashCode, so two rows that differ only in
	 * daten are equal.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 50)
	private String daten;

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

	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public String getKey2() {
		return key2;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	public String getKey3() {
		return key3;
	}

	public void setKey3(String key3) {
		this.key3 = key3;
	}

	public String getKey4() {
		return key4;
	}

	public void setKey4(String key4) {
		this.key4 = key4;
	}

	public String getKey5() {
		return key5;
	}

	public void setKey5(String key5) {
		this.key5 = key5;
	}

	public String getKey6() {
		return key6;
	}

	public void setKey6(String key6) {
		this.key6 = key6;
	}

	public String getDaten() {
		return daten;
	}

	public void setDaten(String daten) {
		this.daten = daten;
	}

	@Override
	public int hashCode() {
		// Combines buckr, key1..key6 and mandant in that order, with null adding 0. These are the
		// same eight fields equals compares.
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
		// Compares buckr, each key and mandant, with null equal only to null. The getClass check
		// rules out subclasses.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tabelle other = (Tabelle) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (key1 == null) {
			if (other.key1 != null)
				return false;
		} else if (!key1.equals(other.key1))
			return false;
		if (key2 == null) {
			if (other.key2 != null)
				return false;
		} else if (!key2.equals(other.key2))
			return false;
		if (key3 == null) {
			if (other.key3 != null)
				return false;
		} else if (!key3.equals(other.key3))
			return false;
		if (key4 == null) {
			if (other.key4 != null)
				return false;
		} else if (!key4.equals(other.key4))
			return false;
		if (key5 == null) {
			if (other.key5 != null)
				return false;
		} else if (!key5.equals(other.key5))
			return false;
		if (key6 == null) {
			if (other.key6 != null)
				return false;
		} else if (!key6.equals(other.key6))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints every field, including id and daten, under the prefix "Tabellen".
		return "Tabellen [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", key1=" + key1 + ", key2=" + key2
				+ ", key3=" + key3 + ", key4=" + key4 + ", key5=" + key5 + ", key6=" + key6 + ", daten=" + daten + "]";
	}

}
