package de.ixnovo.Office.excel;

import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.ExcelDataConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Beschreibung einer Excel-Spalte: Feld des Pojos, Ueberschrift, Typ, Formate, Konverter und
 * Zugriffsmethoden. Aus der {@link Excel}-Annotation eines Feldes oder frei angegeben (z. B. fuer
 * Freifelder, deren Ueberschrift mit "#" beginnt).
 */
public class ExcelAnnotationValue
{
	private final Class<?> type;
	private final String fieldName;
	private final String caption;
	private final String outputFormatString;
	private final String inputFormatString;
	private final String order;
	private final boolean upperCase;
	private final boolean nullIfEmpty;
	private final ExcelDataConverter converter;
	private final Method getterMethod;
	private final Method setterMethod;

	/**
	 * Freie Spalte ohne Pojo-Feld.
	 * @param type				Typ des Wertes (String, BigDecimal, Date, ...)
	 * @param order				Sortierschluessel oder null
	 */
	public ExcelAnnotationValue(Class<?> type, String fieldName, String caption, String outputFormatString, String order)
	{
		// Getter, setter, converter and input format stay null, so this column cannot be read or
		// written through pojo reflection.
		this.type = type;
		this.fieldName = fieldName;
		this.caption = caption;
		this.outputFormatString = outputFormatString;
		this.inputFormatString = null;
		this.order = order;
		this.upperCase = false;
		this.nullIfEmpty = false;
		this.converter = null;
		this.getterMethod = null;
		this.setterMethod = null;
	}

	/**
	 * Spalte zu einem Pojo-Feld; ohne {@link Excel}-Annotation gilt der Feldname als Ueberschrift.
	 * @param order	Sortierschluessel; null: der sort-Wert der Annotation mit dem Feldnamen (z. B. "010buckr")
	 */
	public ExcelAnnotationValue(Field field, String order)
	{
		Excel excel = field.getAnnotation(Excel.class);
		this.type = field.getType();
		this.fieldName = field.getName();
		// Empty annotation strings count as unset: the caption falls back to the field name, and
		// the formats to null.
		this.caption = excel != null && !excel.caption().isEmpty() ? excel.caption() : field.getName();
		this.outputFormatString = excel != null && !excel.outputFormatString().isEmpty() ? excel.outputFormatString() : null;
		this.inputFormatString = excel != null && !excel.inputFormatString().isEmpty() ? excel.inputFormatString() : null;
		// An explicit order wins. Otherwise it is sort plus field name, so sort "010" on field
		// buckr gives "010buckr". No annotation or an empty sort gives null.
		this.order = order != null ? order : excel != null && !excel.sort().isEmpty() ? excel.sort() + field.getName() : null;
		this.upperCase = excel != null && excel.upperCase();
		this.nullIfEmpty = excel != null && excel.nullIfEmpty();
		try
		{
			// A converter equal to ExcelDataConverter.class itself means none. Any other class
			// gets a new instance per column through its no-arg constructor, which must exist and
			// be accessible.
			this.converter = excel == null || excel.converter() == ExcelDataConverter.class ? null
				: excel.converter().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Konverter von " + field.getName() + ": " + e.getMessage(), e);
		}
		// Either may be null when no matching public method exists. getMethod also finds inherited
		// public methods.
		this.getterMethod = findMethod(field.getDeclaringClass(), field, true);
		this.setterMethod = findMethod(field.getDeclaringClass(), field, false);
	}

	private static Method findMethod(Class<?> clazz, Field field, boolean getter)
	{
		// The accessor suffix comes from the field name, so buckr becomes Buckr.
		String name = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
		try
		{
			if (getter)
			{
				try
				{
					// get is tried before is, so a boolean field with both accessors uses get.
					return clazz.getMethod("get" + name);
				}
				catch (NoSuchMethodException e)
				{
					return clazz.getMethod("is" + name);
				}
			}
			// The setter must take exactly the field's declared type.
			return clazz.getMethod("set" + name, field.getType());
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}

	/**
	 * Spalten aller mit {@link Excel} annotierten Felder der Klasse (mit Oberklassen), sortiert
	 * nach dem sort-Wert, sonst in der Reihenfolge der Deklaration.
	 */
	public static Collection<ExcelAnnotationValue> createExcelAnnotationValues(Class<?> clazz)
	{
		List<Class<?>> hierarchy = new ArrayList<>();
		// Built root-first so superclass fields come before subclass fields.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
			hierarchy.add(0, c);

		List<ExcelAnnotationValue> result = new ArrayList<>();
		List<Integer> index = new ArrayList<>();
		for (Class<?> c : hierarchy)
			for (Field field : c.getDeclaredFields())
				if (!Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(Excel.class))
				{
					// Records the declaration position, used as the last tie-breaker.
					index.add(result.size());
					result.add(new ExcelAnnotationValue(field, null));
				}

		List<Integer> positions = new ArrayList<>(index);
		// Columns with an order come first, sorted by plain String comparison, so "10" sorts
		// before "9". Columns without one follow in declaration order. The index keeps equal
		// orders stable. For example, orders "020a", null, "010b" sort as "010b", "020a", then the
		// null one.
		positions.sort(Comparator
			.comparing((Integer i) -> result.get(i).order == null ? 1 : 0)
			.thenComparing(i -> result.get(i).order == null ? "" : result.get(i).order)
			.thenComparing(i -> i));
		List<ExcelAnnotationValue> sorted = new ArrayList<>();
		for (Integer i : positions)
			sorted.add(result.get(i));
		return sorted;
	}

	public Class<?> getType()
	{
		return type;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public String getCaption()
	{
		return caption;
	}

	/** Ausgabeformat (DecimalFormat-/SimpleDateFormat-Muster) oder null */
	public String getOutputFormatString()
	{
		return outputFormatString;
	}

	/** Eingabeformat fuer Texte beim Import oder null (dann gilt das Ausgabeformat) */
	public String getInputFormatString()
	{
		return inputFormatString;
	}

	public String getOrder()
	{
		return order;
	}

	/** Texte beim Import in Grossbuchstaben */
	public boolean isUpperCase()
	{
		return upperCase;
	}

	/** leere Texte beim Import als null */
	public boolean isNullIfEmpty()
	{
		return nullIfEmpty;
	}

	/** Konverter zwischen Pojo-Wert und Zellwert oder null */
	public ExcelDataConverter getConverter()
	{
		return converter;
	}

	/** Getter des Pojo-Feldes oder null (freie Spalte) */
	public Method getGetterMethod()
	{
		return getterMethod;
	}

	/** Setter des Pojo-Feldes oder null (freie Spalte) */
	public Method getSetterMethod()
	{
		return setterMethod;
	}
}
