package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Nachrichtenvorspann in Anfrage und Antwort: Benutzer und Berechtigungsprofil, Version,
 * Transaktion (tranZustand) und Operation (opeCode); in der Antwort Returncode, Fehlermeldung
 * und der Cache-Status.
 */
public class MsgPrefix3 extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem userID = new B2DataElementStringItem(50);
	public B2DataElementStringItem profil = new B2DataElementStringItem(5);
	public B2DataElementStringItem versionNumber = new B2DataElementStringItem(5);
	public B2DataElementStringItem tranZustand = new B2DataElementStringItem(10);
	public B2DataElementStringItem opeCode = new B2DataElementStringItem(10);
	public B2DataElementStringItem returnCode = new B2DataElementStringItem(4);
	public B2DataElementStringItem fehlermeldung = new B2DataElementStringItem(1000);
	public B2DataElementStringItem status = new B2DataElementStringItem(2);

	public MsgPrefix3() {
		// Every new prefix starts with returnCode "0"; the other fields keep their item defaults.
		returnCode.setContent("0");
	}
}
