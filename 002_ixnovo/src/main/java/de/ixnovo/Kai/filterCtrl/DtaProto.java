/*
 * Holds one line of a filter run's protocol in three fixed-width string fields;
 * FilterCtrl.protocol creates one per logged record and later reads its type to tell errors and
 * checks from processed records.
 */
package de.ixnovo.Kai.filterCtrl;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Eine Protokollzeile eines Filterlaufs: Typ ("INS", "UPD", "DEL", "EXP", "CHK"; Fehler "***"),
 * Schluessel des Satzes und Text.
 */
public class DtaProto extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem type = new B2DataElementStringItem(3);
	public B2DataElementStringItem key = new B2DataElementStringItem(255);
	public B2DataElementStringItem data = new B2DataElementStringItem(2000);

	public DtaProto() {
	}

	/**
	 * Null arguments are stored as empty strings.
	 */
	public DtaProto(String type, String key, String data) {
		this.type.fromExternalString(type == null ? "" : type);
		this.key.fromExternalString(key == null ? "" : key);
		this.data.fromExternalString(data == null ? "" : data);
	}

	/**
	 * Returned untrimmed, unlike key and data.
	 */
	public String getType() {
		return type.toString();
	}

	public String getKey() {
		return key.toString().trim();
	}

	public String getData() {
		return data.toString().trim();
	}
}
