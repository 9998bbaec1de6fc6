package de.ixnovo.Kai.filterCtrl.reader;

import de.ixnovo.Translator.CSVReader;

import java.nio.charset.Charset;

/**
 * CSV-Reader fuer die Tabellen eines GDPdU-Exports: ohne Kopfzeile, Trennzeichen ";", Texte in
 * Anfuehrungszeichen, Zeichensatz nach GDPdU-Vorgabe ANSI (ISO-8859-1), solange setCharset
 * nichts anderes setzt.
 */
public class CSVReader2 extends CSVReader {

	public CSVReader2() {
		// Set in the constructor, so a later setCharset can override it.
		charset = Charset.forName("ISO-8859-1");
	}
}
