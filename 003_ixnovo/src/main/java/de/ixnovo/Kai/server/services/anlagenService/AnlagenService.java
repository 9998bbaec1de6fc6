package de.ixnovo.Kai.server.services.anlagenService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.annotation.AuthenticationPrincipal;

/**
 * Every method takes the acting user and the Buchungskreis being worked on, so results and changes
 * depend on that user's permissions for that Mandant.
 */
public interface AnlagenService {
    /**
     * Ermittelt alle Anlagen des Mandanten fuer den Mandanten selbst oder andere Mandanten je
     * nach user-Objekt und Berechtigung.
     * @param user
     * @param proMandant
     * @param filter
     * @param columns
     * @param order
     * @param pageSize
     * @return
     * @throws ServiceException
     */
    List<Map<String, Object>> getAnlagen(User user, Buchungskreis proMandant, Map<String, Object> filter, List<String> columns, String order, int pageSize) throws ServiceException;

    /**
     * Ermittelt die Anzahl an Anlagen je nach Filter und Berechtigung.
     * @param user
     * @param proMandant
     * @param filter
     * @return
     * @throws ServiceException
     */
    Integer getAnlagenCount(User user, Buchungskreis proMandant, Map<String, Object> filter) throws ServiceException;

    /**
     * Ermittelt die erste Anlage entsprechend Filter bzgl. Berechtigung.
     * @param user
     * @param proMandant
     * @param filter
     * @return
     * @throws ServiceException
     */
    Map<String, Object> getAnlage(User user, Buchungskreis proMandant, Map<String, Object> filter) throws ServiceException;

    /**
     * Ermittelt die Bereichsbuchhaltungen entsprechend der KIDS und dem Mandanten.
     * @param user
     * @param proMandant
     * @param kids
     * @return
     * @throws ServiceException
     */
    Map<String,String> getAnlbu(@AuthenticationPrincipal User user, Buchungskreis proMandant, String[] kids) throws ServiceException;

    /**
     * Fuehrt eine Anlagen-Neuanlage mit Ermittlung der neuen KIDS durch
     * @param user
     * @param proMandant
     * @param stamm
     * @return
     */
    String createAnlage(User user, Buchungskreis proMandant, Map<String, Object> stamm) throws ServiceException;

    /**
     * Verschrottet die Anlage.
     * @param user
     * @param proMandant
     * @param inventar
     * @throws ServiceException
     */
    void verschrottung(User user, Buchungskreis proMandant, Inventar inventar) throws ServiceException;
}
