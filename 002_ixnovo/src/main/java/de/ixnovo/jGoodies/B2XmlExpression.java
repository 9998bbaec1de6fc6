/*
 * Resolves the dotted binding expressions of the XML dialogs by reflection and writes values back
 * through them. A Scope carries the context, controller and optional row, index and param. find
 * resolves the first segment through first() and each later one through property(), while set
 * resolves all but the last segment with get and assigns the last with setProperty. Controller
 * overloads are chosen by controllerMethod and match, and call repeats the same argument selection
 * when invoking. text and convert translate between display text and field types, and METHODS is
 * the only state shared across calls.
 */
package de.ixnovo.jGoodies;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.ScreenItems2.B2SubCtrl;

/**
 * Ausdruecke der XML-Dialoge. Ein Ausdruck "a.b.c" wird so aufgeloest: "a" zuerst als Methode des
 * Controllers (getA/isA/a) mit einer Auswahl der Argumente (Kontext, Zeilenobjekt, Index,
 * Parameter) in dieser Reihenfolge (sonst nach dem Typ in beliebiger Reihenfolge), dann als
 * Eigenschaft des Zeilenobjekts, dann als oeffentliches Feld oder Eigenschaft des Kontexts; "b"
 * und "c" als Eigenschaften des Ergebnisses (Feld, Getter oder Map-Schluessel). Setzen
 * entsprechend mit setA(..., Wert) oder dem Feld.
 */
final class B2XmlExpression {

	/**
	 * Identity sentinel for an unresolved expression, kept apart from null because a getter or
	 * field may legitimately yield null.
	 */
	static final Object NOT_FOUND = new Object();

	/**
	 * Shared by text and convert, so a date shown in a field parses back with the same pattern.
	 */
	static final String DATE_FORMAT = "dd.MM.yyyy";

	/** Argumente einer Auswertung. */
	static final class Scope {
		final Object context;
		final Object controller;
		final Object row;
		/**
		 * Separate from row because a null row still counts as an argument: args() then adds null,
		 * which fits any reference parameter.
		 */
		final boolean hasRow;
		final Integer index;
		final String param;

		Scope(Object context, Object controller) {
			this(context, controller, null, false, null, null);
		}

		private Scope(Object context, Object controller, Object row, boolean hasRow, Integer index, String param) {
			this.context = context;
			this.controller = controller;
			this.row = row;
			this.hasRow = hasRow;
			this.index = index;
			this.param = param;
		}

		Scope withRow(Object row) {
			return new Scope(context, controller, row, true, index, param);
		}

		Scope withIndex(Integer index) {
			return new Scope(context, controller, row, hasRow, index, param);
		}

		Scope withParam(String param) {
			return new Scope(context, controller, row, hasRow, index, param);
		}

		/**
		 * Fixed order context, row, index, param is the order match tries first; with a row and a
		 * param the list is [context, row, param].
		 */
		List<Object> args() {
			List<Object> args = new ArrayList<Object>(4);
			args.add(context);
			if (hasRow)
				args.add(row);
			if (index != null)
				args.add(index);
			if (param != null)
				args.add(param);
			return args;
		}
	}

	private B2XmlExpression() {
	}

	// ------------------------------------------------------------------------------------------
	// Lesen
	// ------------------------------------------------------------------------------------------

	static Object get(String expr, Scope scope) {
		// Unlike find, an unresolvable expression throws here; a resolved null is returned as is.
		Object v = find(expr, scope);
		if (v == NOT_FOUND)
			throw new IllegalArgumentException("Ausdruck \"" + expr + "\" nicht aufl\u00f6sbar in " + scope.context.getClass().getSimpleName());
		return v;
	}

	/** Wert des Ausdrucks oder NOT_FOUND. */
	static Object find(String expr, Scope scope) {
		if (expr == null)
			return NOT_FOUND;
		expr = expr.trim();
		// A quoted literal such as 'ja' yields ja without lookup; the length check keeps a lone
		// quote from counting as both ends.
		if (expr.length() >= 2 && expr.startsWith("'") && expr.endsWith("'"))
			return expr.substring(1, expr.length() - 1);
		// Negation recurses, so !!a works; NOT_FOUND passes through, and any non-boolean value
		// counts as false, so !'x' yields true.
		if (expr.startsWith("!")) {
			Object v = find(expr.substring(1), scope);
			return v == NOT_FOUND ? NOT_FOUND : Boolean.valueOf(!isTrue(v));
		}
		// Trace of kunde.name: first resolves kunde, then property reads name on it; a null in
		// between makes the result null instead of failing, and NOT_FOUND ends the walk.
		String[] parts = expr.split("\\.");
		Object v = first(parts[0], scope);
		for (int i = 1; i < parts.length && v != NOT_FOUND; i++)
			v = v == null ? null : property(v, parts[i]);
		return v;
	}

