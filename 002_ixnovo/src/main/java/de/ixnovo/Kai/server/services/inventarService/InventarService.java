package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.Stapel;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Schnittstelle zu allen Operationen am Inventar
 */
public interface InventarService
{
	/**
	 * Das Inventar anhand seiner ID abrufen.
	 * @param user
	 * @param id
	 * @return
	 * @throws ServiceException
	 */
	Inventar getInventarById( User user, Long id) throws ServiceException;
	
	/**
	 * Das Inventar anhand seiner Nummer abrufen.
	 */
	Inventar getInventar( User user, Buchungskreis buckr, String nummer) throws ServiceException;
	
	/**
	 * Inventare auslesen (mit LIMIT)
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @param sk
	 * @param sortierung
	 * @param filter
	 * @param count
	 * @return
	 * @throws ServiceException
	 */
	List<Inventar> getInventare( User user, Buchungskreis buckr, Suchkriterium sk, List<String> sortierung, Inventar filter, int count) throws ServiceException;

	/**
	 * Liefert die Anzahl der Inventare.
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @param sk
	 * @return
	 * @throws ServiceException
	 */
	Integer getInventarCount( User user, Buchungskreis buckr, Suchkriterium sk) throws ServiceException;	

	/**
	 * Lade die Fotodaten des Inventars.
	 * 
	 * @param user
	 * @param inv
	 * @return
	 * @throws ServiceException
	 */
	InventarFoto getFoto( User user, Inventar inv) throws ServiceException;
	
	/**
	 * @param user
	 * @param inv
	 * @param proposeNummer
	 * @return
	 * @throws ServiceException
	 */
	Inventar saveInventar( User user, Inventar inv, byte[] fotoData, boolean proposeNummer) throws ServiceException;

	/**
	 * @param user
	 * @param inv
	 * @throws ServiceException
	 */
	void deleteInventar( User user, Inventar inv) throws ServiceException;

	/**
	 * Freifeldliste für einen Haupt- und Untertyp ermitteln
	 * 
	 * 
	 * @param user
	 * @param ht Haupttyp
	 * @param ut Untertyp
	 * @param key Join-Schlüssel für IPLEN11
	 * @param value Join-Wert für IPLEN11
	 * @return
	 * @throws ServiceException
	 */
	List<Freifeld> getFreifeldList( User user, String ht, String ut, String key, String value) throws ServiceException;

	/**
	 * Freifeldliste für ein bestehendes Inventar
	 * 
	 * 
	 * @param user
	 * @param inv
	 * @return
	 * @throws ServiceException
	 */
	List<Freifeld> getFreifelder( User user, Inventar inv) throws ServiceException;

	/**
	 * Summe der aktuellen Bewegungen ermitteln.
	 * 
	 * @param user
	 * @param buckr
	 * @param von Start-Inventarnummer
	 * @param bis End-Inventarnummer
	 * @return
	 * @throws ServiceException
	 */
	BigDecimal getBewegSum( User user, Buchungskreis buckr, String von, String bis, String hjahr) throws ServiceException;
	
	/**
	 * Bewegungsanzahl ermitteln
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @param von
	 * @param bis
	 * @return
	 * @throws ServiceException
	 */
	Integer getBewegCount( User user, Buchungskreis buckr, String von, String bis, String hjahr) throws ServiceException;
	
	/**
	 * Historiensatz anhand ID abrufen.
	 * 
	 * @param user
	 * @param id
	 * @return
	 * @throws ServiceException
	 */
	Historie getHistorieById( User user, Long id) throws ServiceException;

	/**
	 * Historie zu einem Inventar ermitteln.
	 * 
	 * 
	 * @param user
	 * @param inv
	 * @param filter
	 * @param count
	 * @return
	 * @throws ServiceException
	 */
	List<Historie> getHistorie( User user, Inventar inv, Historie filter, int count) throws ServiceException;
	
