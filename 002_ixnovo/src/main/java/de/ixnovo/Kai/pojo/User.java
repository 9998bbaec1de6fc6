/*
 * Holds one user row of the table named "benutzer" as a mutable bean, with a column annotation on
 * each persisted field and plain getters and setters. The @SKey annotations group fields under
 * named keys, and the string constants supply those names so that fields can share a key. Equality
 * and hashing use only mandant and userid, so the generated id does not affect them. toString
 * prints every field but shows each password-like field only as "****" or null.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

/**
 * Implements Id through getId and setId, and Serializable for its non-static fields; the transient
 * on the static constants has no effect on serialization.
 */
@AutoProperty
@Table(name = "benutzer")
public class User implements Serializable, Id {
	
	public transient final static String SKEY_MANDANT_USERID = "SKEY_MANDANT_USERID";
	public transient final static String SKEY_MANDANT_PERMISSIONPARENT = "SKEY_MANDANT_PERMISSIONPARENT";
	public transient final static String SKEY_MANDANT = "SKEY_MANDANT";
	public transient final static String SKEY_USERID = "SKEY_USERID";

	/**
	 * Marked as an identity primary key of JDBC type BIGINT; it stays null until set, and equals
	 * and hashCode ignore it.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	/**
	 * Belongs to three keys, so a change to its length or type touches each of them; the column
	 * allows at most 3 characters.
	 */
	@SKey(namen = { SKEY_MANDANT_PERMISSIONPARENT, SKEY_MANDANT_USERID, SKEY_MANDANT })
	@DB(len = 3, jdbcType = Types.VARCHAR)
	public String mandant;

	@SKey(namen = { SKEY_MANDANT_USERID, SKEY_USERID })
	@DB(len = 50, jdbcType = Types.VARCHAR)
	@Excel(upperCase = true)
	public String userid;

	@DB(len = 100, jdbcType = Types.VARCHAR)
	@Excel
	public String name;

	/**
	 * Shares a key with mandant, as userid does, so the pair of mandant and permissionparent forms
	 * one key.
	 */
	@SKey(namen = { SKEY_MANDANT_PERMISSIONPARENT })
	@DB(len = 50, jdbcType = Types.VARCHAR)
	@Excel(caption = "Rechte von", upperCase = true, nullIfEmpty = true)
	public String permissionparent;

	@DB(len = 100, jdbcType = Types.VARCHAR)
	@Excel(caption = "Email", nullIfEmpty = true)
	public String email;
	
	@DB(len=20, jdbcType=Types.VARCHAR)
	@Excel(caption = "Passwort", nullIfEmpty = true)
	public String passwd;
	
	@DB(jdbcType=Types.TIMESTAMP)
	@Excel(caption = "Letzte Passwortänderung", inputFormatString = "dd.MM.yyyy", outputFormatString = "dd.MM.yyyy")
	private Timestamp pwddate;
	
	@DB(jdbcType=Types.TIMESTAMP)
	@Excel(caption = "Letzte Anmeldung", inputFormatString = "dd.MM.yyyy HH:mm:ss", outputFormatString = "dd.MM.yyyy HH:mm:ss")
	public Timestamp lastlogin;
	
	@DB(jdbcType=Types.BOOLEAN)
	@Excel(caption = "Letzte Anmeldung erfolgreich")
	public Boolean lastloginok;
	
	/**
	 * Starts at 0 rather than null, so a new User reports zero failed logins before any setter
	 * runs; the other wrapper fields start as null.
	 */
	@DB(jdbcType=Types.INTEGER)
	@Excel(caption = "Fehlgeschlagene Anmeldungen")
	private Integer faultylogin=0;
	
	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	public Boolean gesperrt;
	
	@DB(len=255, jdbcType=Types.VARCHAR)
	@Excel(caption = "Verzeichnis persönliche Druckvorlagen")
	private String docpath;
	
	/**
	 * Nine columns, oldpwd1 to oldpwd9, each with the same 20-character length as passwd; this
	 * class does not relate them to one another or to passwd.
	 */
	@DB(len=20, jdbcType=Types.VARCHAR)
	public String oldpwd1;
	@DB(len=20, jdbcType=Types.VARCHAR)
	public String oldpwd2;
	@DB(len=20, jdbcType=Types.VARCHAR)
	public String oldpwd3;
	@DB(len=20, jdbcType=Types.VARCHAR)
	public String oldpwd4;
	@DB(len=20, jdbcType=Types.VARCHAR)
	public String oldpwd5;
	@DB(len=20, jdbcType=Types.VARCHAR)
	public String oldpwd6;
	@DB(len=20, jdbcType=Types.VARCHAR)
	public String oldpwd7;
	@DB(len=20, jdbcType=Types.VARCHAR)
	public String oldpwd8;
	@DB(len=20, jdbcType=Types.VARCHAR)
	public String oldpwd9;
	
