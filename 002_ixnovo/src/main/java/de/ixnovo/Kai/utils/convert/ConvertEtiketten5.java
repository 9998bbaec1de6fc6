/*
 * Rebuilds the label field positions in table etipos for a fixed set of label sheet types, once
 * for each mandant found in table mandanten. For each mandant and each row of etitypes it first
 * computes one label width from the row's sheet width, margins, column count and column spacing.
 * It then deletes that type's "Standard" and "ohne Barcode" layouts under haushalt "0000" and
 * inserts seven field rows: four for "Standard" and three for "ohne Barcode". An insert failure is
 * logged and the loop moves to the next type; any other failure stops the whole run.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConvertEtiketten5 {
	/**
	 * One row per label sheet type. Only these positions are read: 0 the type name, 2 the column
	 * count, 4 the sheet width, 8 and 9 the left and right margins, 10 the base y position, 11 the
	 * x position, 12 the value compared with 99, and 14 the column spacing. Entry 2 must never be
	 * 0, since it becomes the divisor of the width.
	 */
	private static Object[][]etitypes = new Object[][]{
		{	"Zweckform L4778-20",
			"Etiketten Zweckform L4778-20",
			new Integer(4),
			new Integer(12),
			new Integer(2100),
			new Integer(2970),
			new Integer(214),
			new Integer(215),
			new Integer(100),
			new Integer(100),
			new Integer(42),
			new Integer(0),
			new Integer(99),
			new Integer(1),
			new Integer(26),
			new Integer(0),
			Boolean.TRUE,
			-1,
			new Integer(0),
			new Integer(4)
		},
		{	"Zweckform L4776-20",
			"Etiketten Zweckform L4776-20",
			new Integer(2),
			new Integer(6),
			new Integer(2100),
			new Integer(2970),
			new Integer(214),
			new Integer(214),
			new Integer(95),
			new Integer(95),
			new Integer(140),
			new Integer(0),
			new Integer(99),
			new Integer(1),
			new Integer(0),
			new Integer(0),
			Boolean.TRUE,
			-1,
			new Integer(0),
			new Integer(3)
		},
		{	"Zweckform L6009",
			"Etiketten Zweckform L6009",
			new Integer(4),
			new Integer(12),
			new Integer(2100),
			new Integer(2970),
			new Integer(214),
			new Integer(215),
			new Integer(100),
			new Integer(100),
			new Integer(42),
			new Integer(0),
			new Integer(99),
			new Integer(1),
			new Integer(26),
			new Integer(0),
			Boolean.TRUE,
			-1,
			new Integer(0),
			new Integer(4)
		},
		{	"Zweckform L6140",
			"Etiketten Zweckform L6140",
			new Integer(4),
			new Integer(10),
			new Integer(2100),
			new Integer(2970),
			new Integer(214),
			new Integer(215),
			new Integer(110),
			new Integer(95),
			new Integer(60),
			new Integer(0),
			new Integer(99),
			new Integer(1),
			new Integer(26),
			new Integer(0),
			Boolean.TRUE,
			-1,
			new Integer(0),
			new Integer(4)
		},
		{	"Zweckform L6145",
			"Etiketten Zweckform L6145",
			new Integer(4),
			new Integer(10),
			new Integer(2100),
			new Integer(2970),
			new Integer(214),
			new Integer(215),
			new Integer(110),
			new Integer(95),
			new Integer(60),
			new Integer(0),
			new Integer(99),
			new Integer(1),
			new Integer(26),
			new Integer(0),
			Boolean.TRUE,
			-1,
			new Integer(0),
			new Integer(4)
		},
		{	"Zweckform L6105-20",
			"Etiketten Zweckform L6105-20",
			new Integer(3),
			new Integer(9),
			new Integer(2100),
			new Integer(2970),
			new Integer(150),
			new Integer(170),
			new Integer(70),
			new Integer(70),
			new Integer(90),
			new Integer(0),
			new Integer(99),
			new Integer(1),
			new Integer(20),
			new Integer(0),
			Boolean.TRUE,
			-1,
			new Integer(0),
			new Integer(4),
			new Integer(3)
		},
		{	"Zweckform 3666",
			"Etiketten Zweckform 3666",
			new Integer(5),
			new Integer(13),
			new Integer(2100),
			new Integer(2970),
			new Integer(110),
			new Integer(100),
			new Integer(110),
			new Integer(100),
			new Integer(42),
			new Integer(0),
			new Integer(99),
			new Integer(1),
			new Integer(1),
			new Integer(0),
			Boolean.TRUE,
			-1,
			new Integer(0),
			new Integer(4)
		},
		{	"Brewes LD 5221SF",
			"Etiketten Brewes LD 5221SF",
			new Integer(4),
			new Integer(14),
			new Integer(2100),
			new Integer(2970),
			new Integer(7),
			new Integer(7),
			new Integer(4),
			new Integer(4),
			new Integer(32),
			new Integer(1),
			new Integer(99),
			new Integer(1),
			new Integer(2),
			new Integer(1),
			Boolean.TRUE,
			480,
			new Integer(0),
			new Integer(4)
		},
		{	"Brother TZ-S251",
			"Etiketten TZ-S251 f\u00fcr Brother",
			new Integer(1),
			new Integer(1),
			new Integer(500),
			new Integer(240),
			new Integer(0),
			new Integer(7),
			new Integer(19),
			new Integer(20),
			new Integer(62),
			new Integer(0),
			new Integer(100),
			new Integer(0),
			new Integer(0),
			new Integer(0),
			Boolean.TRUE,
			-1,
			new Integer(0),
			new Integer(4)
		}
	};
	
	/**
	 * Width of one label is the usable width between the side margins, minus the gaps between
	 * neighbouring columns, shared over the columns. With the first row, 2100 − 100 − 100 = 1900,
	 * and (4 − 1) × 26 = 78, which leaves 1822; divided by 4 that gives 455.50.
	 */
	private static BigDecimal getEtikettenBreite(BigDecimal papierbreite, BigDecimal papierrandlinks, BigDecimal papierrandrechts, BigDecimal anzahlspalten, BigDecimal etikettenspaltenabstand) throws Exception {
	    BigDecimal nutzbreite = papierbreite.subtract(papierrandlinks).subtract(papierrandrechts);
	    BigDecimal summeEtikettenBreite = nutzbreite.subtract(anzahlspalten.subtract(new BigDecimal("1")).multiply(etikettenspaltenabstand));
	    // The result has two decimal places, and exact ties round toward zero (HALF_DOWN). A
	    // column count of zero throws ArithmeticException. For the Brother row, (500 − 19 − 20 − 0
	    // × 0) / 1 = 461.00.
	    return summeEtikettenBreite.divide(anzahlspalten, 2, BigDecimal.ROUND_HALF_DOWN);
	}
	
	public static void execute(AbstractSql sql) throws Exception {
		// With distinct, each mandant is handled once even if it has several rows in mandanten.
		// The cursor stays open through all updates.
		ResultSet rs = sql.executeQuery("select distinct mandant from mandanten", null);
		try {
			while(rs.next()) {
				String mandant = rs.getString(1);
				
				for(Object[] etityp : etitypes) {
					// Table entries become BigDecimal through their string form, so each one used
					// here must print as a plain number.
					BigDecimal etikettenBreite = getEtikettenBreite(new BigDecimal(""+etityp[4]), new BigDecimal(""+etityp[8]), new BigDecimal(""+etityp[9]), new BigDecimal(""+etityp[2]), new BigDecimal(""+etityp[14]));
					// Removes both layouts of this type for the mandant before the new rows are
					// written. This statement sits outside the try, so a failure here is not
					// caught and ends the whole conversion.
					sql.executeUpdate("delete from etipos where mandant=? and haushalt=? and etityp=? and (etilay=? or etilay=?)", new Object[]{
						mandant,
						"0000",
						B2Convert.fill((String)etityp[0], 20),
						B2Convert.fill("Standard", 20),
						B2Convert.fill("ohne Barcode", 20)
					});
					// All seven inserts share one try. The first SQLException skips the remaining
					// inserts of this type but keeps the rows already written, and the loop goes
					// on with the next type.
					try {
						// Bold header @KOPF of the Standard layout at the base y position. Every
						// field uses the type's x position, the computed label width and alignment
						// 1; for the first row this field lands at x 0, y 42.
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel)" +
							" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
								mandant,
								"0000",
								etityp[0],
								"Standard",
								etityp[11],
								new Integer(""+etityp[10]),
								etikettenBreite,
								1,
								"Arial",
								9,
								true,
								false,
								false,
								"@KOPF"
							});
						// Barcode in font "Barcode" at y offset 70 from the base (112 for the
						// first row). Its size is 20 when entry 12 is 99 and 22 otherwise, so only
						// the Brother row gets 22.
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel)" +
							" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
								mandant,
								"0000",
								etityp[0],
								"Standard",
								etityp[11],
								new Integer(""+etityp[10])+70,
								etikettenBreite,
								1,
								"Barcode",
								new Integer(""+etityp[12])==99 ? 20 : 22,
								false,
								false,
								false,
								"@BARCODE"
							});
						// The same @BARCODE formula again in Arial size 8 at offset 100 (142 for
						// the first row), so the value is also printed as text.
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel)" +
							" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
								mandant,
								"0000",
								etityp[0],
								"Standard",
								etityp[11],
								new Integer(""+etityp[10])+100,
								etikettenBreite,
								1,
								"Arial",
								8,
								false,
								false,
								false,
								"@BARCODE"
							});
						// Bold footer at offset 145 (187 for the first row). The formula shows
						// @DUPLIKAT when it has content and falls back to @FUSS when its length is
						// 0.
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel)" +
							" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
								mandant,
								"0000",
								etityp[0],
								"Standard",
								etityp[11],
								new Integer(""+etityp[10])+145,
								etikettenBreite,
								1,
								"Arial",
								9,
								true,
								false,
								false,
								"(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"
							});
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel)" +
							" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
								mandant,
								"0000",
								etityp[0],
								"ohne Barcode",
								etityp[11],
								new Integer(""+etityp[10]),
								etikettenBreite,
								1,
								"Arial",
								9,
								true,
								false,
								false,
								"@KOPF"
							});
						// Without a barcode symbol, the @BARCODE value is printed in bold Arial 13
						// at offset 80 (122 for the first row).
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel)" +
							" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
								mandant,
								"0000",
								etityp[0],
								"ohne Barcode",
								etityp[11],
								new Integer(""+etityp[10])+80,
								etikettenBreite,
								1,
								"Arial",
								13,
								true,
								false,
								false,
								"@BARCODE"
							});
						sql.executeUpdate("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos, breite, ausrichtung, schrift, groesse, fett, kursiv, unterstrichen, formel)" +
							" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
								mandant,
								"0000",
								etityp[0],
								"ohne Barcode",
								etityp[11],
								new Integer(""+etityp[10])+145,
								etikettenBreite,
								1,
								"Arial",
								9,
								true,
								false,
								false,
								"(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT"
							});
					} catch(SQLException sqle) {
						// Logged at level 0 with the driver's message and not rethrown.
						B2Protocol.protocol(0, "Konvertierungsfehler ConvertEtiketten5: "+sqle.getMessage());
					}
				}
			}
		} finally {
			// Releases the mandant cursor on every exit, including when a delete or a width
			// computation throws.
			sql.close(rs);
		}
	}
}
