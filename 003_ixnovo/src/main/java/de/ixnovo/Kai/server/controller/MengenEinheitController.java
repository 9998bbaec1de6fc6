/*
 * Serves REST endpoints to list, save and delete MengenEinheit records and to fetch a blank one.
 * Listing takes a Buchungskreis id, resolves it through the MandantenService first, and hands the
 * loaded Buchungskreis to the MengenEinheitService. Saving passes the posted body straight
 * through, and deleting reloads the record by id before removing it.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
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
@RequestMapping("${api.base.path}/mengeneinheiten")
public class MengenEinheitController extends AbstractKaiControllerImpl {

    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping("/getAllMengeneinheiten")
    public List<MengenEinheit> getAllMengeneinheiten(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        // A missing bid is bound as null and passed to getBuchungskreisById as it is. The third
        // argument to the list call is fixed to true here.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getMengenEinheitService().getAllMengeneinheiten(user, buckr, true);
    }

    @PostMapping("/saveMengenEinheit")
    public MengenEinheit saveMengenEinheit(@AuthenticationPrincipal User user, @RequestBody MengenEinheit mengenEinheit) throws ServiceException {
        return serviceProvider.getMengenEinheitService().saveMengenEinheit(user, mengenEinheit);
    }

    @DeleteMapping("/deleteMengenEinheit")
    public void deleteMengenEinheit(@AuthenticationPrincipal User user, Long meid) throws ServiceException {
        // The record to delete comes from the service lookup under the caller's user, not from
        // data the client sent.
        MengenEinheit mengenEinheit = serviceProvider.getMengenEinheitService().getMengeneinheitById(user, meid);
        serviceProvider.getMengenEinheitService().deleteMengenEinheit(user, mengenEinheit);
    }

    @RequestMapping("/createMengenEinheitInstance")
    public MengenEinheit createMengenEinheitInstance() {
        MengenEinheit result = new MengenEinheit();
        // Builds a template with id 0 and an empty string in every text field.
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setEinheit("");
        result.setBezeichnung("");
        return result;
    }
}
