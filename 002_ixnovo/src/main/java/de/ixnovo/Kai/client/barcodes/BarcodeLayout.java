/*
 * Holds a fixed catalogue of label sheet formats as immutable instances, which can only be built
 * inside the class. The static list LAYOUTS is the single source: getLayouts hands out copies of
 * it and getLayout looks up an entry by name. Each instance exposes its measures, fonts and flags
 * through getters. contains and isVeraenderbar query the EnumSet of DruckerTyp given to each
 * format.
 */
package de.ixnovo.Kai.client.barcodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Vorgegebene Etikettenformate (Bogen fuer Seitendrucker): Papier, Raender, Spalten und Zeilen der
 * Etiketten und ihre Abstaende, Rand auf dem Etikett, Schriften. Masse in 1/10 mm. Sie sind die
 * Standard-Etikettentypen im Buchungskreis "0000".
 */
public class BarcodeLayout {

	/**
	 * The arguments follow the constructor order: name, description, columns, rows, paper width
	 * and height, then the top, bottom, left and right margins. Next come the text offsets on the
	 * label, the barcode font, the orientation, the column and row gaps, the margin flag and
	 * finally the printer types. In the class's unit of 1/10 mm, 2100 by 2970 is a 210 by 297 mm
	 * sheet. None of these entries lists UNVERAENDERBAR, so isVeraenderbar is true for each of
	 * them.
	 */
	private static final List<BarcodeLayout> LAYOUTS = Collections.unmodifiableList(Arrays.asList(
			new BarcodeLayout("Zweckform L4778-20", "Etiketten Zweckform L4778-20", 4, 12, 2100, 2970, 214, 215, 100, 100, 42, 0, 99, 1, 26, 0, true, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE),
			new BarcodeLayout("Zweckform L4776-20", "Etiketten Zweckform L4776-20", 2, 6, 2100, 2970, 214, 214, 95, 95, 140, 0, 99, 1, 0, 0, true, DruckerTyp.DRUCKER, DruckerTyp.RAUMBARCODE),
			new BarcodeLayout("Zweckform L6009", "Etiketten Zweckform L6009", 4, 12, 2100, 2970, 214, 215, 100, 100, 42, 0, 99, 1, 26, 0, true, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE),
			new BarcodeLayout("Zweckform L6140", "Etiketten Zweckform L6140", 4, 10, 2100, 2970, 214, 215, 110, 95, 60, 0, 99, 1, 26, 0, true, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE),
			new BarcodeLayout("Zweckform L6145", "Etiketten Zweckform L6145", 4, 10, 2100, 2970, 214, 215, 110, 95, 60, 0, 99, 1, 26, 0, true, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE),
			new BarcodeLayout("Zweckform L6105-20", "Etiketten Zweckform L6105-20", 3, 9, 2100, 2970, 150, 170, 70, 70, 90, 0, 99, 1, 20, 0, true, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE, DruckerTyp.RAUMBARCODE),
			new BarcodeLayout("Zweckform 3666", "Etiketten Zweckform 3666", 5, 13, 2100, 2970, 110, 100, 110, 100, 42, 0, 99, 1, 1, 0, true, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE),
			new BarcodeLayout("Brewes LD 5221SF", "Etiketten Brewes LD 5221SF", 4, 14, 2100, 2970, 7, 7, 4, 4, 32, 1, 99, 1, 2, 1, true, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE),
			new BarcodeLayout("Brother TZ-S251", "Etiketten TZ-S251 für Brother", 1, 1, 500, 240, 0, 7, 19, 20, 62, 0, 100, 0, 0, 0, true, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE)));

	private final String name;
	private final String beschreibung;
	private final int columns;
	private final int rows;
	private final int papierBreite;
	private final int papierHoehe;
	private final int randOben;
	private final int randUnten;
	private final int randLinks;
	private final int randRechts;
	private final int etikettRandOben;
	private final int etikettRandLinks;
	private final int schriftBarcode;
	private final int orientation;
	private final int colAbstand;
	private final int rowAbstand;
	private final boolean randKorrigierbar;
	private final Set<DruckerTyp> typen;

	private BarcodeLayout(String name, String beschreibung, int columns, int rows, int papierBreite, int papierHoehe, int randOben, int randUnten,
			int randLinks, int randRechts, int etikettRandOben, int etikettRandLinks, int schriftBarcode, int orientation, int colAbstand,
			int rowAbstand, boolean randKorrigierbar, DruckerTyp... typen) {
		this.name = name;
		this.beschreibung = beschreibung;
		this.columns = columns;
		this.rows = rows;
		this.papierBreite = papierBreite;
		this.papierHoehe = papierHoehe;
		this.randOben = randOben;
		this.randUnten = randUnten;
		this.randLinks = randLinks;
		this.randRechts = randRechts;
		this.etikettRandOben = etikettRandOben;
		this.etikettRandLinks = etikettRandLinks;
		this.schriftBarcode = schriftBarcode;
		this.orientation = orientation;
		this.colAbstand = colAbstand;
		this.rowAbstand = rowAbstand;
		this.randKorrigierbar = randKorrigierbar;
		// EnumSet.copyOf on a plain list throws IllegalArgumentException when no type is given, so
		// every format needs at least one DruckerTyp. Each entry above passes two or three.
		this.typen = EnumSet.copyOf(Arrays.asList(typen));
	}

	/** Alle vorgegebenen Formate. */
	public static List<BarcodeLayout> getLayouts() {
		// Each call returns a new mutable list, so changing it leaves LAYOUTS untouched, though
		// the elements are the same instances.
		return new ArrayList<BarcodeLayout>(LAYOUTS);
	}

	/** Das Format mit dem Namen oder null. */
	public static BarcodeLayout getLayout(String name) {
		// Only the argument is trimmed, and the match is exact and case-sensitive. A null name
		// yields null.
		for (BarcodeLayout bl : LAYOUTS)
			if (name != null && bl.name.equals(name.trim()))
				return bl;
		return null;
	}

	public boolean contains(DruckerTyp typ) {
		return typen.contains(typ);
	}

	public String getName() {
		return name;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public int getPapierBreite() {
		return papierBreite;
	}

	public int getPapierHoehe() {
		return papierHoehe;
	}

	public int getRandOben() {
		return randOben;
	}

	public int getRandUnten() {
		return randUnten;
	}

	public int getRandLinks() {
		return randLinks;
	}

	public int getRandRechts() {
		return randRechts;
	}

	/** Abstand des Textes vom oberen Rand des Etiketts. */
	public int getEtikettRandOben() {
		return etikettRandOben;
	}

	/** Abstand des Textes vom linken Rand des Etiketts. */
	public int getEtikettRandLinks() {
		return etikettRandLinks;
	}

	/** Schrift des Barcodes (98-100: Barcode-Schrift in 18, 20, 22 Punkt). */
	public int getSchriftBarcode() {
		return schriftBarcode;
	}

	/** Schrift der Nummer unter dem Barcode. */
	public int getSchriftNr() {
		// The number font is fixed at 8 for every format, unlike the barcode font.
		return 8;
	}

	/** 1: Hochformat, 0: Querformat. */
	public int getOrientation() {
		return orientation;
	}

	public int getColAbstand() {
		return colAbstand;
	}

	public int getRowAbstand() {
		return rowAbstand;
	}

	public boolean isRandKorrigierbar() {
		return randKorrigierbar;
	}

	public boolean isVeraenderbar() {
		// A format counts as changeable unless its types include UNVERAENDERBAR.
		return !typen.contains(DruckerTyp.UNVERAENDERBAR);
	}
}