	/**
	 * Strings are trimmed and compared case-insensitively with true; numbers, null and all other
	 * types count as false.
	 */
	static boolean isTrue(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof B2DataElementBooleanItem)
			return ((B2DataElementBooleanItem) v).isTrue();
		if (v instanceof String)
			return Boolean.parseBoolean(((String) v).trim());
		return false;
	}

	/**
	 * The first hit wins in the order controller method, literal row, row property, context
	 * property, so a controller getter hides a row property of the same name.
	 */
	private static Object first(String name, Scope scope) {
		Method m = controllerMethod(scope.controller, name, scope.args(), false);
		if (m != null)
			return call(scope.controller, m, scope.args(), null, false);
		if (scope.hasRow && name.equals("row"))
			return scope.row; // das Zeilenobjekt selbst ("row.mandant" neben isMandant(Object))
		if (scope.hasRow && scope.row != null) {
			Object v = property(scope.row, name);
			if (v != NOT_FOUND)
				return v;
		}
		return property(scope.context, name);
	}

	/**
	 * Lookup order is map key, public instance field, then a public no-argument getX, isX or bare
	 * x; NOT_FOUND if none fits.
	 */
	static Object property(Object target, String name) {
		// eine Map: der Schluessel, sonst ihre Getter wie bei anderen Objekten (manMap.values)
		if (target instanceof Map && ((Map<?, ?>) target).containsKey(name))
			return ((Map<?, ?>) target).get(name);
		Field f = field(target.getClass(), name);
		if (f != null) {
			try {
				return f.get(target);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// Methods declared by Object and void methods are skipped, so class never resolves to
		// getClass; a getter's own exception is rethrown unwrapped.
		for (String prefix : new String[] { "get", "is", "" }) {
			String mn = prefix.isEmpty() ? name : prefix + capitalize(name);
			try {
				Method m = target.getClass().getMethod(mn);
				if (m.getDeclaringClass() != Object.class && m.getReturnType() != void.class) {
					m.setAccessible(true);
					return m.invoke(target);
				}
			} catch (NoSuchMethodException e) {
				// naechste Form
			} catch (InvocationTargetException e) {
				throw rethrow(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return NOT_FOUND;
	}

	// ------------------------------------------------------------------------------------------
	// Schreiben
	// ------------------------------------------------------------------------------------------

	/** Setzt den Wert; der Text einer Eingabe wird in den Zieltyp gewandelt. */
	static void set(String expr, Scope scope, Object value) {
		// Without a dot the target is a controller setter, then a row property, then a context
		// property; the first that accepts the value wins.
		expr = expr.trim();
		int dot = expr.lastIndexOf('.');
		if (dot < 0) {
			List<Object> args = scope.args();
			// The setter's last parameter takes the value, so only the parameters before it are
			// matched against the scope arguments.
			Method m = controllerMethod(scope.controller, "set" + capitalize(expr), args, true);
			if (m != null) {
				call(scope.controller, m, args, value, true);
				return;
			}
			if (scope.hasRow && scope.row != null && setProperty(scope.row, expr, value))
				return;
			if (setProperty(scope.context, expr, value))
				return;
			throw new IllegalArgumentException("Ausdruck \"" + expr + "\" nicht setzbar in " + scope.context.getClass().getSimpleName());
		}
		// Trace of kunde.name: get resolves kunde, throwing if unresolvable, and name is then set
		// on that object; a null kunde is reported as not settable.
		Object parent = get(expr.substring(0, dot), scope);
		if (parent == null || !setProperty(parent, expr.substring(dot + 1), value))
			throw new IllegalArgumentException("Ausdruck \"" + expr + "\" nicht setzbar");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static boolean setProperty(Object target, String name, Object value) {
		// Any map accepts the put whether or not the key exists, unlike property, which reads only
		// present keys.
		if (target instanceof Map) {
			((Map) target).put(name, value);
			return true;
		}
		Field f = field(target.getClass(), name);
		try {
			if (f != null) {
				Object current = f.get(target);
				// A field holding a data element keeps its object and only takes the new content,
				// which works even on a final field; only replacing the object needs a non-final
				// field.
				if (current instanceof B2DataElementItem && !(value instanceof B2DataElementItem)) {
					setItem((B2DataElementItem) current, value);
					return true;
				}
				if (Modifier.isFinal(f.getModifiers()))
					return false;
				f.set(target, convert(value, f.getType()));
				return true;
			}
			for (Method m : target.getClass().getMethods()) {
				// The first public one-argument setX in getMethods order is taken; that order is
				// unspecified, so among overloaded setters any one may be picked.
				if (m.getName().equals("set" + capitalize(name)) && m.getParameterCount() == 1) {
					m.setAccessible(true);
					m.invoke(target, convert(value, m.getParameterTypes()[0]));
					return true;
				}
			}
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return false;
	}

	static void setItem(B2DataElementItem item, Object value) {
		// Only a Boolean on a boolean item uses setTrue or setFalse; every other value goes
		// through text, so null arrives as an empty string.
		if (item instanceof B2DataElementBooleanItem && value instanceof Boolean) {
			if ((Boolean) value)
				((B2DataElementBooleanItem) item).setTrue();
			else
				((B2DataElementBooleanItem) item).setFalse();
		} else
			item.fromExternalString(text(value));
	}

	// ------------------------------------------------------------------------------------------
	// Umwandlung
	// ------------------------------------------------------------------------------------------

	/** Anzeigetext eines Wertes. */
	static String text(Object value) {
		// Data elements are trimmed; each date gets a new formatter, so no SimpleDateFormat
		// instance is shared between threads.
		if (value == null)
			return "";
		if (value instanceof B2DataElementItem)
			return ((B2DataElementItem) value).toExternalString().trim();
		if (value instanceof Date)
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		return value.toString();
	}

	static Object convert(Object value, Class<?> type) {
		// Null for a primitive yields its zero value, with a space for char; int, long, float and
		// double all receive Integer 0, which reflective assignment widens.
		if (value == null) {
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == short.class)
				return Short.valueOf((short) 0);
			if (type == byte.class)
				return Byte.valueOf((byte) 0);
			if (type.isPrimitive())
				return type == char.class ? Character.valueOf(' ') : Integer.valueOf(0);
			return null;
		}
		if (type.isInstance(value) || (type.isPrimitive() && wrapper(type).isInstance(value)))
			return value;
		String s = text(value).trim();
		// String targets get the untrimmed display text, while all parsing below uses the trimmed
		// s.
		if (type == String.class)
			return text(value);
		// Booleans are decided before the empty check, so empty text gives false rather than null
		// even for Boolean.
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(isTrue(value));
		// An empty int field becomes 0, an empty Integer field null.
		if (s.isEmpty())
			return type.isPrimitive() ? convert(null, type) : null;
		try {
			if (type == int.class || type == Integer.class)
				return Integer.valueOf(s);
			if (type == long.class || type == Long.class)
				return Long.valueOf(s);
			if (type == short.class || type == Short.class)
				return Short.valueOf(s);
			if (type == double.class || type == Double.class)
				return Double.valueOf(s.replace(',', '.'));
			if (type == BigDecimal.class) {
				// ohne Komma ist ein einzelner Punkt ohne genau drei Folgeziffern ein Dezimalpunkt
				int punkt = s.indexOf('.');
				// Traces: 12.5 stays as is; 1.234 has three digits after its only dot and becomes
				// 1234; 1.234,56 has a comma and becomes 1234.56; 1.000.000 has two dots and
				// becomes 1000000.
				return new BigDecimal(s.indexOf(',') < 0 && punkt == s.lastIndexOf('.') && s.length() - punkt != 4 ? s : s.replace(".", "").replace(',', '.'));
			}
			if (type == char.class || type == Character.class)
				return Character.valueOf(s.charAt(0));
			if (Date.class.isAssignableFrom(type)) {
				SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
				// Non-lenient parsing rejects a day such as 32 instead of rolling it into the next
				// month.
				df.setLenient(false);
				Date d = df.parse(s);
				if (type == java.sql.Date.class)
					return new java.sql.Date(d.getTime());
				if (type == java.sql.Timestamp.class)
					return new java.sql.Timestamp(d.getTime());
				return d;
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Ung\u00fcltige Zahl: " + s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Ung\u00fcltiges Datum: " + s);
		}
		// Other target types get the value unconverted, and the reflective assignment decides
		// whether it fits.
		return value;
	}

	private static Class<?> wrapper(Class<?> primitive) {
		if (primitive == int.class)
			return Integer.class;
		if (primitive == boolean.class)
			return Boolean.class;
		if (primitive == long.class)
			return Long.class;
		if (primitive == double.class)
			return Double.class;
		if (primitive == char.class)
			return Character.class;
		if (primitive == short.class)
			return Short.class;
		if (primitive == float.class)
			return Float.class;
		return Byte.class;
	}

	// ------------------------------------------------------------------------------------------
	// Methoden des Controllers
	// ------------------------------------------------------------------------------------------

	/**
	 * Sucht die Methode mit den meisten Parametern, deren Parameter (ohne den Wert beim Setzen)
	 * eine Auswahl der Argumente in ihrer Reihenfolge aufnehmen.
	 */
	private static Method controllerMethod(Object controller, String name, List<Object> args, boolean setter) {
		if (controller == null)
			return null;
		Method best = null;
		int bestCount = -1;
		// Getters may be spelled getX, isX or x; setter callers already pass the full setX name.
		List<String> names = new ArrayList<String>();
		if (setter)
			names.add(name);
		else {
			names.add("get" + capitalize(name));
			names.add("is" + capitalize(name));
			names.add(name);
		}
		for (Method m : methods(controller.getClass())) {
			// Methods declared in Object or B2SubCtrl are never bound.
			if (!names.contains(m.getName()) || m.getDeclaringClass() == Object.class || m.getDeclaringClass() == B2SubCtrl.class)
				continue;
			if (!setter && m.getReturnType() == void.class)
				continue;
			Class<?>[] types = m.getParameterTypes();
			int n = setter ? types.length - 1 : types.length;
			if (n < 0)
				continue;
			// Strictly greater keeps the first of equally long candidates; with a row in scope,
			// getName(ctx, row) beats getName(ctx).
			if (match(types, n, args) != null && n > bestCount) {
				best = m;
				bestCount = n;
			}
		}
		return best;
	}

	/**
	 * Auswahl der Argumente fuer die ersten n Parameter oder null: in ihrer Reihenfolge, sonst in
	 * beliebiger Reihenfolge nach dem Typ (z.B. isStatus(String param, Context context)).
	 */
	private static Object[] match(Class<?>[] types, int n, List<Object> args) {
		Object[] result = new Object[n];
		int a = 0;
		// Each parameter takes the next fitting argument after the previous pick; types (Context,
		// String) with [context, row, param] take context, skip a non-String row and take param.
		for (int p = 0; p < n; p++) {
			boolean found = false;
			while (a < args.size()) {
				if (takes(types[p], args, a++)) {
					result[p] = args.get(a - 1);
					found = true;
					break;
				}
			}
			if (!found)
				return matchAnyOrder(types, n, args);
		}
		return result;
	}

	/**
	 * Each parameter takes the first unused fitting argument; isStatus(String, Context) with
	 * [context, param] fails in order but here gets param, then context.
	 */
	private static Object[] matchAnyOrder(Class<?>[] types, int n, List<Object> args) {
		Object[] result = new Object[n];
		boolean[] used = new boolean[args.size()];
		for (int p = 0; p < n; p++) {
			int a = 0;
			while (a < args.size() && (used[a] || !takes(types[p], args, a)))
				a++;
			if (a == args.size())
				return null;
			used[a] = true;
			result[p] = args.get(a);
		}
		return result;
	}

	/** Ein als Object erklaerter Parameter nimmt Zeile, Index oder Parameter vor dem Kontext. */
	private static boolean takes(Class<?> type, List<Object> args, int a) {
		// When the context is the only argument, an Object parameter may still take it.
		return assignable(type, args.get(a)) && !(a == 0 && type == Object.class && args.size() > 1);
	}

	private static boolean assignable(Class<?> type, Object arg) {
		if (arg == null)
			return !type.isPrimitive();
		if (type.isPrimitive())
			return wrapper(type).isInstance(arg);
		return type.isInstance(arg);
	}

	private static Object call(Object controller, Method m, List<Object> args, Object value, boolean setter) {
		Class<?>[] types = m.getParameterTypes();
		int n = setter ? types.length - 1 : types.length;
		// Repeats the selection controllerMethod accepted with equal arguments, so selected is not
		// null; a setter's value is converted to its last parameter type.
		Object[] selected = match(types, n, args);
		Object[] callArgs = new Object[types.length];
		System.arraycopy(selected, 0, callArgs, 0, n);
		if (setter)
			callArgs[n] = convert(value, types[n]);
		try {
			m.setAccessible(true);
			return m.invoke(controller, callArgs);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Per-class cache of getMethods; two threads may both compute a class and store equal arrays.
	 */
	private static final Map<Class<?>, Method[]> METHODS = new java.util.concurrent.ConcurrentHashMap<Class<?>, Method[]>();

	private static Method[] methods(Class<?> c) {
		Method[] m = METHODS.get(c);
		if (m == null)
			METHODS.put(c, m = c.getMethods());
		return m;
	}

	private static Field field(Class<?> c, String name) {
		try {
			// getField sees only public fields, inherited ones included; static fields are
			// excluded, so only instance state binds.
			Field f = c.getField(name);
			if (Modifier.isStatic(f.getModifiers()))
				return null;
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	static String capitalize(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Throws t unchanged, checked or not, through an unchecked generic cast; the null return is
	 * never reached and lets callers write throw rethrow(...).
	 */
	static RuntimeException rethrow(Throwable t) {
		B2XmlExpression.<RuntimeException> throwAs(t);
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwAs(Throwable t) throws T {
		throw (T) t;
	}
}
