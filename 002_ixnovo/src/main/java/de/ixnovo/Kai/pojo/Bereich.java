/*
 * Bean for one row of table bereich, which identifies a bereich within an orgeinheit of a mandant
 * and haushalt (buckr). Its four secondary keys are nested, from mandant alone up to mandant,
 * buckr, orgeinheit and bereich. Mandant and buckr accessors also satisfy the MaBu interface.
 * Equality and hash code use only those four key columns, leaving id, bezeichnung and
 * fremdschluessel out.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@SuppressWarnings("serial")
@AutoProperty
@Table(name = "bereich")
public class Bereich implements Serializable, Id, MaBu {
	/**
	 * These two key names extend the chain. The first two names are written as string literals in
	 * the annotations below, with the same text as the constants in AnlagenTableau.
	 */
	public static final transient String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_OE";
	public static final transient String SKEY_MANDANT_BUCKR_OE_BE = "SKEY_MANDANT_BUCKR_OE_BE";

	/**
	 * Identity primary key stored as BIGINT, starting as null.
	 */
	@PKey(identity = true) @DB(jdbcType = Types.BIGINT) private Long id;
	@Excel @SKey(namen={"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_OE,SKEY_MANDANT_BUCKR_OE_BE}) @DB(len = 3, jdbcType = Types.VARCHAR) private String mandant;
	/**
	 * The Java field is buckr, but the column name is haushalt.
	 */
	@Excel @SKey(namen={"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_OE,SKEY_MANDANT_BUCKR_OE_BE}) @DB(len = 4, jdbcType = Types.VARCHAR, name="haushalt") private String buckr;
	/**
	 * Allows up to 10 characters, more than the other key columns.
	 */
	@Excel @SKey(namen={SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE}) @DB(len = 10, jdbcType = Types.VARCHAR) private String orgeinheit;
	@Excel @SKey(namen={SKEY_MANDANT_BUCKR_OE_BE}) @DB(len = 4, jdbcType = Types.VARCHAR) private String bereich;
	@Excel @DB(len = 100, jdbcType = Types.VARCHAR) private String bezeichnung;
	/**
	 * A plain data column that takes no part in any key or in equality.
	 */
	@Excel @DB(len = 50, jdbcType = Types.VARCHAR) private String fremdschluessel;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Implements MaBu, so code that works on the mandant/haushalt pair can handle this bean
	 * generically.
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

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getFremdschluessel() {
		return fremdschluessel;
	}

	public void setFremdschluessel(String fremdschluessel) {
		this.fremdschluessel = fremdschluessel;
	}

	/**
	 * Hashes buckr, orgeinheit, mandant and bereich in that order with multiplier 31, counting a
	 * null field as 0. With all four null the result is 31⁴ = 923521. It must use the same fields
	 * as equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result
				+ ((orgeinheit == null) ? 0 : orgeinheit.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((bereich == null) ? 0 : bereich.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Bereich other = (Bereich) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (orgeinheit == null) {
			if (other.orgeinheit != null)
				return false;
		} else if (!orgeinheit.equals(other.orgeinheit))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		if (bereich == null) {
			if (other.bereich != null)
				return false;
		} else if (!bereich.equals(other.bereich))
			return false;
		return true;
	}

	/**
	 * Lists every field, including those that equals ignores.
	 */
	@Override
	public String toString() {
		return "Bereich [id=" + id + ", mandant=" + mandant + ", buckr="
				+ buckr + ", orgeinheit=" + orgeinheit + ", bereich="
				+ bereich + ", bezeichnung=" + bezeichnung
				+ ", fremdschluessel=" + fremdschluessel + "]";
	}
}
