/*
 * Collects the invoices of one year. Each accepted invoice adds its net to the year total and is
 * passed to a per-customer Kunde, a per-position Leistung and a per-month Monat, each created on
 * first use. Finally it is indexed by number.
 */
package BradeVex.RGBTF_Statistik;

import BradeVex.RGBTF.IePos;
import BradeVex.RGBTF.IeRg;

import de.ixnovo.DataItems.B2DataElementDecimalItem;

import java.util.TreeMap;

public class Jahr {
	public String text;
	public B2DataElementDecimalItem gPreis = new B2DataElementDecimalItem(10, 2, 1, true, false);
	public TreeMap kunden = new TreeMap(new KdComparator());
	public TreeMap leistungen = new TreeMap();
	public TreeMap monate = new TreeMap();
	public TreeMap rechnungen = new TreeMap();

	public Jahr(String s) {
		text = s;
	}

	public void add(IeRg rg) {
		Monat m;

		String v = rg.nummer.toString().trim();
		char[] c = v.substring(v.length() - 1).toCharArray();
		// Invoices whose number does not end in a digit, or whose type is neither "Rechnung" nor
		// "Gutschrift", are skipped; credit notes are subtracted.
		if (!Character.isDigit(c[0])) {
			return;
		} else if (rg.rgArt.equals("Rechnung")) {
			gPreis.setContentUnscaled(gPreis.getContentUnscaled() + rg.sumNett.getContentUnscaled());
		} else if (rg.rgArt.equals("Gutschrift")) {
			gPreis.setContentUnscaled(gPreis.getContentUnscaled() - rg.sumNett.getContentUnscaled());
		} else {
			return;
		}
		// The key joins the first and last non-blank address lines, so {"Firma X", "", "Berlin"}
		// gives "Firma X / Berlin"; with no non-blank line the key is " / ".
		String kd = "";
		for (int i = 0; i < rg.anschrift.length; i++) {
			if (rg.anschrift[i].trim().length() != 0) {
				kd += rg.anschrift[i].trim();
				break;
			}
		}
		kd += " / ";
		for (int i = rg.anschrift.length - 1; i >= 0; i--) {
			if (rg.anschrift[i].trim().length() != 0) {
				kd += rg.anschrift[i].trim();
				break;
			}
		}
		Kunde k = (Kunde) kunden.get(kd);
		if (k == null) {
			k = new Kunde(kd);
			kunden.put(kd, k);
		}
		k.add(rg);

		for (int i = 0; i < rg.poss.size(); i++) {
			IePos ps = rg.poss.get(i);
			Leistung l = (Leistung) leistungen.get(Methods.posText_B(ps.text[0]));
			if (l == null) {
				l = new Leistung(Methods.posText_B(ps.text[0]));
				leistungen.put(Methods.posText_B(ps.text[0]), l);
			}
			l.add(rg.rgArt.equals("Gutschrift"), ps);
		}

		String mon = rg.datum.toString().substring(3);
		m = (Monat) monate.get(mon);
		if (m == null) {
			m = new Monat(mon);
			monate.put(mon, m);
		}
		m.add(rg);

		// This check runs after all totals and maps have taken the invoice, so when it throws they
		// already include it.
		if (rechnungen.put(rg.nummer.toString(), rg) != null) {
			throw new RuntimeException("Rechnungnummer doppelt: " + rg.nummer.toString());
		}
	}
}
