/*
 * Sums the net of one customer's invoices, subtracting credit notes and ignoring other types.
 * Positions are grouped into Leistung entries keyed by Methods.posText_A of their first text line,
 * whereas Jahr keys by posText_B.
 */
package BradeVex.RGBTF_Statistik;

import BradeVex.RGBTF.IePos;
import BradeVex.RGBTF.IeRg;

import de.ixnovo.DataItems.B2DataElementDecimalItem;

import java.util.TreeMap;

public class Kunde {
	public String text;
	public B2DataElementDecimalItem gPreis = new B2DataElementDecimalItem(10, 2, 1, true, false);
	public TreeMap leistungen = new TreeMap();

	public Kunde(String s) {
		text = s;
	}

	public void add(IeRg rg) {
		Leistung l;

		if (rg.rgArt.equals("Rechnung")) {
			gPreis.setContentUnscaled(gPreis.getContentUnscaled() + rg.sumNett.getContentUnscaled());
		} else if (rg.rgArt.equals("Gutschrift")) {
			gPreis.setContentUnscaled(gPreis.getContentUnscaled() - rg.sumNett.getContentUnscaled());
		} else {
			return;
		}

		for (int i = 0; i < rg.poss.size(); i++) {
			IePos ps = rg.poss.get(i);
			l = (Leistung) leistungen.get(Methods.posText_A(ps.text[0]));
			if (l == null) {
				l = new Leistung(Methods.posText_A(ps.text[0]));
				leistungen.put(Methods.posText_A(ps.text[0]), l);
			}
			// The flag tells Leistung whether the position belongs to a credit note.
			l.add(rg.rgArt.equals("Gutschrift"), ps);
		}
	}
}
