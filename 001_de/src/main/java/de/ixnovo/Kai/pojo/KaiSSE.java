package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Server-Sent Event an einen Client (guid) bzw. an alle (guid null). Ein Ereignis wird erst nach einer
 * kurzen Verzoegerung gesendet; ein gleiches Ereignis (gleiche guid, uid, mandant, type und name), das
 * vorher eintrifft, ersetzt das wartende, so dass nur der letzte Wert gesendet wird.
 */
public class KaiSSE implements Serializable, Delayed {

	/** Verzoegerung eines Ereignisses in Millisekunden */
	private static final long DELAY = 250;

	private String guid;
	private Long uid;
	private String mandant;
	private String type;
	private String name;
	private Object value;
	@JsonIgnore
	private final long sendTime;

	public KaiSSE(String guid, Long uid, String mandant, String type, String name, Object value) {
		this.guid = guid;
		this.uid = uid;
		this.mandant = mandant;
		this.type = type;
		this.name = name;
		this.value = value;
		// The event is due 250 ms after creation. For example, creation at 1000 ms gives sendTime
		// 1250.
		this.sendTime = System.currentTimeMillis() + DELAY;
	}

	/**
	 * Kopie des Ereignisses fuer einen bestimmten Client.
	 */
	public KaiSSE(String guid, KaiSSE event) {
		this.guid = guid;
		this.uid = event.uid;
		this.mandant = event.mandant;
		this.type = event.type;
		this.name = event.name;
		this.value = event.value;
		// Keeps the original due time, so all copies made for single clients become due together
		// and are not delayed again.
		this.sendTime = event.sendTime;
	}

	public String getGuid() {
		return guid;
	}

	public Long getUid() {
		return uid;
	}

	public String getMandant() {
		return mandant;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Time left until sendTime. It becomes negative once the event is due. For example, with
	 * sendTime 1250, a call at 1100 ms gives 150 ms.
	 */
	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(sendTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Orders events by remaining delay, so the one due soonest comes first.
	 */
	@Override
	public int compareTo(Delayed o) {
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
	}

	/**
	 * value and sendTime are left out, so a newer event with another value equals the waiting one
	 * and can replace it.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(guid, uid, mandant, type, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		KaiSSE other = (KaiSSE) obj;
		return Objects.equals(guid, other.guid) && Objects.equals(uid, other.uid) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(type, other.type) && Objects.equals(name, other.name);
	}

	@Override
	public String toString() {
		return "KaiSSE [guid=" + guid + ", uid=" + uid + ", mandant=" + mandant + ", type=" + type + ", name=" + name
				+ ", value=" + value + "]";
	}

}
