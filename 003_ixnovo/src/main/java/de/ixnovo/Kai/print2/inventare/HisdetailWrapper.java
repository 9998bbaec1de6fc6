/*
 * Turns one history detail record into a printable label plus a list of old and new values. For
 * free fields, whose names start with '#', the label comes from the field-definition map. For
 * other fields it comes from a static name mapping. Both paths fall back to the raw field name,
 * and blank values are dropped.
 */
package de.ixnovo.Kai.print2.inventare;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Inventar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HisdetailWrapper {
	private final String bez;
	private final List<HisdetailwertWrapper> werte;
	
	public HisdetailWrapper(Hisdetail hisdetail, Inventar inventar, Map<String, FreifeldDef> ffdMap) {
		// Feldbezeichnung aufloesen
		String bez;
		// The lookup tries the most specific key first. For '#X' on an item with main type A and
		// subtype B, it tries 'A|B|X', then 'A||X', then '||X'. If all three miss, the label is
		// the raw name including '#'.
		if(hisdetail.getFeldname().startsWith("#")) {
			String feldname = hisdetail.getFeldname().substring(1);
			FreifeldDef ffd = ffdMap.get(inventar.getHaupttyp() + "|" + inventar.getUntertyp() + "|" + feldname);
			if(ffd == null)
				ffd = ffdMap.get(inventar.getHaupttyp() + "||" + feldname);
			if(ffd == null)
				ffd = ffdMap.get("||" + feldname);
			if(ffd == null)
				bez = hisdetail.getFeldname();
			else
				bez = ffd.getBezeichnung();
		} else {
			// The mapping is queried with the upper-cased name, while the fallback keeps the field
			// name's original case.
			bez = Methods.hisFieldNameMappings.get(hisdetail.getFeldname().toUpperCase());
			if(bez == null)
				bez = hisdetail.getFeldname();
		}
		this.bez = bez;
		
		this.werte = new ArrayList<>();
		// Null or empty strings are skipped, so werte holds zero, one or two entries, always with
		// old before new.
		if(hisdetail.getOldvalue() != null && !hisdetail.getOldvalue().isEmpty())
			werte.add(new HisdetailwertWrapper("alt:", hisdetail.getOldvalue()));
		if(hisdetail.getNewvalue() != null && !hisdetail.getNewvalue().isEmpty())
			werte.add(new HisdetailwertWrapper("neu:", hisdetail.getNewvalue()));
	}

	public String getBez() {
		return bez;
	}

	public List<HisdetailwertWrapper> getWerte() {
		return werte;
	}

}
