/*
 * Exposes the Anlagen endpoints under the configured API base path as a Spring REST controller
 * that holds no logic of its own. Every handler first resolves the Buchungskreis for the
 * authenticated user and the bid request parameter through the Mandanten service. It then hands
 * that Buchungskreis and the user to the matching Anlagen service call and returns the result
 * unchanged. Search criteria, primary keys and new Anlage data arrive as single string parameters,
 * which are run through B2Utils.decompress and parsed by Jackson into an ordered map before
 * delegation. The only state is the two injected beans.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handler parameters without annotations, such as bid, are bound from request parameters of the
 * same name, while the user comes from the Spring Security principal.
 */
@RestController
@RequestMapping("${api.base.path}/anlagen")
public class AnlagenController {
    /**
     * Every handler goes through this provider to reach the Mandanten and Anlagen services.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Used only to parse the decompressed request strings. readValue with the raw LinkedHashMap
     * class keeps the JSON key order and yields plain maps, lists, strings and numbers as values.
     */
    @Autowired
    private ObjectMapper objectMapper;


    /**
     * liefert die Metadaten zum Anlagenbereich
     *
     * @param bid
     * @return
     */
    @GetMapping("/getAnlBuMetaData")
    public AnlbuMetaData getAnlBuMetaData(@AuthenticationPrincipal User user, Long bid)
            throws ServiceException {
        // Any ServiceException from this lookup propagates unchanged, so the metadata call runs
        // only once the Buchungskreis has been resolved.
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getAnlagenService().getAnlBuMetaData(user, buckr);
    }

    /**
     * Liefert eine Liste von Anlagen als Map
     *
     * @param bid
     * @param suchkriterium
     * @param order
     * @param limit
     * @return
     * @throws ServiceException
     * @throws JsonProcessingException
     * @throws JsonMappingException
     */
    @GetMapping("/getAnlagen")
    public List<Map<String, Object>> getAnlagen(@AuthenticationPrincipal User user, Long bid,
                                                String suchkriterium, String[] order, String token,
                                                Integer limit) throws ServiceException, JsonMappingException, JsonProcessingException {
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // The criteria string must decompress to a JSON object. Malformed JSON raises
        // JsonProcessingException, which the handler declares and passes on before any query is
        // made.
        LinkedHashMap<String, Object> skMap = objectMapper.readValue(B2Utils.decompress(suchkriterium), LinkedHashMap.class);
        // order must be sent, because an absent parameter leaves the array null and Arrays.asList
        // then throws. Otherwise the list is a fixed-size view of the array, so order=a&order=b
        // gives [a, b].
        return serviceProvider.getAnlagenService().getAnlagen(user, buckr, skMap, Arrays.asList(order), token, limit);
    }

    /**
     * Liefert die Daten einer Anlage
     *
     * @param user
     * @param bid
     * @param pkey
     * @return
     */
    @GetMapping("/getAnlage")
    public Map<String, Object> getAnlage(@AuthenticationPrincipal User user, Long bid, String pkey)
            throws ServiceException, JsonMappingException, JsonProcessingException {
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // The primary key arrives in the same compressed JSON form as the search criteria, and the
        // ordered map keeps its fields in the order they were sent.
        LinkedHashMap<String, Object> pkMap = objectMapper.readValue(B2Utils.decompress(pkey), LinkedHashMap.class);
        return serviceProvider.getAnlagenService().getAnlage(user, buckr, pkMap);
    }

    /**
     * liefert die Anzahl zutreffender Anlagen
     *
     * @param bid
     * @param suchkriterium
     * @return
     * @throws ServiceException
     * @throws JsonProcessingException
     * @throws JsonMappingException
     */
    @GetMapping("/getAnlagenCount")
    public Integer getAnlagenCount(@AuthenticationPrincipal User user, Long bid,
                                   String suchkriterium) throws ServiceException, JsonMappingException, JsonProcessingException {
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // Parsed exactly as in getAnlagen, so the same encoded criteria string can be sent to both
        // calls to get the matching rows and their count.
        LinkedHashMap<String, Object> skMap = objectMapper.readValue(B2Utils.decompress(suchkriterium), LinkedHashMap.class);
        return serviceProvider.getAnlagenService().getAnlagenCount(user, buckr, skMap);
    }

    /**
     * liefert statistische Daten zum Buchungskreis
     *
     * @param bid
     * @param pkey
     * @return
     */
    @GetMapping("/getStatistik")
    public Map<String, Object> getStatistik(@AuthenticationPrincipal User user, Long bid,
                                            String pkey) throws ServiceException, JsonMappingException, JsonProcessingException {
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // Decoded the same way as in getAnlage, and the resulting key map is passed unchanged to
        // the statistics call.
        LinkedHashMap<String, Object> pkMap = objectMapper.readValue(B2Utils.decompress(pkey), LinkedHashMap.class);
        return serviceProvider.getAnlagenService().getStatistik(user, buckr, pkMap);
    }


    /**
     * liefert bestimmte Felder aus dem Infobereich einer Anlage
     *
     * @param bid
     * @param params
     * @return
     * @throws ServiceException
     */
    @GetMapping("/getAnlbu")
    public Map<String, String> getAnlbu(@AuthenticationPrincipal User user, Long bid, String[] params)
            throws ServiceException {
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // Unlike the other read handlers, this one passes the requested field names as a plain
        // string array, with no decompression or JSON parsing.
        return serviceProvider.getAnlagenService().getAnlbu(user, buckr, params);
    }


    /**
     * Anlage anlegen
     *
     * @param bid
     * @param anlage
     * @return
     */
    @PostMapping("/createAnlage")
    public String createAnlage(@AuthenticationPrincipal User user, Long bid, String anlage)
            throws ServiceException, JsonMappingException, JsonProcessingException {
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // The new Anlage is sent as one compressed JSON string parameter on a POST rather than as
        // a request body. The String the service returns goes straight back to the client.
        LinkedHashMap<String, Object> anlMap = objectMapper.readValue(B2Utils.decompress(anlage), LinkedHashMap.class);
        return serviceProvider.getAnlagenService().createAnlage(user, buckr, anlMap);
    }


    /**
     * leert die Spiegel-DB des Buchungskreises
     *
     * @param user
     * @param bid
     * @throws ServiceException
     */
    @DeleteMapping("/clearSpiegelDB")
    public void clearSpiegelDB(@AuthenticationPrincipal User user, Long bid)
            throws ServiceException {
        var buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // The handler returns nothing, so a successful call answers with an empty response and a
        // failure shows only as the thrown ServiceException.
        serviceProvider.getAnlagenService().clearSpiegelDB(user, buckr);
    }
}
