/*
 * Exposes REST endpoints for three location levels, Standort1, Standort2 and Standort3, each tied
 * to one Buchungskreis and routed to the StandortService from the injected ServiceProvider. Every
 * level gets its own list, save, delete and template endpoint, all built the same way. Listing
 * resolves bid through the MandantenService, saving forwards the posted body, and deleting loads
 * the record by id and then deletes the loaded object. Unlike the other controllers shown, these
 * delete endpoints return the service's Boolean result to the client.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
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
@RequestMapping("${api.base.path}/standorte")
public class StandortController extends AbstractKaiControllerImpl {

    /**
     * Every handler reaches the StandortService and the MandantenService through this injected
     * provider.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    // Standort1
    @GetMapping("/getAllStandorte1")
    public List<Standort1> getAllStandorte1(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        // A missing bid is passed on as null. The trailing true is the same fixed argument used by
        // all three list endpoints.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getStandortService().getAllStandorte1(user, buckr, true);
    }

    // Standort2
    @GetMapping("/getAllStandorte2")
    public List<Standort2> getAllStandorte2(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getStandortService().getAllStandorte2(user, buckr, true);
    }

    // Standort3
    @GetMapping("/getAllStandorte3")
    public List<Standort3> getAllStandorte3(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getStandortService().getAllStandorte3(user, buckr, true);
    }

    // Standort1
    @PostMapping("/saveStandort1")
    public Standort1 saveStandort1(@AuthenticationPrincipal User user, @RequestBody Standort1 standort1) throws ServiceException {
        // The posted body is forwarded unchanged, and the response is whatever object the service
        // returns.
        return serviceProvider.getStandortService().saveStandort1(user, standort1);
    }

    // Standort2
    @PostMapping("/saveStandort2")
    public Standort2 saveStandort2(@AuthenticationPrincipal User user, @RequestBody Standort2 standort2) throws ServiceException {
        return serviceProvider.getStandortService().saveStandort2(user, standort2);
    }

    // Standort3
    @PostMapping("/saveStandort3")
    public Standort3 saveStandort3(@AuthenticationPrincipal User user, @RequestBody Standort3 standort3) throws ServiceException {
        return serviceProvider.getStandortService().saveStandort3(user, standort3);
    }

    // Standort1
    @DeleteMapping("/deleteStandort1")
    public Boolean deleteStandort1(@AuthenticationPrincipal User user, Long s1id, Boolean includeChildren) throws ServiceException {
        // The object deleted is the one reloaded by s1id, and includeChildren is forwarded as
        // sent, or null when it is omitted. The Boolean the service returns becomes the response
        // body.
        Standort1 standort1 = serviceProvider.getStandortService().getStandort1ById(user, s1id);
        return serviceProvider.getStandortService().deleteStandort1(user, standort1, includeChildren);
    }

    // Standort2
    @DeleteMapping("/deleteStandort2")
    public Boolean deleteStandort2(@AuthenticationPrincipal User user, Long s2id, Boolean includeChildren) throws ServiceException {
        Standort2 standort2 = serviceProvider.getStandortService().getStandort2ById(user, s2id);
        return serviceProvider.getStandortService().deleteStandort2(user, standort2, includeChildren);
    }

    // Standort3
    @DeleteMapping("/deleteStandort3")
    public Boolean deleteStandort3(@AuthenticationPrincipal User user, Long s3id) throws ServiceException {
        // Deleting a Standort3 takes only the user and the object, with no includeChildren flag.
        Standort3 standort3 = serviceProvider.getStandortService().getStandort3ById(user, s3id);
        return serviceProvider.getStandortService().deleteStandort3(user, standort3);
    }

    // Instances
    // Standort1
    @RequestMapping("/createStandort1Instance")
    public Standort1 createStandort1Instance() {
        // A @RequestMapping without a method matches any HTTP method. The template has id 0 and
        // empty strings throughout.
        Standort1 result = new Standort1();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setStandort1("");
        result.setBezeichnung("");
        result.setFremdschluessel("");
        return result;
    }

    // Standort2
    @RequestMapping("/createStandort2Instance")
    public Standort2 createStandort2Instance() {
        // Each deeper template repeats the key fields of the levels above it: Standort2 carries
        // standort1, and Standort3 carries standort1 and standort2, all left empty here.
        Standort2 result = new Standort2();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setStandort1("");
        result.setStandort2("");
        result.setBezeichnung("");
        result.setFremdschluessel("");
        return result;
    }

    // Standort3
    @RequestMapping("/createStandort3Instance")
    public Standort3 createStandort3Instance() {
        Standort3 result = new Standort3();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setStandort1("");
        result.setStandort2("");
        result.setStandort3("");
        result.setBezeichnung("");
        result.setFremdschluessel("");
        return result;
    }
}
