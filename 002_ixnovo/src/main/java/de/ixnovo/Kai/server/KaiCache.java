/*
 * Sets up the application's named caches on Ehcache through the JCache API and publishes them as
 * Spring's cache manager. The constructor builds one configuration per cache name. kaiCacheManager
 * hands that map to the Ehcache provider and wraps the resulting JCache manager for Spring. After
 * injection, init attaches the injected kaiWebCachePublisher as entry listener to every cache that
 * manager reports. keyGenerator makes the injected generator the default for Spring's cache
 * annotations.
 */
package de.ixnovo.Kai.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jakarta.annotation.PostConstruct;
import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.CacheEntryListenerConfiguration;
import javax.cache.configuration.FactoryBuilder;
import javax.cache.configuration.MutableCacheEntryListenerConfiguration;

import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.core.config.DefaultConfiguration;
import org.ehcache.jsr107.EhcacheCachingProvider;
import org.ehcache.spi.service.ServiceCreationConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Cache-Konfiguration (Ehcache ueber JCache) mit den benannten Caches der
 * Anwendung.
 */
@Configuration("KaiCache")
@EnableCaching
public class KaiCache extends CachingConfigurerSupport {
	/**
	 * Each of these names, from here to ZAEHLLISTE, gets its own configuration in the constructor,
	 * giving 27 caches in total.
	 */
	public static final String ANLAGENTABLEAU = "ANLAGENTABLEAU";
	public static final String BENUTZER = "BENUTZER";
	public static final String BERECHTIGUNGEN = "BERECHTIGUNGEN";
	public static final String DOCUMENTTEMPLATES = "DOCUMENTTEMPLATES";
	public static final String FREIFELDDEF = "FREIFELDDEF";
	public static final String FREIFELD = "FREIFELD";
	public static final String LIZENZ = "LIZENZ";
	public static final String MANDANTEN = "MANDANTEN";
	public static final String MENGENEINHEITEN = "MENGENEINHEITEN";
	public static final String ORGEINHEITEN = "ORGEINHEITEN";
	public static final String PRINTOPTIONS = "PRINTOPTIONS";
	public static final String RUBRIKEN = "RUBRIKEN";
	public static final String STANDORTE = "STANDORTE";
	public static final String SUCHKRITERIEN = "SUCHKRITERIEN";
	public static final String STAPEL = "STAPEL";
	public static final String TABELLEN = "TABELLEN";
	public static final String TYPEN = "TYPEN";
	public static final String ABIBEREICH = "ABIBEREICH";
	public static final String ABISTAMM = "ABISTAMM";
	public static final String CONNECTION = "CONNECTION";
	public static final String ETIKETTEN = "ETIKETTEN";
	public static final String GANGLISTE = "GANGLISTE";
	public static final String INVENTAR = "INVENTAR";
	public static final String MUSTER = "MUSTER";
	public static final String RAUMLISTE = "RAUMLISTE";
	public static final String WARTUNGSPAKETE = "WARTUNGSPAKETE";
	public static final String ZAEHLLISTE = "ZAEHLLISTE";
	
	/**
	 * Unlike the names above, this one gets no configuration entry, so kaiCacheManager creates no
	 * cache under this name.
	 */
	public static final String NOCACHE = "NOCACHE";
	
	/** cache configuration */
	private Map<String, CacheConfiguration<?,?>> cacheConfig;

    /**
     * Expected to be the bean built by kaiCacheManager(); init casts it to JCacheCacheManager.
     */
    @Autowired
    private CacheManager kaiCacheManager;
    
	@Autowired
	private KeyGenerator kaiCacheKeyGenerator;

	/**
	 * Registered in init as the entry listener of every configured cache.
	 */
	@Autowired
	private KaiWebCachePublisher kaiWebCachePublisher;
	