	@DB(len=1, jdbcType=Types.BOOLEAN)
	private Boolean isinitpwd;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getMandant() {
		return mandant;
	}

	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public Timestamp getPwddate() {
		return pwddate;
	}

	public void setPwddate(Timestamp pwddate) {
		this.pwddate = pwddate;
	}

	public Integer getFaultylogin() {
		return faultylogin;
	}

	public void setFaultylogin(Integer faultylogin) {
		this.faultylogin = faultylogin;
	}

	public Timestamp getLastlogin() {
		return lastlogin;
	}

	public void setLastlogin(Timestamp lastlogin) {
		this.lastlogin = lastlogin;
	}

	public Boolean getLastloginok() {
		return lastloginok;
	}

	public void setLastloginok(Boolean lastloginok) {
		this.lastloginok = lastloginok;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPermissionparent() {
		return permissionparent;
	}

	public void setPermissionparent(String permissionparent) {
		this.permissionparent = permissionparent;
	}

	public Boolean getGesperrt() {
		return gesperrt;
	}

	public void setGesperrt(Boolean gesperrt) {
		this.gesperrt = gesperrt;
	}

	public String getDocpath() {
		return docpath;
	}

	public void setDocpath(String docpath) {
		this.docpath = docpath;
	}

	public String getOldpwd1() {
		return oldpwd1;
	}

	public void setOldpwd1(String oldpwd1) {
		this.oldpwd1 = oldpwd1;
	}

	public String getOldpwd2() {
		return oldpwd2;
	}

	public void setOldpwd2(String oldpwd2) {
		this.oldpwd2 = oldpwd2;
	}

	public String getOldpwd3() {
		return oldpwd3;
	}

	public void setOldpwd3(String oldpwd3) {
		this.oldpwd3 = oldpwd3;
	}

	public String getOldpwd4() {
		return oldpwd4;
	}

	public void setOldpwd4(String oldpwd4) {
		this.oldpwd4 = oldpwd4;
	}

	public String getOldpwd5() {
		return oldpwd5;
	}

	public void setOldpwd5(String oldpwd5) {
		this.oldpwd5 = oldpwd5;
	}

	public String getOldpwd6() {
		return oldpwd6;
	}

	public void setOldpwd6(String oldpwd6) {
		this.oldpwd6 = oldpwd6;
	}

	public String getOldpwd7() {
		return oldpwd7;
	}

	public void setOldpwd7(String oldpwd7) {
		this.oldpwd7 = oldpwd7;
	}

	public String getOldpwd8() {
		return oldpwd8;
	}

	public void setOldpwd8(String oldpwd8) {
		this.oldpwd8 = oldpwd8;
	}

	public String getOldpwd9() {
		return oldpwd9;
	}

	public void setOldpwd9(String oldpwd9) {
		this.oldpwd9 = oldpwd9;
	}

	public Boolean getIsinitpwd() {
		return isinitpwd;
	}

	public void setIsinitpwd(Boolean isinitpwd) {
		this.isinitpwd = isinitpwd;
	}

	/**
	 * Combines only mandant and userid, the same fields equals compares, so equal users hash
	 * alike; a null field adds 0, so mandant null and userid "A" gives 31 * (31 * 1 + 0) +
	 * "A".hashCode() = 961 + 65 = 1026.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((userid == null) ? 0 : userid.hashCode());
		return result;
	}

	/**
	 * Two users with the same mandant and userid are equal even when their id, name or passwords
	 * differ; two nulls in a field also count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain User.
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		if (userid == null) {
			if (other.userid != null)
				return false;
		} else if (!userid.equals(other.userid))
			return false;
		return true;
	}

	/**
	 * Every password-like field goes through mask, so the output shows only whether a value is
	 * set, never its content.
	 */
	@Override
	public String toString() {
		return "User [id=" + id + ", mandant=" + mandant + ", userid=" + userid + ", name=" + name
				+ ", permissionparent=" + permissionparent + ", email=" + email + ", passwd=" + mask(passwd) + ", pwddate="
				+ pwddate + ", lastlogin=" + lastlogin + ", lastloginok=" + lastloginok + ", faultylogin=" + faultylogin
				+ ", gesperrt=" + gesperrt + ", docpath=" + docpath + ", oldpwd1=" + mask(oldpwd1) + ", oldpwd2=" + mask(oldpwd2)
				+ ", oldpwd3=" + mask(oldpwd3) + ", oldpwd4=" + mask(oldpwd4) + ", oldpwd5=" + mask(oldpwd5) + ", oldpwd6=" + mask(oldpwd6)
				+ ", oldpwd7=" + mask(oldpwd7) + ", oldpwd8=" + mask(oldpwd8) + ", oldpwd9=" + mask(oldpwd9) + ", isinitpwd=" + isinitpwd
				+ "]";
	}

	/**
	 * Maps null to null and any other value to "****", so "" and "secret" both print as "****".
	 */
	private static String mask(String value) {
		return value == null ? null : "****";
	}
	
}
