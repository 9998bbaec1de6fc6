/*
 * Holds one invoice or credit note. The constructor sets the number, the date and a due date 14
 * days later. addPos appends positions while keeping net, tax and gross totals current, and the
 * setters fill the address, text, e-mail, reference and delivery date.
 */
package BradeVex.RGBTF;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementStringItem;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/*
 * Eine Rechnung/Gutschrift
 */
public class IeRg {
	/**
	 * Starts as one empty line, so index 0 can be read before setAn or setTxt runs.
	 */
	public String[] anschrift = { "" };
	public String[] text = { "" };
	public String eMail = null;
	public String referenz = null;
	public Vector<IePos> poss = new Vector<IePos>();
	public String rgArt = "???";
	public B2DataElementStringItem nummer = new B2DataElementStringItem(10);
	public B2DataElementDateItem datum = new B2DataElementDateItem(4);
	public B2DataElementDateItem faeDat = new B2DataElementDateItem(4);
	public B2DataElementDateItem liefDat = new B2DataElementDateItem(4);
	public B2DataElementDecimalItem sumNett = new B2DataElementDecimalItem(8, 2, 1, true, false);
	public B2DataElementDecimalItem sumUst = new B2DataElementDecimalItem(8, 2, 1, true, false);
	public B2DataElementDecimalItem sumBrut = new B2DataElementDecimalItem(8, 2, 1, true, false);

	public IeRg(String[] f) throws Exception {
		nummer.fromExternalString(f[1].trim());
		datum.fromExternalString(f[2].trim());
		// "Fällig-Datum"
		String s = datum.toInternalString();
		GregorianCalendar c = new GregorianCalendar(
				Integer.parseInt(s.substring(0,4)),
				Integer.parseInt(s.substring(4,6))-1,
				Integer.parseInt(s.substring(6,8)));
		// The calendar handles month and year rollover, so internal 20231225 becomes 2024-01-08.
		// Its month is 0-based, hence the -1 above and +1 below.
		c.add(Calendar.DATE, 14);
		faeDat.fromInternalString(
			new String(B2Convert.toChars(c.get(Calendar.YEAR), 4)) + 
			new String(B2Convert.toChars(c.get(Calendar.MONTH)+1, 2)) + 
			new String(B2Convert.toChars(c.get(Calendar.DAY_OF_MONTH), 2)));
	}

	/*
	 * Fügt eine Position hinzu.
	 */
	public void addPos(IePos pos) {
		Float ustS;
		// The rate comes from a string comparison of the fixed-width yyyyMM prefix. Dates before
		// 2007 get 0.16, up to 202006 get 0.19, 202007 to 202012 get 0.16, and later dates get
		// 0.19; for example 202009 gets 0.16.
		if (datum.toInternalString().substring(0, 6).compareTo("200700") < 0) {
			ustS = 0.16f;
		}
		else if (datum.toInternalString().substring(0, 6).compareTo("202007") < 0) {
			ustS = 0.19f;
		}
		else if (datum.toInternalString().substring(0, 6).compareTo("202101") < 0) {
			ustS = 0.16f;
		}
		else {
			ustS = 0.19f;
		}
		poss.add(pos);
		sumNett.setContentUnscaled(sumNett.getContentUnscaled() + pos.gPreis.getContentUnscaled());
		// Tax is recomputed from the whole running net on each call, so rounding happens once on
		// the total; an unscaled net of 12345 times 0.16 gives 1975.2, which rounds to 1975.
		sumUst.setContentUnscaled(Math.round(sumNett.getContentUnscaled() * ustS));
		sumBrut.setContentUnscaled(sumNett.getContentUnscaled() + sumUst.getContentUnscaled());
	}

	/*
	 * Setzt die Anschifft.
	 */
	public void setAn(String[] f) {
		setAn(f[2]);
	}

	/*
	 * String von # durchzogen wird in ein String-Array aufgespalten
	 */
	public void setAn(String b) {
		// Without a limit, split drops trailing empty pieces, so "A#B##" gives {"A","B"}, while
		// inner empties such as in "A##B" stay.
		anschrift = b.trim().split("#");
	}

	/*
	 * Setzt die eMail-Adresse.
	 */
	public void setEMail(String b) {
		eMail = b;
	}

	/*
	 * Setzt die Referenz.
	 */
	public void setReferenz(String b) {
		referenz = b;
	}

	/*
	 * Setzt das Lieferdatum.
	 */
	public void setLiefDat(String b) {
		liefDat.fromExternalString(b);
	}

	/*
	 * Setzt den (allg.) Rechnungstext.
	 */
	public void setTxt(String[] f) {
		setTxt(f[2]);
	}

	/*
	 * String von # durchzogen wird in ein String-Array aufgespalten
	 */
	public void setTxt(String b) {
		text = b.trim().split("#");
	}
}
