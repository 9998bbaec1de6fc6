/*
 * Streams server-sent events to clients identified by a guid: generate registers a multicast sink
 * per guid and merges it with a periodic PING stream. Events from publishEvent and from cache
 * removals go into a DelayQueue. A single background thread takes each one when the queue releases
 * it and sends it to the sink for its guid, or to every sink when the guid is null. The instance
 * registers itself as an SCM listener, and on shutdown it completes all sinks and makes the pings
 * fail.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Connections.ISCMEventListener;
import de.ixnovo.Connections.SCMEventManager;
import de.ixnovo.Kai.pojo.KaiSSE;

import jakarta.annotation.PreDestroy;

import java.io.Serializable;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.cache.event.CacheEntryCreatedListener;
import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryExpiredListener;
import javax.cache.event.CacheEntryListenerException;
import javax.cache.event.CacheEntryRemovedListener;
import javax.cache.event.CacheEntryUpdatedListener;

import org.reactivestreams.Subscription;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

@Component
public class KaiSSEPublisher
        implements Serializable, ISCMEventListener, CacheEntryCreatedListener<Object, Object>,
        CacheEntryUpdatedListener<Object, Object>, CacheEntryRemovedListener<Object, Object>,
        CacheEntryExpiredListener<Object, Object> {

    /**
     * Keep-alive period in milliseconds, defaulting to 10000.
     */
    @Value("${app.sse.pinginterval:10000}")
    private int pingInterval;

    /**
     * Set by serviceShutdown and checked on every ping tick, where it turns the keep-alive stream
     * into an error.
     */
    private boolean isCancelled = false;

    /**
     * mittels des ExecutorService wird ein Thread gestartet, der die Queue der Publisher bedient.
     */
    private final ExecutorService executor;

    /**
     * Liste für anstehende oder zeitverzögerte Messages.
     * Da nicht jedes Event sofort an die Clients weitergereicht werden soll,
     * wird diese DelayQueue verwendet. Die Objekte werden erst nach Ablauf
     * ihrer Verzögerung als bearbeitbar entnommen.
     *
     * Die Verzögerung dient auch dem "Unterdrücken" von eigentlich überflüssigen Messages,
     * da ein gleiches, noch wartendes Objekt entfernt und durch das neue ersetzt wird.
     */
    private final DelayQueue<KaiSSE> delayQueue = new DelayQueue<>();

    /**
     * Verwaltungsmap für die SSE Emitter.
     * Bedient die notwendige Multithreadingsynchronisation für
     * den Zugriff auf Observer.
     */
    private final ConcurrentHashMap<String, Sinks.Many<ServerSentEvent<KaiSSE>>> queueMap;

    /**
     * Listener registration and the worker thread are both started in the constructor, before
     * Spring injects pingInterval.
     */
    public KaiSSEPublisher() {
        this.queueMap = new ConcurrentHashMap<>();
        // registrieren auf SCM
        SCMEventManager.getInstance().addSCMEventListener(this);

        executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            while (true) {
                try {
                    // Blocks until an element's delay has expired.
                    KaiSSE delayedEventValue = delayQueue.take();
                    // For a broadcast, a separate KaiSSE is built from each sink's key and the
                    // queued event. For a targeted event with no registered sink, the event is
                    // only logged and then dropped.
                    if (delayedEventValue.getGuid() == null) {
                        // Event geht an alle
                        queueMap.forEach((key, value) ->
                                sendSSE(value, createSSE(new KaiSSE(key, delayedEventValue)))
                        );
                    } else {
                        // Event geht an einen SSE Client
                        Optional.ofNullable(queueMap.get(delayedEventValue.getGuid()))
                                .ifPresentOrElse(
                                        sink -> sendSSE(sink, createSSE(delayedEventValue)),
                                        () -> B2Protocol.getInstance()
                                                .info("Message not sent, no sink for: " + delayedEventValue.getGuid())
                                );
                    }
                } catch (InterruptedException e) {
                    // Interruption from shutdownNow ends the loop, while any other Throwable is
                    // logged and the loop keeps serving.
                    B2Protocol.getInstance().severe("[KaiSSEPublisher.publishCacheEvent] delayed queue interrupted");
                    break;
                } catch (Throwable t) {
                    B2Protocol.getInstance().printError(t);
                }
            }
        });
    }

    @Override
    public void serviceShutdown(int eventnr) {
        // Completes and removes every registered sink before cancelling pings.
        queueMap.keySet().forEach(this::deregisterObserver);
        isCancelled = true;
    }

    @PreDestroy
    public void destroy() {
        if (executor != null) executor.shutdownNow();
    }

    private Sinks.Many<ServerSentEvent<KaiSSE>> registerObserver(String guid) {
        // A second registration for the same guid completes the old sink before replacing it.
        if (queueMap.containsKey(guid)) deregisterObserver(guid);
        B2Protocol.getInstance().info("[KaiSSEPublisher.registerObserver] " + guid);
        // onBackpressureBuffer keeps emitted events in a buffer until a subscriber consumes them.
        var result = Sinks.many().multicast().<ServerSentEvent<KaiSSE>>onBackpressureBuffer();
        queueMap.put(guid, result);
        return result;
    }

    private void subscribe(String guid, Subscription subscription) {
        B2Protocol.getInstance().info("[KaiSSEPublisher.subscribe] " + guid + "->" + subscription);
        // Queues a MESSAGE event named GUID, whose value is the client's own guid, to that client
        // once it subscribes.
        publishEvent(guid, null, null, "MESSAGE", "GUID", guid);
    }

    private void deregisterObserver(String guid) {
        var sink = queueMap.get(guid);
        if (sink != null) {
            Sinks.EmitResult emitResult = sink.tryEmitComplete();
            if (emitResult.isSuccess()) {
                // The map entry is removed only when completion succeeds. Otherwise the sink stays
                // registered and the failure is logged.
                queueMap.remove(guid);
                B2Protocol.getInstance()
                        .info("[KaiSSEPublisher.deregisterObserver] Observer deregistered: "
                                + guid + "->" + emitResult);
            } else {
                B2Protocol.getInstance()
                        .severe("[KaiSSEPublisher.deregisterObserver] Error deregistering Observer: "
                                + guid + "->" + emitResult);
            }
        } else {
            B2Protocol.getInstance()
                    .info("[KaiSSEPublisher.deregisterObserver] Observer not registered: " + guid);
        }
    }

    public void publishEvent(String guid, Long uid, String mandant, String type, String name, Object value) {
        KaiSSE eventValue = new KaiSSE(guid, uid, mandant, type, name, value);
        // An equal event still waiting is removed first, so repeated publishes within the delay
        // leave one queued event.
        if (delayQueue.remove(eventValue)) {
            B2Protocol.getInstance()
                    .info("[KaiSSEPublisher.publishEvent] refresh delayed Event: " + eventValue);
        }
        delayQueue.offer(eventValue);
    }

    /**
     * Example: key "[et=REMOVED][m=M1|0100]x" with eventType "REMOVED" gives segment
     * "[et=REMOVED", then "M1|0100", split at the first "|" into value "M1". The result is a
     * broadcast CACHE_REMOVED event named after the cache. A key whose first "[et=...]" segment
     * lacks eventType is ignored, and a key without "[m=" sends a null value.
     */
    private void publishCacheEvent(String cacheName, String eventType, String key) {
        int start = key.indexOf("[et=");
        int end = key.indexOf("]");
        if (start >= 0 && end > start) {
            String s = key.substring(start, end);
            if (s.contains(eventType)) {
                String value = null;
                key = key.substring(end + 1);
                start = key.indexOf("[m=");
                if (start >= 0) {
                    key = key.substring(start + 3);
                    key = key.substring(0, key.indexOf("]"));
                    String[] mb = key.split("\\|", 2);
                    value = mb[0];
                }
                KaiSSE eventValue = new KaiSSE(null, null, null, "CACHE_" + eventType, cacheName, value);
                // Uses the same collapsing of equal waiting events as publishEvent.
                if (delayQueue.remove(eventValue)) {
                    B2Protocol.getInstance()
                            .info("[KaiSSEPublisher.publishCacheEvent] refresh delayed Event: " + eventValue);
                }
                delayQueue.offer(eventValue);
            }
        }
    }

    private ServerSentEvent<KaiSSE> createSSE(KaiSSE value) {
        B2Protocol.getInstance().info("[KaiSSEPublisher.createSSE] " + value);
        // System.nanoTime gives each event its id, and every event is sent with the event name
        // "message".
        return ServerSentEvent.<KaiSSE>builder()
                .id("" + System.nanoTime())
                .event("message")
                .data(value)
                .build();
    }

    private void sendSSE(Sinks.Many<ServerSentEvent<KaiSSE>> sink, ServerSentEvent<KaiSSE> value) {
        // tryEmitNext does not block, and a failed emission is only logged, so that event is lost
        // for this client.
        Sinks.EmitResult result = sink.tryEmitNext(value);
        if (result.isSuccess()) {
            B2Protocol.getInstance().info("[KaiSSEPublisher.sendSSE] " + value);
        } else {
            B2Protocol.getInstance().severe("[KaiSSEPublisher.sendSSE FAIL] " + result);
        }
    }

    public Flux<ServerSentEvent<KaiSSE>> generate(String guid) {
        // The sink is registered when generate is called, not when the client subscribes.
        // Cancelling the stream deregisters it.
        var sink = registerObserver(guid)
                .asFlux()
                .doOnSubscribe(s -> subscribe(guid, s))
                .doOnCancel(() -> deregisterObserver(guid));
        // Each tick sends a PING event whose value is the tick counter, starting at 0.
        var keepAlive = Flux.<ServerSentEvent<KaiSSE>>interval(Duration.ofMillis(pingInterval))
                .map(l -> {
                    if (isCancelled) {
                        throw new RuntimeException("[KaiSSEPublisher]: Ping cancelled -> " + guid);
                    }
                    return createSSE(new KaiSSE(guid, null, null, "PING", "MESSAGE", l));
                });
        return Flux.merge(sink, keepAlive);
    }

    private void handleCacheEvent(Iterable<CacheEntryEvent<?, ?>> events) throws CacheEntryListenerException {
        // When no client is registered, cache events are not parsed or queued.
        if (!queueMap.isEmpty()) {
            events.forEach(action -> {
                B2Protocol.getInstance().info("[KaiSSEPublisher.handleCacheEvent]: "
                        + action.getSource().getName() + " " + action.getEventType() + "\t" + action.getKey());
                publishCacheEvent(
                        action.getSource().getName(),
                        action.getEventType().name(),
                        action.getKey().toString());
            });
        }
    }

    @Override
    public void onExpired(Iterable<CacheEntryEvent<?, ?>> events) throws CacheEntryListenerException {
        // nothing
    }

    @Override
    public void onRemoved(Iterable<CacheEntryEvent<?, ?>> events) throws CacheEntryListenerException {
        // Among the cache listener callbacks, only removals are forwarded to clients.
        handleCacheEvent(events);
    }

    @Override
    public void onUpdated(Iterable<CacheEntryEvent<?, ?>> events) throws CacheEntryListenerException {
        // nothing
    }

    @Override
    public void onCreated(Iterable<CacheEntryEvent<?, ?>> events) throws CacheEntryListenerException {
        // nothing
    }

}
