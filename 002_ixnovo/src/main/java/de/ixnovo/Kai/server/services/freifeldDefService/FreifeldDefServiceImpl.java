package de.ixnovo.Kai.server.services.freifeldDefService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheConfig;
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
		Map<String, FreifeldDef> fdMap = getAllPojos( buckr, FreifeldDef.class, useCache).stream()

		// Filterkriterien
			.filter( e -> ht == null || e.getHaupttyp().isEmpty() || ht.getHaupttyp().equals( e.getHaupttyp()) && (ut == null || e.getUntertyp().isEmpty() || ut.getUntertyp().equals( e.getUntertyp())))

			// Map bilden.
			.collect( Collectors.toMap( k -> k.getName(), v -> v, (k1,k2) -> {

				// Bei gleichem Namen wird das Feld mit Haupt- bzw. Untertyp-Bindung
				// dem ungebundenen vorgezogen.
				if( !k1.getHaupttyp().equals( k2.getHaupttyp()) && k1.getHaupttyp().isEmpty()) return k2;
				if( !k1.getUntertyp().equals( k2.getUntertyp()) && k1.getUntertyp().isEmpty()) return k2;
				return k1;
			}, TreeMap::new));

		return new ArrayList<>( fdMap.values());
	}
}
