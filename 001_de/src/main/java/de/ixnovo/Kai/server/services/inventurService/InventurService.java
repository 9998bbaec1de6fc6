/*
 * Declares the operations for stocktaking (Inventur) runs, grouped by the block comments. The
 * parameters show the path a caller takes through the data: AbiStamm records are found by
 * Buchungskreis, their AbiBereich and AbiGang children by AbiStamm, Raumliste entries by AbiGang,
 * Zaehlliste entries by Raumliste, and an InventarTmp by Zaehlliste. Every method declares
 * ServiceException, and all but checkInventarAgainstAbiBereich take the acting User.
 */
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
     * statiIds and zyklen narrow the list, filter matches fields of an example AbiStamm, and
     * maxResults caps the number of rows.
     */
    List<AbiStamm> getInventuren(User user, Buchungskreis buckr, String nummer, Integer jahr, List<Integer> statiIds, List<String> zyklen, AbiStamm filter, Integer maxResults) throws ServiceException;
    List<AbiStamm> getAllInventuren(User user, Buchungskreis buckr, List<Integer> statiIds) throws ServiceException;
    /**
     * Counts with buckr, nummer, jahr and statiIds only; the zyklen, filter and maxResults of
     * getInventuren have no counterpart here.
     */
    Integer getInventurCount(User user, Buchungskreis buckr, String nummer, Integer jahr, List<Integer> statiIds) throws ServiceException;
    AbiStamm saveInventur(User user, AbiStamm abiStamm) throws ServiceException;
    Boolean deleteInventur(User user, AbiStamm abiStamm) throws ServiceException;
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
    AbiGang saveInventurGang(User user, AbiGang abiGang) throws ServiceException;
    Boolean deleteInventurGang(User user, AbiGang abiGang) throws ServiceException;
    /**
     * Numbers can be narrowed by zyklus, invInt, orgId and stapel as well as by an example
     * AbiUebersicht. The count method below takes the same keys without filter and maxResults.
     */
    List<AbiUebersicht> getInventurUebersicht(User user, Buchungskreis buckr, String nummer, Integer jahr, String zyklus, Integer invInt, Integer orgId, Integer stapel, AbiUebersicht filter, Integer maxResults) throws ServiceException;
    Integer getInventurUebersichtCount(User user, Buchungskreis buckr, String nummer, Integer jahr, String zyklus, Integer invInt, Integer orgId, Integer stapel) throws ServiceException;
    List<String> getInventurZyklusList(User user, Buchungskreis buckr) throws ServiceException;
    List<Integer> getInventurJahrList(User user, Buchungskreis buckr) throws ServiceException;
    List<String> getInventurLeiterList(User user, Buchungskreis buckr) throws ServiceException;
    List<AbiStatistik> getInventurStatistik(User user, AbiStamm abiStamm) throws ServiceException;

    /* Inventarliste */
    InventarTmp getInventarTmpByZl(User user, Zaehlliste zl) throws ServiceException;

    /* Raumliste */
    List<Raumliste> getRaumList(User user, AbiGang abiGang) throws ServiceException;

    /* Zaehlliste */
    List<Zaehlliste> getZaehlList(User user, Raumliste raumliste, ZaehllisteMode mode) throws ServiceException;

    /* Ergebnisliste */
    List<Ergebnisliste> getErgebnisList(User user, AbiGang abiGang) throws ServiceException;

    /* Hisdetail */
    List<Freifeld> getFreifelder(User user, InventarTmp invTmp, Boolean onlyMapped) throws ServiceException;
    /**
     * Argument order is new then old, the reverse of getInventarDiff in InventarService.
     */
    List<Hisdetail> getInventarTmpDiff(User user, InventarTmp newInvTmp, InventarTmp oldInvTmp) throws ServiceException;

    /* allgemein */
    void checkInventarAgainstAbiBereich(Inventar inventar) throws ServiceException;

    /**
     * The only method here that also declares Jackson's JsonProcessingException, so callers must
     * handle both. limit is a primitive int and cannot be null.
     */
    List<InventarTmp> getIgnorierteNeuerfassungen(User user, AbiStamm abiStamm, InventarTmp filter, int limit) throws ServiceException, JsonProcessingException;
    Integer getIgnorierteNeuerfassungenCount(User user, AbiStamm abiStamm) throws ServiceException;
}
