/*
 * Spring configuration used only when the "laptop" profile is active, which KaiClient chooses when
 * Abgekoppelt is "ja". It scans the server service and aspect packages and imports the server-side
 * beans.
 */
package de.ixnovo.Kai.client;

import de.ixnovo.Kai.server.KaiAppCtx;
import de.ixnovo.Kai.server.KaiCache;
import de.ixnovo.Kai.server.KaiCacheKeyGenerator;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.KaiWebCachePublisher;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("laptop")
@ComponentScan({"de.ixnovo.Kai.server.services", "de.ixnovo.Kai.server.aspects"})
@Import({
        // The list matches the one in FatConfig.
        KaiSQLBean.class,
        KaiCache.class,
        KaiAppCtx.class,
        KaiCacheKeyGenerator.class,
        KaiWebCachePublisher.class,
        KaiSSEPublisher.class,
})
public class LaptopConfig {
}
