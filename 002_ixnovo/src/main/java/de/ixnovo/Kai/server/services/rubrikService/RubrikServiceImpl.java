/*
 * Implements the Rubrik lookups by delegating to the shared base-class helpers, while Spring keeps
 * every result in the RUBRIKEN cache.
 */
package de.ixnovo.Kai.server.services.rubrikService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "RUBRIKEN")
public class RubrikServiceImpl extends AbstractKaiServiceImpl implements RubrikService {
    @Override
    @Cacheable
    public Rubrik getRubrikById(User user, Long id) throws ServiceException {
        // Spring's default cache key is built from both arguments, so the same id is cached once
        // for each user value.
        return getPojoById(id, Rubrik.class);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<Rubrik> getAllRubriken(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        // The extended flag goes through to getAllPojos and is part of the cache key, so extended
        // and plain lists are cached separately.
        return getAllPojos(buckr, Rubrik.class, extended);
    }
}
