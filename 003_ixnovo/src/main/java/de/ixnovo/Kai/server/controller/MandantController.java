/*
 * Exposes the Mandant and Buchungskreis administration as REST endpoints under the configured API
 * base path. Each handler takes the authenticated User from Spring Security and passes it, with
 * the request data, to the MandantenService from the injected ServiceProvider. The controller
 * holds no state beyond that reference. The delete and lock endpoints first load the entity by id
 * through the service and then pass that loaded object on. The two create endpoints build blank
 * templates locally, with no service call.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${api.base.path}/mandanten")
public class MandantController extends AbstractKaiControllerImpl {

    /**
     * Injected by Spring; every handler in this class reaches its services only through this
     * provider.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping("/getAllMandanten")
    public List<Mandant> getAllMandanten(@AuthenticationPrincipal User user, Integer mode) throws ServiceException {
        // mode is used as a position in the declaration order of ManBuckrMode, so 0 picks the
        // first declared constant. A missing mode fails when it is unboxed to int, and a value
        // outside the number of constants throws ArrayIndexOutOfBoundsException; both happen
        // before the service is called.
        return serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.values()[mode]);
    }

    @GetMapping("/getAllBuchungskreise")
    public List<Buchungskreis> getAllBuchungskreise(@AuthenticationPrincipal User user, Integer mode) throws ServiceException {
        ManBuckrMode manBuckrMode = ManBuckrMode.values()[mode];
        // Only the two admin modes use the plain lookup. Every other mode value goes to the
        // WithParams variant, so a newly added ManBuckrMode constant falls into the else branch
        // unless it is listed here.
        if(manBuckrMode == ManBuckrMode.ADMIN || manBuckrMode == ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL)
            return serviceProvider.getMandantenService().getAllBuchungskreise(user, manBuckrMode);
        else
            return serviceProvider.getMandantenService().getAllBuchungskreiseWithParams(user, manBuckrMode);
    }

    @PostMapping("/saveMandant")
    public Mandant saveMandant(@AuthenticationPrincipal User user, @RequestBody Mandant mandant) throws ServiceException {
        return serviceProvider.getMandantenService().saveMandant(user, mandant);
    }

    @PostMapping("/saveBuchungskreis")
    public Buchungskreis saveBuchungskreis(@AuthenticationPrincipal User user, @RequestBody Buchungskreis buckr) throws ServiceException {
        return serviceProvider.getMandantenService().saveBuchungskreis(user, buckr);
    }

    @DeleteMapping("/deleteMandant")
    public void deleteMandant(@AuthenticationPrincipal User user, Long mid, Boolean includeUserAndPerm) throws ServiceException {
        // The Mandant is reloaded by id under the caller's user rather than taken from the
        // request. This endpoint always passes true as the fourth argument to deleteMandant.
        Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, mid);
        serviceProvider.getMandantenService().deleteMandant(user, mandant, includeUserAndPerm, true);
    }

    @DeleteMapping("/deleteBuchungskreis")
    public void deleteBuchungskreis(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        serviceProvider.getMandantenService().deleteBuchungskreis(user, buckr);
    }

    @PostMapping("/setSperre")
    public Mandant setSperre(@AuthenticationPrincipal User user, @RequestPart(name="mid") String mid, @RequestPart(required = false, name = "sperrtext") String sperrtext) throws ServiceException {
        // Both values arrive as multipart request parts, so mid comes in as text. A non-numeric
        // mid makes Long.valueOf throw NumberFormatException before the service runs, and an
        // absent sperrtext reaches setSperre as null.
        Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, Long.valueOf(mid));
        return serviceProvider.getMandantenService().setSperre(user, mandant, sperrtext);
    }

    @RequestMapping("/createMandantInstance")
    public Mandant createMandantInstance() {
        // A @RequestMapping without a method attribute answers every HTTP method. The template
        // uses id 0 and empty strings, so no property the client reads is null.
        Mandant result = new Mandant();
        result.setId(0L);
        result.setMandant("");
        result.setBezeichnung("");
        result.setBeschreibung("");
        return result;
    }

    @RequestMapping("/createBuckrInstance")
    public Buchungskreis createBuckrInstance() {
        Buchungskreis result = new Buchungskreis();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setBezeichnung("");
        result.setBarcodehead("");
        result.setBarcodefoot("");
        result.setConname("");
        result.setDialogtab("");
        result.setImporttab("");
        result.setExporttab("");
        result.setInvnumformatclass("");
        result.setExportdir("");
        // Only the two flags, autoinvnum and noanlbu, start as true; every text field starts
        // empty.
        result.setAutoinvnum(true);
        result.setEtityp("");
        result.setEtilay("");
        result.setInvnummervorb("");
        result.setBezeichnunggebaeude("");
        result.setBezeichnunggebaeude2("");
        result.setBezeichnungetage("");
        result.setBezeichnungetagen("");
        result.setBezeichnungraum("");
        result.setBezeichnungraeume("");
        result.setBezeichnungorgeinheiten("");
        result.setBezeichnungorgeinheit("");
        result.setBezeichnungbereich("");
        result.setBezeichnungbereiche("");
        result.setNoanlbu(true);
        return result;
    }
}
