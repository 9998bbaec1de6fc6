/*
 * Parses one semicolon-separated line of at least 17 fields into a dated entry. The date comes
 * from fields 1 to 3, times and place stay strings, and four decimal amounts, a travel flag and
 * three multi-part texts are filled; the raw line is kept in origZeile.
 */
package BradeVex.ABRECHBTF;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;

public class IePos {
	public String person;
	public B2DataElementDateItem datum = new B2DataElementDateItem(4);
	public String zeitAb;
	public String zeitBis;
	public B2DataElementDecimalItem dauer = new B2DataElementDecimalItem(4, 2, 1, true, false, true);
	public String ort;
	public String projekt;
	public String teilProjekt;
	public boolean fahrt;
	public B2DataElementDecimalItem auslagen = new B2DataElementDecimalItem(7, 2, 1, true, false, true);
	public B2DataElementDecimalItem verpfleg = new B2DataElementDecimalItem(4, 2, 1, true, false, true);
	public B2DataElementDecimalItem pkwKm = new B2DataElementDecimalItem(4, 0, 1, true, false, true);
	public String[] textProjekt;
	public String[] textAuslagen;
	public String[] textHinweise;
	public String monat;
	public String origZeile;
	
	public IePos(String z) throws Exception {
		String[] f = z.split(";",-1);
		person = f[0];
		datum.fromExternalString(f[3] + "." + f[2] + "." + jahr(f[1]));
		zeitAb = f[4];
		zeitBis = f[5];
		dauer.fromExternalString(f[6]);
		ort = f[7];
		projekt = f[8];
		if (projekt.trim().length() == 0) {
			projekt = "sonstige Projekte";
		}
		teilProjekt = f[9];
		// Only "Wahr", ignoring case and surrounding spaces, sets the flag; any other value,
		// including empty, gives false.
		fahrt = f[10].trim().equalsIgnoreCase("Wahr");
		auslagen.fromExternalString(f[11]);
		verpfleg.fromExternalString(f[12]);
		pkwKm.fromExternalString(f[13]);
		// Texts are split on the literal "|#|", and limit -1 keeps empty pieces, so an empty field
		// yields one empty string.
		textProjekt =  f[14].split("\\|\\#\\|",-1);
		textAuslagen = f[15].split("\\|\\#\\|",-1);
		textHinweise = f[16].split("\\|\\#\\|",-1);
		// The key takes field 2 as written, so month "04" gives "2023-04" but month "4" gives
		// "2023-4".
		monat = jahr(f[1]) + "-" + f[2];
		origZeile = z;
		dauer.setPAttribut('X');
		auslagen.setPAttribut('X');
		verpfleg.setPAttribut('X');
		pkwKm.setPAttribut('X');
	}

	private String jahr(String s) {
		int i = Integer.parseInt(s);
		while (i < 100) {
			i += 2000;
		}
		return "" + i;
	}
}
