package de.ixnovo.Kai.freeItems;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * FormelParser fuer Freifelder als Pojos (Freifeld): die Freifelder werden als FreeItems
 * berechnet, danach stehen die Werte der Formelfelder und die Wertevorraete der Werte2-Felder in
 * den Freifeldern.
 */
public class FormelParserNG {

	private final FormelParser formelParser = new FormelParser();
	private Map<String, Freifeld> freifelder;
	private Map<String, FreeItem> freeItems;
	private boolean werteKorrigieren;

	/**
	 * @param ffMap				die Freifelder (Name -&gt; Freifeld)
	 * @param formelFunctions	Kontext (Benutzer, Buchungskreis, Inventargut)
	 * @param werteKorrigieren	nach der Berechnung Werte, die nicht im Wertevorrat stehen, auf den
	 *							ersten Wert setzen
	 */
	public void init(Map<String, Freifeld> ffMap, FormelFunctionsNG formelFunctions, boolean werteKorrigieren)
		throws ServiceException {
		this.freifelder = ffMap;
		this.werteKorrigieren = werteKorrigieren;
		// The items are keyed by field name, so a later Freifeld with the same name replaces an
		// earlier one.
		this.freeItems = toFreeItems(ffMap);
		try {
			formelParser.init(freeItems, formelFunctions.getFormelFunctions());
		} catch (FreeItemException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/** Setzt weitere Formel-Variablen (z. B. "@BARCODE") */
	private void putVariables(Map<String, Object> variables) {
		if (variables != null)
			for (Map.Entry<String, Object> entry : variables.entrySet())
				formelParser.putVariable(entry.getKey(), entry.getValue());
	}

	/**
	 * Berechnet alle Formeln und schreibt die Ergebnisse in die Freifelder.
	 * @return die Formelfehler; leer, wenn alles geklappt hat
	 */
	public List<String> computeAllFormeln(boolean stopOnFirstError) throws ServiceException {
		List<String> result;
		try {
			result = formelParser.computeAllFormeln(stopOnFirstError);
		} catch (FreeItemException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		for (FreeItem fi : freeItems.values()) {
			// The lookup uses the FreeItem name, so ffMap keys must equal the field names, or the
			// result is not written back.
			Freifeld ff = freifelder.get(fi.getName());
			if (ff == null)
				continue;
			// Only Formel and Werte2 results go back to the Freifeld; other categories keep their
			// values.
			if (fi.getKategorie().equals("Formel"))
				ff.setValue(fi.getStringValue());
			else if (fi.getKategorie().equals("Werte2"))
				ff.setWerte(fi.werte);
			// Empty fields are never corrected.
			if (werteKorrigieren && !ff.isEmpty())
				korrigiereWert(ff);
		}
		return result;
	}

	/**
	 * Ein Wert, der nicht im Wertevorrat steht, wird durch den ersten Wert ersetzt.
	 */
	private static void korrigiereWert(Freifeld ff) {
		Object werte = ff.getWerte();
		// Only a non-empty String[] or Map is checked. For a Map the keys are the values, and the
		// replacement is the key that comes first in the map's iteration order.
		if (werte instanceof String[] && ((String[]) werte).length > 0) {
			for (String w : (String[]) werte)
				if (ff.isEqual(w))
					return;
			ff.setValue(((String[]) werte)[0]);
		} else if (werte instanceof Map && !((Map<?, ?>) werte).isEmpty()) {
			for (Object k : ((Map<?, ?>) werte).keySet())
				if (ff.isEqual(k))
					return;
			ff.setValue(((Map<?, ?>) werte).keySet().iterator().next());
		}
	}

	private static Map<String, FreeItem> toFreeItems(Map<String, Freifeld> ffMap) throws ServiceException {
		Map<String, FreeItem> result = new TreeMap<>();
		for (Freifeld ff : ffMap.values()) {
			try {
				FreeItem fi = new FreeItem(ff);
				fi.setStringValue(ff.getStringValue());
				result.put(fi.getName(), fi);
			} catch (FreeItemException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Berechnet die Formelfelder eines Inventarguts.
	 * @param werteKorrigieren	Werte ausserhalb des Wertevorrats auf den ersten Wert setzen
	 * @param stopOnFirstError	beim ersten Formelfehler abbrechen (ServiceException)
	 * @return die Formelfehler
	 */
	public static List<String> updateFormelFelder(ServiceProvider serviceProvider, User user, Buchungskreis buckr,
		Inventar inventar, Map<String, Freifeld> ffMap, boolean werteKorrigieren, boolean stopOnFirstError)
		throws ServiceException {
		FormelParserNG fp = new FormelParserNG();
		fp.init(ffMap, new FormelFunctionsNG(serviceProvider, user, buckr, inventar), werteKorrigieren);
		return fp.computeAllFormeln(stopOnFirstError);
	}

	/**
	 * Prueft, ob die Formel von newFf mit den Freifeldern (und den weiteren Variablen) berechnet
	 * werden kann.
	 */
	public static void checkFormel(Freifeld newFf, Map<String, Freifeld> ffMap, Map<String, Object> variables,
		FormelFunctionsNG formelFunctions) throws ServiceException {
		// The copy leaves the caller's map unchanged. newFf replaces a field with the same name.
		Map<String, Freifeld> completed = new TreeMap<>(ffMap);
		if (newFf != null)
			completed.put(newFf.getName(), newFf);
		FormelParserNG fp = new FormelParserNG();
		fp.init(completed, formelFunctions, false);
		fp.putVariables(variables);
		try {
			// nur pruefen: die Ergebnisse gehen nicht in die Freifelder
			fp.formelParser.computeAllFormeln(true);
		} catch (FreeItemException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
