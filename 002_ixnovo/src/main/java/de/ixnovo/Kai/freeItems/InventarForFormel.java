/*
 * Keeps the inventory that is currently being evaluated on a per-thread basis, so that formula
 * functions can read its key, types, location and unit without passing it around. getInstance
 * creates a thread's instance lazily, init must be called before the getters, and removeInstance
 * clears it for the thread.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;

/**
 * Dient zum Übergeben des aktuellen Inventars an Interpreterfunktionen, die es benötigen
 * Wg. ThreadLocal muss am Ende unbedingt removeInstance() aufgerufen werden !
 *
 */
public class InventarForFormel {
	private DtaInv dtaInv;
	/**
	 * Each thread sees only its own instance through this ThreadLocal.
	 */
	private static ThreadLocal<InventarForFormel> instance = new ThreadLocal<InventarForFormel>(); 

	/**
	 * Getters dereference dtaInv directly, so callers check this before reading them.
	 */
	public boolean isInitialized() {
		return dtaInv != null;
	}
	
	public void init(DtaInv dtaInv) {
		this.dtaInv = dtaInv;
	}
	
	public DtaMandantPKey getManHH() {
		return dtaInv.pKey.manHH;
	}
	
	public String getInvNum() {
		return dtaInv.pKey.nummer.getContent();
	}
	
	public String getTyp() {
		return dtaInv.data.hauptTyp.getContent();
	}
	
	public String getUTyp() {
		return dtaInv.data.unterTyp.getContent();
	}
	
	public String getGebaeude() {
		return dtaInv.data.gebaeude.getContent();
	}
	
	public String getRaum() {
		return dtaInv.data.raum.getContent();
	}
	
	public String getEtage() {
		return dtaInv.data.etage.getContent();
	}

	public String getOrgeinheit() {
		return dtaInv.data.orgEinheit.getContent();
	}
	
	public String getBereich() {
		return dtaInv.data.bereich.getContent();
	}

	public String getEinheit() {
		return dtaInv.data.einheit.getContent();
	}
	
	/**
	 * Calling it twice on the same thread returns the same object, keeping whatever inventory was
	 * set by init.
	 */
	public static InventarForFormel getInstance() {
		if (instance.get() == null) instance.set(new InventarForFormel()); 
		return instance.get();
	}

	public static void removeInstance() {
		instance.remove();
	}
}
