/*
 * A Spring REST controller serves the inventory endpoints under the configured base path plus
 * /inventare. Each handler takes the authenticated User, turns the ids it receives into domain
 * objects through the ServiceProvider's mandanten, typ, rubrik and inventar services, and returns
 * the inventar service's result mostly unchanged. Paged lists take a tokenid and a limit, and the
 * row behind the tokenid is loaded first and passed on as the point to resume from. Multipart
 * endpoints receive compressed JSON text, which is expanded with B2Utils.decompress and parsed by
 * the injected ObjectMapper. The create*Instance endpoints return blank templates filled with
 * default values.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.Listart;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.SammelAenderung;
import de.ixnovo.Kai.pojo.Stapel;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.Kai.pojo.Suchart;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.Status;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The two injected fields are the only state, and no handler changes them, so one instance serves
 * all requests.
 */
@RestController
@RequestMapping({"${api.base.path}/inventare"})
public class InventarController extends AbstractKaiControllerImpl {
    // Every handler reaches the services through this provider rather than holding a service
    // reference of its own.
    @Autowired
    private ServiceProvider serviceProvider;

    // Parses the decompressed JSON request parts, so those parts follow the ObjectMapper bean's
    // configuration rather than a separately built mapper.
    @Autowired
    private ObjectMapper objectMapper;

    // The criteria, order, tokenid and limit are bound from query parameters. The order parameter
    // must be present, since Arrays.asList rejects a null array.
    @GetMapping("/getInventare")
    public List<Inventar> getInventare(
            @AuthenticationPrincipal User user,
            Suchkriterium suchkriterium, String[] order, Long tokenid, Integer limit)
            throws ServiceException {

        // holen wir uns den vollständigen Buchungskreis
        suchkriterium.setUserid(user.getUserid());
        // The userid and any bound sqlWhere value are overwritten before the criteria reach the
        // service, so the criteria always carry the caller's id and never a client-supplied
        // sqlWhere.
        suchkriterium.setSqlWhere(null);
        // The mandant and buckr strings in the criteria are resolved into the full Buchungskreis
        // that the service queries against.
        Buchungskreis buckr = serviceProvider.getMandantenService().
                getBuchungskreis(user, suchkriterium.getMandant(), suchkriterium.getBuckr());

        // A null or non-positive tokenid means the first page. For example, tokenid=0 gives a null
        // token, while tokenid=42 loads inventory 42 as the resume point.
        Inventar token =
                (tokenid != null && tokenid > 0) ?
                        serviceProvider.getInventarService().getInventarById(user, tokenid) :
                        null;

        List<Inventar> result =
                serviceProvider.getInventarService().getInventare(
                        user, buckr, suchkriterium, Arrays.asList(order), token, limit);
        return result;
    }

    // Prepares the criteria exactly as getInventare does, so the count matches the list returned
    // for the same criteria.
    @GetMapping("/getInventarCount")
    public Integer getInventarCount(
            @AuthenticationPrincipal User user,
            Suchkriterium suchkriterium)
            throws ServiceException {

        // holen wir uns den vollständigen Buchungskreis
        suchkriterium.setUserid(user.getUserid());
        suchkriterium.setSqlWhere(null);
        Buchungskreis buckr = serviceProvider.getMandantenService().
                getBuchungskreis(user, suchkriterium.getMandant(), suchkriterium.getBuckr());

        return serviceProvider.getInventarService().getInventarCount(user, buckr, suchkriterium);
    }

    // Returns the stored photo bytes as the response body, which is declared as PNG or JPEG.
    @GetMapping(value = "/getInventarFoto",
            produces = {MediaType.IMAGE_PNG_VALUE, MediaType.IMAGE_JPEG_VALUE})
    public ByteArrayResource getInventarFoto(
            @AuthenticationPrincipal User user,
            Long id
    ) throws ServiceException {
        Inventar inventar = serviceProvider.getInventarService().getInventarById(user, id);
        // Returns null when either the inventory or its photo cannot be found.
        if(inventar != null) {
            InventarFoto inventarFoto = serviceProvider.getInventarService().getFoto(user, inventar);
            if(inventarFoto != null) {
                return new ByteArrayResource(inventarFoto.getDaten());
            }
        }
        return null;
    }

