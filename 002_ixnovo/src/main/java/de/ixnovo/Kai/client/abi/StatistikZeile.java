/*
 * Holds a text and a count as one line of the inventory statistics, set and read through plain
 * accessors.
 */
package de.ixnovo.Kai.client.abi;

/**
 * Eine Zeile der Inventur-Statistik: Text und Anzahl.
 */
public class StatistikZeile {

	private String text;
	private int anzahl;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getAnzahl() {
		return anzahl;
	}

	public void setAnzahl(int anzahl) {
		this.anzahl = anzahl;
	}
}
