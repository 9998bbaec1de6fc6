package de.ixnovo.DataItems;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gruppe, deren öffentliche Instanzvariablen vom Typ B2DataItem beim ersten Zugriff automatisch
 * unter ihrem Variablennamen registriert werden, in Deklarationsreihenfolge (Oberklassen zuerst).
 * Ein Satz wird damit einfach als Klasse mit öffentlichen Feldern geschrieben:
 *
 * <pre>
 * public class DtaXyzPKey extends B3DataGroupItem {
 *     public DtaManHH manHH = new DtaManHH();
 *     public B2DataElementKeyItem nummer = new B2DataElementKeyItem(10);
 * }
 * </pre>
 *
 * Der Variablenname wird Feld- und DB-Spaltenname (außer setDbFieldName wurde vorher gerufen).
 * Weitere Felder (z.B. die Elemente eines Arrays) lassen sich mit registerItem hinzufügen.
 */
public abstract class B3AbstractDataGroupItem extends B2DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * The field list is computed once per concrete class and shared by all instances and threads.
	 */
	private static final Map<Class<?>, List<Field>> PUBLIC_FIELDS = new ConcurrentHashMap<>();

	/**
	 * Not transient, so a deserialized group that was already complete does not register its
	 * fields again.
	 */
	private boolean fieldsRegistered;
	/**
	 * Guards against recursion when registerItem calls items() again during registration.
	 */
	private transient boolean registering;

	@Override
	protected Map<String, B2DataItem> items() {
		Map<String, B2DataItem> items = super.items();
		// Registration is retried on every access until all public fields are set. A call during
		// construction sees subclass fields that are still null.
		if (!fieldsRegistered && !registering) {
			registering = true;
			try {
				fieldsRegistered = registerPublicFields(items);
			} finally {
				registering = false;
			}
		}
		return items;
	}

	private static List<Field> publicFields(Class<?> type) {
		return PUBLIC_FIELDS.computeIfAbsent(type, t -> {
			List<Class<?>> hierarchy = new ArrayList<>();
			// The hierarchy is built top-down so superclass fields come first. The walk stops at
			// B3AbstractDataGroupItem, so fields of this class and its superclasses are never
			// included.
			for (Class<?> cl = t; cl != B3AbstractDataGroupItem.class && cl != null; cl = cl.getSuperclass())
				hierarchy.add(0, cl);
			List<Field> result = new ArrayList<>();
			for (Class<?> cl : hierarchy) {
				for (Field f : cl.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (!Modifier.isStatic(mod) && Modifier.isPublic(mod) && B2DataItem.class.isAssignableFrom(f.getType())) {
						f.setAccessible(true);
						result.add(f);
					}
				}
			}
			return result;
		});
	}

	/**
	 * Registriert die noch nicht registrierten öffentlichen Felder; liefert false, solange noch
	 * Felder unbelegt sind (Aufruf während der Konstruktion).
	 */
	private boolean registerPublicFields(Map<String, B2DataItem> items) {
		List<Field> fields = publicFields(getClass());
		if (fields.isEmpty())
			return true;
		// Matching is by identity, not equals. An item already added through registerItem is
		// skipped. Two distinct items with equal content are both registered.
		IdentityHashMap<B2DataItem, Boolean> known = new IdentityHashMap<>();
		for (B2DataItem item : items.values())
			known.put(item, Boolean.TRUE);
		boolean complete = true;
		try {
			for (Field f : fields) {
				B2DataItem item = (B2DataItem) f.get(this);
				if (item == null) {
					// A null field does not stop the loop. The remaining fields are still
					// registered, and the call reports incomplete so the next access retries.
					complete = false;
				} else if (!known.containsKey(item)) {
					known.put(item, Boolean.TRUE);
					registerItem(item, true, f.getName());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return complete;
	}
}
