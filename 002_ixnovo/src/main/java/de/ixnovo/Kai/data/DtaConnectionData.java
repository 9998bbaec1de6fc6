/*
 * Holds the settings of one connection: bezeichnung, applid, type, url, port and timeout, proxy
 * server, client and server certificates with their pass phrases, userid and passwd, and an array
 * of ten configuration-parameter pieces. The constructor maps camel-case field names to lowercase
 * column names, then creates each piece and registers it under its own name.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Verbindung.
 */
public class DtaConnectionData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(255);
	public B2DataElementStringItem applid = new B2DataElementStringItem(4);
	public B2DataElementStringItem type = new B2DataElementStringItem(10);
	public B2DataElementStringItem url = new B2DataElementStringItem(255);
	public B2DataElementIntegerItem port = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem timeout = new B2DataElementIntegerItem(9);
	public B2DataElementStringItem proxyServer = new B2DataElementStringItem(255);
	public B2DataElementStringItem clientCertificate = new B2DataElementStringItem(32000);
	public B2DataElementStringItem clientCertificatePassPhrase = new B2DataElementStringItem(255);
	public B2DataElementStringItem serverCertificate = new B2DataElementStringItem(32000);
	public B2DataElementStringItem serverCertificatePassPhrase = new B2DataElementStringItem(255);
	public B2DataElementStringItem userid = new B2DataElementStringItem(50);
	public B2DataElementStringItem passwd = new B2DataElementStringItem(255);
	/** Konfigurationsparameter (komprimiert, in Stücken von 255 Zeichen). */
	public B2DataElementStringItem[] configparams = new B2DataElementStringItem[10];

	public DtaConnectionData() {
		// Only these five camel-case fields get explicit lowercase column names here; the other
		// fields get none.
		proxyServer.setDbFieldName("proxyserver");
		clientCertificate.setDbFieldName("clientcertificate");
		clientCertificatePassPhrase.setDbFieldName("clientcertificatepassphrase");
		serverCertificate.setDbFieldName("servercertificate");
		serverCertificatePassPhrase.setDbFieldName("servercertificatepassphrase");
		// Die Konfigurationsparameter stehen komprimiert und in Stücke geteilt in der Nachricht;
		// in der Tabelle stehen sie zusammengesetzt in der Spalte configparams.
		for (int i = 0; i < configparams.length; i++) {
			// The array starts out holding ten nulls, so each piece must be created before it is
			// registered. Ten pieces of length 255 hold at most 2550 characters.
			configparams[i] = new B2DataElementStringItem(255);
			// %02d zero-pads the one-based index, so i = 0 gives configparams01 and i = 9 gives
			// configparams10.
			registerItem(configparams[i], false, String.format("configparams%02d", i + 1));
		}
	}
}
