/*
 * Exposes REST endpoints under the etiketten path for label types, label layouts and label
 * positions. Each data endpoint takes the authenticated User and delegates to the EtikettenService
 * obtained from ServiceProvider. The list endpoints can narrow results by a Buchungskreis, which
 * is resolved from the bid parameter through MandantenService. Layout saving accepts string
 * multipart parts that are decompressed and parsed with the injected ObjectMapper. Delete
 * endpoints first load the entity by id and then hand it to the service, while the create…Instance
 * endpoints build default-filled objects without touching any service.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;

import java.util.Arrays;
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
@RequestMapping(value = "${api.base.path}/etiketten")
public class EtikettenController extends AbstractKaiControllerImpl {
    /**
     * Gives access to the services; every endpoint except the create…Instance ones reaches
     * EtikettenService through it, and the list endpoints also reach MandantenService.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Used only by saveEtikettenLayout, to turn the decompressed part strings into EtikettenLayout
     * and EtikettenPosition objects.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * bid and mode are bound from plain request parameters; when bid is absent the service
     * receives a null Buchungskreis, so getBuchungskreisById is only called with an actual id.
     */
    @GetMapping(value = "/getAllEtikettenTypen")
    public List<EtikettenTyp> getAllEtikettenTypen(
            @AuthenticationPrincipal User user,
            Long bid,
            BarcodeMode mode) throws ServiceException {
        Buchungskreis buckr = bid == null ? null : serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getEtikettenService().getAllEtikettenTypen(user, buckr, true, mode);
    }

    /**
     * Same bid handling as getAllEtikettenTypen, with mode forwarded to the layout query.
     */
    @GetMapping(value = "/getAllEtikettenLayouts")
    public List<EtikettenLayout> getAllEtikettenLayouts(
            @AuthenticationPrincipal User user,
            Long bid,
            BarcodeMode mode) throws ServiceException {
        Buchungskreis buckr = bid == null ? null : serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getEtikettenService().getAllEtikettenLayouts(user, buckr, true, mode);
    }

    /**
     * Same bid handling as the other list endpoints, but without a BarcodeMode argument.
     */
    @GetMapping(value = "/getAllEtikettenPositionen")
    public List<EtikettenPosition> getAllEtikettenPositionen(
            @AuthenticationPrincipal User user,
            Long bid) throws ServiceException {
        Buchungskreis buckr = bid == null ? null : serviceProvider.getMandantenService().getBuchungskreisById(user, bid);

        return serviceProvider.getEtikettenService().getAllEtikettenPositionen(user, buckr, true);
    }

    /**
     * The JSON body is bound directly to EtikettenTyp, and the object the service returns becomes
     * the response.
     */
    @PostMapping(value = "/saveEtikettenTyp")
    public EtikettenTyp saveEtikettenTyp(
            @AuthenticationPrincipal User user,
            @RequestBody EtikettenTyp etityp) throws ServiceException {
        return serviceProvider.getEtikettenService().saveEtikettenTyp(user, etityp);
    }

    /**
     * Expects a multipart request whose parts are strings rather than JSON bodies; each part is
     * run through B2Utils.decompress before Jackson parses it, so clients must send both parts in
     * that encoded form.
     */
    @PostMapping(value = "/saveEtikettenLayout")
    public EtikettenLayout saveEtikettenLayout(
            @AuthenticationPrincipal User user,
            @RequestPart(value = "etiLay") String c_etiLay,
            @RequestPart(value = "etiPosList", required = false) String c_etiPostList
    ) throws ServiceException, JsonProcessingException {
        EtikettenLayout etiLay = objectMapper.readValue(B2Utils.decompress(c_etiLay), EtikettenLayout.class);
        // The position part is optional: when it is missing the service gets null, not an empty
        // list. When it is present, Arrays.asList wraps the parsed array in a fixed-size list
        // backed by that array.
        List<EtikettenPosition> etiPosList = c_etiPostList != null ? Arrays.asList(objectMapper.readValue(B2Utils.decompress(c_etiPostList), EtikettenPosition[].class)) : null;

        return serviceProvider.getEtikettenService().saveEtikettenLayout(user, etiLay, etiPosList);
    }

    /**
     * Loads the entity first because the service's delete takes the object rather than the id;
     * includeChildren is forwarded unchanged and is null when the parameter is not sent.
     */
    @DeleteMapping(value = "/deleteEtikettenTyp")
    public void deleteEtikettenTyp(
            @AuthenticationPrincipal User user,
            Long etid,
            Boolean includeChildren) throws ServiceException {
        EtikettenTyp etiTyp = serviceProvider.getEtikettenService().getEtikettenTypById(user, etid);

        serviceProvider.getEtikettenService().deleteEtikettenTyp(user, etiTyp, includeChildren);
    }

    /**
     * Same lookup-then-delete order as deleteEtikettenTyp.
     */
    @DeleteMapping(value = "/deleteEtikettenLayout")
    public void deleteEtikettenLayout(
            @AuthenticationPrincipal User user,
            Long elid) throws ServiceException {
        EtikettenLayout etiLay = serviceProvider.getEtikettenService().getEtikettenLayoutById(user, elid);

        serviceProvider.getEtikettenService().deleteEtikettenLayout(user, etiLay);
    }

    /**
     * Mapped without an HTTP method restriction and without a user; returns a blank EtikettenTyp
     * with id 0, empty strings, zero paper sizes, margins and grid counts, and veraenderbar false,
     * ready for the client to fill in and pass to saveEtikettenTyp.
     */
    @RequestMapping(value = "/createEtikettenTypInstance")
    public EtikettenTyp createEtikettenTypInstance() {
        EtikettenTyp result = new EtikettenTyp();

        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setEtityp("");
        result.setBezeichnung("");
        result.setPapierbreite(0);
        result.setPapierhoehe(0);
        result.setPapierausrichtung("");
        result.setPapierrandoben(0);
        result.setPapierrandunten(0);
        result.setPapierrandlinks(0);
        result.setPapierrandrechts(0);
        result.setAnzahlspalten(0);
        result.setAnzahlzeilen(0);
        result.setVeraenderbar(false);

        return result;
    }

    /**
     * Blank EtikettenLayout in the same style: id 0, empty strings, and every boolean, including
     * veraenderbar, set to false.
     */
    @RequestMapping(value = "/createEtikettenLayoutInstance")
    public EtikettenLayout createEtikettenLayoutInstance() {
        EtikettenLayout result = new EtikettenLayout();

        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setEtityp("");
        result.setEtilay("");
        result.setBezeichnung("");
        result.setInvetikett(false);
        result.setAnlagenetikett(false);
        result.setRaumetikett(false);
        result.setVeraenderbar(false);
        result.setOrdner("");
        result.setDateiname("");
        result.setDateiendung("");

        return result;
    }

    /**
     * Blank EtikettenPosition: coordinates, width, the numeric ausrichtung code and font size
     * start at 0, and all three style flags start false.
     */
    @RequestMapping(value = "/createEtikettenPositionInstance")
    public EtikettenPosition createEtikettenPositionInstance() {
        EtikettenPosition result = new EtikettenPosition();

        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setEtityp("");
        result.setEtilay("");
        result.setXpos(0);
        result.setYpos(0);
        result.setBreite(0);
        result.setAusrichtung(0);
        result.setSchrift("");
        result.setGroesse(0);
        result.setFett(false);
        result.setKursiv(false);
        result.setUnterstrichen(false);
        result.setFormel("");

        return result;
    }

}
