package BradeVex.RGBTF;

import java.util.Vector;

/*
 * Eine Verwaltungs-Einheit
 */
public class IePac {
	/**
	 * Invoices and credit notes in the order they were added.
	 */
	public Vector<IeRg> rgs = new Vector<IeRg>();

	/*
	 * Fügt eine Rechnung/Gutschrift hinzu.
	 */
	public void addRg(IeRg rg) {
		rgs.add(rg);
	}
}
