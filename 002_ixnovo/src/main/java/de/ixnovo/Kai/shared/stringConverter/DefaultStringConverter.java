package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.spring.AnnotationHelper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wandelt beliebige Objekte in Texte. Für Pojos mit DB-Annotationen gilt ein
 * {@link PojoStringConverter} (Schlüssel aus den Schlüsselfeldern); der Anzeigetext ist die
 * Bezeichnung des Objekts (getBezeichnung()) oder der Anzeigetext eines Enums (getCaption()),
 * wo es sie gibt.
 */
public class DefaultStringConverter
{
	private static DefaultStringConverter instance = null;

	/**
	 * This is a per-class cache filled lazily by getConverter. Only classes with DB annotations
	 * get an entry, so every other class is checked again on each call.
	 */
	private final Map<Class<?>, IStringConverter<?>> converters = new ConcurrentHashMap<>();

	private DefaultStringConverter()
	{
	}

	public synchronized static DefaultStringConverter getInstance()
	{
		if (instance == null)
			instance = new DefaultStringConverter();
		return instance;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IStringConverter<Object> getConverter(Object value)
	{
		Class<?> cl = value.getClass();
		IStringConverter<?> result = converters.get(cl);
		// Checking and storing are separate steps, so two threads may each build a converter for
		// one class. The later put is the one that stays cached.
		if (result == null && AnnotationHelper.getDBAnnotations(cl).length > 0)
		{
			result = new PojoStringConverter(cl);
			converters.put(cl, result);
		}
		return (IStringConverter<Object>) result;
	}

	/** Liefert den Wert einer parameterlosen Text-Methode (z. B. getBezeichnung) oder null */
	private static String invoke(Object value, String methodName)
	{
		try
		{
			Method m = value.getClass().getMethod(methodName);
			// A method with this name but a non-String return type counts as absent.
			if (m.getReturnType() != String.class)
				return null;
			return (String) m.invoke(value);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
		catch (Exception e)
		{
			// An exception thrown inside the getter is rethrown unchecked, with the method name in
			// the message.
			throw new RuntimeException("DefaultStringConverter." + methodName + "(): " + e.getMessage(), e);
		}
	}

	/** Schlüssel des Objekts */
	public String getKey(Object value)
	{
		if (value == null)
			return "";
		// Enums use their constant name, so their keys do not depend on captions.
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		IStringConverter<Object> converter = getConverter(value);
		if (converter != null)
			return converter.getKey(value);
		return value.toString();
	}

	/** Technischer Schlüssel des Objekts */
	public String getTechKey(Object value)
	{
		if (value == null)
			return "";
		IStringConverter<Object> converter = getConverter(value);
		if (converter != null)
			return converter.getTechKey(value);
		// Without a converter the technical key falls back to getKey, so an enum yields its name.
		return getKey(value);
	}

	/** Anzeigetext des Objekts */
	public String getText(Object value)
	{
		if (value == null)
			return "";
		if (value instanceof String)
			return (String) value;
		// A String getter takes precedence over the converter. If that getter returns null, the
		// code falls through to the converter and then to toString().
		String text = invoke(value, value instanceof Enum ? "getCaption" : "getBezeichnung");
		if (text != null)
			return text;
		IStringConverter<Object> converter = getConverter(value);
		if (converter != null)
			return converter.getText(value);
		return value.toString();
	}

	/** true, wenn zum Objekt der Schlüssel mit angezeigt wird */
	public boolean isKeyVisible(Object value)
	{
		if (value == null)
			return false;
		IStringConverter<Object> converter = getConverter(value);
		return converter != null && converter.isKeyVisible();
	}

	/** Tooltip zum Objekt: sein Anzeigetext */
	public String getToolTipText(Object value)
	{
		return getText(value);
	}

	/** Text des Objekts in Baumansichten: sein Anzeigetext */
	public String getTreeText(Object value)
	{
		return getText(value);
	}
}
