/*
 * Reads, filters, saves and deletes free-field definitions for a booking area. Lookups are served
 * from the FREIFELDDEF cache, and every save or delete clears both the FREIFELDDEF and FREIFELD
 * caches. getFreifeldList pairs the filtered definitions with their rubrics. Writes optionally
 * validate first, then send the definition as a FIDPUT put request whose op code selects insert,
 * update or delete; a new definition is then read back by its search key. Deleting with children
 * removes the same-named definitions bound to a narrower main or sub type before the definition
 * itself.
 */
package de.ixnovo.Kai.server.services.freifeldDefService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.ArrayList;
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
 * Alle Operationen auf Freifelddefinitionen
 */
@Service
@Primary
@CacheConfig( cacheNames = "FREIFELDDEF")
public class FreifeldDefServiceImpl extends AbstractKaiServiceImpl implements FreifeldDefService
{
	@Override
	@Cacheable
	public FreifeldDef getFreifeldDefById(User user, Long id) throws ServiceException
	{
		return getPojoById( id, FreifeldDef.class);
	}

	@Override
	@Cacheable
	@WebCacheMethod
	public List<FreifeldDef> getAllFreifeldDef( User user, @WebCacheParam Buchungskreis buckr, boolean useCache) throws ServiceException
	{
		return getAllPojos( buckr, FreifeldDef.class, useCache);
	}

	@Override
	@Cacheable
	public List<FreifeldDef> getAllFreifeldDef( User user, Buchungskreis buckr, HauptTyp ht, UnterTyp ut, boolean useCache) throws ServiceException
	{
		// With ht null every definition passes. Otherwise a definition passes if it has no main
		// type or the same main type. The sub type is checked only when the main type matches, so
		// a definition without a main type passes whatever its sub type.
		Map<String, FreifeldDef> fdMap = getAllPojos( buckr, FreifeldDef.class, useCache).stream()

		// Filterkriterien
			.filter( e -> ht == null || e.getHaupttyp().isEmpty() || ht.getHaupttyp().equals( e.getHaupttyp()) && (ut == null || e.getUntertyp().isEmpty() || ut.getUntertyp().equals( e.getUntertyp())))

			// Map bilden.
			.collect( Collectors.toMap( k -> k.getName(), v -> v, (k1,k2) -> {

				// Bei gleichem Namen wird das Feld mit Haupt- bzw. Untertyp-Bindung
				// dem ungebundenen vorgezogen.
				if( !k1.getHaupttyp().equals( k2.getHaupttyp()) && k1.getHaupttyp().isEmpty()) return k2;
				// Of two definitions with the same name, an unbound main type loses to a bound
				// one, and with equal main types an unbound sub type loses; in every other case
				// the one met first is kept. Example: "Farbe" with main types "" and then "AUTO"
				// keeps the "AUTO" entry.
				if( !k1.getUntertyp().equals( k2.getUntertyp()) && k1.getUntertyp().isEmpty()) return k2;
				return k1;
			}, TreeMap::new));

		// The TreeMap is keyed by name, so the list holds one definition per name, sorted by name.
		return new ArrayList<>( fdMap.values());
	}

	@Override
	public List<Freifeld> getFreifeldList( User user, String mandant, String buckr, String haupttyp, String untertyp, List<Rubrik> rubrikList) throws ServiceException
	{
		Buchungskreis bk = getServiceProvider().getMandantenService().getBuchungskreis( user, mandant, buckr);
		// The main type is looked up only for a non-blank code, and the sub type only when a main
		// type was found, so a sub type given without a main type is ignored.
		HauptTyp ht = haupttyp == null || haupttyp.isBlank() ? null : getServiceProvider().getTypService().getHaupttyp( user, bk, haupttyp);
		UnterTyp ut = ht == null || untertyp == null || untertyp.isBlank() ? null : getServiceProvider().getTypService().getUntertyp( user, bk, ht, untertyp);

		// Rubriken nach Namen: alle bzw. nur die angegebenen
		Map<String, Rubrik> rubrikMap = ( rubrikList == null ? getServiceProvider().getRubrikService().getAllRubriken( user, bk, true) : rubrikList).stream()
			.filter( r -> r != null)
			.collect( Collectors.toMap( k -> k.getRubrik(), v -> v, ( k1, k2) -> k2, TreeMap::new));

		// Without rubrikList every definition is returned with its rubric taken from all rubrics
		// of the booking area, or null if no rubric has that name. With rubrikList only
		// definitions whose rubric is in the list remain. Null list entries are dropped, and for
		// duplicate rubric names the later entry is used.
		return getServiceProvider().getFreifeldDefService().getAllFreifeldDef( user, bk, ht, ut, true).stream()
			.filter( ffd -> rubrikList == null || rubrikMap.containsKey( ffd.getRubrik()))
			.map( ffd -> new Freifeld( ffd, rubrikMap.get( ffd.getRubrik())))
			.collect( Collectors.toList());
	}

	@Override
	@Cacheable
	@WebCacheMethod
	public Integer getFreifelddefCount( User user, @WebCacheParam Buchungskreis buckr) throws ServiceException
	{
		return countPojos( buckr, FreifeldDef.class);
	}

