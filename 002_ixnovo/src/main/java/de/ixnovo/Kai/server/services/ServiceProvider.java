/*
 * Defines the lookup contract that ServiceExporter relies on, with one getter per remote service
 * interface plus access to the SQL bean. Every getter has a default, so an implementation only
 * overrides the services it actually provides. The service getters fall back to null, while the
 * SQL bean getter fails loudly.
 */
package de.ixnovo.Kai.server.services;

import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.berichtsDokumentService.BerichtsDokumentService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.rubrikService.RubrikService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;

public interface ServiceProvider {

	/**
	 * This is the one default that throws instead of returning null. The message includes the
	 * implementing class's simple name, so the failing provider can be identified.
	 */
	default public KaiSQLBean getSqlBean() {
		throw new RuntimeException("Für "+this.getClass().getSimpleName()+" kein SQLBean!!!");
	}

	/**
	 * Getter names must be exactly "get" plus the service interface's simple name. ServiceExporter
	 * builds that name by reflection, so renaming either side breaks export at startup.
	 */
	default public AnlagenTableauService getAnlagenTableauService() {
		return null;
	}
	
	default public BerechtigungsService getBerechtigungsService() {
		return null;
	}
	
	default public BerichtsDokumentService getBerichtsDokumentService() {
		return null;
	}
	
	default public FreifeldDefService getFreifeldDefService() {
		return null;
	}
	
	default public InventarService getInventarService() {
		return null;
	}
	
	default public IpLen10Service getIpLen10Service() {
		return null;
	}
	
	default public JournalService getJournalService() {
		return null;
	}
	
	default public LizenzService getLizenzService() {
		return null;
	}
	
	default public MandantenService getMandantenService() {
		return null;
	}

	default public MengenEinheitService getMengenEinheitService() {
		return null;
	}

	default public OrgEinheitService getOrgEinheitService() {
		return null;
	}

	default public RubrikService getRubrikService() {
		return null;
	}

	default public ServerInfoService getServerInfoService() {
		return null;
	}

	default public StandortService getStandortService() {
		return null;
	}

	/**
	 * Same null default as the others, just written on one line.
	 */
	default public TabellenService getTabellenService() { return null; }

	default public TypService getTypService() { return null; }

	default public UserService getUserService() {
		return null;
	}

}
