/*
 * Registers the imported server beans and the components found in the server services and aspects
 * packages, only when the Spring profile fat is active. The controller's init() skips the proxy
 * setup under the same profile.
 */
package de.ixnovo.Kai.utils.sapExport;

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
@Profile(value="fat")
@Import(value={
		KaiSQLBean.class,
		KaiCache.class,
		KaiAppCtx.class,
		KaiCacheKeyGenerator.class,
		KaiWebCachePublisher.class,
		KaiSSEPublisher.class
})
@ComponentScan(value={
		"de.ixnovo.Kai.server.services",
		"de.ixnovo.Kai.server.aspects"
})
public class FatConfig
{
	
}