	/**
	 * Anzahl der Historien zu einem Inventar ermitteln.
	 * 
	 * 
	 * @param user
	 * @param inv
	 * @return
	 * @throws ServiceException
	 */
	Integer getHistorieCount( User user, Inventar inv) throws ServiceException;
	
	/**
	 * Hisdetail zu einer Historie ermitteln.
	 * 
	 * 
	 * @param user
	 * @param his
	 * @param filter
	 * @param count
	 * @return
	 * @throws ServiceException
	 */
	List<Hisdetail> getHisdetail( User user, Historie his, Hisdetail filter, int count) throws ServiceException;
	
	/**
	 * Alle Suchkriterien des Buchungskreises lesen.
	 */
	List<Suchkriterium> getAllSuchkriterien( User user, Buchungskreis buckr) throws ServiceException;
	
	/**
	 * Ein Suchkriterium laden
	 * 
	 * @param user
	 * @param id
	 * @return
	 * @throws ServiceException
	 */
	Suchkriterium getSuchkriteriumById( User user, Long id) throws ServiceException;
	
	/**
	 * Ein Suchkriterium speichern.
	 * 
	 * @param user
	 * @param sk
	 * @return
	 * @throws ServiceException
	 */
	Suchkriterium saveSuchkriterium( User user, Suchkriterium sk) throws ServiceException;
	
	/**
	 * Ein Suchkriterium löschen
	 * 
	 * 
	 * @param user
	 * @param sk
	 * @return
	 * @throws ServiceException
	 */
	Boolean deleteSuchkriterium( User user, Suchkriterium sk) throws ServiceException;

	/**
	 * Stapel lesen
	 * 
	 * @param user
	 * @param buckr
	 * @return
	 * @throws ServiceException
	 */
	List<Stapel> getStapel( User user, Buchungskreis buckr) throws ServiceException;
	
	/**
	 * Stapel löschen
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @return
	 * @throws ServiceException
	 */
	Boolean deleteStapel( User user, Buchungskreis buckr) throws ServiceException;
	
	/**
	 * Nummer(n) auf Trefferliste hinzufügen
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @param nummern
	 * @return
	 * @throws ServiceException
	 */
	Integer addToStapel( User user, Buchungskreis buckr, List<String> nummern) throws ServiceException;
	
	/**
	 * Nummern von Trefferliste löschen.
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @param nummern
	 * @return
	 * @throws ServiceException
	 */
	Integer removeFromStapel( User user, Buchungskreis buckr, List<String> nummern) throws ServiceException;
	
	/**
	 * Excel-Export der Daten
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @param sk
	 * @param fields
	 * @param sortFields
	 * @param out
	 * @throws ServiceException 
	 */
	void streamExcelExport( User user, Buchungskreis buckr, Suchkriterium sk, List<String> fields, List<String> sortFields,
							 OutputStream out) throws ServiceException;
	
	/**
	 * Sammeländerung über alle Inventarfelder.
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @param templateData
	 * @param ids
	 * @return
	 * @throws ServiceException 
	 */
	List<Inventar> sammelAenderung( User user, Buchungskreis buckr, Map<String, Object> templateData, List<Number> ids) throws ServiceException;

	/**
	 * Sammeländerung für Neuanlage aller übergebenen Nummern.
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @param nummern
	 * @param template
	 * @return
	 * @throws ServiceException 
	 */
	Integer sammelNeuanlage( User user, Buchungskreis buckr, List<String> nummern, List<String> nottightFields, Inventar template, byte[] fotoData) throws ServiceException;

	/**
	 * Neuanlage auf eine Liste von Inventarobjekten.
	 * 
	 * 
	 * @param user
	 * @param buckr
	 * @param invList
	 * @return Anzahl angelegter Inventare
	 * @throws ServiceException
	 */
	Integer sammelNeuanlage(User user, Buchungskreis buckr, List<Inventar> invList, List<byte[]> fotoDataList ) throws ServiceException;
}
