/*
 * Holds the state of the login dialog that CtrlAnmeld fills and reads. This covers the entered
 * credentials, server, version and database info, offline and reporting-client flags, button
 * visibility, and the info text. The dialog layout comes from anmeld.xml.
 */
package de.ixnovo.Kai.client.anmeld;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlContext;

public class ContextAnmeld extends B2XmlContext {
	
	public User user;
	public boolean isServerInfoVisible;
	public String server;
	public String database;
	public String applVersion;
	public String userInfoText;

	public String resourceid;
	public String mandant, userid, password;
	public boolean isLaptopMode;
	public boolean isMeldeClient;
	/**
	 * Created in the constructor with 59 as its argument. It is used as the input for the login
	 * code on reporting clients.
	 */
	public B2DataElementStringItem loginCode;
	/**
	 * Room list data, created empty in the constructor.
	 */
	public DtaRaumListe dtaRaumListe;
	public boolean isBtnPasswortVisible;
	public boolean isBtnImportierenVisible;
	public boolean isBtnExportierenVisible;
	public boolean isBtnSyncVisible;
	public boolean isUserInfoVisible;

	public ContextAnmeld() {
		super(DialogController.getInstance(), "anmeld.xml");

		loginCode = new B2DataElementStringItem(59);
		dtaRaumListe = new DtaRaumListe();
	}

}
