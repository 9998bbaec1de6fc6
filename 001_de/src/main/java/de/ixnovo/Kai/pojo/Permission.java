/*
 * Holds one row of the permissions table: the key fields mandant, userid and buckr, five Integer
 * permission values and ten oe/be string pairs, each field annotated with its JDBC type and length
 * (@DB) and its Excel options (@Excel). The SKEY_* constants name secondary keys, and each key
 * field's @SKey lists the keys it belongs to, so a key is the set of fields that name it. Identity
 * is the (buckr, mandant, userid) triple, because equals and hashCode read only those three fields
 * and ignore id and all permission values. getOeList and getBeList expose the ten pairs as
 * index-aligned arrays.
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

/**
 * Berechtigung eines Benutzers
 * 
 */
@AutoProperty
@Table(name="permissions")
@Excel("Zugriffsrechte")
public class Permission implements Serializable, Id {
   public static final transient String SKEY_MANDANT_USERID_BUCKR = "SKEY_MANDANT_USERID_BUCKR";
   public static final transient String SKEY_MANDANT_BUCKR = "SKEY_MANDANT_BUCKR";
   public static final transient String SKEY_USERID = "SKEY_USERID";
   public static final transient String SKEY_MANDANT = "SKEY_MANDANT";
   public static final transient String SKEY_MANDANT_USERID = "SKEY_MANDANT_USERID";
   
   /**
    * Primary key with identity = true, declared BIGINT. It is left out of equals and hashCode, so
    * two objects with different ids but the same mandant, userid and buckr compare equal.
    */
   @PKey(identity = true)
   @DB(jdbcType=Types.BIGINT)
   private Long id;
   
   /**
    * Declared VARCHAR of length 3. It belongs to four of the five secondary keys, all but
    * SKEY_USERID, and is one of the three fields equals and hashCode use.
    */
   @SKey(namen = {SKEY_MANDANT_USERID_BUCKR, SKEY_MANDANT, SKEY_MANDANT_BUCKR, SKEY_MANDANT_USERID})
   @DB(len=3,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true)
   private String mandant;

   /**
    * Up to 50 characters, in SKEY_MANDANT_USERID_BUCKR, SKEY_MANDANT_USERID and SKEY_USERID.
    * equals compares it case-sensitively, so "abc" and "ABC" count as different permissions.
    */
   @SKey( namen = { SKEY_MANDANT_USERID_BUCKR, SKEY_MANDANT_USERID, SKEY_USERID })
   @DB(len = 50, jdbcType = Types.VARCHAR)
   @Excel(upperCase = true)
   private String userid;

   /**
    * Up to 4 characters, in the two keys that include buckr. It may be null, and in equals null
    * matches only another null.
    */
   @SKey(namen = {SKEY_MANDANT_BUCKR, SKEY_MANDANT_USERID_BUCKR})
   @DB(len = 4, jdbcType = Types.VARCHAR )
   @Excel(upperCase = true)
   private String buckr;
   
   /**
    * All five p_* values are nullable Integer wrappers, so an unset value reads as null and
    * unboxing it to int throws. None of them take part in equals or hashCode.
    */
   @DB(jdbcType=Types.INTEGER)
   @Excel(caption = "Online")
   private Integer p_online;
   
   @DB(jdbcType=Types.INTEGER)
   @Excel(caption = "Offline")
   private Integer p_offline;
   
   @DB(jdbcType = Types.INTEGER)
   @Excel(caption = "Anlagenbuch")
   private Integer p_anl;
   
   @DB(jdbcType = Types.INTEGER)
   @Excel(caption = "Konfiguration")
   private Integer p_config;
   
   @DB(jdbcType = Types.INTEGER)
   @Excel(caption = "Administration")
   private Integer p_admin;
   
   /**
    * The ten oe/be pairs all follow this pattern: each oeNN holds up to 10 characters and each
    * beNN up to 4, and both are marked nullIfEmpty for Excel. Pair NN sits at index NN-1 in
    * getOeList and getBeList, so oe03 and be03 both land at index 2.
    */
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe01;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be01;
   
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe02;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be02;
   
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe03;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be03;
   
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe04;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be04;
   
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe05;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be05;
   
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe06;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be06;
  
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe07;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be07;
   
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe08;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be08;
   
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe09;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be09;
   
