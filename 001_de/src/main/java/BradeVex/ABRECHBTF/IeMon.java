/*
 * Parses one semicolon-separated line into a monthly record. Field 0 is the person, and fields 1
 * and 2 give the year and month for a date on the 1st. Fields 3, 4, 7, 8, 11 and 12 fill the six
 * decimal items, and the remaining fields are not read.
 */
package BradeVex.ABRECHBTF;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;

public class IeMon {
	public String person;
	public B2DataElementDateItem datum = new B2DataElementDateItem(4);
	public B2DataElementDecimalItem tageSoll = new B2DataElementDecimalItem(5, 2, 1, true, false, false);
	public B2DataElementDecimalItem stundenSoll = new B2DataElementDecimalItem(5, 2, 1, true, false, false);

	public B2DataElementDecimalItem urlaubVorm = new B2DataElementDecimalItem(5, 2, 1, true, false, false);
	public B2DataElementDecimalItem urlaubNeu = new B2DataElementDecimalItem(5, 2, 1, true, false, false);
	public B2DataElementDecimalItem stundenVorm = new B2DataElementDecimalItem(5, 2, 1, true, false, false);
	public B2DataElementDecimalItem stundenAusz = new B2DataElementDecimalItem(5, 2, 1, true, false, false);
	public String origZeile;
	
	public IeMon(String z) throws Exception {
		// The -1 limit keeps trailing empty fields, so a line ending in ";" still reaches index
		// 12; a line with fewer than 13 fields throws.
		String[] f = z.split(";",-1);
		person = f[0];
		// Year "23" and month "04" give "01.04.2023".
		datum.fromExternalString("01." + f[2] + "." + jahr(f[1]));
		tageSoll.fromExternalString(f[3]);
		stundenSoll.fromExternalString(f[4]);
		urlaubVorm.fromExternalString(f[7]);
		urlaubNeu.fromExternalString(f[8]);
		stundenVorm.fromExternalString(f[11]);
		stundenAusz.fromExternalString(f[12]);
		origZeile = z;
	}

	private String jahr(String s) {
		int i = Integer.parseInt(s);
		// A short year gets 2000 added, e.g. "5" becomes 2005 and "23" becomes 2023.
		while (i < 100) {
			i += 2000;
		}
		return "" + i;
	}
}
