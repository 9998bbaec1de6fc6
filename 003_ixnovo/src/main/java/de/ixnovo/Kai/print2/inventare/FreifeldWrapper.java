/*
 * Immutable holder that pairs a field name and a display label with an untyped value. All three
 * are set once in the constructor and only read afterwards.
 */
package de.ixnovo.Kai.print2.inventare;

public class FreifeldWrapper {
	private final String name;
	private final String bez;
	private final Object wert;
	
	public FreifeldWrapper(String name, String bez, Object wert) {
		this.name = name;
		this.bez = bez;
		this.wert = wert;
	}
	
	public String getName() {
		return name;
	}

	public String getBez() {
		return bez;
	}

	public Object getWert() {
		return wert;
	}

}
