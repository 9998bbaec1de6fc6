/*
 * Offers REST endpoints for OrgEinheit and Bereich records within one Buchungskreis, all
 * delegating to the OrgEinheitService from the injected ServiceProvider. Both list endpoints turn
 * the bid parameter into a Buchungskreis through the MandantenService before asking for the
 * records. Saves forward the posted object unchanged, and deletes look the record up by id and
 * then delete that loaded object. The two create endpoints return blank templates built without
 * any service call.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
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
@RequestMapping("${api.base.path}/orgeinheiten")
public class OrgEinheitController extends AbstractKaiControllerImpl {

    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping("/getAllOrgEinheiten")
    public List<OrgEinheit> getAllOrgEinheiten(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // The trailing true is passed unchanged on both list calls in this class.
        return serviceProvider.getOrgEinheitService().getAllOrgeinheiten(user, buckr, true);
    }

    @GetMapping("/getAllBereiche")
    public List<Bereich> getAllBereiche(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getOrgEinheitService().getAllBereiche(user, buckr, true);
    }

    @PostMapping("/saveOrgEinheit")
    public OrgEinheit saveOrgEinheit(@AuthenticationPrincipal User user, @RequestBody OrgEinheit orgeinheit) throws ServiceException {
        return serviceProvider.getOrgEinheitService().saveOrgeinheit(user, orgeinheit);
    }

    @PostMapping("/saveBereich")
    public Bereich saveBereich(@AuthenticationPrincipal User user, @RequestBody Bereich bereich) throws ServiceException {
        return serviceProvider.getOrgEinheitService().saveBereich(user, bereich);
    }

    @DeleteMapping("/deleteOrgEinheit")
    public void deleteOrgEinheit(@AuthenticationPrincipal User user, Long oeid, Boolean includeChildren) throws ServiceException {
        // includeChildren is forwarded as received; if the request omits it, the service gets null
        // rather than false.
        OrgEinheit orgEinheit = serviceProvider.getOrgEinheitService().getOrgeinheitById(user, oeid);
        serviceProvider.getOrgEinheitService().deleteOrgeinheit(user, orgEinheit, includeChildren);
    }

    @DeleteMapping("/deleteBereich")
    public void deleteBereich(@AuthenticationPrincipal User user, Long beid) throws ServiceException {
        // Deleting a Bereich takes no includeChildren flag, unlike deleting an OrgEinheit above.
        Bereich bereich = serviceProvider.getOrgEinheitService().getBereichById(user, beid);
        serviceProvider.getOrgEinheitService().deleteBereich(user, bereich);
    }

    @RequestMapping("/createOrgEinheitInstance")
    public OrgEinheit createOrgEinheitInstance() {
        OrgEinheit result = new OrgEinheit();
        // Sets id 0 and empty strings, with no other defaults.
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setOrgeinheit("");
        result.setBezeichnung("");
        result.setFremdschluessel("");
        return result;
    }

    @RequestMapping("/createBereichInstance")
    public Bereich createBereichInstance() {
        Bereich result = new Bereich();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        // The Bereich template repeats the orgeinheit key next to its own bereich key, both left
        // empty.
        result.setOrgeinheit("");
        result.setBereich("");
        result.setBezeichnung("");
        result.setFremdschluessel("");
        return result;
    }
}
