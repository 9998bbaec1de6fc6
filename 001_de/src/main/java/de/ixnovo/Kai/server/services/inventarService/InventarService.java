/*
 * Declares the operations on Inventar records and the data attached to them: lookup by id, number
 * or fs; paged search and counts; photos; saving, reorganising, validating and deleting; Muster
 * records; Freifeld lists; Bewegung values and their sums and counts; Historie and Hisdetail;
 * saved Suchkriterium filters; Stapel lists; and bulk changes and bulk creation. Every method
 * declares ServiceException. Every method except getInventarDiff takes the acting User first.
 * InventarIterator drives getInventarById's sibling getInventare page by page, so that method's
 * continuation parameter must stay compatible with how the iterator calls it.
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.SammelAenderung;
import de.ixnovo.Kai.pojo.Stapel;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface InventarService {
    Inventar getInventarById(User user, Long id) throws ServiceException;
    /**
     * This overload names no mandant; the next one adds the mandant as a further key string.
     */
    Inventar getInventar(User user, String nummer, String buckr) throws ServiceException;
    Inventar getInventar(User user, String nummer, String buckr, String mandant) throws ServiceException;
    Inventar getInventarByFS(User user, String fs, String buckr) throws ServiceException;

    /**
     * Returns a Map keyed by String rather than Inventar objects, looked up from number and
     * description strings.
     */
    Map<String, String> getInventarNumBezList(User user, Buchungskreis buckr, String nummer, String bezeichnung) throws ServiceException;
    /**
     * InventarIterator first calls this with lastInventar null for the first page. It then passes
     * the last Inventar of the previous page to get the results that follow it, and stops when a
     * call returns an empty list. maxResults sets the page size.
     */
    List<Inventar> getInventare(User user, Buchungskreis buckr, Suchkriterium suchkriterium, List<String> order, Inventar lastInventar, int maxResults) throws ServiceException;
    /**
     * Takes the same buckr and Suchkriterium as getInventare but no order or paging arguments, so
     * it gives a total for the whole search.
     */
    Integer getInventarCount(User user, Buchungskreis buckr, Suchkriterium suchkriterium) throws ServiceException;
    InventarFoto getFoto(User user, Inventar inventar) throws ServiceException;
    /**
     * One call carries the Inventar, its Bewegung values and its photo as raw bytes. overwrite is
     * a plain boolean and cannot be null.
     */
    Inventar saveInventar(User user, Inventar inventar, List<BewColValue> beweg, byte[] foto, boolean overwrite) throws ServiceException;
    Inventar reorgInventar(User user, Inventar inventar) throws ServiceException;
    /**
     * Has exactly the same signature as reorgInventar, so callers must pick between the two by
     * name.
     */
    Inventar reorgInventar2(User user, Inventar inventar) throws ServiceException;
    void deleteInventar(User user, Inventar inventar) throws ServiceException;
    /**
     * Receives both the new Inventar with its Freifeld map and the old (alt) version with its own
     * map, plus a ValidateMode and three flags. Nothing is returned.
     */
    void validateInvData(User user, Buchungskreis buckr, Inventar inventar, Map<String, Freifeld> freifelder, Inventar altInventar, Map<String, Freifeld> altFreifelder, ValidateMode mode, boolean reorg, boolean bulk, boolean snapshot) throws ServiceException;

    Inventar getMuster(User user, Inventar inventar) throws ServiceException;
    List<Inventar> getMusterList(User user, Buchungskreis buckr) throws ServiceException;
    Inventar saveMuster(User user, Inventar inventar, byte[] foto) throws ServiceException;
    void deleteMuster(User user, Inventar inventar) throws ServiceException;
    /**
     * visible and onlyMapped are Boolean wrappers and so may be passed as null. The shorter
     * overload below takes neither.
     */
    List<Freifeld> getFreifelder(User user, Inventar inventar, Boolean visible, Boolean onlyMapped) throws ServiceException;
    List<Freifeld> getFreifelder(User user, Inventar inventar) throws ServiceException;
    Bewegung getBewegungById(User user, Long id) throws ServiceException;
    Bewegung getBewegung(User user, String mandant, String buckr, String invNum, String jahr, Long conv) throws ServiceException;
    BewColValue getBewColValueById(User user, Long id) throws ServiceException;

    /**
     * Pages by an int offset, while getHistorie and getHisdetail below page by an int limit.
     */
    List<Bewegung> getBewegungen(User user, Inventar inventar, Rubrik rubrik, Bewegung filter, int offset, boolean ignoreZE) throws ServiceException;
    List<BewColValue> getBewegWerte(User user, Bewegung beweg, Bewegung rubrik, boolean overwrite) throws ServiceException;

    Integer getBewegungCount(User user, Inventar inventar, Rubrik rubrik) throws ServiceException;
    /**
     * Sum overloads: this one is keyed by an Inventar object, the next by buckr plus
     * inventory-number, rubrik and fiName strings. The count overloads below split the same way.
     */
    BigDecimal getBewegSum(User user, Inventar inventar, String kz16, String sprache) throws ServiceException;
    BigDecimal getBewegSum(User user, Buchungskreis buckr, String invNum, String rubrik, String fiName) throws ServiceException;
    Integer getBewegCount(User user, Inventar inventar, String kz17, String rubrikvb) throws ServiceException;
    Integer getBewegCount(User user, Buchungskreis buckr, String invNum, String rubrik, String fiName) throws ServiceException;
    List<BewColValue> getAllBewegungen(User user, Bewegung filter) throws ServiceException;
    void saveBewegungen(User user, List<BewColValue> bewegungen) throws ServiceException;
    void deleteBewegung(User user, Bewegung bewegung) throws ServiceException;
    Historie getHistorieById(User user, Long id) throws ServiceException;
    List<Historie> getHistorie(User user, Inventar inventar, Historie filter, int limit) throws ServiceException;
    Integer getHistorieCount(User user, Inventar inventar) throws ServiceException;
    List<Hisdetail> getHisdetail(User user, Historie history, Hisdetail filter, int limit) throws ServiceException;
    /**
     * Takes no User and compares old against new, each given as an Inventar with a Freifeld
     * collection.
     */
    List<Hisdetail> getInventarDiff(Inventar oldInventar, Collection<Freifeld> oldFreifelder, Inventar newInventar, Collection<Freifeld> newFreifelder) throws ServiceException;
    List<Suchkriterium> getAllSuchkriterien(User user, Buchungskreis buckr) throws ServiceException;
    Suchkriterium getSuchkriteriumById(User user, Long id) throws ServiceException;
    Suchkriterium saveSuchkriterium(User user, Suchkriterium suchkriterium) throws ServiceException;
    Boolean deleteSuchkriterium(User user, Suchkriterium suchkriterium) throws ServiceException;
    List<Stapel> getStapel(User user, Buchungskreis buckr) throws ServiceException;
    Boolean deleteStapel(User user, Buchungskreis buckr) throws ServiceException;
    /**
     * Adds inventory numbers, not Inventar objects, to the Stapel of a Buchungskreis. The Integer
     * result is a number the caller gets back.
     */
    Integer addToStapel(User user, Buchungskreis buckr, List<String> inventaNummern) throws ServiceException;
    Integer removeFromStapel(User user, Buchungskreis buckr, List<String> inventaNummern) throws ServiceException;
    /**
     * Applies one SammelAenderung configuration to the Inventare named by their ids and returns a
     * list of Inventar.
     */
    List<Inventar> sammelAenderung(User user, Buchungskreis buckr, SammelAenderung config, List<Long> invIds) throws ServiceException;
    /**
     * One overload takes separate lists of preset numbers and descriptions plus one Inventar and
     * one photo. The other takes a list of Inventare with a list of photo byte arrays. Both return
     * an Integer.
     */
    Integer sammelNeuanlage(User user, Buchungskreis buckr, List<String> vorgabeNummern, List<String> vorgabeBezeichnungen, Inventar inventar, byte[] foto) throws ServiceException;
    Integer sammelNeuanlage(User user, Buchungskreis buckr, List<Inventar> inventare, List<byte[]> fotos) throws ServiceException;
    String setAnlbuZuo(User user, Mandant mandant, Boolean macheDetails, String newAnlbuZuo, Map<String,Object> configuration, List<Long> invIds, String taag, String baag) throws ServiceException;
    List<String> getAllInventarNummern(User user, String buchungskreis) throws ServiceException;
}
