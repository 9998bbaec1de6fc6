package de.ixnovo.Kai.server.services.inventurService;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AbiBereich;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.AbiStatistik;
import de.ixnovo.Kai.pojo.AbiUebersicht;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Ergebnisliste;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFotoTmp;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteMode;

import java.util.List;
import java.util.Map;

public interface InventurService {
    /* Inventur */
    AbiStamm getInventurById(User user, Long id) throws ServiceException;
    AbiStamm getInventur(User user, Buchungskreis buckr, String nummer) throws ServiceException;
    /**
     * Lists inventories of a booking area narrowed by number, year, status ids and cycles; filter
     * and maxResults are handed through for paging.
     */
    List<AbiStamm> getInventuren(User user, Buchungskreis buckr, String nummer, Integer jahr, List<Integer> statiIds, List<String> zyklen, AbiStamm filter, Integer maxResults) throws ServiceException;
    List<AbiStamm> getAllInventuren(User user, Buchungskreis buckr, List<Integer> statiIds) throws ServiceException;
    Integer getInventurCount(User user, Buchungskreis buckr, String nummer, Integer jahr, List<Integer> statiIds) throws ServiceException;
    AbiStamm saveInventur(User user, AbiStamm abiStamm) throws ServiceException;
    Boolean deleteInventur(User user, AbiStamm abiStamm) throws ServiceException;
    /**
     * A status change may run long, so progress is reported through the given listener.
     */
    AbiStamm updateInventurStatus(User user, AbiStamm abiStamm, ProgressListener pl) throws ServiceException;
    /* Bereiche */
    AbiBereich getBereichById(User user, Long id) throws ServiceException;
    List<AbiBereich> getBereiche(User user, AbiStamm abiStamm) throws ServiceException;
    Integer getBereichCount(User user, AbiStamm abiStamm) throws ServiceException;
    AbiBereich saveBereich(User user, AbiBereich abiBereich) throws ServiceException;
    Boolean deleteBereich(User user, AbiBereich abiBereich) throws ServiceException;
    /* Aufnahme */
    AbiGang getInventurGangById(User user, Long id) throws ServiceException;
    AbiGang getInventurGang(User user, AbiStamm abiStamm, String aufnummer) throws ServiceException;
    List<AbiGang> getInventurGaenge(User user, AbiStamm abiStamm) throws ServiceException;
    List<AbiGang> getAllInventurGaenge(User user, Buchungskreis buckr, List<Integer> statiIds) throws ServiceException;
    /**
     * firstInit and inRaeumen are passed when a run is saved; inRaeumen lists the rooms the run is
     * saved with.
     */
    AbiGang saveInventurGang(User user, AbiGang abiGang, boolean firstInit, List<String> inRaeumen) throws ServiceException;
    /**
     * asBatch is passed through to the status update of a single run.
     */
    AbiGang updateInventurGangStatus(User user, AbiGang abiGang, boolean asBatch) throws ServiceException;
    Boolean deleteInventurGang(User user, AbiGang abiGang) throws ServiceException;
    List<AbiUebersicht> getInventurUebersicht(User user, AbiStamm abiStamm) throws ServiceException;
    /**
     * Overview filtered by number, year, cycle, interval, organisation and stack; filter and
     * maxResults page the result. getInventurUebersichtCount takes the same criteria without
     * paging.
     */
    List<AbiUebersicht> getInventurUebersicht(User user, Buchungskreis buckr, String nummer, Integer jahr, String zyklus, Integer invInt, Integer orgId, Integer stapel, AbiUebersicht filter, Integer maxResults) throws ServiceException;
    Integer getInventurUebersichtCount(User user, Buchungskreis buckr, String nummer, Integer jahr, String zyklus, Integer invInt, Integer orgId, Integer stapel) throws ServiceException;
    List<String> getInventurZyklusList(User user, Buchungskreis buckr) throws ServiceException;
    List<Integer> getInventurJahrList(User user, Buchungskreis buckr) throws ServiceException;
    List<String> getInventurLeiterList(User user, Buchungskreis buckr) throws ServiceException;
    List<AbiStatistik> getInventurStatistik(User user, AbiStamm abiStamm) throws ServiceException;

