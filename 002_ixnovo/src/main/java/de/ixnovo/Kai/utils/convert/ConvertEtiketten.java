/*
 * Seeds a fixed set of label-sheet layouts, with their label descriptions and text positions, for
 * every client found in the mandanten table. The static table etitypes holds one row per sheet
 * type. For each client and each row, execute computes the width of a single label with
 * getEtikettenBreite and inserts one paplayout row. It then inserts a "Standard" and an "ohne
 * Barcode" etibesch entry, each followed by its etipos lines. hasTyp turns the trailing DruckerTyp
 * entries of a row into the two flags of each description, and haushalt is "0000" in every insert.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Kai.client.barcodes.DruckerTyp;
import de.ixnovo.halloServer.AbstractSql;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Konvertierung von Etiketten-Layouts für std. Zweckform-Etiketten
 */
public class ConvertEtiketten {
	
	// {Name, Bezeichnung, Anzahl Spalten, Anzahl Zeilen, Papierbreite, Papierhoehe, Rand oben, Rand unten, Rand links, Rand rechts, ..., Papierausrichtung, Abstand Spalten, Abstand Zeilen, ..., Etikettenart}
	
	private static Object[][] etitypes = new Object[][]{
		{"Zweckform L4778-20", "Etiketten Zweckform L4778-20",  4,12, 2100,2970, 214,215, 100,100, 42,0, 99,1,26,0,true, -1,DruckerTyp.DRUCKER,DruckerTyp.INVENTARBARCODE},
		{"Zweckform L4776-20", "Etiketten Zweckform L4776-20",  2,6,  2100,2970, 214,214,  95,95,140,0, 99,1, 0,0,true, -1,DruckerTyp.DRUCKER,DruckerTyp.RAUMBARCODE},
		{"Zweckform L6009"   , "Etiketten Zweckform L6009"   ,  4,12, 2100,2970, 214,215, 100,100, 42,0, 99,1,26,0,true, -1,DruckerTyp.DRUCKER,DruckerTyp.INVENTARBARCODE},
		{"Zweckform L6140"   , "Etiketten Zweckform L6140"   ,  4,10, 2100,2970, 214,215, 110, 95, 60,0, 99,1,26,0,true, -1,DruckerTyp.DRUCKER,DruckerTyp.INVENTARBARCODE},
		{"Zweckform L6145"   , "Etiketten Zweckform L6145"   ,  4,10, 2100,2970, 214,215, 110, 95, 60,0, 99,1,26,0,true, -1,DruckerTyp.DRUCKER,DruckerTyp.INVENTARBARCODE},
		{"Zweckform L6105-20", "Etiketten Zweckform L6105-20",  3, 9, 2100,2970, 150,170,  70, 70, 90,0, 99,1,20,0,true, -1,DruckerTyp.DRUCKER,DruckerTyp.INVENTARBARCODE,DruckerTyp.RAUMBARCODE},
		{"Zweckform 3666"    , "Etiketten Zweckform 3666"    ,  5,13, 2100,2970, 110,100, 110,100,42,0, 99,1, 1,0,true, -1,DruckerTyp.DRUCKER,DruckerTyp.INVENTARBARCODE},
		{"Brewes LD 5221SF"  , "Etiketten Brewes LD 5221SF"  ,  4,14, 2100,2970,   7,  7,   4,  4,32,1, 99,1, 2,1,true,480,DruckerTyp.DRUCKER,DruckerTyp.INVENTARBARCODE},
		// Brother TZ-Bänder
		{"Brother TZ-S251"   , "Etiketten TZ-S251 für Brother",  1, 1,    500,240, 0,7,  19, 20,62,0, 100,0, 0,0,true, -1,DruckerTyp.DRUCKER,DruckerTyp.INVENTARBARCODE},
	};

	/**
	 * Width of one label, in the same units as the paper values: the usable width minus the gaps
	 * between columns, shared evenly over the columns. For the L4778-20 row: 2100 - 100 - 100 =
	 * 1900, minus 3 gaps of 26 = 1822, divided by 4 = 455.50.
	 */
	private static BigDecimal getEtikettenBreite(BigDecimal papierbreite, BigDecimal papierrandlinks, BigDecimal papierrandrechts, BigDecimal anzahlspalten, BigDecimal etikettenspaltenabstand) throws Exception {
		BigDecimal nutzbreite = papierbreite.subtract(papierrandlinks).subtract(papierrandrechts);
		BigDecimal summeEtikettenBreite = nutzbreite.subtract(anzahlspalten.subtract(new BigDecimal(1)).multiply(etikettenspaltenabstand)); 
		// The result keeps two decimals with ties rounded down. A column count of zero makes
		// divide throw an ArithmeticException, which leaves execute with that exception.
		return summeEtikettenBreite.divide(anzahlspalten, 2, BigDecimal.ROUND_HALF_DOWN);
	}

