/*
 * Serves the REST endpoints for AnlTab definitions, their field definitions and their formats
 * under the configured API base path. Each call is delegated to the AnlagenTableau service taken
 * from the service provider. Handlers that take a bid first resolve the Buchungskreis through the
 * Mandanten service. The field-definition and format lookups accept either the id of a stored
 * AnlTab or an applid and applmode pair, from which they build an unsaved AnlTab for that
 * Buchungskreis. Saves take JSON request bodies, while deletes take an id, load the object and
 * hand it to the matching delete call.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlTabFormat;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Unannotated simple parameters such as bid and atid bind from request parameters of the same
 * name. Parameters marked required = false may be omitted, which leaves them null.
 */
@RestController
@RequestMapping("${api.base.path}/anlagentableaus")
public class AnlagenTableauController extends AbstractKaiControllerImpl {
    /**
     * Sole route to the Mandanten and AnlagenTableau services used by every handler.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * liefert alle AnlTabs des gegebenen Buchungskreises
     *
     * @param bid
     * @return
     */
    @GetMapping("/getAllAnlTabs")
    public List<AnlTab> getAllAnlTabs(@AuthenticationPrincipal User user, Long bid) throws ServiceException {
            var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
            // The literal true is fixed for this service call, and the endpoint offers no way to
            // pass a different value.
            return serviceProvider.getAnlagenTableauService().getAllAnlTabs(user, buckr, true);
    }

    /**
     * liefert die AnlTabFeldDefs eines AnlTabs (oder alle für eine applid
     * + applMode)
     *
     * @param bid
     * @param atid:        AnlTab-ID
     * @param applid
     * @param applmode
     * @param searchString
     * @return
     */
    @GetMapping("/getAnlTabFeldDefs")
    public List<AnlTabFeldDef> getAnlTabFeldDefs(@AuthenticationPrincipal User user, Long bid,
                                                 @RequestParam(required = false) Long atid,
                                                 @RequestParam(required = false) String applid,
                                                 @RequestParam(required = false) ApplMode applmode,
                                                 @RequestParam(required = false) String searchString,
                                                 @RequestParam(required = false) Boolean withXZ)
            throws ServiceException {
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // atid takes precedence. When it is given and the lookup returns an AnlTab, the applid and
        // applmode from the request are ignored.
        var anlTab = atid!=null?serviceProvider.getAnlagenTableauService().getAnlTabById(user, atid):null;
        // Falls back to a transient AnlTab when no atid was sent or the lookup yielded null. That
        // AnlTab is never saved here and only carries the Mandant, Buchungskreis, applid and
        // applmode for the service call.
        if (anlTab==null) {
            anlTab = new AnlTab();
            anlTab.setMandant(buckr.getMandant());
            anlTab.setBuckr(buckr.getBuckr());
            anlTab.setApplid(applid);
            // applmode arrives as text and is converted to the ApplMode enum by constant name, so
            // an unknown name fails binding before the handler runs.
            anlTab.setApplmode(applmode);
        }
        // withXZ defaults to true. An omitted parameter gives null and thus true, withXZ=true
        // gives true, and only an explicit withXZ=false passes false.
        return serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, searchString, withXZ==null || withXZ);
    }

    /**
     * liefert die AnlTabFormate eines gegebenen AnlTab
     *
     * @param bid
     * @param atid        AnlTab-ID
     * @return
     */
    @GetMapping("/getAnlTabFormatList")
    public List<AnlTabFormat> getAnlTabFormatList(@AuthenticationPrincipal User user, Long bid,
                                                  @RequestParam(required = false) Long atid,
                                                  @RequestParam(required = false) String applid,
                                                  @RequestParam(required = false) ApplMode applmode)
            throws ServiceException {
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // Resolved the same way as in getAnlTabFeldDefs. A found AnlTab wins over applid and
        // applmode; otherwise a transient one is built from the Buchungskreis and the request
        // values.
        var anlTab = atid!=null?serviceProvider.getAnlagenTableauService().getAnlTabById(user, atid):null;
        if (anlTab==null) {
            anlTab = new AnlTab();
            anlTab.setMandant(buckr.getMandant());
            anlTab.setBuckr(buckr.getBuckr());
            anlTab.setApplid(applid);
            anlTab.setApplmode(applmode);
        }
        return serviceProvider.getAnlagenTableauService().getAnlTabFormatList(user, buckr, anlTab);
    }


    /**
     * liefert die verfügbaren applModes
     *
     * @param applid
     * @return
     */
    @GetMapping("/getApplModes")
    public List<String> getApplModes(@AuthenticationPrincipal User user, String applid) throws ServiceException {
        // Needs no Buchungskreis, since the modes are requested by applid and user only;
        // getAnlTabFeldUpdateModes below works the same way.
        return serviceProvider.getAnlagenTableauService().getApplModes(user, applid);
    }

    /**
     * liefert die verfügbaren updateModes der AnlTab-Felder
     *
     * @param applid
     * @return
     */
    @GetMapping("/getAnlTabFeldUpdateModes")
    public List<String> getAnlTabFeldUpdateModes(@AuthenticationPrincipal User user, String applid)
            throws ServiceException {
        return serviceProvider.getAnlagenTableauService().getAnlTabFeldUpdateModes(user, applid);
    }

    /**
     * saves an anlTab
     *
     * @param anlTab
     * @return
     */
    @PostMapping("/saveAnlTab")
    public AnlTab saveAnlTab(@AuthenticationPrincipal User user, @RequestBody AnlTab anlTab)
            throws ServiceException {
        // The AnlTab is read from the JSON request body, and the object returned by the service is
        // sent back to the client.
        return serviceProvider.getAnlagenTableauService().saveAnlTab(user, anlTab);
    }

    /**
     * löscht ein AnlTab
     *
     * @param atid
     * @return
     */
    @DeleteMapping("/deleteAnlTab")
    public Boolean deleteAnlTab(@AuthenticationPrincipal User user, Long atid) throws ServiceException {
        // Deletion takes only an id, and the AnlTab is loaded first so the service receives the
        // full object. Whatever the lookup returns, including null, is passed on as is.
        var anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, atid);
        return serviceProvider.getAnlagenTableauService().deleteAnlTab(user, anlTab);
    }

    /**
     * saves an anlTabFeldDef
     *
     * @param anlTabFeldDef
     * @return
     */
    @PostMapping("/saveAnlTabFeldDef")
    public AnlTabFeldDef saveAnlTabFeldDef(@AuthenticationPrincipal User user, @RequestBody AnlTabFeldDef anlTabFeldDef)
            throws ServiceException {
        // As with saveAnlTab, the definition is read from the JSON body and the service result is
        // returned.
        return serviceProvider.getAnlagenTableauService().saveAnlTabFeldDef(user, anlTabFeldDef);
    }

    /**
     * löscht einen AnlTabFeldDef
     *
     * @param atfdid
     * @return
     */
    @DeleteMapping("/deleteAnlTabFeldDef")
    public Boolean deleteAnlTabFeldDef(@AuthenticationPrincipal User user, Long atfdid) throws ServiceException {
        // Follows the same load-then-delete order as deleteAnlTab, keyed by the field-definition
        // id.
        var anlTabFeldDef = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefById(user, atfdid);
        return serviceProvider.getAnlagenTableauService().deleteAnlTabFeldDef(user, anlTabFeldDef);
    }
}
