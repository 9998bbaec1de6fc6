/*
 * Central lookup for the application's services, with one getter per service interface plus one
 * for a KaiSQLBean. Every getter has a default, so an implementation overrides only what it offers
 * and the rest return null, while getSqlBean throws instead. ServiceExporter calls these getters
 * reflectively by the name get plus interface name, and AuthManager reaches the user service
 * through getUserService.
 */
package de.ixnovo.Kai.server.services;

import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.berichtsDokumentService.BerichtsDokumentService;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.inventurService.InventurService;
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
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketService;

public interface ServiceProvider {

    /**
     * Throws rather than returning null. The message carries getClass().getSimpleName() of the
     * implementing class, not ServiceProvider, so the failing provider is named.
     */
    default KaiSQLBean getSqlBean() {
        throw new RuntimeException("Für " + getClass().getSimpleName() + " kein SQLBean!!!");
    }

    /**
     * Null here means the implementation does not supply this service; ServiceExporter would then
     * hand null to the Hessian exporter for /anlagenService.
     */
    default AnlagenService getAnlagenService() {
        return null;
    }

    default AnlagenTableauService getAnlagenTableauService() {
        return null;
    }

    default BatchService getBatchService() {
        return null;
    }

    default BerechtigungsService getBerechtigungsService() {
        return null;
    }

    default BerichtsDokumentService getBerichtsDokumentService() {
        return null;
    }

    default ConnectionService getConnectionService() {
        return null;
    }

    /**
     * Declared out of alphabetical order with EtikettenService, but the order of the getters has
     * no effect, because lookup goes by method name.
     */
    default FreifeldDefService getFreifeldDefService() {
        return null;
    }

    default EtikettenService getEtikettenService() {
        return null;
    }

    default InventarService getInventarService() {
        return null;
    }

    default InventurService getInventurService() {
        return null;
    }

    default IpLen10Service getIpLen10Service() {
        return null;
    }

    default JournalService getJournalService() {
        return null;
    }

    default LizenzService getLizenzService() {
        return null;
    }

    default MandantenService getMandantenService() {
        return null;
    }

    default MengenEinheitService getMengenEinheitService() {
        return null;
    }

    default OrgEinheitService getOrgEinheitService() {
        return null;
    }

    default RubrikService getRubrikService() {
        return null;
    }

    default ServerInfoService getServerInfoService() {
        return null;
    }

    default StandortService getStandortService() {
        return null;
    }

    default TabellenService getTabellenService() {
        return null;
    }

    default TypService getTypService() {
        return null;
    }

    /**
     * AuthManager calls login on the result directly. If this default applies, the resulting
     * NullPointerException reaches its catch and is reported as AuthenticationServiceException.
     */
    default UserService getUserService() {
        return null;
    }

    /**
     * Getter names must stay exactly get plus the interface's simple name, because renaming one
     * here breaks the reflective lookup in ServiceExporter at startup under the server profile.
     */
    default WartungspaketService getWartungspaketService() {
        return null;
    }

}
