/*
 * Maps one row of the inventarfoto table: mandant, buckr and nummer are the key fields, and daten
 * holds the binary content. equals and hashCode use only those three key fields, so daten never
 * affects equality, and toString leaves it out.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table("inventarfoto")
public class InventarFoto implements Serializable, Id, MaBu {

	public static final String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
	
	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;

	@SKey(namen = {"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_NUMMER})
	@DB(len=3, jdbcType=Types.VARCHAR)
	private String mandant;
	
	@SKey(namen = {"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_NUMMER})
	@DB(len=4, jdbcType=Types.VARCHAR, name="haushalt")
	private String buckr;
	
	@SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER})
	@DB(len=30, jdbcType=Types.VARCHAR)
	private String nummer;
	
	/**
	 * Declared with length Integer.MAX_VALUE and the VARBINARY type; the field itself may be null.
	 */
	@DB(len=Integer.MAX_VALUE, jdbcType=Types.VARBINARY)
	private byte[] daten;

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

	public String getNummer() {
		return nummer;
	}

	public void setNummer(String nummer) {
		this.nummer = nummer;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes made by the caller show up in this
	 * object.
	 */
	public byte[] getDaten() {
		return daten;
	}

	public void setDaten(byte[] daten) {
		this.daten = daten;
	}

	@Override
	public int hashCode() {
		// Objects.hash uses the same factor-31 scheme as the other classes; with all three fields
		// null it yields 29791.
		return Objects.hash(buckr, mandant, nummer);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InventarFoto other = (InventarFoto) obj;
		// Objects.equals treats two nulls as equal and a single null as unequal.
		return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(nummer, other.nummer);
	}

	@Override
	public String toString() {
		return "InventarFoto [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", nummer=" + nummer + "]";
	}

	
	
	
}