	public KaiCache() {
		// All caches share these settings: keys and values typed as Serializable, and the heap
		// tier limited to 100000 entries. The serializing copiers store and return serialized
		// copies, so changing an object after a put or get does not change the cached entry. Each
		// build() call below creates a separate configuration object with these same settings.
		CacheConfigurationBuilder<?, ?> cacheConfigBuilder = CacheConfigurationBuilder.newCacheConfigurationBuilder(Serializable.class, Serializable.class, ResourcePoolsBuilder.heap(100000L)).withKeySerializingCopier().withValueSerializingCopier();
		cacheConfig = new HashMap<>();
		cacheConfig.put(ANLAGENTABLEAU, cacheConfigBuilder.build());
		cacheConfig.put(BENUTZER, cacheConfigBuilder.build());
		cacheConfig.put(BERECHTIGUNGEN, cacheConfigBuilder.build());
		cacheConfig.put(DOCUMENTTEMPLATES, cacheConfigBuilder.build());
		cacheConfig.put(FREIFELDDEF, cacheConfigBuilder.build());
		cacheConfig.put(FREIFELD, cacheConfigBuilder.build());
		cacheConfig.put(LIZENZ, cacheConfigBuilder.build());
		cacheConfig.put(MANDANTEN, cacheConfigBuilder.build());
		cacheConfig.put(MENGENEINHEITEN, cacheConfigBuilder.build());
		cacheConfig.put(ORGEINHEITEN, cacheConfigBuilder.build());
		cacheConfig.put(PRINTOPTIONS, cacheConfigBuilder.build());
		cacheConfig.put(RUBRIKEN, cacheConfigBuilder.build());
		cacheConfig.put(STANDORTE, cacheConfigBuilder.build());
		cacheConfig.put(SUCHKRITERIEN, cacheConfigBuilder.build());
		cacheConfig.put(STAPEL, cacheConfigBuilder.build());
		cacheConfig.put(TABELLEN, cacheConfigBuilder.build());
		cacheConfig.put(TYPEN, cacheConfigBuilder.build());
		cacheConfig.put(ABIBEREICH, cacheConfigBuilder.build());
		cacheConfig.put(ABISTAMM, cacheConfigBuilder.build());
		cacheConfig.put(CONNECTION, cacheConfigBuilder.build());
		cacheConfig.put(ETIKETTEN, cacheConfigBuilder.build());
		cacheConfig.put(GANGLISTE, cacheConfigBuilder.build());
		cacheConfig.put(INVENTAR, cacheConfigBuilder.build());
		cacheConfig.put(MUSTER, cacheConfigBuilder.build());
		cacheConfig.put(RAUMLISTE, cacheConfigBuilder.build());
		cacheConfig.put(WARTUNGSPAKETE, cacheConfigBuilder.build());
		cacheConfig.put(ZAEHLLISTE, cacheConfigBuilder.build());
	}
	
	@Override
    public KeyGenerator keyGenerator() {
        return kaiCacheKeyGenerator;
    }
    
    @Bean("kaiCacheManager")
    public CacheManager kaiCacheManager() {
        // The cast requires Ehcache's provider to be the JCache provider that Caching resolves by
        // default; any other provider fails here with a ClassCastException.
        EhcacheCachingProvider provider = (EhcacheCachingProvider)Caching.getCachingProvider();
        // The map keys become the cache names created when the manager is obtained; no additional
        // service configurations are passed.
        DefaultConfiguration configuration = new DefaultConfiguration(cacheConfig, provider.getDefaultClassLoader(),
                new ServiceCreationConfiguration[0]);
        // The wrapper lets Spring look up caches by name in the JCache manager that belongs to the
        // provider's default URI.
        CacheManager result = new JCacheCacheManager(provider.getCacheManager(provider.getDefaultURI(), configuration));
        return result;
    }
    
    @PostConstruct
    public void init() {
		// The factory returns the single injected publisher each time. The null means no event
		// filter, the first false means old values are not required, and the second false means
		// listeners are notified asynchronously.
		CacheEntryListenerConfiguration<Object, Object> listenerConfiguration =
				new MutableCacheEntryListenerConfiguration<Object, Object>(
						FactoryBuilder.factoryOf(kaiWebCachePublisher),
						null, false, false);
	    
		JCacheCacheManager jCacheManager = (JCacheCacheManager) kaiCacheManager;
		javax.cache.CacheManager cm = jCacheManager.getCacheManager();
		// Iterates over the names held by the underlying JCache manager, which are the configured
		// names, and registers the same listener configuration on each cache.
		cm.getCacheNames().forEach(n -> {
			Cache<Object, Object> c = cm.getCache(n);
			c.registerCacheEntryListener(listenerConfiguration);
		});
    }
}
