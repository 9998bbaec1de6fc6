package de.ixnovo.Kai.server.services.tabellenService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

/**
 * Read access to the Tabellen rows of a Buchungskreis; the implementation caches results, so
 * callers should treat returned lists as shared.
 */
public interface TabellenService {

  /**
   * Bestimmte gleichen Bukrs.
   * @param user  User
   * @param buckr Buchungskreis
   * @param extended  mit 0000
   * @return List from Tabelle
   * @throws ServiceException ServiceException
   */
  List<Tabelle> getAllTabellen(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

  /**
   * Prüft, ob Tabellen mit key1 aus xKeys existieren.
   * @param user  User
   * @param buckr Buchungskreis
   * @param xKeys key1-Werte
   * @return true - mindestens eine Info...
   * @throws ServiceException   ServiceException
   */
  boolean hasInfoDefs(User user, Buchungskreis buckr, String... xKeys) throws ServiceException;

  /**
   * Bestimmte Infos.
   * @param user  User
   * @param buckr Buchungskreis
   * @param extended  inkl. Haushalt 0000 des Mandanten
   * @param xKeys Mehrere key1-Strings
   * @return List Tabellen
   * @throws ServiceException ServiceException
   */
  List<Tabelle> getAllInfos(User user, Buchungskreis buckr, boolean extended, String... xKeys) throws ServiceException;

  Tabelle getTabelleById(User user, Long id) throws ServiceException;

  /** Legt den Tabelleneintrag an (ohne id) oder ändert ihn */
  Tabelle saveTabelle(User user, Tabelle tabelle) throws ServiceException;

  /** Löscht den Tabelleneintrag; mit includeChildren auch die Einträge mit weiteren Schlüsseln darunter */
  Boolean deleteTabelle(User user, Tabelle tabelle, Boolean includeChildren) throws ServiceException;
}