   @DB(len=10,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String oe10;

   @DB(len=4,jdbcType=Types.VARCHAR)
   @Excel(upperCase = true, nullIfEmpty = true)
   private String be10;
   

   /**
    * No-argument constructor that leaves every field null.
    */
   public Permission() {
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

   public String getMandant() {
      return mandant;
   }

   public void setMandant( String mandant ) {
      this.mandant = mandant;
   }

   public String getUserid() {
      return userid;
   }

   public void setUserid( String userid ) {
      this.userid = userid;
   }

   public String getBuckr() {
      return buckr;
   }

   public void setBuckr( String buckr ) {
      this.buckr = buckr;
   }

   public Integer getP_online() {
      return p_online;
   }

   public void setP_online( Integer p_online ) {
      this.p_online = p_online;
   }

   public Integer getP_offline() {
      return p_offline;
   }

   public void setP_offline( Integer p_offline ) {
      this.p_offline = p_offline;
   }

   public Integer getP_anl() {
      return p_anl;
   }

   public void setP_anl( Integer p_anl ) {
      this.p_anl = p_anl;
   }

   public Integer getP_config() {
      return p_config;
   }

   public void setP_config( Integer p_config ) {
      this.p_config = p_config;
   }

   public Integer getP_admin() {
      return p_admin;
   }

   public void setP_admin( Integer p_admin ) {
      this.p_admin = p_admin;
   }

   public String getOe01() {
      return oe01;
   }

   public void setOe01( String oe01 ) {
      this.oe01 = oe01;
   }

   public String getBe01() {
      return be01;
   }

   public void setBe01( String be01 ) {
      this.be01 = be01;
   }

   public String getOe02() {
      return oe02;
   }

   public void setOe02( String oe02 ) {
      this.oe02 = oe02;
   }

   public String getBe02() {
      return be02;
   }

   public void setBe02( String be02 ) {
      this.be02 = be02;
   }

   public String getOe03() {
      return oe03;
   }

   public void setOe03( String oe03 ) {
      this.oe03 = oe03;
   }

   public String getBe03() {
      return be03;
   }

   public void setBe03( String be03 ) {
      this.be03 = be03;
   }

   public String getOe04() {
      return oe04;
   }

   public void setOe04( String oe04 ) {
      this.oe04 = oe04;
   }

   public String getBe04() {
      return be04;
   }

   public void setBe04( String be04 ) {
      this.be04 = be04;
   }

   public String getOe05() {
      return oe05;
   }

   public void setOe05( String oe05 ) {
      this.oe05 = oe05;
   }

   public String getBe05() {
      return be05;
   }

   public void setBe05( String be05 ) {
      this.be05 = be05;
   }

   public String getOe06() {
      return oe06;
   }

   public void setOe06( String oe06 ) {
      this.oe06 = oe06;
   }

   public String getBe06() {
      return be06;
   }

   public void setBe06( String be06 ) {
      this.be06 = be06;
   }

   public String getOe07() {
      return oe07;
   }

   public void setOe07( String oe07 ) {
      this.oe07 = oe07;
   }

   public String getBe07() {
      return be07;
   }

   public void setBe07( String be07 ) {
      this.be07 = be07;
   }

   public String getOe08() {
      return oe08;
   }

   public void setOe08( String oe08 ) {
      this.oe08 = oe08;
   }

   public String getBe08() {
      return be08;
   }

   public void setBe08( String be08 ) {
      this.be08 = be08;
   }

   public String getOe09() {
      return oe09;
   }

   public void setOe09( String oe09 ) {
      this.oe09 = oe09;
   }

   public String getBe09() {
      return be09;
   }

   public void setBe09( String be09 ) {
      this.be09 = be09;
   }

   public String getOe10() {
      return oe10;
   }

   public void setOe10( String oe10 ) {
      this.oe10 = oe10;
   }

   public String getBe10() {
      return be10;
   }

   public void setBe10( String be10 ) {
      this.be10 = be10;
   }

   /**
    * Builds a new ten-element array on each call, with oe01..oe10 at indices 0..9. Null entries
    * are kept, and writing into the returned array does not change the fields.
    */
   public String[] getOeList() {
      return new String[] { oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, oe09, oe10 };
   }
   
   /**
    * Uses the same layout as getOeList, so index i here pairs with index i there, and both arrays
    * always have length 10.
    */
   public String[] getBeList() {
      return new String[] { be01, be02, be03, be04, be05, be06, be07, be08, be09, be10 };
   }
   
   @Override
   public int hashCode() {
      // Folds buckr, mandant and userid in that order with multiplier 31, and a null field
      // contributes 0. With all three null the result is 31*31*31 = 29791. Changing a key field
      // while the object is in a HashSet or is a HashMap key leaves it in the wrong bucket.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
      result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
      result = prime * result + ((userid == null) ? 0 : userid.hashCode());
      return result;
   }

   @Override
   public boolean equals( Object obj ) {
      if( this == obj )
         return true;
      if( obj == null )
         return false;
      // Compares the exact class rather than using instanceof, so a subclass instance never equals
      // a plain Permission.
      if( getClass() != obj.getClass() )
         return false;
      Permission other = (Permission) obj;
      // Checks each of the three key fields null-safely: null equals only null, otherwise
      // String.equals decides, and the first mismatch returns false.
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
      if( userid == null ) {
         if( other.userid != null )
            return false;
      }
      else if( !userid.equals( other.userid ) )
         return false;
      return true;
   }

   @Override
   public String toString() {
      // Prints every field, including the id and permission values that equals ignores, so two
      // equal objects can print differently.
      return "Permission [id=" + id + ", mandant=" + mandant + ", userid=" + userid + ", buckr=" + buckr
            + ", p_online=" + p_online + ", p_offline=" + p_offline + ", p_anl=" + p_anl + ", p_config="
            + p_config + ", p_admin=" + p_admin + ", oe01=" + oe01 + ", be01=" + be01 + ", oe02=" + oe02 + ", be02="
            + be02 + ", oe03=" + oe03 + ", be03=" + be03 + ", oe04=" + oe04 + ", be04=" + be04 + ", oe05=" + oe05
            + ", be05=" + be05 + ", oe06=" + oe06 + ", be06=" + be06 + ", oe07=" + oe07 + ", be07=" + be07
            + ", oe08=" + oe08 + ", be08=" + be08 + ", oe09=" + oe09 + ", be09=" + be09 + ", oe10=" + oe10
            + ", be10=" + be10 + "]";
   }

}
