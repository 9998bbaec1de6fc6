/*
 * Declares the read and write operations on Anlagen records within a Buchungskreis. Every method
 * takes the acting User first and the Buchungskreis second, and every one reports failure as
 * ServiceException. Reads return records as String-keyed maps, and most writes take such maps of
 * values.
 */
package de.ixnovo.Kai.server.services.anlagenService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.annotation.AuthenticationPrincipal;

public interface AnlagenService {

    // READ
    AnlbuMetaData getAnlBuMetaData(User user, Buchungskreis anlbu) throws ServiceException;

    /**
     * Each record in the list is a String-keyed map. How the key map, column ids, filter text and
     * int limit restrict the result is left to the implementation.
     */
    List<Map<String,Object>> getAnlagen(User user, Buchungskreis anlbu, Map<String, Object> anlageKey, List<String> visibleColumnIds, String filter, int limit) throws ServiceException;

    Integer getAnlagenCount(User user, Buchungskreis anlbu, Map<String, Object> anlageKey) throws ServiceException;

    Map<String,Object> getAnlage(User user, Buchungskreis anlbu, Map<String, Object> anlageKey) throws ServiceException;

    Map<String,Object> getStatistik(User user, Buchungskreis anlbu, Map<String, Object> anlageKey) throws ServiceException;

    Map<String,String> getAnlbu(@AuthenticationPrincipal User user, Buchungskreis buchungskreis, String[] anlbuIds) throws ServiceException;

    // WRITE
    String createAnlage(User user, Buchungskreis anlbu, Map<String, Object> values) throws ServiceException;

    /**
     * Ändert die Anlage: die Felder der Map (mit den Schlüsselfeldern) werden in die aktuellen Daten
     * der Anlage übernommen und geschrieben.
     */
    void updateAnlage(User user, Buchungskreis anlbu, Map<String, Object> values) throws ServiceException;

    /**
     * The only write method that takes an Inventar instead of a value map.
     */
    void verschrottung(User user, Buchungskreis anlbu, Inventar inventar) throws ServiceException;

    void importAnlage(User user, Buchungskreis anlbu, Map<String, Object> values) throws ServiceException;

    void clearSpiegelTable(User user, Buchungskreis anlbu, Map<String, Object> anlageKey) throws ServiceException;

    void clearSpiegelDB(User user, Buchungskreis anlbu) throws ServiceException;
}