	@Override
	@Transactional
	@CacheEvict( cacheNames = { "FREIFELDDEF", "FREIFELD"}, allEntries = true)
	public FreifeldDef saveFreifeldDef( User user, FreifeldDef freifeldDef, boolean validate) throws ServiceException
	{
		// A null id means insert, both for the validation mode and for the op code (IWRT,
		// otherwise IUPD).
		if( validate)
			validateFreifeldDef( freifeldDef, freifeldDef.getId() == null ? ValidateMode.INSERT : ValidateMode.UPDATE);

		DtaFreeItemData resp = putFreifeldDef( user, freifeldDef, freifeldDef.getId() == null ? "IWRT" : "IUPD");

		// Neue Definitionen werden über ihren Schlüssel mit id gelesen.
		if( freifeldDef.getId() == null)
			return SQLHelper.selectSearchKey( getSql(), freifeldDef, "SKEY_MANDANT_BUCKR_HT_UT_NAME");
		// An existing definition is returned as converted from the put response.
		return PojoConverter.convertToPojo( resp, freifeldDef);
	}

	@Override
	@Transactional
	@CacheEvict( cacheNames = { "FREIFELDDEF", "FREIFELD"}, allEntries = true)
	public Boolean deleteFreifeldDef( User user, FreifeldDef freifeldDef, boolean validate, Boolean withChildren) throws ServiceException
	{
		if( validate)
			validateFreifeldDef( freifeldDef, ValidateMode.DELETE);

		// Only a definition without a sub type has children. Without a main type, every same-named
		// definition that has a main type counts. With a main type, only same-named definitions of
		// that main type that also have a sub type count. Null types count as empty and values are
		// trimmed, so the definition itself never matches and is deleted once, after its children.
		if( Boolean.TRUE.equals( withChildren))
		{
			String ht = Optional.ofNullable( freifeldDef.getHaupttyp()).orElse( "").trim();
			String ut = Optional.ofNullable( freifeldDef.getUntertyp()).orElse( "").trim();
			FreifeldDef search = new FreifeldDef();
			search.setMandant( freifeldDef.getMandant());
			search.setBuckr( freifeldDef.getBuckr());
			for( FreifeldDef ffd : SQLHelper.selectAllSearchKey( getSql(), search, "SKEY_MANDANT_BUCKR"))
			{
				String ffdHt = Optional.ofNullable( ffd.getHaupttyp()).orElse( "").trim();
				String ffdUt = Optional.ofNullable( ffd.getUntertyp()).orElse( "").trim();
				// gleichnamige Definition, die nur für einen Haupt- bzw. Untertyp darunter gilt
				boolean child = ffd.getName().trim().equals( freifeldDef.getName().trim()) && ut.isEmpty()
					&& ( ht.isEmpty() ? !ffdHt.isEmpty() : ht.equals( ffdHt) && !ffdUt.isEmpty());
				if( child)
					putFreifeldDef( user, ffd, "IDEL");
			}
		}
		putFreifeldDef( user, freifeldDef, "IDEL");
		// Always true; failures surface as exceptions from putFreifeldDef.
		return true;
	}

	/**
	 * Prüft eine Freifelddefinition auf Gültigkeit.
	 */
	private void validateFreifeldDef( FreifeldDef freifeldDef, ValidateMode mode) throws ServiceValidationException
	{
		// Mandant, booking area and name are required in every mode, label and data type only for
		// insert and update; the first failed check throws and names its fields.
		if( freifeldDef.getMandant() == null || freifeldDef.getBuckr() == null)
			throw new ServiceValidationException( "Mandant und Buchungskreis erforderlich.", "mandant", "buckr");
		if( freifeldDef.getName() == null || freifeldDef.getName().isBlank())
			throw new ServiceValidationException( "Name des Freifelds erforderlich.", "name");
		if( mode != ValidateMode.DELETE)
		{
			if( freifeldDef.getBezeichnung() == null || freifeldDef.getBezeichnung().isBlank())
				throw new ServiceValidationException( "Bezeichnung des Freifelds erforderlich.", "bezeichnung");
			if( freifeldDef.getDatatyp() == null || freifeldDef.getDatatyp().isBlank())
				throw new ServiceValidationException( "Datentyp des Freifelds erforderlich.", "datatyp");
		}
	}

	/**
	 * Schreibt die Definition über das Old-Kai (FIDPUT) und liefert die Antwort.
	 */
	private DtaFreeItemData putFreifeldDef( User user, FreifeldDef freifeldDef, String opCode) throws ServiceException
	{
		try
		{
			DtaFreeItem dtaFreeItem = PojoConverter.convertToDataGroup( freifeldDef, DtaFreeItem.class);
			B3MessagePutRequest req = MessageFactory.newPutReq( MessageFactory.putFreeItemReq);
			B3MessagePutResponse resp = MessageFactory.newPutResp( MessageFactory.putFreeItemResp);
			// The key and data parts go into the first request row and are sent with TAC FIDPUT
			// and the caller's op code; the response data is returned as received.
			req.getPKeyZeile( 0).copyFrom( dtaFreeItem.pKey);
			req.getDataZeile( 0).copyFrom( dtaFreeItem.data);
			anfragen3( user.getUserid(), "FIDPUT", opCode, req, resp);
			return (DtaFreeItemData) resp.data;
		}
		catch( ServiceException e)
		{
			throw e;
		}
		catch( Exception e)
		{
			// A ServiceException passes through unchanged; any other failure is logged via the
			// protocol and wrapped.
			throw new ServiceException( B2Protocol.getInstance().error( e));
		}
	}
}
