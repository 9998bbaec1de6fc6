/*
 * Immutable pair of a status tag, such as the 'alt:' or 'neu:' labels attached to history values,
 * and its value.
 */
package de.ixnovo.Kai.print2.inventare;

public class HisdetailwertWrapper {
	private final String status;
	private final Object wert;
	
	public HisdetailwertWrapper(String status, Object wert) {
		this.status = status;
		this.wert = wert;
	}

	public String getStatus() {
		return status;
	}

	public Object getWert() {
		return wert;
	}
	

}
