/*
 * A serializable bean that gathers instance data and settings: database name and version,
 * directories, Java version, memory figures, password rules, photo limits and a set of boolean
 * switches. It has no logic of its own; every field is set and read through a plain setter and
 * getter, with no checks. Because equals is not overridden, two instances are equal only when they
 * are the same object.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;

public class InstanceInfo implements Serializable {
	/**
	 * String fields stay null until a setter runs.
	 */
	private String databaseName;
	private String version;
	private String revision;
	private String workingDirectory;
	private String profile;
	private String connection;
	private String charSetName;
	private String logDir;
	private String dumpDir;
	private String downloadDir;
	private String javaVersion;
	
	/**
	 * Held as an int, apart from the String version and revision, so it starts at 0 when never
	 * set.
	 */
	private int dbVersion;

	/**
	 * Three long figures with no unit enforced here; the setters accept any long, so this class
	 * keeps no ordering between free, total and max.
	 */
	private long freeMemory;
	private long totalMemory;
	private long maxMemory;
	
	/**
	 * Password settings; the ints start at 0 and the setters take any int, including negative
	 * values.
	 */
	private boolean pwdStrong;
	private int pwdExpire;
	private int pwdMinLen;
	private int maxFaultLogin;
	
	/**
	 * The flag and the size limit are independent fields; nothing here ties fotoMaxSize to fotos
	 * being true.
	 */
	private boolean fotos;
	private long fotoMaxSize;
	
	private boolean hideTimes;
	
	/**
	 * Two separate flags about deletion; each is set on its own and neither implies the other.
	 */
	private boolean mandantAdminDeletesInventar;
	
	private boolean inventurLoeschenMoeglich;
	
	/**
	 * windowTitleExt is a String and starts as null, unlike the boolean fields around it, which
	 * start as false.
	 */
	private String windowTitleExt;
	
	/**
	 * singleSignOn, jnlpEnabled and ldapEnabled are three separate flags; setting one does not
	 * change the others.
	 */
	private boolean singleSignOn;
	
	private boolean jnlpEnabled;
	
	private boolean ldapEnabled;
	// Anzeige einer Demo-Version im Client
	private boolean demo;
	// Client beenden, wenn seine Version nicht zum Server passt
	private boolean closeOnVersionMismatch;
	// Serverinformationen bei der Anmeldung anzeigen
	private boolean showServerInfo;
	
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getRevision() {
		return revision;
	}
	public void setRevision(String revision) {
		this.revision = revision;
	}
	public String getWorkingDirectory() {
		return workingDirectory;
	}
	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}
	public String getProfile() {
		return profile;
	}
	public void setProfile(String profile) {
		this.profile = profile;
	}
	public String getConnection() {
		return connection;
	}
	public void setConnection(String connection) {
		this.connection = connection;
	}
	public String getCharSetName() {
		return charSetName;
	}
	public void setCharSetName(String charSetName) {
		this.charSetName = charSetName;
	}
	public String getLogDir() {
		return logDir;
	}
	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}
	public String getDumpDir() {
		return dumpDir;
	}
	public void setDumpDir(String dumpDir) {
		this.dumpDir = dumpDir;
	}
	public String getDownloadDir() {
		return downloadDir;
	}
	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}
	public String getJavaVersion() {
		return javaVersion;
	}
	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}
	/**
	 * Returns the int as stored; 0 means either never set or explicitly set to 0.
	 */
	public int getDbVersion() {
		return dbVersion;
	}
	public void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}
	public long getFreeMemory() {
		return freeMemory;
	}
	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}
	public long getTotalMemory() {
		return totalMemory;
	}
	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}
	public long getMaxMemory() {
		return maxMemory;
	}
	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}
	/**
	 * Boolean properties use the is prefix, which the JavaBeans convention expects for primitive
	 * boolean getters.
	 */
	public boolean isPwdStrong() {
		return pwdStrong;
	}
	public void setPwdStrong(boolean pwdStrong) {
		this.pwdStrong = pwdStrong;
	}
	public int getPwdExpire() {
		return pwdExpire;
	}
	public void setPwdExpire(int pwdExpire) {
		this.pwdExpire = pwdExpire;
	}
	public int getPwdMinLen() {
		return pwdMinLen;
	}
	public void setPwdMinLen(int pwdMinLen) {
		this.pwdMinLen = pwdMinLen;
	}
	public int getMaxFaultLogin() {
		return maxFaultLogin;
	}
	public void setMaxFaultLogin(int maxFaultLogin) {
		this.maxFaultLogin = maxFaultLogin;
	}
	public boolean isFotos() {
		return fotos;
	}
	public void setFotos(boolean fotos) {
		this.fotos = fotos;
	}
	/**
	 * Returns the long as set, with no unit applied or checked.
	 */
	public long getFotoMaxSize() {
		return fotoMaxSize;
	}
	public void setFotoMaxSize(long fotoMaxSize) {
		this.fotoMaxSize = fotoMaxSize;
	}
	public boolean isHideTimes() {
		return hideTimes;
	}
	public void setHideTimes(boolean hideTimes) {
		this.hideTimes = hideTimes;
	}
	public boolean isMandantAdminDeletesInventar() {
		return mandantAdminDeletesInventar;
	}
	public void setMandantAdminDeletesInventar(boolean mandantAdminDeletesInventar) {
		this.mandantAdminDeletesInventar = mandantAdminDeletesInventar;
	}
	public boolean isInventurLoeschenMoeglich() {
		return inventurLoeschenMoeglich;
	}
	public void setInventurLoeschenMoeglich(boolean inventurLoeschenMoeglich) {
		this.inventurLoeschenMoeglich = inventurLoeschenMoeglich;
	}
	public String getWindowTitleExt() {
		return windowTitleExt;
	}
	public void setWindowTitleExt(String windowTitleExt) {
		this.windowTitleExt = windowTitleExt;
	}
	public boolean isSingleSignOn() {
		return singleSignOn;
	}
	public void setSingleSignOn(boolean singleSignOn) {
		this.singleSignOn = singleSignOn;
	}
	public boolean isJnlpEnabled() {
		return jnlpEnabled;
	}
	public void setJnlpEnabled(boolean jnlpEnabled) {
		this.jnlpEnabled = jnlpEnabled;
	}
	public boolean isLdapEnabled() {
		return ldapEnabled;
	}
	public void setLdapEnabled(boolean ldapEnabled) {
		this.ldapEnabled = ldapEnabled;
	}

	
	

	/**
	 * Setting and reading demo has no effect inside this class; the flag is only carried.
	 */
	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public boolean isCloseOnVersionMismatch() {
		return closeOnVersionMismatch;
	}

	public void setCloseOnVersionMismatch(boolean closeOnVersionMismatch) {
		this.closeOnVersionMismatch = closeOnVersionMismatch;
	}

	public boolean isShowServerInfo() {
		return showServerInfo;
	}

	public void setShowServerInfo(boolean showServerInfo) {
		this.showServerInfo = showServerInfo;
	}
}
