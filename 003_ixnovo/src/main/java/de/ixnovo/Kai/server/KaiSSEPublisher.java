/*
 * Pushes server-sent events to clients identified by a guid, fed by publishEvent calls and by
 * JCache removal events. generate creates or reuses one multicast sink per guid in queueMap and
 * merges it with a ping stream; cancelling removes the sink again. Published events go into a
 * DelayQueue first. One background thread takes each event once its delay has run out and emits it
 * to the sink of its guid or, when the guid is null, to every registered sink.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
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
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

@Component
public class KaiSSEPublisher implements Serializable, CacheEntryCreatedListener<Object,Object>,
        CacheEntryUpdatedListener<Object,Object>, CacheEntryRemovedListener<Object,Object>,
        CacheEntryExpiredListener<Object,Object> {

  /**
   * Milliseconds between pings, read once from SSE_PingInterval with "10000" as fallback; a
   * non-numeric value such as "10s" is logged and 1000 is used instead.
   */
  private static int pingInterval;

  private ExecutorService executor;

  /**
   * take hands out an event only after its own delay has expired, so callers never emit directly.
   */
  private DelayQueue<KaiSSE> delayQueue = new DelayQueue<>();

  /**
   * One sink per client guid, written by generate and deregisterObserver and read by the drain
   * thread and handleCacheEvent.
   */
  private ConcurrentHashMap<String, Sinks.Many<ServerSentEvent<KaiSSE>>> queueMap = new ConcurrentHashMap<>();

  static {
    try {
      pingInterval = Integer
              .parseInt(B2Parameter.getInstance().get("SSE_PingInterval", "10000"));
    } catch (NumberFormatException e) {
      B2Protocol.getInstance()
              .severe("Parameter SSE_PingInterval ungültig: "
                      + B2Parameter.getInstance().get("SSE_PingInterval"));
      pingInterval = 1_000;
    }
  }

  public KaiSSEPublisher() {
    this.executor = Executors.newSingleThreadExecutor();
    executor.submit(() -> {
      try {
        // Ends only when shutdownNow interrupts the blocking take, which lands in the catch below.
        while(true) {
          KaiSSE delayedEventValue = delayQueue.take();
          // A null guid marks a broadcast: each registered sink gets its own copy built with its
          // map key as guid.
          if(delayedEventValue.getGuid() == null) {
            queueMap.entrySet()
                    .forEach(e -> sendSSE(e.getValue(), createSSE(new KaiSSE(e.getKey(), delayedEventValue))));
          } else {
            // Events for a client that has already gone are logged and dropped, not requeued.
            Optional.ofNullable(queueMap.get(delayedEventValue.getGuid()))
                    .ifPresentOrElse(
                            sink -> sendSSE(sink, createSSE(delayedEventValue)),
                            () -> B2Protocol.getInstance().severe("Message not sent, no sink for: " + delayedEventValue.getGuid())
                    );
          }
        }
      } catch (InterruptedException e) {
        B2Protocol.getInstance()
                .severe("[KaiSSEPublisher.publishCacheEvent] delayed queue interrupted");
      }
    });
  }

  @PreDestroy
  public void destroy() {
    // Interrupts the drain thread; events still waiting in the queue are not sent.
    if(executor != null)
      executor.shutdownNow();
  }

  public Sinks.Many<ServerSentEvent<KaiSSE>> registerObserver(String guid) {
    B2Protocol.getInstance().info("[KaiSSEPublisher.registerObserver] " + guid);
    // Only builds the sink; generate stores it through computeIfAbsent. A multicast sink with a
    // backpressure buffer holds events emitted before the first subscriber arrives.
    return Sinks.many().multicast().onBackpressureBuffer();
  }

  public void subscribe(String guid, Subscription subscription) {
    B2Protocol.getInstance().info("[KaiSSEPublisher.subscribe] " + guid + "->" + subscription);
    // The client's own guid goes back as a MESSAGE/GUID event through the delay queue like any
    // targeted event.
    publishEvent(guid.toString(), null, null, "MESSAGE", "GUID", guid.toString());
  }

  public void deregisterObserver(String guid) {
    Sinks.Many<ServerSentEvent<KaiSSE>> sink = queueMap.get(guid);
    if(sink != null) {
      // Completing the sink ends the client's stream; the map entry is removed only if completion
      // was accepted, otherwise it stays and the failure is logged.
      Sinks.EmitResult emitResult = sink.tryEmitComplete();
      if(emitResult.isSuccess()) {
        queueMap.remove(guid);
        B2Protocol.getInstance()
                .info("[KaiSSEPublisher.deregisterObserver] Observer deregistered: " + guid + "->" + emitResult);
      } else {
        B2Protocol.getInstance()
                .severe("[KaiSSEPublisher.deregisterObserver] Error deregistering Observer: " + guid + "->" + emitResult);
      }
    } else {
      B2Protocol.getInstance()
              .severe("[KaiSSEPublisher.deregisterObserver] Observer not registered: " + guid);
    }
  }

  public void publishEvent(String guid, Long uid, String mandant, String type, String name, Object value) {
    KaiSSE eventValue = new KaiSSE(guid, uid,mandant, type, name, value);
    // An equal event still waiting is taken out before the new one is offered, so repeated
    // publishes leave one pending entry, the newest.
    if(delayQueue.remove(eventValue))
      B2Protocol.getInstance()
              .info("[KaiSSEPublisher.publishEvent] refresh delayed Event: " + eventValue.toString());
    delayQueue.offer(eventValue);
  }

  /**
   * Turns a cache key carrying an "[et=...]" marker for this event type into a broadcast. Example:
   * key "A[et=REMOVED]x[m=42|7]" with type REMOVED gives s = "[et=REMOVED"; the text after the
   * first "]" is "x[m=42|7]", the part after "[m=" up to "]" is "42|7", and the split keeps "42"
   * as value. Without "[m=" the value stays null.
   */
  private void publishCacheEvent(String cacheName, String eventType, String key) {
    // try to find event type in key
    int idx1 = key.indexOf("[et=");
    int idx2 = key.indexOf("]");
    if(idx1 >= 0 && idx2 > idx1) {
      String s = key.substring(idx1, idx2);
      if(s.contains(eventType)) {
        String value = null;
        if(key.length() > idx2) {
          // extract the value following "[m="
          key = key.substring(idx2 + 1);
          idx1 = key.indexOf("[m=");
          if(idx1 >= 0) {
            key = key.substring(idx1 + 3);
            key = key.substring(0, key.indexOf("]"));
            String[] mb = key.split("\\|", 2);
            value = mb[0];
          }
        }
        // A null guid makes the drain thread broadcast it, typed e.g. CACHE_REMOVED with the cache
        // name as event name.
        KaiSSE eventValue = new KaiSSE(null, null, null, "CACHE_" + eventType, cacheName, value);
        if(delayQueue.remove(eventValue))
          B2Protocol.getInstance()
                  .info("[KaiSSEPublisher.publishCacheEvent] refresh delayed Event: " + eventValue.toString());
        delayQueue.offer(eventValue);
      }
    }
  }

  private ServerSentEvent<KaiSSE> createSSE(KaiSSE value) {
    return ServerSentEvent.<KaiSSE>builder()
            .id("" + System.nanoTime())
            .event("message")
            .data(value)
            .build();
  }

  private void sendSSE(Sinks.Many<ServerSentEvent<KaiSSE>> sink, ServerSentEvent<KaiSSE> value) {
    // A refused emission, e.g. on a completed sink, does not throw; it is logged and the event is
    // lost.
    Sinks.EmitResult result = sink.tryEmitNext(value);
    if(!result.isSuccess()) {
      B2Protocol.getInstance()
              .severe("[KaiSSEPublisher.sendSSE FAIL] " + result);
    }
  }

  public Flux<ServerSentEvent<KaiSSE>> generate(String guid) {
    // Calls with the same guid share one sink and receive the same events; cancelling any of them
    // completes and removes the sink for all.
    Flux<ServerSentEvent<KaiSSE>> sink = queueMap
            .computeIfAbsent(guid, value -> registerObserver(guid))
            .asFlux()
            .doOnSubscribe(s -> subscribe(guid, s))
            .doOnCancel(() -> deregisterObserver(guid));
    // Pings bypass sink and delay queue; their value is the tick counter 0, 1, 2, … one per
    // pingInterval ms.
    Flux<ServerSentEvent<KaiSSE>> keepAlive = Flux
            .interval(Duration.ofMillis(pingInterval))
            .map(l -> createSSE(new KaiSSE(guid, null, null, "PING", "MESSAGE", l)));
    return Flux.merge(sink, keepAlive);
  }

  @Override
  public void onCreated(Iterable<CacheEntryEvent<? extends Object, ? extends Object>> events) throws CacheEntryListenerException {
    // currently not used
  }

  private void handleCacheEvent(Iterable<CacheEntryEvent<? extends Object, ? extends Object>> events)
          throws CacheEntryListenerException {
    // Cache events are parsed only while at least one client is connected.
    if(queueMap.size() > 0) {
      events.forEach(action -> {
        B2Protocol.getInstance()
                .info("[KaiSSEPublisher.handleCacheEvent]: " + action.getSource().getName() + " "
                        + action.getEventType()
                        + "\t" + action.getKey());
        publishCacheEvent(action.getSource().getName(), action.getEventType().name(), action.getKey().toString());
      });
    }
  }

  @Override
  public void onExpired(Iterable<CacheEntryEvent<? extends Object, ? extends Object>> events) throws CacheEntryListenerException {
    // we are currently not interested in that
  }

  @Override
  public void onRemoved(Iterable<CacheEntryEvent<? extends Object, ? extends Object>> events) throws CacheEntryListenerException {
    // Only removals reach publishCacheEvent, so only keys marked with REMOVED produce events.
    handleCacheEvent(events);
  }

  @Override
  public void onUpdated(Iterable<CacheEntryEvent<? extends Object, ? extends Object>> events) throws CacheEntryListenerException {
  }
}
