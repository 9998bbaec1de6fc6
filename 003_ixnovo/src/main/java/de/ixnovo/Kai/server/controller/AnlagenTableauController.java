/*
 * Serves REST endpoints for maintaining tableaus (AnlTab) and their field definitions
 * (AnlTabFeldDef), each delegating to the tableau service for the authenticated user. Most reads
 * resolve the Buchungskreis from bid first. The delete endpoints reload the entity by id before
 * deleting it. The two create…Instance endpoints give the client blank templates with their fields
 * preset.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlTabFormat;
import de.ixnovo.Kai.pojo.Buchungskreis;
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

@RestController
@RequestMapping(value = "${api.base.path}/anlagentableaus")
public class AnlagenTableauController extends AbstractKaiControllerImpl {

  @Autowired private ServiceProvider serviceProvider;

  @GetMapping("/getAllAnlTabs")
  public List<AnlTab> getAllAnlTabs(@AuthenticationPrincipal User user, Long bid)
      throws ServiceException {
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    return serviceProvider.getAnlagenTableauService().getAllAnlTabs(user, buckr, true);
  }

  @GetMapping("/getAnlTabFeldDefs")
  public List<AnlTabFeldDef> getAnlTabFeldDefs(
      @AuthenticationPrincipal User user,
      Long bid,
      @RequestParam(required = false) Long atid,
      @RequestParam(required = false) String applid,
      @RequestParam(required = false) ApplMode applmode,
      @RequestParam(required = false) String searchString,
      @RequestParam(required = false) Boolean withXZ)
      throws ServiceException {

    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);

    // A missing atid, or one that finds no AnlTab, both lead to the AnlTab built below. Field
    // definitions can therefore be requested for a Buchungskreis, applid and applmode without any
    // stored tableau.
    AnlTab anlTab =
        atid != null
            ? serviceProvider.getAnlagenTableauService().getAnlTabById(user, atid)
            : null;
    // This AnlTab takes mandant and buckr from the resolved Buchungskreis and applid and applmode
    // from the request. It is only passed to the service, never saved here.
    if (anlTab == null) {
      anlTab = new AnlTab();
      anlTab.setMandant(buckr.getMandant());
      anlTab.setBuckr(buckr.getBuckr());
      anlTab.setApplid(applid);
      anlTab.setApplmode(applmode);
    }

    // withXZ defaults to true: omitted or true gives true, and only an explicit false gives false.
    return serviceProvider
        .getAnlagenTableauService()
        .getAnlTabFeldDefs(user, buckr, anlTab, searchString, withXZ == null || withXZ);
  }

  @GetMapping("/getAnlTabFormatList")
  public List<AnlTabFormat> getAnlTabFormatList(
      @AuthenticationPrincipal User user,
      Long bid,
      @RequestParam(required = false) Long atid,
      @RequestParam(required = false) String applid,
      @RequestParam(required = false) ApplMode applmode)
      throws ServiceException {

    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);

    // Unlike getAnlTabFeldDefs, no fallback AnlTab is built here. A missing or unknown atid passes
    // null, and applid and applmode go to the service as separate arguments.
    AnlTab anlTab =
        atid != null
            ? serviceProvider.getAnlagenTableauService().getAnlTabById(user, atid)
            : null;

    return serviceProvider
        .getAnlagenTableauService()
        .getAnlTabFormatList(user, buckr, anlTab, applid, applmode);
  }

  @GetMapping("/getApplModes")
  public List<String> getApplModes(@AuthenticationPrincipal User user, String applid)
      throws ServiceException {
    return serviceProvider.getAnlagenTableauService().getApplModes(user, applid);
  }

  @GetMapping("/getAnlTabFeldUpdateModes")
  public List<String> getAnlTabFeldUpdateModes(
      @AuthenticationPrincipal User user, String applid) throws ServiceException {
    return serviceProvider.getAnlagenTableauService().getAnlTabFeldUpdateModes(user, applid);
  }

  @PostMapping("/saveAnlTab")
  public AnlTab saveAnlTab(@AuthenticationPrincipal User user, @RequestBody AnlTab anlTab)
      throws ServiceException {
    return serviceProvider.getAnlagenTableauService().saveAnlTab(user, anlTab);
  }

  @DeleteMapping("/deleteAnlTab")
  public Boolean deleteAnlTab(@AuthenticationPrincipal User user, Long atid)
      throws ServiceException {
    // The delete acts on the entity loaded by atid, not on data sent by the client. How an unknown
    // id is handled is left to the service.
    AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, atid);
    return serviceProvider.getAnlagenTableauService().deleteAnlTab(user, anlTab);
  }

  @PostMapping("/saveAnlTabFeldDef")
  public AnlTabFeldDef saveAnlTabFeldDef(
      @AuthenticationPrincipal User user, @RequestBody AnlTabFeldDef anlTabFeldDef)
      throws ServiceException {
    return serviceProvider.getAnlagenTableauService().saveAnlTabFeldDef(user, anlTabFeldDef);
  }

  @DeleteMapping("/deleteAnlTabFeldDef")
  public Boolean deleteAnlTabFeldDef(@AuthenticationPrincipal User user, Long atfdid) throws ServiceException {
    // As with tableaus, the field definition to delete is loaded by atfdid first, and that loaded
    // object is passed on.
    AnlTabFeldDef anlTabFeldDef =
        serviceProvider.getAnlagenTableauService().getAnlTabFeldDefById(user, atfdid);
    return serviceProvider.getAnlagenTableauService().deleteAnlTabFeldDef(user, anlTabFeldDef);
  }

  @RequestMapping("/createAnlTabInstance")
  public AnlTab createAnlTabInstance() {
    AnlTab result = new AnlTab();

    result.setId(0L);
    result.setMandant("");
    result.setBuckr("");
    result.setTabname("");
    result.setBezeichnung("");
    result.setApplid("");
    result.setApplmode(null);
    result.setVersion(0);

    return result;
  }

  /**
   * Field-definition template built the same way: len and scale are 0, the four formatting flags
   * are true, and every text field is an empty string.
   */
  @RequestMapping("/createAnlTabFeldDefInstance")
  public AnlTabFeldDef createAnlTabFeldDefInstance() {
    AnlTabFeldDef result = new AnlTabFeldDef();

    result.setId(0L);
    result.setMandant("");
    result.setBuckr("");
    result.setTabname("");
    result.setFieldname("");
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
    result.setModus("");
    result.setKategorie("");
    result.setFormel("");
    result.setWerte("");
    result.setSource("");
    result.setUpdatemode("");
    result.setBemerkung("");

    return result;
  }
}
