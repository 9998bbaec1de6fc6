/*
 * Rebuilds the text positions of the "Standard" and "ohne Barcode" layouts for each client and
 * each label sheet in etitypes; paper layouts and descriptions are not touched. execute reads the
 * clients and, per sheet row, computes the label width with getEtikettenBreite. It then deletes
 * the matching etipos rows and inserts three Standard and two ohne Barcode positions, keyed by the
 * columns etityp and etilay.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.halloServer.AbstractSql;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Erzeugt die Etikettenpositionen der Standard-Etikettenlayouts neu.
 */
public class ConvertEtiketten4 {
	
	// {Name, Bezeichnung, Anzahl Spalten, Anzahl Zeilen, Papierbreite, Papierhoehe, Rand oben, Rand unten, Rand links, Rand rechts, ...}
	
	private static Object[][] etitypes = new Object[][]{
		{"Zweckform L4778-20", "Etiketten Zweckform L4778-20",  4,12, 2100,2970, 214,215, 100,100, 42,0, 99,1,26,0,true, -1,0,4},
		{"Zweckform L4776-20", "Etiketten Zweckform L4776-20",  2,6,  2100,2970, 214,214,  95,95,140,0, 99,1, 0,0,true, -1,0,3},
		{"Zweckform L6009"   , "Etiketten Zweckform L6009"   ,  4,12, 2100,2970, 214,215, 100,100, 42,0, 99,1,26,0,true, -1,0,4},
		{"Zweckform L6140"   , "Etiketten Zweckform L6140"   ,  4,10, 2100,2970, 214,215, 110, 95, 60,0, 99,1,26,0,true, -1,0,4},
		{"Zweckform L6145"   , "Etiketten Zweckform L6145"   ,  4,10, 2100,2970, 214,215, 110, 95, 60,0, 99,1,26,0,true, -1,0,4},
		{"Zweckform L6105-20", "Etiketten Zweckform L6105-20",  3, 9, 2100,2970, 150,170,  70, 70, 90,0, 99,1,20,0,true, -1,0,4,3},
		{"Zweckform 3666"    , "Etiketten Zweckform 3666"    ,  5,13, 2100,2970, 110,100, 110,100,42,0, 99,1, 1,0,true, -1,0,4},
		{"Brewes LD 5221SF"  , "Etiketten Brewes LD 5221SF"  ,  4,14, 2100,2970,   7,  7,   4,  4,32,1, 99,1, 2,1,true,480,0,4},
		// Brother TZ-251
		{"Brother TZ-S251"   , "Etiketten TZ-S251 für Brother",  1, 1,    500,240, 0,7,  19, 20,62,0, 100,0, 0,0,true, -1,0,4},
	};

	/**
	 * Width formula: (paper width - left - right - (columns - 1) × column gap) / columns, with two
	 * decimals and ties rounded down. For example, Brother TZ-S251 gives (500 - 19 - 20 - 0) / 1 =
	 * 461.00. A column count of zero throws an ArithmeticException.
	 */
	private static BigDecimal getEtikettenBreite(BigDecimal papierbreite, BigDecimal papierrandlinks, BigDecimal papierrandrechts, BigDecimal anzahlspalten, BigDecimal etikettenspaltenabstand) throws Exception {
		BigDecimal nutzbreite = papierbreite.subtract(papierrandlinks).subtract(papierrandrechts);
		BigDecimal summeEtikettenBreite = nutzbreite.subtract(anzahlspalten.subtract(new BigDecimal("1")).multiply(etikettenspaltenabstand)); 
		return summeEtikettenBreite.divide(anzahlspalten, 2, BigDecimal.ROUND_HALF_DOWN);
	}
	
	public static void execute(AbstractSql sql) throws Exception {
		
		// Alle Mandanten lesen
		String mandant;
		// This result set remains open during the deletes and inserts and is closed in finally.
		ResultSet rs = sql.executeQuery("select distinct mandant from mandanten", null);
		try {
			while(rs.next()) {
				mandant = rs.getString(1);
				// Only indexes 0, 2, 4, 8, 9, 10, 11, 12 and 14 of a row are read. Indexes 1, 3, 5
				// to 7, 13 and 15 onward play no part here.
				for(Object[] etityp : etitypes) {
					
					// Etikettenbreite muss berechnet werden
					BigDecimal etikettenBreite = getEtikettenBreite(new BigDecimal(""+etityp[4]), new BigDecimal(""+etityp[8]), new BigDecimal(""+etityp[9]), new BigDecimal(""+etityp[2]), new BigDecimal(""+etityp[14]));
					
					// Runs before the inserts, so existing positions of the two layouts matching
					// these keys are removed first. The sheet name and the layout names are
					// compared in the form B2Convert.fill returns for length 20.
					sql.executeUpdate("delete from etipos where mandant=? and haushalt=? and etityp=? and (etilay=? or etilay=?)", new Object[]{
							mandant,"0000", B2Convert.fill((String)etityp[0], 20), B2Convert.fill("Standard", 20), B2Convert.fill("ohne Barcode", 20)
					});
					// x is index 11 (0 or 1 in the table) and y is index 10 plus 70, e.g. 42 + 70
					// = 112 for L4778-20. The font size is 20 when index 12 is 99 and 22
					// otherwise, which applies only to the Brother row.
					sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, "
							+ "etilay, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"Standard",
						etityp[11],
						new Integer(""+etityp[10])+70,
						etikettenBreite,
						1,
						"Barcode",
						new Integer(""+etityp[12])==99?20:22,
						false,false,false,
						"@BARCODE"
					});
					// Arial 8 text of the barcode value, 30 units below the barcode line.
					sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, "
							+ "etilay, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"Standard",
						etityp[11],
						new Integer(""+etityp[10])+100,
						etikettenBreite,
						1,
						"Arial",8,false,false,false,
						"@BARCODE"
					});
					// Bold footer at index 10 + 145. It shows @FUSS when @DUPLIKAT has length 0,
					// and @DUPLIKAT otherwise.
					sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, "
							+ "etilay, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"Standard",
						etityp[11],
						new Integer(""+etityp[10])+145,
						etikettenBreite,
						1,
						"Arial",9,true,false,false,
						"(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"
					});
					
					// ohne Barcode layout: the barcode value as bold Arial 13 text at index 10 +
					// 80, e.g. 140 + 80 = 220 for L4776-20.
					sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, "
							+ "etilay, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"ohne Barcode",
						etityp[11],
						new Integer(""+etityp[10])+80,
						etikettenBreite,
						1,
						"Arial",13,true,false,false,
						"@BARCODE"
					});
					// Footer line with the same offset, font and formula as in the Standard
					// layout.
					sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, "
							+ "etilay, xpos, ypos, breite, ausrichtung, schrift, "
							+ "groesse, fett, kursiv, unterstrichen, formel) "
							+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
						mandant,"0000", etityp[0],"ohne Barcode",
						etityp[11],
						new Integer(""+etityp[10])+145,
						etikettenBreite,
						1,
						"Arial",9,true,false,false,
						"(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"
					});
				}
			}
		} finally {
			// Closes the client cursor even if a delete or insert throws; statements completed
			// before a failure are not undone here.
			sql.close(rs);
		}
	}
}