	/**
	 * Searches for typ only from index 19 on, so the DruckerTyp.DRUCKER entry at index 18 never
	 * counts. A row may list several types: L6105-20 lists both barcode kinds, so both of its
	 * flags come out true.
	 */
	private static boolean hasTyp(Object[] etityp, Object typ) {
		for (int i = 19; i < etityp.length; i++) {
			if (typ.equals(etityp[i])) return true;
		}
		return false;
	}
	
	public static void execute(AbstractSql sql) throws Exception {
		
		// Alle Mandanten lesen
		String mandant;
		// This result set stays open while the inserts below run on the same sql object, and it is
		// closed only in the finally block.
		ResultSet rs = sql.executeQuery("select distinct mandant from mandanten", null);
		try {
			while(rs.next()) {
				mandant = rs.getString(1);
				// Numeric entries become BigDecimal through their string form. Index 2 is the
				// column count, 4 the paper width, 8 and 9 the side margins and 14 the column gap.
				for(Object[] etityp : etitypes) {
					
					// Etikettenbreite muss berechnet werden
					BigDecimal etikettenBreite = getEtikettenBreite(new BigDecimal(""+etityp[4]), new BigDecimal(""+etityp[8]), new BigDecimal(""+etityp[9]), new BigDecimal(""+etityp[2]), new BigDecimal(""+etityp[14]));
					
					// Etikettenformat - Papierlayout
					sql.executeUpdate("insert into paplayout (mandant, haushalt, "
							+ "paplayout, bezeichnung, anzahlspalten, anzahlzeilen, papierbreite, "
							+ "papierhoehe, papierrandoben, papierrandunten, papierrandlinks, "
							+ "papierrandrechts, papierausrichtung, etikettenspaltenabstand, etikettenzeilenabstand) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000",etityp[0],etityp[1], etityp[2],etityp[3], etityp[4],etityp[5],
						etityp[6],etityp[7],
						etityp[8],etityp[9],
						etityp[13],etityp[14],etityp[15]
					});
					
					// Etikettenbezeichnung mit Barcode
					sql.executeUpdate("insert into etibesch (mandant, haushalt,paplayout, "
							+ "etibesch, bezeichnung, invetikett, raumetikett) values(?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000",etityp[0],"Standard","Etikett mit Barcode",
						hasTyp(etityp, DruckerTyp.INVENTARBARCODE),
						hasTyp(etityp, DruckerTyp.RAUMBARCODE)
					});
					// Barcode line of the Standard layout. x is the left margin, y is the top
					// margin plus 70, and the width is the computed label width. The font size is
					// 20 when index 12 holds 99 and 22 otherwise, so only the Brother tape row
					// gets 22.
					sql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, "
							+ "etibesch, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"Standard",
						etityp[8],
						new Integer(""+etityp[6])+70,
						etikettenBreite,
						1,
						"Barcode",
						new Integer(""+etityp[12])==99?20:22,
						false,false,false,
						"@BARCODE"
					});
					// Plain-text line of the same barcode value in Arial 8, 30 units below the
					// barcode line (top margin + 100, e.g. 214 + 100 = 314 for L4778-20).
					sql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, "
							+ "etibesch, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"Standard",
						etityp[8],
						new Integer(""+etityp[6])+100,
						etikettenBreite,
						1,
						"Arial",8,false,false,false,
						"@BARCODE"
					});
					// Bold footer line at top margin + 145. The formula shows @DUPLIKAT unless its
					// length is 0, in which case it shows @FUSS.
					sql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, "
							+ "etibesch, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"Standard",
						etityp[8],
						new Integer(""+etityp[6])+145,
						etikettenBreite,
						1,
						"Arial",9,true,false,false,
						"(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"
					});
					
					// Etikettenbezeichnung ohne Barcode
					sql.executeUpdate("insert into etibesch (mandant, haushalt,paplayout, "
							+ "etibesch, bezeichnung, invetikett, raumetikett) values(?, ?, ?, ?, ?, ?, ?)", new Object[]{
							mandant,"0000",etityp[0],"ohne Barcode","Etikett ohne Barcode",
							hasTyp(etityp, DruckerTyp.INVENTARBARCODE),
							hasTyp(etityp, DruckerTyp.RAUMBARCODE)
					});
					// Layout without barcode: the barcode value is printed as bold Arial 13 text
					// at top margin + 80, e.g. 214 + 80 = 294 for the Zweckform L4778-20 sheet.
					sql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, "
							+ "etibesch, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"ohne Barcode",
						etityp[8],
						new Integer(""+etityp[6])+80,
						etikettenBreite,
						1,
						"Arial",13,true,false,false,
						"@BARCODE"
					});
					// Same footer line as in the Standard layout, at the same offset of 145 below
					// the top margin.
					sql.executeUpdate("insert into etipos (mandant, haushalt, paplayout, "
							+ "etibesch, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"ohne Barcode",
						etityp[8],
						new Integer(""+etityp[6])+145,
						etikettenBreite,
						1,
						"Arial",9,true,false,false,
						"(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"
					});
				}
			}

		} finally {
			// Closes the client result set even when an insert throws; inserts completed before a
			// failure are not undone here.
			sql.close(rs);
		} // try
	} // execute
	
}
