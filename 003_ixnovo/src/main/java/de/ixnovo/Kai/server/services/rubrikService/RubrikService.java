package de.ixnovo.Kai.server.services.rubrikService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;

import java.util.List;
import java.util.Map;

public interface RubrikService {

  /**
   * Get a rubrik by id
   * 
   * @param user
   * @param id
   * @return
   * @throws ServiceException
   */
  Rubrik getRubrikById(User user, Long id) throws ServiceException;

  /**
   * Looks the rubrik up in the given Buchungskreis first and, when it is not found there, in
   * Buchungskreis "0000"; returns null if neither has it.
   */
  Rubrik getRubrik(User user, Buchungskreis buckr, String rubrik) throws ServiceException;

  /**
   * 
   * @param user
   * @param buckr
   * @param extended = zusätzlich die aus der buchungskreis 0000 berücksichtigen
   * @return
   * @throws ServiceException
   */
  List<Rubrik> getAllRubriken(User user, Buchungskreis buckr, boolean extended)
      throws ServiceException;

  /**
   * A rubrik without id is inserted, one with id updates the existing row; the saved copy is
   * returned, not the argument.
   */
  Rubrik saveRubrik(User user, Rubrik rubrik) throws ServiceException;

  /**
   * Returns false if no row was deleted; fails while Freifelder still refer to the rubrik.
   */
  Boolean deleteRubrik(User user, Rubrik rubrik) throws ServiceException;

  /**
   * returns number of rubriken for buchungskreis
   * 
   * @param user
   * @param buckr
   * @return
   */
  Integer getRubrikCount(User user, Buchungskreis buckr) throws ServiceException;

  /**
   * Berechnet die Sichtbarkeit der Rubrik (Formel fsichtbar) für das Inventargut mit seinen
   * Freifeldern: "N" nicht sichtbar, "A" nur anzeigen, sonst sichtbar; ohne Formel "".
   */
  String calcRubrikSichtbarkeit(User user, Buchungskreis buckr, Inventar inventar, Rubrik rubrik, Map<String, Freifeld> ffMap) throws ServiceException;
}