    /* Inventarliste */
    InventarTmp getInventarTmpById(User user, Long id) throws ServiceException;
    InventarTmp getInventarTmpByZl(User user, Zaehlliste zl) throws ServiceException;
    /**
     * Can throw JsonProcessingException besides ServiceException, so callers must handle a JSON
     * mapping failure separately; ignoreZl is passed through to the lookup.
     */
    InventarTmp getInventarTmpByEl(User user, Ergebnisliste el, Boolean ignoreZl) throws ServiceException, JsonProcessingException;
    InventarFotoTmp getFotoTmp(User user, InventarTmp inv) throws ServiceException;
    /**
     * Saves the temporary inventory together with optional photo bytes; overwrite is passed
     * through and the JSON mapping may fail.
     */
    InventarTmp saveInventarTmp(User user, InventarTmp inv, byte[] foto, boolean overwrite) throws ServiceException, JsonProcessingException;

    /* Raumliste */
    List<Raumliste> getRaumList(User user, AbiGang abiGang) throws ServiceException;

    /* Zaehlliste */
    List<Zaehlliste> getZaehlList(User user, Raumliste raumliste, ZaehllisteMode mode) throws ServiceException;
    List<Zaehlliste> getZaehlList(User user, AbiGang abiGang) throws ServiceException;

    /* Ergebnisliste */
    List<Ergebnisliste> getErgebnisList(User user, AbiGang abiGang) throws ServiceException;
    /**
     * Saves a batch of result rows; besides ServiceException a JSON mapping failure can surface.
     */
    void saveErgebnis(User user, List<Ergebnisliste> erglis) throws ServiceException, JsonProcessingException;

    /* Hisdetail */
    List<Freifeld> getFreifelder(User user, InventarTmp invTmp, Boolean onlyMapped) throws ServiceException;
    List<Hisdetail> getInventarTmpDiff(User user, InventarTmp newInvTmp, InventarTmp oldInvTmp) throws ServiceException;

    /* allgemein */
    void checkInventarAgainstAbiBereich(Inventar inventar) throws ServiceException;
    Ergebnisliste getErgebnislisteById(User user, Long id) throws ServiceException;
    Ergebnisliste getErgebnislisteByInvTmp(User user, InventarTmp inv) throws ServiceException;
    /**
     * Returns the result list as a list of groups, each group itself a list of rows; offset and
     * maxResults page the outer list.
     */
    List<List<Ergebnisliste>> getErgebnisliste(User user, AbiStamm abiStamm, Ergebnisliste filter, Integer offset, Integer maxResults) throws ServiceException;
    Integer getErgebnislisteCount(User user, AbiStamm abiStamm, Integer buchNr) throws ServiceException;

    Map<String, List<String>> getFremdschluesselVerwendung(User user, Mandant mandant) throws ServiceException;
    Map<String, String> getAbinummerProInventar(User user, Mandant mandant) throws ServiceException;
    String getKontrollzahl(User user, AbiGang abiGang) throws ServiceException;
    Ergebnisliste setInventurZuordnung(User user, Ergebnisliste erg) throws ServiceException;
    /**
     * The Boolean flags choose which automatic completion steps run for the stocktaking; the
     * returned count comes back as an Integer.
     */
    Integer processAutoFertig(User user, AbiStamm abistamm, Boolean setErfasst, Boolean setErgling, Boolean setRten, Boolean setZeigler, Boolean clearPin) throws ServiceException, JsonProcessingException;
    /**
     * limit caps the number of ignored new captures returned; filter is handed through with it,
     * and the count method gives the total.
     */
    List<InventarTmp> getIgnorierteNeuerfassungen(User user, AbiStamm abiStamm, InventarTmp filter, int limit) throws ServiceException, JsonProcessingException;
    Integer getIgnorierteNeuerfassungenCount(User user, AbiStamm abiStamm) throws ServiceException;
    List<String> getExportInventurGeraeteList(User user, Buchungskreis buckr) throws ServiceException;
    Integer checkInventur(User user, AbiStamm abiStamm) throws ServiceException;
    /**
     * Returns a count for the inventories released from the given stocktaking.
     */
    Integer releaseInventare(User user, AbiStamm abiStamm) throws ServiceException;
}
