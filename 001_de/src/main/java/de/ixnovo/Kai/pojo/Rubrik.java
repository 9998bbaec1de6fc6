/*
 * Holds one row of the rubrik table, keyed by mandant, buckr and rubrik, along with a label, a
 * position, two Boolean flags and the fsichtbar string. Its @SKey lists form three secondary keys:
 * SKEY_MANDANT, SKEY_MANDANT_BUCKR and SKEY_MANDANT_BUCKR_RUBRIK. equals and hashCode compare only
 * the three key fields.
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

@AutoProperty
@Table(name="rubrik")
@Excel("Rubriken")
public class Rubrik implements Serializable, Id, MaBu {
   public static final transient String SKEY_MANDANT_BUCKR_RUBRIK = "SKEY_MANDANT_BUCKR_RUBRIK";

   @PKey(identity = true)
   @DB(jdbcType=Types.BIGINT)
   private Long id;
   
   @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_RUBRIK})
   @DB(len=3,jdbcType=Types.VARCHAR)
   private String mandant;

   @SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_RUBRIK})
   @DB(name = "haushalt", len = 4, jdbcType = Types.VARCHAR )
   private String buckr;
   
   @SKey(namen = {SKEY_MANDANT_BUCKR_RUBRIK})
   @DB(len = 8, jdbcType = Types.VARCHAR)
   @Excel(upperCase = true)
   private String rubrik;
   
   @DB(len=255,jdbcType=Types.VARCHAR)
   @Excel
   private String bezeichnung;

   /**
    * pos, bewegung and aenderbar are wrapper types that may be null, so isBewegung and isAenderbar
    * can return null and must be checked before unboxing to boolean.
    */
   @DB(jdbcType=Types.INTEGER)
   @Excel
   private Integer pos;

   @DB(jdbcType=Types.BOOLEAN)
   @Excel
   private Boolean bewegung;
   
   @DB(jdbcType=Types.BOOLEAN)
   @Excel
   private Boolean aenderbar;

   @DB(len=255,jdbcType=Types.VARCHAR)
   @Excel
   private String fsichtbar;
   
   public Rubrik() {
      super();
   }

   @Override
   public Long getId() {
      return id;
   }

   @Override
   public void setId( Long id ) {
      this.id = id;
   }

   @Override
   public String getMandant() {
      return mandant;
   }

   @Override
   public void setMandant( String mandant ) {
      this.mandant = mandant;
   }

   @Override
   public String getBuckr() {
      return buckr;
   }

   @Override
   public void setBuckr( String buckr ) {
      this.buckr = buckr;
   }

   public String getBezeichnung() {
      return bezeichnung;
   }

   public void setBezeichnung( String bezeichnung ) {
      this.bezeichnung = bezeichnung;
   }

   public String getRubrik() {
      return rubrik;
   }

   public void setRubrik( String rubrik ) {
      this.rubrik = rubrik;
   }

   public Integer getPos() {
      return pos;
   }

   public void setPos( Integer pos ) {
      this.pos = pos;
   }

   public Boolean isBewegung() {
      return bewegung;
   }

   public void setBewegung( Boolean bewegung ) {
      this.bewegung = bewegung;
   }

   public Boolean isAenderbar() {
      return aenderbar;
   }

   public void setAenderbar( Boolean aenderbar ) {
      this.aenderbar = aenderbar;
   }

   public String getFsichtbar() {
      return fsichtbar;
   }

   public void setFsichtbar( String fsichtbar ) {
      this.fsichtbar = fsichtbar;
   }

   @Override
   public int hashCode() {
      // Uses the same 31-based fold as Permission, but over buckr, mandant and rubrik. Two Rubrik
      // objects that differ only in id, bezeichnung, pos or the flags are equal and hash alike.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
      result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
      result = prime * result + ((rubrik == null) ? 0 : rubrik.hashCode());
      return result;
   }

   @Override
   public boolean equals( Object obj ) {
      if( this == obj )
         return true;
      if( obj == null )
         return false;
      // Compares the exact class, so a subclass instance never compares equal.
      if( getClass() != obj.getClass() )
         return false;
      Rubrik other = (Rubrik) obj;
      // Checks each key field null-safely and case-sensitively, and the first mismatch returns
      // false.
      if( buckr == null ) {
         if( other.buckr != null )
            return false;
      }
      else if( !buckr.equals( other.buckr ) )
         return false;
      if( mandant == null ) {
         if( other.mandant != null )
            return false;
      }
      else if( !mandant.equals( other.mandant ) )
         return false;
      if( rubrik == null ) {
         if( other.rubrik != null )
            return false;
      }
      else if( !rubrik.equals( other.rubrik ) )
         return false;
      return true;
   }

   @Override
   public String toString() {
      // Prints id and every descriptive field, even though equals ignores them.
      return "Rubrik [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", rubrik=" + rubrik
            + ", bezeichnung=" + bezeichnung + ", pos=" + pos + ", bewegung=" + bewegung + ", aenderbar="
            + aenderbar + ", fsichtbar=" + fsichtbar + "]";
   }
   
}