    // The bid resolves the Buchungskreis. The optional htid and utid narrow the list by type names
    // rather than by ids.
    @GetMapping("/getInventarNumBezList")
    public List<String[]> getInventarNumBezList(
            @AuthenticationPrincipal User user,
            Long bid,
            Long htid,
            Long utid
    ) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);

        // When no type is chosen, empty strings are passed to the service in place of names.
        String htstring = "";
        String utstring = "";

        // The untertyp is looked up only inside the haupttyp branch, so a utid without a valid
        // htid is ignored. For example, htid=0 and utid=5 leave both strings empty.
        if(htid != null && htid > 0) {
            HauptTyp haupttyp = serviceProvider.getTypService().getHaupttypById(user, htid);
            htstring = haupttyp.getHaupttyp();
            if(utid != null && utid > 0) {
                UnterTyp untertyp = serviceProvider.getTypService().getUntertypById(user, utid);
                utstring = untertyp.getUntertyp();
            }
        }

        // Each map entry becomes a two-element array of key and value, in the map's iteration
        // order. Stream.toList returns an unmodifiable list.
        return
                serviceProvider.getInventarService().getInventarNumBezList(user, buckr, htstring, utstring)
                        .entrySet()
                        .stream()
                        .map(e -> new String[] {e.getKey(), e.getValue() })
                        .toList();
    }

    // Calls the same service method as saveInventar, but with no movements, no photo and true as
    // the last argument. Because it returns void, the client sees only success or the thrown
    // ServiceException.
    @PostMapping("/checkInventar")
    public void checkInventar(
            @AuthenticationPrincipal User user,
            @RequestBody Inventar inventar)
            throws ServiceException {
        serviceProvider.getInventarService().saveInventar(user, inventar, null, null, true);
    }

    // The inventar part is required. The beweg part, a list of movement column values, and the
    // photo are optional, and both JSON parts arrive compressed.
    @PostMapping("/saveInventar")
    public Inventar saveInventar(
            @AuthenticationPrincipal User user,
            @RequestPart("inventar") String c_inventar,
            @RequestPart(value = "beweg", required = false) String c_beweg,
            @RequestPart(value = "foto", required=false) MultipartFile file)
            throws ServiceException, JsonMappingException, JsonProcessingException {
        Inventar inventar = objectMapper.readValue(B2Utils.decompress(c_inventar), Inventar.class);
        List<BewColValue> beweg = null;
        // Without a beweg part, null is passed as the movements list rather than an empty list.
        if(c_beweg != null) {
            beweg = Arrays.asList(objectMapper.readValue(B2Utils.decompress(c_beweg), BewColValue[].class));
        }
        try {
            // Here the last argument is false, unlike checkInventar, and the photo bytes are read
            // only when a file was uploaded.
            return serviceProvider.getInventarService().saveInventar(user, inventar, beweg, file != null ? file.getBytes() : null, false);
        } catch(IOException e) {
            // Reading the upload can throw IOException, which is wrapped so the method declares
            // only ServiceException and the Jackson exceptions.
            throw new ServiceException(e);
        }
    }

    // Ids are resolved one at a time. Ids that find no inventory are skipped silently, and an
    // exception from one deletion stops the loop before the remaining ids.
    @DeleteMapping("/deleteInventare")
    public void deleteInventare(
            @AuthenticationPrincipal User user,
            Long[] invIds)
            throws ServiceException {
        for(Long invId : invIds) {
            Inventar inventar = serviceProvider.getInventarService().getInventarById(user, invId);
            if(inventar != null) {
                serviceProvider.getInventarService().deleteInventar(user, inventar);
            }
        }
    }

    // The rid selects the Rubrik whose movements are listed. The tokenid refers to a BewColValue,
    // not to a Bewegung.
    @GetMapping("/getBewegungen")
    public List<BewColValue> getBewegungen(
            @AuthenticationPrincipal User user,
            Long invid, Long rid, Long tokenid, Integer limit)
            throws ServiceException {

        Inventar inv = serviceProvider.getInventarService().getInventarById(user,invid);
        Rubrik rubrik = serviceProvider.getRubrikService().getRubrikById(user, rid);

        BewColValue token =
                (tokenid != null && tokenid > 0) ?
                        serviceProvider.getInventarService().getBewColValueById(user, tokenid) :
                        null;

        // The resume point is rebuilt as a Bewegung that carries only the key fields copied from
        // the BewColValue: mandant, buckr, nummer, rubrik and lfdnr.
        Bewegung realToken = null;
        if(token != null) {
            realToken = new Bewegung();
            realToken.setMandant(token.getMandant());
            realToken.setBuckr(token.getBuckr());
            realToken.setNummer(token.getNummer());
            realToken.setRubrik(token.getRubrik());
            realToken.setLfdnr(token.getLfdnr());
        }

        List<Bewegung> bewegungList =
                serviceProvider.getInventarService().
                        getBewegungen(user, inv, rubrik, realToken, limit, true);
        // An empty page yields null rather than an empty list. Otherwise, the values spanning the
        // first to the last movement of the page are fetched; with three movements, that is
        // getBewegWerte(first, third).
        return
                bewegungList.size() == 0 ? null :
                        serviceProvider.getInventarService().
                                getBewegWerte(user, bewegungList.get(0), bewegungList.get(bewegungList.size()-1), true);
    }

    // Resolves the same inventory and Rubrik as getBewegungen and returns the service's count for
    // that pair.
    @GetMapping("/getBewegungCount")
    public Integer getBewegungCount(
            @AuthenticationPrincipal User user,
            Long invid, Long rid)
            throws ServiceException {

        Inventar inv = serviceProvider.getInventarService().getInventarById(user,invid);
        Rubrik rubrik = serviceProvider.getRubrikService().getRubrikById(user, rid);

        return
                serviceProvider.getInventarService().getBewegungCount(user, inv, rubrik);
    }

    // The rid must resolve to a Rubrik, because its getRubrik value is read directly. The fiName
    // names the field passed to the service for summing.
    @GetMapping("/getBewegSum")
    public BigDecimal getBewegSum(
            @AuthenticationPrincipal User user,
            Long invid, Long rid, String fiName)
            throws ServiceException {

        Inventar inv = serviceProvider.getInventarService().getInventarById(user,invid);
        Rubrik rubrik = serviceProvider.getRubrikService().getRubrikById(user, rid);

        return serviceProvider.getInventarService().getBewegSum(user, inv, rubrik.getRubrik(), fiName);
    }

    // Calls the service's getBewegCount, with the same inputs and the same Rubrik precondition as
    // getBewegSum.
    @GetMapping("/getBewegAnzahl")
    public Integer getBewegAnzahl(
            @AuthenticationPrincipal User user,
            Long invid, Long rid, String fiName)
            throws ServiceException {

        Inventar inv = serviceProvider.getInventarService().getInventarById(user,invid);
        Rubrik rubrik = serviceProvider.getRubrikService().getRubrikById(user, rid);

        return serviceProvider.getInventarService().getBewegCount(user, inv, rubrik.getRubrik(), fiName);
    }

    // Pages the history of an inventory. A null or non-positive tokenid starts from the beginning.
    @GetMapping("/getHistorie")
    public List<Historie> getHistorie(
            @AuthenticationPrincipal User user,
            Long invid, Long tokenid, Integer limit)
            throws ServiceException {

        Inventar inv = serviceProvider.getInventarService().getInventarById(user, invid);

        // The resume point is the Historie row with the given id, loaded before the page is
        // requested.
        Historie token =
                (tokenid!= null && tokenid > 0) ?
                        serviceProvider.getInventarService().getHistorieById(user, tokenid) :
                        null;

        return
                serviceProvider.getInventarService().
                        getHistorie(user, inv, token, limit);
    }

    @GetMapping("/getHistorieCount")
    public Integer getHistorieCount(
            @AuthenticationPrincipal User user,
            Long invid)
            throws ServiceException {

        Inventar inv = serviceProvider.getInventarService().getInventarById(user, invid);

        return
                serviceProvider.getInventarService().
                        getHistorieCount(user, inv);
    }

    // Loads the Historie by hisid and requests its details with a null token and a limit of -1.
    @GetMapping("/getHisdetail")
    public List<Hisdetail> getHisdetail(
            @AuthenticationPrincipal User user,
            Long hisid, Long tokenid, Integer limit)
            throws ServiceException {

        Historie historie = serviceProvider.getInventarService().getHistorieById(user, hisid);

        return
                serviceProvider.getInventarService().
                        getHisdetail(user, historie, null, -1 );
    }


    // The bid resolves the Buchungskreis whose saved search criteria are returned.
    @GetMapping("/getAllSuchkriterien")
    public List<Suchkriterium> getAllSuchkriterien(
            @AuthenticationPrincipal User user,
            Long bid) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        List<Suchkriterium> result =
                serviceProvider.getInventarService().getAllSuchkriterien(user, buckr);
        return result;
    }

    // The criteria arrive as a JSON body, and the service returns the stored object.
    @PostMapping("/saveSuchkriterium")
    public Suchkriterium saveSuchkriterium(
            @AuthenticationPrincipal User user,
            @RequestBody Suchkriterium suchkriterium
            ) throws ServiceException {

        return
                serviceProvider.getInventarService().saveSuchkriterium(user, suchkriterium);
    }

    // Loads the criteria by id first, so the service receives the full object. The boolean result
    // comes from the service.
    @DeleteMapping("/deleteSuchkriterium")
    public boolean deleteSuchkriterium(
            @AuthenticationPrincipal User user,
            Long skid) throws ServiceException {

        Suchkriterium suchkriterium = serviceProvider.getInventarService().getSuchkriteriumById(user, skid);
        return
                serviceProvider.getInventarService().deleteSuchkriterium(user, suchkriterium);
    }

    // The id here is a Buchungskreis id, not a stack id. The stack is returned for that
    // Buchungskreis and the caller.
    @GetMapping("/getStapel")
    public List<Stapel> getStapel(@AuthenticationPrincipal User user, Long id) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, id);
        return
                serviceProvider.getInventarService().getStapel(user, buckr);
    }

    // Same id meaning as getStapel. The whole stack of that Buchungskreis is removed through the
    // service.
    @DeleteMapping("/deleteStapel")
    public boolean deleteStack(@AuthenticationPrincipal User user, Long id) throws ServiceException {

        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, id);
        return
                serviceProvider.getInventarService().deleteStapel(user, buckr);
    }

    // The JSON body is bound to a generic map, so both entries are checked by type before casting.
    // For example, {"id":7,"invnumlist":["A1","A2"]} resolves Buchungskreis 7, while "id":"7"
    // fails the Number check.
    @PostMapping("/addToStapel")
    public Integer addToStapel(@AuthenticationPrincipal User user, @RequestBody Map<String,Object> params) throws ServiceException {
        Object o_id = params.get("id");
        if(!(o_id instanceof Number)) {
            throw new ServiceException("Parameter 'id' vom Typ 'Number' erforderlich.");
        }
        Object o_invnumlist = params.get("invnumlist");
        if(!(o_invnumlist instanceof List)) {
            throw new ServiceException("Parameter 'invnumlist' vom Typ 'List<String>' erforderlich.");
        }
        // Jackson may produce an Integer or a Long for a JSON number, so the value is read as
        // Number and converted with longValue.
        Number id = (Number) o_id;
        List<String> invnumlist = (List<String>)o_invnumlist;
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, id.longValue());
        return
                serviceProvider.getInventarService().addToStapel(user, buckr, invnumlist);
    }

    // Both values come from request parameters. The invnumlist must be present, since
    // Arrays.asList rejects a null array.
    @DeleteMapping("/removeFromStapel")
    public Integer removeFromStapel(
            @AuthenticationPrincipal User user,
            Long id,
            String[] invnumlist) throws ServiceException {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, id);
        return
                serviceProvider.getInventarService().removeFromStapel(user, buckr, Arrays.asList(invnumlist));
    }

    // All three parts arrive as text. The id must parse as a long, or Long.valueOf throws
    // NumberFormatException. The compressed invnumlist is read as an array of Longs.
    @PostMapping("/sammelAenderung")
    public List<Inventar> sammelAenderung(
            @AuthenticationPrincipal User user,
            @RequestPart("id") String id,
            @RequestPart("sammelAenderung") String c_sammelAenderung,
            @RequestPart("invnumlist") String c_invnumlist
            ) throws ServiceException, JsonMappingException, JsonProcessingException {

        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, Long.valueOf(id));
        SammelAenderung sammelAenderung =
                objectMapper.readValue(B2Utils.decompress(c_sammelAenderung), SammelAenderung.class);
        Long[] invnumlist =
                objectMapper.readValue(B2Utils.decompress(c_invnumlist), Long[].class);
        // The change set is applied to every listed inventory in one service call, and the service
        // returns the affected inventories.
        return
                serviceProvider.getInventarService().
                        sammelAenderung(user, buckr, sammelAenderung, Arrays.asList(invnumlist));
    }

    // Creates many inventories from one template. The numbers and foreign keys arrive as two
    // separate compressed string arrays, and one optional photo applies to the whole batch.
    @PostMapping("/sammelNeuanlage")
    public Integer sammelNeuanlage(
            @AuthenticationPrincipal User user,
            @RequestPart("id") String id,
            @RequestPart("inventar") String c_inventar,
            @RequestPart("invNumList") String c_invNumList,
            @RequestPart("fremdSlList") String c_fremdSlList,
            @RequestPart(value = "foto", required=false) MultipartFile file
    ) throws ServiceException, JsonMappingException, JsonProcessingException {

        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, Long.valueOf(id));
        Inventar inventar = objectMapper.readValue(B2Utils.decompress(c_inventar),  Inventar.class);
        String[] invNumArray = objectMapper.readValue(B2Utils.decompress(c_invNumList),  String[].class);
        String[] fremdSlArray = objectMapper.readValue(B2Utils.decompress(c_fremdSlList),  String[].class);

        // The timer starts before the try block and stops in finally, so it is closed on success
        // and on failure. The label must match in both calls.
        B2Protocol.getInstance().startTimer(Level.SEVERE, "sammelNeuanlage");
        try {
            return
                    serviceProvider.getInventarService().
                            sammelNeuanlage(
                                    user, buckr,
                                    Arrays.asList(invNumArray),
                                    Arrays.asList(fremdSlArray),
                                    inventar,
                                    file != null ? file.getBytes() : null);
        } catch(IOException e) {
            throw new ServiceException(e);
        } finally {
            B2Protocol.getInstance().stopTimer(Level.SEVERE, "sammelNeuanlage");
        }
    }

    // Each inventory arrives complete, and photos are matched to inventories by their position in
    // fotoList[].
    @PostMapping("/sammelNeuanlageEinzeln")
    public Integer sammelNeuanlageEinzeln(
            @AuthenticationPrincipal User user,
            @RequestPart("id") String id,
            @RequestPart("invList") String c_invList,
            @RequestPart(value = "fotoList[]", required=false) MultipartFile[] fileList
    ) throws ServiceException, JsonMappingException, JsonProcessingException {

        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, Long.valueOf(id));
        Inventar[] invArray = objectMapper.readValue(B2Utils.decompress(c_invList),  Inventar[].class);

        B2Protocol.getInstance().startTimer(Level.SEVERE, "sammelNeuanlageEinzeln");
        try {
            List<byte[]> fotoList = new ArrayList<>();
            // The photo list always has the same length as the inventory array. For example, three
            // inventories with two files give the third inventory a null photo, and no files at
            // all give three nulls.
            for(int i=0; i < invArray.length; i++) {
                // fehlende Fotos werden als null weitergereicht
                MultipartFile mpf = fileList != null && i < fileList.length ? fileList[i] : null;
                fotoList.add(mpf == null ? null : mpf.getBytes());
            }

            // This overload takes whole inventories and a photo per inventory, instead of a
            // template with lists of numbers and foreign keys.
            return
                    serviceProvider.getInventarService().
                            sammelNeuanlage(
                                    user, buckr,
                                    Arrays.asList(invArray),
                                    fotoList);
        } catch(IOException e) {
            // Wraps an IOException from reading a photo. The finally block still stops the timer.
            throw new ServiceException(e);
        } finally {
            B2Protocol.getInstance().stopTimer(Level.SEVERE, "sammelNeuanlageEinzeln");
        }
    }

    // The mid must parse as a long. The noaanlbu flag is read with Boolean.valueOf, which is true
    // only for "true" in any letter case, so a value like "1" means false.
    @PostMapping("/setAnlbuZuo")
    public String setAnlbuZuo (
            @AuthenticationPrincipal User user,
            @RequestPart("mid") String mid,
            @RequestPart("noaanlbu") String noaanlbu,
            @RequestPart(value = "applid", required=false) String applid,
            @RequestPart(value = "anlage", required=false) String c_anlage,
            @RequestPart(value =  "neu", required=false) String neu,
            @RequestPart("invnumlist") String c_invnumlist
    ) throws ServiceException, JsonMappingException, JsonProcessingException {
        Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, Long.valueOf(mid));
        // The optional anlage part is read as an untyped LinkedHashMap, which keeps the key order
        // from the JSON. Without the part, null is passed.
        LinkedHashMap<String,Object> anlageMap =
                c_anlage != null ? objectMapper.readValue(B2Utils.decompress(c_anlage), LinkedHashMap.class) : null;
        Long[] invnumlist =
                objectMapper.readValue(B2Utils.decompress(c_invnumlist), Long[].class);

        // The inventories are given as ids decoded from the compressed invnumlist. The last two
        // service arguments are always null here.
        return serviceProvider.getInventarService().setAnlbuZuo(
                user, mandant, Boolean.valueOf(noaanlbu), applid, anlageMap, Arrays.asList(invnumlist), null, null);
    }


    // leere Instanz mit Standardwerten
    @RequestMapping("/createSuchkriteriumInstance")
    public Suchkriterium createSuchkriteriumInstance() {

        // The template holds one blank free-field criterion, built by the freifeld template method
        // below.
        List<SuchKriteriumFreifeld> skfList = new ArrayList<>();
        skfList.add(createSuchkriteriumFreifeldInstance());

        Suchkriterium result = new Suchkriterium();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setUserid("");
        result.setName("");
        result.setSuchart(SuchArt.I);
        result.setZuordnung(Zuordnung.O);
        result.setInvnummer("");
        result.setFremdschluessel("");
        result.setInvmuster("");
        result.setIssuchebez(false);
        result.setIssuchebes(false);
        result.setInvbez("");
        result.setHaupttyp("");
        result.setUntertyp("");
        result.setStandort1("");
        result.setStandort2("");
        result.setStandort3("");
        result.setOrgeinheit("");
        result.setBereich("");
        result.setListart(ListArt.BESTAND);
        result.setKennzdatumvon("");
        result.setKennzdatumbis("");
        // Timestamp(0) is the epoch instant, used here as the default for both date bounds.
        result.setDatumvon(new Timestamp(0));
        result.setDatumbis(new Timestamp(0));
        result.setStatus(Status.ALLES);
        // freeitemswerte and bewegungenwerte receive the same list object, so a change to one list
        // on the server side shows up in the other.
        result.setFreeitemswerte(skfList);
        result.setBewegungenwerte(skfList);
        result.setStapel(false);
        result.setNummernList(new ArrayList<>());

        return result;
    }

    // leere Instanz mit Standardwerten
    @RequestMapping("/createSuchkriteriumFreifeldInstance")
    public SuchKriteriumFreifeld createSuchkriteriumFreifeldInstance() {
        // Also called directly by createSuchkriteriumInstance, so both endpoints share one set of
        // defaults.
        SuchKriteriumFreifeld result = new SuchKriteriumFreifeld();
        result.setIndex(0);
        result.setRubrik("");
        result.setKey("");
        result.setCaption("");
        result.setOp1("");
        result.setOp2("");
        result.setV1("");
        result.setV2("");
        result.setCv1("");
        result.setCv2("");
        return result;
    }

    // Returns the Suchart pojo, a separate class from the SuchArt enum used in the criteria
    // template.
    @RequestMapping("/createSuchartInstance")
    public Suchart createSuchartInstance() {
        Suchart result = new Suchart();
        result.setId(0L);
        result.setSuchart("");
        result.setBezeichnung("");
        return result;
    }

    // The name is fully qualified because the Zuordnung enum is imported under the same simple
    // name.
    @RequestMapping("/createZuordnungInstance")
    public de.ixnovo.Kai.pojo.Zuordnung createZuordnungInstance() {
        de.ixnovo.Kai.pojo.Zuordnung result = new de.ixnovo.Kai.pojo.Zuordnung();
        result.setId(0L);
        result.setZuordnung("");
        result.setBezeichnung("");
        return result;
    }

    @RequestMapping("/createListartInstance")
    public Listart createListartInstance() {
        Listart result = new Listart();
        result.setId(0L);
        result.setListart("");
        result.setBezeichnung("");
        return result;
    }

    // The name is fully qualified for the same reason, because the Status enum is imported.
    @RequestMapping("/createStatusInstance")
    public de.ixnovo.Kai.pojo.Status createStatusInstance() {
        de.ixnovo.Kai.pojo.Status result = new de.ixnovo.Kai.pojo.Status();
        result.setId(0L);
        result.setStatus("");
        result.setBezeichnung("");
        return result;
    }

    // Uses the same SuchArt.I and Zuordnung.O defaults as the criteria template.
    @RequestMapping("/createStapelInstance")
    public Stapel createStapelInstance() {
        Stapel result = new Stapel();
        result.setId(0L);
        result.setMandant("");
        result.setBuckr("");
        result.setUserid("");
        result.setSuchart(SuchArt.I);
        result.setNummer("");
        result.setZuordnung(Zuordnung.O);
        return result;
    }
}
