/*
 * Holds one row of the gebaeude table, keyed by mandant, buckr and standort1, along with a label
 * and a fremdschluessel string. Its secondary keys are SKEY_MANDANT, SKEY_MANDANT_BUCKR and
 * SKEY_MANDANT_BUCKR_S1, and equals and hashCode use exactly buckr, mandant and standort1.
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
@Table(name="gebaeude")
public class Standort1 implements Serializable, Id, MaBu {
   public static final transient String SKEY_MANDANT_BUCKR_S1 = "SKEY_MANDANT_BUCKR_S1";

   @PKey(identity= true)
   @DB(jdbcType=Types.BIGINT)
   private Long id;

   @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_S1})
   @DB(len = 3, jdbcType = Types.VARCHAR)
   private String mandant;

   /**
    * Column names differ from field names here: buckr maps to haushalt, and standort1 below maps
    * to gebaeude, the same name as the table.
    */
   @SKey( namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_S1 })
   @DB(name = "haushalt", len = 4, jdbcType = Types.VARCHAR )
   private String buckr;

   @SKey( namen = {SKEY_MANDANT_BUCKR_S1})
   @DB(name = "gebaeude", len = 10, jdbcType = Types.VARCHAR)
   @Excel(upperCase = true)
   private String standort1;

   @DB(len = 100, jdbcType = Types.VARCHAR)
   @Excel
   private String bezeichnung;

   @DB(len = 50, jdbcType = Types.VARCHAR)
   private String fremdschluessel;

   /**
    * Empty constructor, so all fields start as null.
    */
   public Standort1() {

   }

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

   public String getStandort1() {
      return standort1;
   }

   public void setStandort1(String standort1) {
      this.standort1 = standort1;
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

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Folds buckr, mandant and standort1 in that order. For example, with mandant "A" and the
      // others null: buckr gives 31, mandant gives 31*31+65 = 1026, and standort1 gives 1026*31 =
      // 31806.
      result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
      result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
      result = prime * result + ((standort1 == null) ? 0 : standort1.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if(this == obj)
         return true;
      if(obj == null)
         return false;
      // Compares the exact class, so subclasses never compare equal.
      if(getClass() != obj.getClass())
         return false;
      Standort1 other = (Standort1) obj;
      // Compares each key field null-safely and case-sensitively. id, bezeichnung and
      // fremdschluessel are ignored.
      if(buckr == null) {
         if(other.buckr != null)
            return false;
      }
      else if( !buckr.equals( other.buckr ) )
         return false;
      if(mandant == null) {
         if(other.mandant != null)
            return false;
      }
      else if( !mandant.equals( other.mandant ) )
         return false;
      if(standort1 == null) {
         if(other.standort1 != null)
            return false;
      }
      else if( !standort1.equals( other.standort1 ) )
         return false;
      return true;
   }

   @Override
   public String toString() {
      // Prints every field, including the ones equals ignores.
      return "Standort1 [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1
            + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
   }
}
