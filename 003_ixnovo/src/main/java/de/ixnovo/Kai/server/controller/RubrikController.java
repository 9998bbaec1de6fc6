/*
 * Provides REST endpoints to list the Rubrik records of a Buchungskreis, to save or delete one,
 * and to obtain a prefilled template. The Buchungskreis id is resolved through the
 * MandantenService before the RubrikService is asked for the list. Deletion loads the Rubrik by id
 * under the caller's user before removing it.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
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
@RequestMapping("${api.base.path}/rubriken")
public class RubrikController extends AbstractKaiControllerImpl {

    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping("/getAllRubriken")
    public List<Rubrik> getAllRubriken(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // The third argument is fixed to true for this endpoint.
        return serviceProvider.getRubrikService().getAllRubriken(user, buckr, true);
    }

    @PostMapping("/saveRubrik")
    public Rubrik saveRubrik(@AuthenticationPrincipal User user, @RequestBody Rubrik rubrik) throws ServiceException {
        return serviceProvider.getRubrikService().saveRubrik(user, rubrik);
    }

    @DeleteMapping("/deleteRubrik")
    public void deleteRubrik(@AuthenticationPrincipal User user, Long rid) throws ServiceException {
        // The record is looked up first, so the delete acts on the stored record rather than on
        // client data.
        Rubrik rubrik = serviceProvider.getRubrikService().getRubrikById(user, rid);
        serviceProvider.getRubrikService().deleteRubrik(user, rubrik);
    }

    @RequestMapping("/createRubrikInstance")
    public Rubrik createRubrikInstance() {
        Rubrik result = new Rubrik();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setRubrik("");
        result.setBezeichnung("");
        // Besides the empty strings and id 0, this template sets a numeric pos of 0 and sets both
        // bewegung and aenderbar to true; fsichtbar starts as an empty string.
        result.setPos(0);
        result.setBewegung(true);
        result.setAenderbar(true);
        result.setFsichtbar("");

        return result;
    }
}
