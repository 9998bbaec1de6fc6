package de.ixnovo.Kai.server.services.typService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

/**
 * Lookup and maintenance of Haupttypen and Untertypen per Buchungskreis. Reads fall back to
 * Buchungskreis 0000, and writes go through a put request, not direct SQL.
 */
public interface TypService {

  /**
   * Haupttyp
   * @param user    User
   * @param id      id
   * @return Haupttyp
   * @throws de.ixnovo.Exceptions.ServiceException  ServiceException
   */
  HauptTyp getHaupttypById(User user, Long id) throws ServiceException;

  /**
   * Untertyp.
   * @param user  User
   * @param id    id
   * @return Untertyp
   * @throws de.ixnovo.Exceptions.ServiceException  ServiceException
   */
  UnterTyp getUntertypById(User user, Long id) throws ServiceException;

  /**
   * Haupttyp.
   * @param user    USer
   * @param buckr   Buckr
   * @param name    Name
   * @return        Haupttyp
   * @throws ServiceException ServiceException
   */
  HauptTyp getHaupttyp(User user, Buchungskreis buckr, String name) throws ServiceException;

  /**
   * Untertyp.
   * @param user    USer
   * @param buckr   Buckr
   * @param ht      HT
   * @param name    Name
   * @return        Untertyp
   * @throws ServiceException ServiceException
   */
  UnterTyp getUntertyp(User user, Buchungskreis buckr, HauptTyp ht, String name) throws ServiceException;

  /**
   * Zum Buckr.
   * @param user  User
   * @param buckr Buckr
   * @param include0000   inkl 0000
   * @return List Haupttyp
   * @throws ServiceException ServiceException
   */
  List<HauptTyp> getAllHaupttypen(User user, Buchungskreis buckr, boolean include0000) throws ServiceException;

  /**
   * Zum Buckr.
   * @param user  User
   * @param buckr Buckr
   * @param include0000   inkl 0000
   * @return List Untertyp
   * @throws ServiceException ServiceException
   */
  List<UnterTyp> getAllUntertypen(User user, Buchungskreis buckr, boolean include0000) throws ServiceException;

  /**
   * Haupttyp speichern.
   * @param user user
   * @param haupttyp HT
   * @return HT with Wechselwirkung
   * @throws ServiceException ServiceException
   */
  HauptTyp saveHaupttyp(User user, HauptTyp haupttyp) throws ServiceException;

  /**
   * Untertyp speichern.
   * @param user    User
   * @param untertyp UT
   * @return UT with Wechselwirkung
   * @throws ServiceException ServiceException
   */
  UnterTyp saveUntertyp(User user, UnterTyp untertyp) throws ServiceException;

  /**
   * Haupttyp löschen.
   * @param user  user
   * @param haupttyp HT
   * @param withCascade   mit Untertypen löschen
   * @throws ServiceException ServiceException
   */
  void deleteHaupttyp(User user, HauptTyp haupttyp, boolean withCascade) throws ServiceException;

  /**
   * Untertyp löschen
   * @param user    User
   * @param untertyp UT
   * @throws ServiceException ServiceException
   */
  void deleteUntertyp(User user, UnterTyp untertyp) throws ServiceException;

  /**
   * Löscht den Untertyp; mit includeChildren auch die davon abhängigen Daten ("ADEL").
   */
  void deleteUntertyp(User user, UnterTyp untertyp, Boolean includeChildren) throws ServiceException;

  /**
   * Untertyp zum Namen des Haupttyps.
   */
  UnterTyp getUntertyp(User user, Buchungskreis buckr, String ht, String name) throws ServiceException;

  /**
   * Anzahl der Haupttypen des Buchungskreises.
   */
  Integer getHauptTypCount(User user, Buchungskreis buckr) throws ServiceException;

  /**
   * Anzahl der Untertypen des Haupttyps.
   */
  Integer getUnterTypCount(User user, Buchungskreis buckr, HauptTyp ht) throws ServiceException;

  /**
   * Prüft, ob UTs vorhanden sind.
   * @param user  User
   * @param haupttyp HT
   * @param include0000   0000 berücksichtigen
   * @return true - mind. 1 Untertyp
   * @throws ServiceException ServiceException
   */
  boolean hasUnterTypen(User user, HauptTyp haupttyp, boolean include0000) throws ServiceException;

}
