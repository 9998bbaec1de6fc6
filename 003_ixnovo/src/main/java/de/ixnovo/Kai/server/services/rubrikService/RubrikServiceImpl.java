/*
 * Stores, looks up and validates Rubrik records per Mandant and Buchungskreis. Lookups and counts
 * are cached in the RUBRIKEN cache, and every save or delete evicts the whole cache. Lookups by
 * name fall back from the given Buchungskreis to "0000". saveRubrik and deleteRubrik check their
 * input with validateRubrik, consult the Freifeld definitions and write a journal entry after a
 * successful database change. The visibility formula fsichtbar is parsed as a one-character text
 * formula field when saving, and calcRubrikSichtbarkeit evaluates it against copies of an
 * Inventar's Freifelder.
 */
package de.ixnovo.Kai.server.services.rubrikService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FormelParserNG;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * This class implements a service to manage Rubrik objects
 * 
 */
@Service
@Primary
@CacheConfig(cacheNames = "RUBRIKEN")
public class RubrikServiceImpl extends AbstractKaiServiceImpl implements RubrikService {

  /**
   * {@inheritDoc}
   */
  @Override
  @Cacheable
  public Rubrik getRubrikById(User user, Long id) throws ServiceException {
    // The user argument plays no part in the lookup; the result is whatever getPojoById yields for
    // the id.
    return getPojoById(id, Rubrik.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Cacheable
  public Rubrik getRubrik(User user, Buchungskreis buckr, String rubrik) throws ServiceException {
    // Builds a search template from the Buchungskreis' Mandant and code plus the Rubrik name,
    // matched through the SKEY_MANDANT_BUCKR_RUBRIK search key.
    Rubrik search = new Rubrik();
    search.setMandant(buckr.getMandant());
    search.setBuckr(buckr.getBuckr());
    search.setRubrik(rubrik);
    Rubrik result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_RUBRIK");
    // Falls back to the shared Buchungskreis "0000" when nothing is found. For example, Rubrik "X"
    // missing in "0100" is searched again as Mandant/"0000"/"X", while a miss in "0000" itself
    // returns null without a second query.
    if (result == null && !search.getBuckr().equals("0000")) {
      search.setBuckr("0000");
      result = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_RUBRIK");
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Cacheable
  @WebCacheMethod
  public List<Rubrik> getAllRubriken(User user, @WebCacheParam Buchungskreis buckr,
      boolean extended) throws ServiceException {
    return getAllPojos(buckr, Rubrik.class, extended);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Transactional
  @CacheEvict(allEntries = true)
  public Rubrik saveRubrik(User user, Rubrik rubrik) throws ServiceException {
    // Prüfen ob der Buchungskreis bekannt ist
    Buchungskreis buckr =
        serviceProvider.getMandantenService().getBuchungskreis(user, rubrik.getMandant(),
            rubrik.getBuckr());
    // Clone the object
    rubrik = PojoHelper.createPojoClone(rubrik);
    // Validate the insert object
    validateRubrik(rubrik, ValidateMode.SAVE);

    // Validate the old object
    Rubrik oldRubrik = null;
    // A non-null id marks an update, which needs the stored record both for the comparisons below
    // and for the journal entry, so an unknown id is rejected.
    if (rubrik.getId() != null) {
      oldRubrik = serviceProvider.getRubrikService().getRubrikById(user, rubrik.getId());
      if (oldRubrik == null)
        throw new ServiceValidationException("Rubrik \"" + rubrik.getRubrik() + "\" nicht vorhanden.", "rubrik");
    }

    // Uniqueness is checked only for inserts or when the Bezeichnung changes, against the list
    // that includes Buchungskreis "0000". The name check runs for inserts only, because renaming
    // is rejected further down. Bezeichnungen are compared trimmed and upper-cased, so " Lager "
    // collides with "LAGER", including the Rubrik's own stored entry when only case or spaces
    // change.
    if(oldRubrik == null || !oldRubrik.getBezeichnung().equals(rubrik.getBezeichnung())) {
      List<Rubrik> rubrikList =
              serviceProvider.getRubrikService().getAllRubriken(user, buckr, true);
      if (oldRubrik == null) {
        String rubrikName = rubrik.getRubrik();
        if (rubrikList.stream().anyMatch(rbk -> rbk.getRubrik().equals(rubrikName)))
          throw new ServiceValidationException("Rubrik \"" + rubrik.getRubrik() + "\" bereits vorhanden.", "rubrik");
      }
      String rubrikBez = rubrik.getBezeichnung().trim().toUpperCase();
      if (rubrikList.stream().anyMatch(rbk -> rbk.getBezeichnung().trim().toUpperCase().equals(rubrikBez)))
        throw new ServiceValidationException("Rubrik mit Bezeichnung \"" + rubrik.getBezeichnung()
                + "\" bereits vorhanden.", "rubrik");
    }


    // Changing the Bewegung flag of an existing Rubrik is refused as soon as a single Freifeld
    // definition, including those of "0000", refers to its name.
    if(oldRubrik != null) {
      // Das Bewegungsflag darf nicht (nachträglich) verändert werden,
      // wenn es bei dieser Rubrik bereits Freifelder gibt.
      if(!oldRubrik.isBewegung().equals(rubrik.isBewegung())) {
        List<FreifeldDef> ffdList = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true);
        for(FreifeldDef ffd : ffdList) {
          if(ffd.getRubrik().equals(rubrik.getRubrik())) {
            throw new ServiceValidationException("Bewegung kann bei vorhandenen Freifeldern nicht mehr verändert werden.");
          }
        }
      }
    }

    // For Bewegung Rubriken the visibility formula is cleared, so the formula check below is
    // skipped; for all others aenderbar is forced to false.
    if (rubrik.isBewegung()) {
      // alle evtl. angegebenen Werte abräumen
      rubrik.setFsichtbar("");
    } else {
      rubrik.setAenderbar(false);
    }

    // prüfen, ob Formel ok.
    if (!Optional.ofNullable(rubrik.getFsichtbar()).orElse("").isEmpty())
      try {
        // Maps every free field of the Mandant/Buchungskreis by name into a sorted map for the
        // formula check; on duplicate names the first one wins. The FreeItemException is wrapped
        // unchecked because the lambda cannot throw it, so it passes the catch below as a
        // RuntimeException.
        Map<String, FreeItem> fiMap = serviceProvider.getFreifeldDefService()
            .getFreifeldList(user, rubrik.getMandant(), rubrik.getBuckr(), null, null, null)
            .stream().map(v -> {
              try {
                return new FreeItem(v);
              } catch (FreeItemException e1) {
                throw new RuntimeException(e1);
              }
            })
            .collect(Collectors.toMap(FreeItem::getName, v -> v, (k1, k2) -> k1, TreeMap::new));

        // A nameless, one-character Text field of category Formel carries fsichtbar, so the
        // formula is parsed like a Freifeld formula; calcRubrikSichtbarkeit builds the same field
        // for evaluation.
        FreifeldDef ffd = new FreifeldDef();
        ffd.setName("");
        ffd.setDatatyp("Text");
        ffd.setLen(1);
        ffd.setKategorie("Formel");
        ffd.setFormel(rubrik.getFsichtbar());
        FreeItem newFi = new FreeItem(new Freifeld(ffd, null));

        FormelParser.checkFormel(newFi, fiMap, null,
            new FormelFunctions(serviceProvider, user, buckr));

      } catch (FreeItemException e) {
        // Formula parse errors are turned into validation errors for the caller.
        throw new ServiceValidationException(e.getMessage(), e);
      }

    if (rubrik.getId() == null) {
      // insert a new object
      try {
        // A duplicate key here is reported with the same validation message as the earlier name
        // check; any other SQL error is rethrown unchanged.
        SQLHelper.insert(getSql(), rubrik);
      } catch (SQLRuntimeException e) {
        if (getSql().isDuplicateKey(e))
          throw new ServiceValidationException("Rubrik \"" + rubrik.getRubrik() + "\" bereits vorhanden.", "rubrik");
        throw e;
      }
      // Journaled only after a successful insert, with no old object.
      serviceProvider.getJournalService().log("RBKPUT", "IWRT", user, null, rubrik, 0,
          "Rubrik \"" + rubrik.getRubrik() + "\" hinzugefügt.");
    } else {
      // update an existing object
      if (!oldRubrik.getRubrik().equals(rubrik.getRubrik()))
        throw new ServiceValidationException("Rubrik \"" + oldRubrik.getRubrik() + "\" kann nicht umbenannt werden.", "rubrik");
      // The update is keyed by Mandant, Buchungskreis and name, not by id; zero updated rows means
      // the record no longer exists.
      if (SQLHelper.updateSearchKey(getSql(), rubrik, "SKEY_MANDANT_BUCKR_RUBRIK") == 0)
        throw new ServiceValidationException("Rubrik \"" + rubrik.getRubrik() + "\" nicht gefunden.", "rubrik");
      serviceProvider.getJournalService().log("RBKPUT", "IUPD", user, oldRubrik, rubrik, 0,
          "Rubrik \"" + rubrik.getRubrik() + "\" geändert.");
    }
    // Returns the clone carrying the forced flag and formula values, not the object passed in.
    return rubrik;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Transactional
  @CacheEvict(allEntries = true)
  public Boolean deleteRubrik(User user, Rubrik rubrik) throws ServiceException {
    // Validate the delete object
    validateRubrik(rubrik, ValidateMode.DELETE);
    // Fetched after validation, for the Freifeld query below.
    Buchungskreis buckr =
        serviceProvider.getMandantenService().getBuchungskreis(user, rubrik.getMandant(),
            rubrik.getBuckr());

    // Freifelder dazu ermitteln
    String rubrikName = rubrik.getRubrik();
    // Counts the Freifeld definitions naming this Rubrik; those of "0000" are included only when
    // the Rubrik itself belongs to "0000". Any count above zero blocks the delete, with a singular
    // or plural message.
    long ffdCount = serviceProvider.getFreifeldDefService()
        .getAllFreifeldDef(user, buckr, rubrik.getBuckr().equals("0000")).stream()
        .filter(ffd -> ffd.getRubrik().equals(rubrikName)).count();
    if (ffdCount == 1)
			throw new ServiceValidationException("Für die Rubrik " + rubrikName + " existiert noch ein Freifeld.", "rubrik");
    else if (ffdCount > 1)
			throw new ServiceValidationException(
					"Für die Rubrik " + rubrikName + " existieren noch " + ffdCount + " Freifelder.", "rubrik");

    // Do the delete
    if (SQLHelper.deletePrimaryKey(getSql(), rubrik) == 0)
      return false;

    // Reached only when a row was deleted; deleting zero rows returns false earlier, without a
    // journal entry.
    serviceProvider.getJournalService().log("RBKPUT", "IDEL", user, null, rubrik, 0,
        "Rubrik \"" + rubrik.getRubrik() + "\" gelöscht.");
    return true;
  }

  /**
   * Requires a non-empty Mandant, Buchungskreis and name in every mode, and a Bezeichnung in every
   * mode except DELETE; the first missing value throws, naming its field.
   */
  private void validateRubrik(Rubrik rubrik, ValidateMode mode) throws ServiceException {
    if ((rubrik.getMandant() == null) || (rubrik.getMandant().isEmpty()))
			throw new ServiceValidationException("Mandant erforderlich.", "mandant");
    if ((rubrik.getBuckr() == null) || (rubrik.getBuckr().isEmpty()))
			throw new ServiceValidationException("Buchrungskreis erforderlich.", "buckr");
    if ((rubrik.getRubrik() == null) || (rubrik.getRubrik().isEmpty()))
			throw new ServiceValidationException("Rubrik erforderlich.", "rubrik");
    if (mode != ValidateMode.DELETE
				&& ((rubrik.getBezeichnung() == null) || (rubrik.getBezeichnung().isEmpty())))
			throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Cacheable
  @WebCacheMethod
  public Integer getRubrikCount(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
    return countPojos(buckr, Rubrik.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String calcRubrikSichtbarkeit(User user, Buchungskreis buckr, Inventar inventar, Rubrik rubrik, Map<String, Freifeld> ffMap) throws ServiceException {
    // A null or blank formula means no visibility rule and yields "" without evaluating anything.
    String formel = Optional.ofNullable(rubrik.getFsichtbar()).orElse("");
    if (formel.isBlank())
      return "";

    // Formelfeld für die Sichtbarkeit (wie bei der Prüfung in saveRubrik), berechnet mit Kopien der
    // Freifelder des Inventarguts
    FreifeldDef ffd = new FreifeldDef();
    ffd.setName("");
    ffd.setDatatyp("Text");
    ffd.setLen(1);
    ffd.setKategorie("Formel");
    ffd.setFormel(formel);
    Freifeld sichtbarkeit = new Freifeld(ffd, null);
    // The evaluation works on fresh Freifeld objects holding only each definition and current
    // value, so computed results land in the copies and the caller's ffMap entries stay untouched.
    Map<String, Freifeld> map = new TreeMap<>();
    for (Freifeld ff : ffMap.values()) {
      Freifeld copy = new Freifeld(ff.getFreifeldDef(), null);
      copy.setValue(ff.getValue());
      map.put(copy.getName(), copy);
    }
    // The visibility field goes in last under the empty name, so it replaces any copied field with
    // that name.
    map.put(ffd.getName(), sichtbarkeit);
    try {
      FormelParserNG fp = new FormelParserNG();
      fp.init(map, new FormelFunctionsNG(serviceProvider, user, buckr, inventar), false);
      // Any failure in setup or computation, checked or unchecked, becomes a ServiceException
      // naming the Rubrik.
      fp.computeAllFormeln(false);
    } catch (Exception e) {
      throw new ServiceException("Sichtbarkeit der Rubrik \"" + rubrik.getRubrik() + "\" kann nicht berechnet werden: " + e.getMessage(), e);
    }
    // The computed value of the visibility field is trimmed, and a null value gives "".
    return Optional.ofNullable(sichtbarkeit.getStringValue()).orElse("").trim();
  }
}
