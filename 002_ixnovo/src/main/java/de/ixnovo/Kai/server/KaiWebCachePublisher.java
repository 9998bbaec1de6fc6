package de.ixnovo.Kai.server;

import java.io.Serializable;

import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryListenerException;
import javax.cache.event.CacheEntryRemovedListener;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listener der Kai-Caches (von {@link KaiCache} an jedem Cache registriert): gibt das Entfernen
 * von Einträgen an den {@link KaiSSEPublisher} weiter, der daraus SSE-Ereignisse für die
 * Web-Clients macht. Ohne Web-Anwendung (Profil fat/laptop) gibt es keinen Publisher, dann
 * geschieht nichts.
 */
@Component("kaiWebCachePublisher")
public class KaiWebCachePublisher implements CacheEntryRemovedListener<Object, Object>, Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private transient ObjectProvider<KaiSSEPublisher> kaiSSEPublisher;

	@Override
	public void onRemoved(Iterable<CacheEntryEvent<?, ?>> events) throws CacheEntryListenerException {
		// getIfAvailable gives null when there is no KaiSSEPublisher bean, so removals are then
		// ignored.
		KaiSSEPublisher publisher = kaiSSEPublisher == null ? null : kaiSSEPublisher.getIfAvailable();
		if (publisher != null)
			publisher.onRemoved(events);
	}
}
