/*
 * Copies values between plain objects and B3DataGroupItem groups by reflection, in both
 * directions. Each leaf field of a group is matched to a pojo getter or setter by its lowercased
 * field name after four fixed renames, and nested groups are handled recursively against the same
 * pojo. setGrpValue and setPojoValue choose the conversion from the value's or the setter
 * parameter's Java type together with the item's class. Toward the group, a failing field is
 * logged and skipped; toward the pojo, a missing setter is logged, but a type mismatch aborts the
 * whole conversion with a RuntimeException.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;
import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.server.DBFieldInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class PojoConverter {

	/**
	 * Konvertiert die Felder des Pojos in B2DataElement-Felder der Gruppe clazz
	 * @return Gruppe mit den Inhalten aus dem Pojo
	 */
	public static <IT, OT extends B3DataGroupItem> OT convertToDataGroup(IT pojo, Class<OT> clazz) {
		try {
			// The group class needs an accessible no-argument constructor; otherwise the
			// reflective failure is rethrown unchecked.
			OT result = clazz.getDeclaredConstructor().newInstance();
			for (B2DataItem item: result.getFields()) {
				if (item instanceof B3DataGroupItem) {
					// A nested group is built as a fresh instance of its own class from the same
					// pojo, then copied into the existing item.
					item.copyFrom(convertToDataGroup(pojo, ((B3DataGroupItem) item).getClass()));
				}
				else {
					try {
						String name = item.getFieldName().toLowerCase();
						// Four group field names map to differently named pojo properties, e.g.
						// "Raum" becomes "raum" and then "standort3"; the same table is repeated
						// in convertToPojo, and both must stay in step.
						if (name.equals("haushalt"))
							name = "buckr";
						else if (name.equals("gebaeude"))
							name = "standort1";
						else if (name.equals("etage"))
							name = "standort2";
						else if (name.equals("raum"))
							name = "standort3";
						// Only public no-argument getters are found, and the name match is case
						// sensitive against "get" plus the capitalized lowercase name.
						Method m = pojo.getClass().getMethod("get"+B2Convert.capitalize(name));
						setGrpValue(pojo, (B2DataElementItem) item, m);
					}
					catch (NoSuchMethodException nsme) {
						// A pojo without a matching getter leaves that field at its default, with
						// only a fine-level log entry.
						B2Protocol.getInstance().fine("convertToDataGroup: " + nsme.toString());
					}
				}
				
			}
			return result;
			
		}
		catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Konvertiert die B2DataElement-Felder der Gruppe nach pojo.
	 */
	public static <IT extends B3DataGroupItem, OT> OT convertToPojo(IT grp, OT pojo) {
		try {
			// Maps pojo field names from the DB annotations to their Java types; lookups use the
			// lowercased item name and are case sensitive.
			Map<String, Class<?>> fieldTypList = new TreeMap<>();
			for (DBFieldInfo dbfi: AnnotationHelper.getDBAnnotations2(pojo.getClass(), null)) {
				fieldTypList.put(dbfi.getPojoFieldName(), dbfi.getJavaType());
			}
			for (B2DataItem item: grp.getFields()) {
				if (item instanceof B3DataGroupItem) {
					// The recursion fills the same pojo instance, which is passed on and
					// reassigned.
					pojo = convertToPojo((B3DataGroupItem) item, pojo);
				}
				else {
					try {
						String name = item.getFieldName().toLowerCase();
						if (name.equals("haushalt"))
							name = "buckr";
						else if (name.equals("gebaeude"))
							name = "standort1";
						else if (name.equals("etage"))
							name = "standort2";
						else if (name.equals("raum"))
							name = "standort3";
						Class<?> fieldType = fieldTypList.get(name);
						if (fieldType == null)
							fieldType = pojo.getClass().getDeclaredField(name).getType();
						// The setter must take exactly this type; a primitive type such as int
						// finds setX(int), which setPojoValue then rejects because it only matches
						// wrapper classes.
						Method m = pojo.getClass().getMethod("set"+B2Convert.capitalize(name), fieldType);
						setPojoValue((B2DataElementItem) item, pojo, m);
					}
					catch (NoSuchMethodException | NoSuchFieldException nsme) {
						// Missing setters or fields are logged and skipped; every other failure
						// aborts the conversion.
						B2Protocol.getInstance().severe("convertToPojo: " + nsme.toString());
					}
				}
			}
			return pojo;
		}
		catch (IllegalAccessException|SecurityException|IllegalArgumentException|InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Chooses the value from the setter's single parameter type and the item's class, invokes the
	 * setter, and returns the value passed. Parameter types other than String, BigDecimal,
	 * Integer, Boolean, Timestamp and enums throw IllegalArgumentException, as do item classes
	 * that do not fit the chosen type.
	 */
	private static Object setPojoValue(B2DataElementItem item, Object pojo, Method m) 
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object result = null;
		
		Class<?>[] parameterTypes = m.getParameterTypes();
		if (parameterTypes.length != 1) {
			throw new IllegalArgumentException("Falsche Parameteranzahl für Methode " + m.getName() + " (" + parameterTypes.length + " Parameter)");
		}
		
		if (parameterTypes[0] == String.class) {
			result = item.toExternalString().trim();
		}
		else if (parameterTypes[0] == BigDecimal.class) {
			if (item instanceof B2DataElementDecimalItem) {
				result = ((B2DataElementDecimalItem) item).getContent();
			}
			else {
				throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp ("+item.getClass().getSimpleName()+" => "+parameterTypes[0].getSimpleName()+")");
			}
		}
		else if (parameterTypes[0] == Integer.class) {
			if (item instanceof B2DataElementIntegerItem) {
				result = ((B2DataElementIntegerItem) item).getContent();
			}
			else if (item instanceof B2DataElementKeyItem) {
				// Key items are parsed from their trimmed text; empty content sets null, and
				// non-numeric text throws NumberFormatException.
				if (!item.isContentEmpty())
					result = Integer.valueOf(item.toString().trim());
				else
					result = null;
			}
			else {
				throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp ("+item.getClass().getSimpleName()+" => "+parameterTypes[0].getSimpleName()+")");
			}
		}
		else if (parameterTypes[0] == Boolean.class) {
			if (item instanceof B2DataElementIntegerItem) {
				// Any integer other than 1, such as 0 or 2, becomes false.
				result = ((B2DataElementIntegerItem) item).getContent() == 1;
			}
			else if (item instanceof B2DataElementBooleanItem) {
				result = ((B2DataElementBooleanItem) item).getContent();
			}
			else {
				throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp ("+item.getClass().getSimpleName()+" => "+parameterTypes[0].getSimpleName()+")");
			}
		}
		else if (parameterTypes[0] == Timestamp.class) {
			if (item instanceof B2DataElementDateItem) {
				result = new TimestampConverter().convert2Java(item.toInternalString());
			}
			else {
				throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp ("+item.getClass().getSimpleName()+" => "+parameterTypes[0].getSimpleName()+")");
			}
		}
		else if (parameterTypes[0].isEnum()) {
			// Empty content sets null; otherwise the trimmed text must equal a constant name
			// exactly, or Enum.valueOf throws.
			result = item.isContentEmpty() ? null : Enum.valueOf(parameterTypes[0].asSubclass(Enum.class), item.toExternalString().trim());
		}
		else {
			throw new IllegalArgumentException("Ungültiger Parametertyp für Methode " + m.getName() + " ("+parameterTypes[0].getSimpleName()+")");
		}
		
		m.invoke(pojo, result);
		return result;

	}

	/**
	 * Shared static SimpleDateFormat; it is not thread-safe, so every use synchronizes on it.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	static {
		// Bound once at class load to the JVM default time zone, so formatted dates follow that
		// zone.
		sdf.setCalendar(new GregorianCalendar(TimeZone.getDefault()));
	}
	/**
	 * Reads the getter value and writes it into the item according to the value's runtime type,
	 * returning the value read. A null value leaves the item untouched; an unsupported type is
	 * only logged.
	 */
	private static Object setGrpValue(Object pojo, B2DataElementItem item, Method m) {
		Object result = null;
		try {
			result = m.invoke(pojo);
			if (result instanceof String) {
				// Date and format items take the raw internal text; all other items parse the text
				// in its user-facing external form.
				if (item instanceof B2DataElementDateItem) {
					item.fromInternalString((String) result);
				}
				else if (item instanceof B2DataElementFormatItem) {
					item.fromInternalString((String) result);
				}
				else {
					item.fromExternalString((String) result);
				}
			}
			else if (result instanceof BigDecimal) {
				if (item instanceof B2DataElementDecimalItem) {
					((B2DataElementDecimalItem) item).setContent((BigDecimal) result);
				}
				else {
					throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp ("+ result.getClass().getSimpleName()+" => "+ item.getClass().getSimpleName()+")");
				}

			}			
			else if (result instanceof Integer) {
				// Integers are written as text so that key and integer items parse them the same
				// way as user input.
				if (item instanceof B2DataElementKeyItem) {
					((B2DataElementKeyItem) item).fromExternalString(result.toString());
				}
				else if (item instanceof B2DataElementIntegerItem) {
					((B2DataElementIntegerItem) item).fromExternalString(result.toString());				
				}
				else {
					throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp ("+ result.getClass().getSimpleName()+" => "+ item.getClass().getSimpleName()+")");
				}

			}
			else if (result instanceof Boolean) {
				// true becomes 1 and false becomes 0 in an integer item, matching setPojoValue's
				// rule that only 1 reads back as true.
				if (item instanceof B2DataElementIntegerItem) {
					((B2DataElementIntegerItem) item).setContent((boolean) result ? 1 : 0);
				}
				else if (item instanceof B2DataElementBooleanItem) {
					((B2DataElementBooleanItem) item).setContent((boolean) result);				
				}
				else {
					throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp ("+ result.getClass().getSimpleName()+" => "+ item.getClass().getSimpleName()+")");
				}

			}
			else if (result instanceof Timestamp) {
				if (item instanceof B2DataElementDateItem) {
					String datum;
					synchronized (sdf) {
						// Yields an eight-digit year-month-day text, the form the date item
						// receives here.
						datum = sdf.format(result);
					}
					((B2DataElementDateItem) item).setContent(datum);
				}
				else {
					throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp ("+ result.getClass().getSimpleName()+" => "+ item.getClass().getSimpleName()+")");
				}
			}
			else if (result instanceof Enum) {
				item.fromExternalString(((Enum<?>) result).name());
			}
			else if (result != null) {
				B2Protocol.getInstance().severe("Ziel-Parametertyp ("+ result.getClass().getSimpleName()+ " wird nicht konvertiert.");
			}
		}
		catch (Exception e) {
			// Every failure, including the type mismatch exceptions above and errors thrown by the
			// getter, is logged at info level so the remaining fields are still converted.
			B2Protocol.getInstance().info("Field: " + item.getFieldName() + " => " + e.getMessage());
		}

		return result;
	}

}
