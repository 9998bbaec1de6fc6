/*
 * Exposes REST endpoints under the freifelder path to list, save and delete FreifeldDef records,
 * plus a template endpoint. Each data endpoint passes the authenticated User to FreifeldDefService
 * obtained from ServiceProvider. Listing first resolves a Buchungskreis from bid through
 * MandantenService, and deletion loads the definition by id before handing the object to the
 * service. The template endpoint builds a default FreifeldDef without any service call.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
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
@RequestMapping(value = "${api.base.path}/freifelder")
public class FreifeldController extends AbstractKaiControllerImpl {
    /**
     * Only route to MandantenService and FreifeldDefService; every endpoint except
     * createFreifeldDefInstance goes through it.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * bid is always passed to getBuchungskreisById, and the resolved Buchungskreis then scopes the
     * definition query.
     */
    @GetMapping(value = "/getAllFreifeldDefs")
    public List<FreifeldDef> getAllFreifeldDefs(
            @AuthenticationPrincipal User user,
            Long mid,
            Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);

        return serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true);
    }

    @PostMapping(value = "/saveFreifeldDef")
    public FreifeldDef saveFreifeldDef(
            @AuthenticationPrincipal User user,
            @RequestBody FreifeldDef freifeldDef) throws ServiceException {
        // The JSON body is bound to FreifeldDef and forwarded along with the literal true; the
        // object the service returns is the response.
        return serviceProvider.getFreifeldDefService().saveFreifeldDef(user, freifeldDef, true);
    }

    /**
     * Lookup happens before deletion because deleteFreifeldDef takes the entity; withChildren is
     * forwarded as given and is null when the parameter is not sent.
     */
    @DeleteMapping(value = "/deleteFreifeldDef")
    public void deleteFreifeldDef(
            @AuthenticationPrincipal User user,
            Long ffdid,
            Boolean withChildren) throws ServiceException {
        FreifeldDef freifeldDef = serviceProvider.getFreifeldDefService().getFreifeldDefById(user, ffdid);

        serviceProvider.getFreifeldDefService().deleteFreifeldDef(user, freifeldDef, true, withChildren);
    }

    /**
     * Unlike the label templates, this one starts the four number-format flags and laptopsyncfeld
     * as true, while pflichtfeld and laptoppflichtfeld are integers set to 0 and every text field
     * is empty.
     */
    @RequestMapping(value = "/createFreifeldDefInstance")
    public FreifeldDef createFreifeldDefInstance() {
        FreifeldDef result = new FreifeldDef();

        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setHaupttyp("");
        result.setUntertyp("");
        result.setName("");
        result.setBezeichnung("");
        result.setDatatyp("");
        result.setLen(0);
        result.setScale(0);
        result.setWiththousandseparator(true);
        result.setWithleadingzeroes(true);
        result.setBlankwhenzeroes(true);
        result.setWithsign(true);
        result.setKeyformat("");
        result.setFillchar("");
        result.setAlignment("");
        result.setDateformat("");
        result.setNumtyp("");
        result.setRubrik("");
        result.setPos(0);
        result.setPflichtfeld(0);
        result.setLaptoppflichtfeld(0);
        result.setLaptopsyncfeld(true);
        result.setSuchfeldnr(0);
        result.setKategorie("");
        result.setFormel("");
        result.setWerte("");
        result.setAufteilung("");
        result.setMusterflag("");
        result.setFremdschluessel("");

        return result;
    }

}
