/*
 * Provides the lookup functions that formulas call (lookup, tab, invgut, bewegSum, bewegCount,
 * bez). Each one first checks that the InventarForFormel singleton is initialized, then passes the
 * current mandant/haushalt key, and where needed inventory fields, to an ILookupFuntionsProxy,
 * which does the actual data access. Callers get an instance through getInstance. It prefers a
 * per-thread instance set by initForThread over the shared one set by init, so one of the two must
 * have been called first.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.data.DtaMandantPKey;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class LookupFunktions {
	
	/**
	 * Shared fallback instance. It stays null until init runs, and each later init call replaces
	 * it.
	 */
	private static LookupFunktions instance = null;
	/**
	 * Lookups of a formula run in the services (FormelParser.init with FormelFunctions) are bound
	 * to the running thread and take precedence over the shared instance.
	 */
	private static ThreadLocal<LookupFunktions> threadInstance = new ThreadLocal<>();
	/**
	 * Every lookup method goes through this proxy, and none of them checks it for null.
	 */
	private ILookupFuntionsProxy tabellenProxy;
	
	private LookupFunktions(ILookupFuntionsProxy tabellenProxy) {
		this.tabellenProxy = tabellenProxy;
	}
	
	/**
	 * Passes all six keys together with the current mandant/haushalt key and returns the proxy's
	 * value unchanged. It throws a RuntimeException instead when the inventory context has not
	 * been initialized.
	 */
	public String lookup(String key1, String key2, String key3, String key4, String key5, String key6) throws Exception {
		if(InventarForFormel.getInstance().isInitialized() == false) {
			throw new RuntimeException("Funktion \"lookup\" nicht verfügbar.");
		}
		return tabellenProxy.getTabellenValue(InventarForFormel.getInstance().getManHH(), key1, key2, key3, key4, key5, key6);
	}

	public Map<String, String> tab(int art, String key1, String key2, String key3, String key4, String key5, String key6) throws Exception {
		if(InventarForFormel.getInstance().isInitialized() == false) {
			throw new RuntimeException("Funktion \"tab\" nicht verfügbar.");
		}
		
		// Ergebnis der Abfrage
		Map<String, String> result = tabellenProxy.getTabellenMap(InventarForFormel.getInstance().getManHH(), key1, key2, key3, key4, key5);
		
		// For art 0, and for any value other than 1, the map always gets an extra " " key mapped
		// to null. Art 1 adds it only when more than one entry came back. For example, one hit
		// returns a one-entry map with art 1 but a two-entry map with art 0. The put changes the
		// map the proxy returned, so that map must be mutable.
		if(art == 0) {
			result.put(" ", null);
		} else if(art == 1) {
			// kann auch weggelassen werden, wenn nur ein Eintrag gefunden wurde
			if(result.size() > 1) {
				result.put(" ", null);
			}
		} else {
			result.put(" ", null);
		}
		
		return result;
	}

	public Map<String, String> invgut(String buckKr, String typ, String uTyp) throws Exception {
		if(InventarForFormel.getInstance().isInitialized() == false) {
			throw new RuntimeException("Funktion \"invgut\" nicht verfügbar.");
		}
		
		// Sets the haushalt from buckKr on a clone rather than on the key returned by getManHH.
		// The mandant comes from the current context.
		DtaMandantPKey manHHkey = (DtaMandantPKey) InventarForFormel.getInstance().getManHH().clone();
		manHHkey.haushalt.fromExternalString(buckKr);
		
		// Stays an empty map when mandant or haushalt is empty, so the result then holds only the
		// " " entry.
		Map<String, String> result = new LinkedHashMap<>();

		if(manHHkey.mandant.isContentEmpty() == false && manHHkey.haushalt.isContentEmpty() == false) {
			result = tabellenProxy.getInventare(manHHkey, typ, uTyp);
		}
		
		result.put(" ", null);
		
		return result;
	}
	
	/**
	 * Sums movements of the current inventory number (getInvNum). It returns BigDecimal.ZERO
	 * without calling the proxy when mandant or haushalt is empty.
	 */
	public BigDecimal bewegSum(String rubrik, String fiName) throws Exception {
		if(InventarForFormel.getInstance().isInitialized() == false) {
			throw new RuntimeException("Funktion \"bewegsum\" nicht verfügbar.");
		}
		DtaMandantPKey manHHkey = InventarForFormel.getInstance().getManHH();
		
		if(manHHkey.mandant.isContentEmpty() == false && manHHkey.haushalt.isContentEmpty() == false) {
			return tabellenProxy.getBewegSum(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getInvNum(), rubrik, fiName);
		} else {
			return BigDecimal.ZERO;
		}
	}
	
	/**
	 * Works like bewegSum but counts the movements, returning 0 when mandant or haushalt is empty.
	 */
	public Integer bewegCount(String rubrik, String fiName) throws Exception {
		if(InventarForFormel.getInstance().isInitialized() == false) {
			throw new RuntimeException("Funktion \"bewegcount\" nicht verfügbar.");
		}
		DtaMandantPKey manHHkey = InventarForFormel.getInstance().getManHH();
		
		if(manHHkey.mandant.isContentEmpty() == false && manHHkey.haushalt.isContentEmpty() == false) {
			return tabellenProxy.getBewegCount(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getInvNum(), rubrik, fiName);
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the description for one field of the current inventory, chosen by opCode without
	 * regard to case. Each code first requires its field and the fields above it in the hierarchy
	 * to be non-blank, else it returns "". For example, "rau" needs gebaeude, etage and raum. A
	 * null opCode fails at the first comparison.
	 */
	public String bez(String opCode) throws Exception {
		if(InventarForFormel.getInstance().isInitialized() == false) {
			throw new RuntimeException("Funktion \"bez\" nicht verfügbar.");
		}
		if(opCode.toLowerCase().equals("typ")) {
			if(InventarForFormel.getInstance().getTyp().trim().length() == 0) {
				return "";
			}
			return tabellenProxy.getTypBezeichnung(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getTyp());
		} else if(opCode.equalsIgnoreCase("utyp")) {
			if(InventarForFormel.getInstance().getTyp().trim().length() == 0 || InventarForFormel.getInstance().getUTyp().trim().length() == 0) {
				return "";
			}
			return tabellenProxy.getUTypBezeichnug(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getTyp(), InventarForFormel.getInstance().getUTyp());
		} else if(opCode.equalsIgnoreCase("geb") || opCode.equalsIgnoreCase("standort1")) {
			// "geb" and "standort1" are aliases for the same building lookup. "eta"/"standort2"
			// and "rau"/"standort3" pair up the same way.
			if(InventarForFormel.getInstance().getGebaeude().trim().length() == 0) {
				return "";
			}
			return tabellenProxy.getGebaeudeBezeichnug(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getGebaeude());
		} else if(opCode.equalsIgnoreCase("eta") || opCode.equalsIgnoreCase("standort2")) {
			if(InventarForFormel.getInstance().getGebaeude().trim().length() == 0 || InventarForFormel.getInstance().getEtage().trim().length() == 0) {
				return "";
			}
			return tabellenProxy.getEtageBezeichnug(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getGebaeude(), InventarForFormel.getInstance().getEtage());
		} else if(opCode.equalsIgnoreCase("rau") || opCode.equalsIgnoreCase("standort3")) {
			if(InventarForFormel.getInstance().getGebaeude().trim().length() == 0 || InventarForFormel.getInstance().getEtage().trim().length() == 0 || InventarForFormel.getInstance().getRaum().trim().length() == 0) {
				return "";
			}
			return tabellenProxy.getRaumBezeichnug(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getGebaeude(), InventarForFormel.getInstance().getEtage(), InventarForFormel.getInstance().getRaum());
		} else if(opCode.equalsIgnoreCase("orgeinh")) {
			if(InventarForFormel.getInstance().getOrgeinheit().trim().length() == 0) {
				return "";
			}
			return tabellenProxy.getOrgeinheitBezeichnung(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getOrgeinheit());
		} else if(opCode.equalsIgnoreCase("ueinh")) {
			if(InventarForFormel.getInstance().getOrgeinheit().trim().length() == 0 || InventarForFormel.getInstance().getBereich().trim().length() == 0 ) {
				return "";
			}
			return tabellenProxy.getBereichBezeichnung(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getOrgeinheit(), InventarForFormel.getInstance().getBereich());
		} else if(opCode.equalsIgnoreCase("einheit")) {
			if(InventarForFormel.getInstance().getEinheit().trim().length() == 0) {
				return "";
			}
			return tabellenProxy.getMengeneinheitBezeichnung(InventarForFormel.getInstance().getManHH(), InventarForFormel.getInstance().getEinheit());
		}
		

		// Reached only when no known code matched; it throws a checked Exception.
		throw new Exception("Bezeichnung "+opCode+" unbekannt.");
	}

	public ILookupFuntionsProxy getTabellenProxy() {
		return tabellenProxy;
	}

	/**
	 * Replaces the shared instance and leaves the bindings of individual threads untouched.
	 */
	synchronized public static void init(ILookupFuntionsProxy tabellenProxy) {
		instance = new LookupFunktions(tabellenProxy);
	}
	
	/**
	 * Binds the lookups of the running thread to the proxy; null removes the binding.
	 */
	static void initForThread(ILookupFuntionsProxy tabellenProxy) {
		// Passing null removes the binding, so that thread falls back to the shared instance
		// again.
		if(tabellenProxy == null)
			threadInstance.remove();
		else
			threadInstance.set(new LookupFunktions(tabellenProxy));
	}

	/**
	 * Returns the thread's instance if one is bound, otherwise the shared one, and throws a
	 * RuntimeException if neither exists.
	 */
	public static LookupFunktions getInstance() {
		if(threadInstance.get() != null) {
			return threadInstance.get();
		}
		if(instance == null) {
			throw new RuntimeException("Die Klasse "+LookupFunktions.class.getName()+" wurde nocht nicht initialisiert.");
		}
		return instance;
	}
}
