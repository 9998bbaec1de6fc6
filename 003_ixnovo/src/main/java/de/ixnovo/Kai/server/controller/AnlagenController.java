/*
 * Serves REST endpoints for reading, counting and creating Anlagen within one Buchungskreis. Each
 * handler first resolves the Buchungskreis from bid for the authenticated user through the
 * Mandanten service. Where the client sends structured data, the handler decompresses the string
 * with B2Utils and parses the JSON into a map with Jackson. It then delegates to the Anlagen
 * service, and returns that service's maps and lists unchanged.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "${api.base.path}/anlagen")
public class AnlagenController {

  @Autowired private ServiceProvider serviceProvider;

  @Autowired private ObjectMapper objectMapper;

  /**
   * suchkriterium arrives as compressed JSON, order as the list of sort entries. token and limit
   * are passed to the service untouched.
   */
  @GetMapping("/getAnlagen")
  public List<Map<String, Object>> getAnlagen(
      @AuthenticationPrincipal User user,
      Long bid,
      String suchkriterium,
      String[] order,
      String token,
      Integer limit)
      throws ServiceException, JsonMappingException, JsonProcessingException {
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    // Parsing into a LinkedHashMap keeps the key order of the incoming JSON, so the service sees
    // the criteria in the order the client wrote them.
    LinkedHashMap<String, Object> skMap =
        objectMapper.readValue(B2Utils.decompress(suchkriterium), LinkedHashMap.class);
    // Arrays.asList wraps the order array as a fixed-size list view. The request must therefore
    // carry order, or the call fails before reaching the service.
    return serviceProvider.getAnlagenService().getAnlagen(user, buckr, skMap, Arrays.asList(order),
        token, limit);
  }

  @GetMapping("/getAnlage")
  public Map<String, Object> getAnlage(@AuthenticationPrincipal User user, Long bid, String pkey)
      throws ServiceException, JsonMappingException, JsonProcessingException {
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    // pkey carries the record's key fields as compressed JSON, in the same form as suchkriterium.
    LinkedHashMap<String, Object> pkMap =
        objectMapper.readValue(B2Utils.decompress(pkey), LinkedHashMap.class);
    return serviceProvider.getAnlagenService().getAnlage(user, buckr, pkMap);

  }

  @GetMapping("/getAnlagenCount")
  public Integer getAnlagenCount(@AuthenticationPrincipal User user, Long bid, String suchkriterium)
      throws ServiceException, JsonMappingException, JsonProcessingException {
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    // Here the criteria are parsed into a plain HashMap, so their key order is not kept, unlike in
    // getAnlagen.
    HashMap<String, Object> skMap =
        objectMapper.readValue(B2Utils.decompress(suchkriterium), HashMap.class);
    return serviceProvider.getAnlagenService().getAnlagenCount(user, buckr, skMap);
  }

  @GetMapping("/getAnlbu")
  public Map<String, String> getAnlbu(@AuthenticationPrincipal User user, Long bid, String[] params)
      throws ServiceException {
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    // params is handed over as received, with no decompression or JSON parsing.
    return serviceProvider.getAnlagenService().getAnlbu(user, buckr, params);
  }

  /**
   * Mapped to /createAnlage: the new record arrives as compressed JSON in the anlage parameter,
   * and the service's String result is returned as is.
   */
  @PostMapping("/createAnlage")
  public String saveAnlage(@AuthenticationPrincipal User user, Long bid, String anlage)
      throws ServiceException, JsonMappingException, JsonProcessingException {
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    LinkedHashMap<String, Object> anlMap =
        objectMapper.readValue(B2Utils.decompress(anlage), LinkedHashMap.class);
    return serviceProvider.getAnlagenService().createAnlage(user, buckr, anlMap);
  }
}
