/*
 * REST endpoints for listing, saving and deleting main types (HauptTyp) and sub types (UnterTyp),
 * each passing the authenticated User on to the type service reached through ServiceProvider. The
 * list calls first turn the bid parameter into a Buchungskreis through the mandant service and
 * then ask the type service for that booking area's types. The delete calls first load the entity
 * by its id and hand the loaded object, with the includeChildren flag, to the matching delete
 * method. Two template endpoints return blank objects that carry id 0 and empty strings.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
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
@RequestMapping("${api.base.path}/typen")
public class TypController extends AbstractKaiControllerImpl {
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * bid has no annotation, so Spring binds it from the request parameter of the same name; the
     * Buchungskreis lookup must succeed before any types are read.
     */
    @GetMapping("/getAllHaupttypen")
    public List<HauptTyp> getAllHaupttypen(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getTypService().getAllHaupttypen(user, buckr, true);
    }
    @GetMapping("/getAllUntertypen")
    public List<UnterTyp> getAllUntertypen(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getTypService().getAllUntertypen(user, buckr, true);
    }

    /**
     * The request body is passed to the service unchanged; this controller does not tell inserts
     * and updates apart.
     */
    @PostMapping("/saveHaupttyp")
    public HauptTyp saveHaupttyp(@AuthenticationPrincipal User user, @RequestBody HauptTyp haupttyp) throws ServiceException {
        return serviceProvider.getTypService().saveHaupttyp(user, haupttyp);
    }
    @PostMapping("/saveUntertyp")
    public UnterTyp saveUntertyp(@AuthenticationPrincipal User user, @RequestBody UnterTyp untertyp) throws ServiceException {
        return serviceProvider.getTypService().saveUntertyp(user, untertyp);
    }

    /**
     * The entity is loaded by id before deletion, so the service gets the full stored object.
     * includeChildren is passed through as given and is null when the parameter is absent.
     */
    @DeleteMapping("/deleteHaupttyp")
    public void deleteHaupttyp(@AuthenticationPrincipal User user, Long htid, Boolean includeChildren) throws ServiceException {
        HauptTyp haupttyp = serviceProvider.getTypService().getHaupttypById(user, htid);
        serviceProvider.getTypService().deleteHaupttyp(user, haupttyp, includeChildren);
    }
    @DeleteMapping("/deleteUntertyp")
    public void deleteUntertyp(@AuthenticationPrincipal  User user, Long utid, Boolean includeChildren) throws ServiceException {
        UnterTyp untertyp = serviceProvider.getTypService().getUntertypById(user, utid);
        serviceProvider.getTypService().deleteUntertyp(user, untertyp, includeChildren);
    }

    // template methods
    @RequestMapping("/createHaupttypInstance")
    public HauptTyp createHaupttypInstance() {
        // Every field is filled with 0 or an empty string, so a client that starts from this
        // template sends no null fields when it saves.
        HauptTyp result = new HauptTyp();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setHaupttyp("");
        result.setBezeichnung("");
        result.setFremdschluessel("");
        return result;
    }

    @RequestMapping("/createUntertypInstance")
    public UnterTyp createUntertypInstance() {
        // Same as the main type template, plus an empty untertyp code.
        UnterTyp result = new UnterTyp();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setHaupttyp("");
        result.setUntertyp("");
        result.setBezeichnung("");
        result.setFremdschluessel("");
        return result;
    }
}
