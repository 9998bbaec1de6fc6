/*
 * Serves REST endpoints for the Tabelle records of a Buchungskreis: listing, saving, deleting,
 * checking whether info definitions exist for a set of keys, and fetching a blank template. Calls
 * scoped to a Buchungskreis first resolve bid through the MandantenService and then call the
 * TabellenService from the injected ServiceProvider.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${api.base.path}/tabellen")
public class TabellenController extends AbstractKaiControllerImpl {

    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping("/getAllTabellen")
    public List<Tabelle> getAllTabellen(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getTabellenService().getAllTabellen(user, buckr, true);
    }

    @PostMapping("/saveTabelle")
    public Tabelle saveTabelle(@AuthenticationPrincipal User user, @RequestBody Tabelle tabelle) throws ServiceException {
        return serviceProvider.getTabellenService().saveTabelle(user, tabelle);
    }

    @DeleteMapping("/deleteTabelle")
    public void deleteTabelle(@AuthenticationPrincipal User user, Long tabid, Boolean includeChildren) throws ServiceException {
        // The Tabelle is reloaded by tabid before deletion, and includeChildren is forwarded as
        // received, or null when the parameter is absent.
        Tabelle tabelle = serviceProvider.getTabellenService().getTabelleById(user, tabid);
        serviceProvider.getTabellenService().deleteTabelle(user, tabelle, includeChildren);
    }

    @GetMapping("/hasInfoDefs")
    public boolean hasInfoDefs(@AuthenticationPrincipal User user, long bid, String ... xKeys) throws ServiceException {
        // bid is a primitive long here, so a request without it cannot be bound and fails before
        // this body runs. xKeys is bound from the request as a String array and handed to
        // hasInfoDefs whole.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getTabellenService().hasInfoDefs(user, buckr, xKeys);
    }

    @RequestMapping("/createTabelleInstance")
    public Tabelle createTabelleInstance() {
        Tabelle result = new Tabelle();
        // Builds a template with id 0, empty key1 to key6 and an empty daten field, so no text
        // property is null.
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setKey1("");
        result.setKey2("");
        result.setKey3("");
        result.setKey4("");
        result.setKey5("");
        result.setKey6("");
        result.setDaten("");
        return result;
    }
}
