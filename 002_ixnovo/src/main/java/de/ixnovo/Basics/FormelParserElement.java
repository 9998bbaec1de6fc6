/*
 * Parses a formula text once into a tree of Node objects and evaluates that tree against a map of
 * variables. getInstance builds the tree with the nested recursive-descent Parser and can reuse a
 * tree from a caller's Hashtable keyed by the formula text. compute walks the tree and stores the
 * value, which asNativeValue, getResultDataType and putResultInto then read. Values pass between
 * nodes as String, BigDecimal, Boolean, Map or null, and static helpers convert them between text,
 * number and truth value. A variable that holds another instance is computed on demand with the
 * same variables and task number.
 */
package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Eine zerlegte Formel. Syntax:
 * <ul>
 * <li>Variablen {@code #name} (Freifelder) und {@code @NAME} (Systemwerte), Texte {@code "..."}
 * oder {@code '...'}, Zahlen {@code 12} / {@code 1.5}, Klammern;</li>
 * <li>Funktionen {@code name(a, b, ...)} aus den angegebenen Funktionsklassen (oeffentliche
 * statische Methoden {@code name(Object[])});</li>
 * <li>Operatoren (steigende Bindung): {@code bedingung ? a : b}, {@code ||}, {@code &&},
 * Vergleiche {@code = == <> != < > <= >=}, {@code + - &} (Text-Verkettung mit {@code &}, und mit
 * {@code +}, wenn ein Teil kein Zahlwert ist), {@code * /}, einstellig {@code - !}.</li>
 * </ul>
 * Eine Variable, deren Wert selbst ein FormelParserElement ist, wird (einmal je Berechnungslauf
 * {@code task}) mitberechnet.
 */
public class FormelParserElement
{
	/**
	 * Source text, used in error messages and returned by toString.
	 */
	private final String formula;
	/**
	 * Built once by the Parser in the constructor and never changed by evaluation, so one instance
	 * can be computed repeatedly.
	 */
	private final Node root;

	/**
	 * Value of the last completed compute; it stays null until compute succeeds once.
	 */
	private Object result;
	/**
	 * Task number of the last successful computation; Long.MIN_VALUE means none yet, so any other
	 * task value triggers evaluation.
	 */
	private long lastTask = Long.MIN_VALUE;
	/**
	 * True while root is being evaluated; a nested compute on the same instance during that time
	 * means the formula reaches itself through its variables.
	 */
	private boolean computing = false;

	/**
	 * Parsing happens here, so syntax errors and unknown functions surface from getInstance rather
	 * than from compute.
	 */
	private FormelParserElement(String formula, Class<?>[] functionClasses) throws FormelException
	{
		this.formula = formula;
		this.root = new Parser(formula, functionClasses).parse();
	}

	/**
	 * Liefert die zerlegte Formel; bereits zerlegte Formeln kommen aus dem Cache.
	 * @param functionClasses	Klassen mit den Formelfunktionen
	 * @param cache				Formeltext -> FormelParserElement
	 * @throws FormelException	bei Syntaxfehlern oder unbekannten Funktionen
	 */
	@SuppressWarnings("unchecked")
	public static FormelParserElement getInstance(String formula, Class<?>[] functionClasses, Hashtable<?, ?> cache)
		throws FormelException
	{
		// The key is the formula text alone, so a cached tree keeps the functions resolved from
		// the classes given when it was first built; a null cache means no caching.
		Hashtable<String, FormelParserElement> c = (Hashtable<String, FormelParserElement>) cache;
		FormelParserElement result = c != null ? c.get(formula) : null;
		if (result == null)
		{
			result = new FormelParserElement(formula, functionClasses);
			if (c != null)
				c.put(formula, result);
		}
		return result;
	}

	/**
	 * Berechnet die Formel mit den Variablen. Innerhalb desselben task wird nur einmal gerechnet.
	 */
	public void compute(Map<String, ?> variables, long task) throws FormelException
	{
		// Checked before the task test, so reentering during evaluation counts as a cycle even
		// when the task number matches.
		if (computing)
			throw new FormelException("Zirkelbezug in Formel \"" + formula + "\".");
		// Same task as the last successful run: the stored result is reused without evaluating
		// again.
		if (task == lastTask)
			return;
		computing = true;
		try
		{
			result = root.eval(variables, task);
			// Set only after eval succeeded, so a failed run is evaluated again on the next call
			// with the same task.
			lastTask = task;
		}
		finally
		{
			// Cleared on failure as well, so the instance can be computed again after an
			// exception.
			computing = false;
		}
	}

	/** Ergebnis als Java-Wert: String, BigDecimal, Boolean, Map oder null */
	public Object asNativeValue()
	{
		return result;
	}

	/** Art des Ergebnisses: 'N' Zahl, 'B' Wahrheitswert, 'M' Werteliste, sonst 'A' (Text) */
	public char getResultDataType()
	{
		// Any other value, including null and plain text, reports 'A'.
		if (result instanceof BigDecimal)
			return 'N';
		if (result instanceof Boolean)
			return 'B';
		if (result instanceof Map)
			return 'M';
		return 'A';
	}

	/**
	 * Schreibt das Ergebnis in das Datenelement.
	 */
	public void putResultInto(B2DataElementItem item) throws FormelException
	{
		// Decimal and integer items take the number form, where null becomes 0 and non-numeric
		// text throws. The integer branch drops the fraction through intValue, so 2.7 stores 2.
		// Boolean items use the truth test, and all other items receive the text form.
		if (item instanceof B2DataElementDecimalItem)
			((B2DataElementDecimalItem) item).setContent(toNumber(result, null));
		else if (item instanceof B2DataElementIntegerItem)
			((B2DataElementIntegerItem) item).setContent(toNumber(result, null).intValue());
		else if (item instanceof B2DataElementBooleanItem)
		{
			if (isTrue(result))
				((B2DataElementBooleanItem) item).setTrue();
			else
				((B2DataElementBooleanItem) item).setFalse();
		}
		else
			item.fromExternalString(toText(result));
	}

	@Override
	public String toString()
	{
		return formula;
	}

	// ------------------------------------------------------------------ Werte

	/**
	 * Textform eines Formelwerts: Zahlen mit Dezimalkomma, Wahrheitswerte "J"/"N".
	 */
	static String toText(Object o)
	{
		if (o == null)
			return "";
		// toPlainString avoids exponent notation, and the dot becomes a comma: 12.50 gives
		// "12,50", and 1E+2 gives "100".
		if (o instanceof BigDecimal)
			return ((BigDecimal) o).toPlainString().replace('.', ',');
		if (o instanceof Boolean)
			return ((Boolean) o) ? "J" : "N";
		if (o instanceof B2DataElementItem)
			return B2Convert.withoutTrailingBlanks(((B2DataElementItem) o).toExternalString());
		return o.toString();
	}

	/**
	 * Zahlform eines Formelwerts; Texte werden im deutschen ("1.234,5") oder im Punkt-Format
	 * ("1234.5") gelesen, leer ist 0.
	 */
	private static BigDecimal toNumber(Object o, String context) throws FormelException
	{
		// Unlike tryNumber, it fails with a message that names the value and, when one is given,
		// the operator that needed the number.
		BigDecimal bd = tryNumber(o);
		if (bd == null)
			throw new FormelException("\"" + toText(o) + "\" ist keine Zahl" + (context != null ? " (" + context + ")." : "."));
		return bd;
	}

	private static BigDecimal tryNumber(Object o)
	{
		// null and blank text count as 0, and booleans as 1 or 0.
		if (o == null)
			return BigDecimal.ZERO;
		if (o instanceof BigDecimal)
			return (BigDecimal) o;
		if (o instanceof Boolean)
			return ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
		// Value lists have no number form; null here makes + concatenate and toNumber throw.
		if (o instanceof Map)
			return null;
		String s = toText(o).trim();
		if (s.isEmpty())
			return BigDecimal.ZERO;
		// A comma marks German notation, in which dots are thousands separators: "1.234,5" becomes
		// "1234.5", while "1.234" without a comma is read as 1.234.
		if (s.indexOf(',') >= 0)
			s = s.replace(".", "").replace(',', '.');
		try
		{
			return new BigDecimal(s);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static boolean isTrue(Object o)
	{
		if (o == null)
			return false;
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof BigDecimal)
			return ((BigDecimal) o).signum() != 0;
		if (o instanceof Map)
			return !((Map<?, ?>) o).isEmpty();
		// Text is false only when it is blank, N, NEIN, FALSE or 0, in any case; every other text,
		// such as "J" or "abc", is true.
		String s = toText(o).trim().toUpperCase(Locale.GERMAN);
		return !(s.isEmpty() || s.equals("N") || s.equals("NEIN") || s.equals("FALSE") || s.equals("0"));
	}

	/** Java-Wert einer Variablen */
	private static Object variableValue(String name, Map<String, ?> variables, long task) throws FormelException
	{
		// The lookup tries the exact name, then the name in upper case, then a case-insensitive
		// scan, so "#Preis" also finds a key "#PREIS" or "#preis".
		String key = name;
		if (!variables.containsKey(key))
		{
			key = name.toUpperCase(Locale.GERMAN);
			if (!variables.containsKey(key))
			{
				key = null;
				for (String k : variables.keySet())
					if (k.equalsIgnoreCase(name))
					{
						key = k;
						break;
					}
				if (key == null)
					throw new FormelException("Variable " + name + " ist nicht definiert.", name);
			}
		}
		Object o = variables.get(key);

		// A nested formula is computed with the same variables and task, so it runs at most once
		// per task, and a path back to a formula still being evaluated throws from its compute.
		if (o instanceof FormelParserElement)
		{
			FormelParserElement fpe = (FormelParserElement) o;
			try
			{
				fpe.compute(variables, task);
			}
			catch (FormelException e)
			{
				// Errors already tied to a variable pass through unchanged; others get this
				// variable's name put in front, so the message shows which variable failed.
				if (e.getVariable() != null)
					throw e;
				throw new FormelException(name + ": " + e.getMessage(), name, e.getCause());
			}
			return fpe.asNativeValue();
		}
		return nativeValue(o);
	}

	private static Object nativeValue(Object o)
	{
		// Order matters: the specific item subclasses are checked before the general
		// B2DataElementItem, which would otherwise turn numbers and switches into text.
		if (o == null || o instanceof String || o instanceof BigDecimal || o instanceof Boolean || o instanceof Map)
			return o;
		if (o instanceof B2DataElementDecimalItem)
			return ((B2DataElementDecimalItem) o).getContent();
		if (o instanceof B2DataElementIntegerItem)
			return BigDecimal.valueOf(((B2DataElementIntegerItem) o).getContent());
		if (o instanceof B2DataElementBooleanItem)
			return ((B2DataElementBooleanItem) o).isTrue();
		if (o instanceof B2DataElementItem)
			return B2Convert.withoutTrailingBlanks(((B2DataElementItem) o).toExternalString());
		// An item array reads as the concatenation of its items' external strings, with trailing
		// blanks removed once at the end.
		if (o instanceof B2DataElementItem[])
		{
			StringBuilder sb = new StringBuilder();
			for (B2DataElementItem item : (B2DataElementItem[]) o)
				sb.append(item.toExternalString());
			return B2Convert.withoutTrailingBlanks(sb.toString());
		}
		// Integral wrapper types convert exactly through long.
		if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)
			return BigDecimal.valueOf(((Number) o).longValue());
		// Other numbers go through their decimal text, so a double 0.1 becomes 0.1 rather than its
		// binary expansion.
		if (o instanceof Number)
			return new BigDecimal(o.toString());
		return o.toString();
	}

	private static int compare(Object a, Object b)
	{
		// Numbers are compared only when at least one side already is a number and both convert.
		// 10 against "9" gives 10 > 9, while the texts "10" and "9" compare as text, and "10"
		// sorts first.
		if (a instanceof BigDecimal || b instanceof BigDecimal)
		{
			BigDecimal na = tryNumber(a);
			BigDecimal nb = tryNumber(b);
			if (na != null && nb != null)
				return na.compareTo(nb);
		}
		// Case-sensitive text order with trailing blanks ignored, so "A " equals "A".
		return B2Convert.withoutTrailingBlanks(toText(a)).compareTo(B2Convert.withoutTrailingBlanks(toText(b)));
	}

	// ------------------------------------------------------------------ Ausdrucksbaum

	private interface Node
	{
		/**
		 * The task number is passed down only so that nested formula variables can apply their
		 * once-per-task rule.
		 */
		Object eval(Map<String, ?> variables, long task) throws FormelException;
	}

	/**
	 * Constant from a quoted text, from a number, or from a blank formula.
	 */
	private static final class Literal implements Node
	{
		private final Object value;

		Literal(Object value)
		{
			this.value = value;
		}

		@Override
		public Object eval(Map<String, ?> variables, long task)
		{
			return value;
		}
	}

	/**
	 * The name keeps its leading # or @ as written in the formula.
	 */
	private static final class Variable implements Node
	{
		private final String name;

		Variable(String name)
		{
			this.name = name;
		}

		@Override
		public Object eval(Map<String, ?> variables, long task) throws FormelException
		{
			return variableValue(name, variables, task);
		}
	}

	/**
	 * The method was resolved at parse time; the arguments are evaluated left to right on every
	 * eval.
	 */
	private static final class Call implements Node
	{
		private final String name;
		private final Method method;
		private final List<Node> args;

		Call(String name, Method method, List<Node> args)
		{
			this.name = name;
			this.method = method;
			this.args = args;
		}

		@Override
		public Object eval(Map<String, ?> variables, long task) throws FormelException
		{
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = args.get(i).eval(variables, task);
			try
			{
				// The cast to Object passes the whole array as the single Object[] parameter
				// instead of spreading it as varargs; the return value is normalised like a
				// variable value.
				return nativeValue(method.invoke(null, (Object) values));
			}
			catch (InvocationTargetException e)
			{
				// A FormelException thrown by the function is rethrown unwrapped; any other
				// exception becomes a FormelException with the function name in front.
				Throwable t = e.getTargetException();
				if (t instanceof FormelException)
					throw (FormelException) t;
				throw new FormelException(name + ": " + t.getMessage(), null, t);
			}
			catch (IllegalAccessException e)
			{
				throw new FormelException(name + ": " + e.getMessage(), null, e);
			}
		}
	}

	private static final class Unary implements Node
	{
		private final String op;
		private final Node operand;

		Unary(String op, Node operand)
		{
			this.op = op;
			this.operand = operand;
		}

		@Override
		public Object eval(Map<String, ?> variables, long task) throws FormelException
		{
			// The parser builds only '!' and '-'. '-' needs a number, and negative literals arrive
			// here because numbers are read without a sign.
			Object v = operand.eval(variables, task);
			if (op.equals("!"))
				return !isTrue(v);
			return toNumber(v, op).negate();
		}
	}

	private static final class Binary implements Node
	{
		private final String op;
		private final Node left;
		private final Node right;

		Binary(String op, Node left, Node right)
		{
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		public Object eval(Map<String, ?> variables, long task) throws FormelException
		{
			Object a = left.eval(variables, task);
			// && and || evaluate the right side only when it is needed, and they always yield a
			// Boolean rather than one of the operands.
			if (op.equals("&&"))
				return isTrue(a) && isTrue(right.eval(variables, task));
			if (op.equals("||"))
				return isTrue(a) || isTrue(right.eval(variables, task));

			Object b = right.eval(variables, task);
			switch (op)
			{
				case "&":
					return toText(a) + toText(b);
				case "+":
				{
					// Adds only when one side already is a number and both sides convert: 1 + "2"
					// gives 3, "1" + "2" gives "12", and 1 + "x" gives "1x".
					BigDecimal na = tryNumber(a);
					BigDecimal nb = tryNumber(b);
					if ((a instanceof BigDecimal || b instanceof BigDecimal) && na != null && nb != null)
						return na.add(nb);
					return toText(a) + toText(b);
				}
				case "-":
					return toNumber(a, op).subtract(toNumber(b, op));
				case "*":
					return toNumber(a, op).multiply(toNumber(b, op));
				case "/":
				{
					// The divisor is checked first, so division by zero gives a formula error
					// rather than an ArithmeticException.
					BigDecimal divisor = toNumber(b, op);
					if (divisor.signum() == 0)
						throw new FormelException("Division durch 0.");
					// Uses 16 significant digits with trailing zeros removed: 10 / 4 gives 2.5,
					// and 1 / 3 gives 0.3333333333333333.
					return toNumber(a, op).divide(divisor, MathContext.DECIMAL64).stripTrailingZeros();
				}
				case "=":
				case "==":
					return compare(a, b) == 0;
				case "<>":
				case "!=":
					return compare(a, b) != 0;
				case "<":
					return compare(a, b) < 0;
				case ">":
					return compare(a, b) > 0;
				case "<=":
					return compare(a, b) <= 0;
				case ">=":
					return compare(a, b) >= 0;
				default:
					throw new FormelException("Unbekannter Operator " + op);
			}
		}
	}

	private static final class Condition implements Node
	{
		private final Node condition;
		private final Node then;
		private final Node otherwise;

		Condition(Node condition, Node then, Node otherwise)
		{
			this.condition = condition;
			this.then = then;
			this.otherwise = otherwise;
		}

		@Override
		public Object eval(Map<String, ?> variables, long task) throws FormelException
		{
			// Only the chosen branch is evaluated, so the other branch may refer to an undefined
			// variable or divide by zero without error.
			return isTrue(condition.eval(variables, task)) ? then.eval(variables, task) : otherwise.eval(variables, task);
		}
	}

	// ------------------------------------------------------------------ Zerlegung

	private static final class Parser
	{
		/**
		 * Two-character operators come before their one-character prefixes, because accept stops
		 * at the first entry that matches at the position.
		 */
		private static final String[] OPERATORS = {
			"&&", "||", "==", "<>", "!=", "<=", ">=", "=", "<", ">", "+", "-", "*", "/", "&", "!", "?", ":",
			"(", ")", ",", ";" };

		private final String text;
		private final Class<?>[] functionClasses;
		private int pos = 0;

		Parser(String text, Class<?>[] functionClasses)
		{
			// A null text and null function classes are treated as empty.
			this.text = text == null ? "" : text;
			this.functionClasses = functionClasses == null ? new Class<?>[0] : functionClasses;
		}

		Node parse() throws FormelException
		{
			// A blank formula parses to the empty text.
			if (text.trim().isEmpty())
				return new Literal("");
			Node node = expression();
			skipBlanks();
			// Leftover input is an error. In 1 < 2 < 3, for example, the second < remains, because
			// a comparison takes only one operator.
			if (pos < text.length())
				throw error("unerwartetes Zeichen '" + text.charAt(pos) + "'");
			return node;
		}

		private FormelException error(String message)
		{
			// The reported position is 1-based.
			return new FormelException("Syntaxfehler in Formel \"" + text + "\" an Position " + (pos + 1) + ": " + message + ".");
		}

		private void skipBlanks()
		{
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		/** Liest den Operator op, wenn er an der aktuellen Stelle steht */
		private boolean accept(String op)
		{
			skipBlanks();
			// The token at the position is the first OPERATORS entry that matches there, and op is
			// consumed only if it is that token, so accept("<") fails on "<=" and accept("&")
			// fails on "&&".
			for (String o : OPERATORS)
				if (text.startsWith(o, pos))
				{
					// laengster passender Operator entscheidet (z. B. "<=" vor "<")
					if (o.equals(op))
					{
						pos += o.length();
						return true;
					}
					return false;
				}
			return false;
		}

		private void expect(String op) throws FormelException
		{
			if (!accept(op))
				throw error("'" + op + "' erwartet");
		}

		private Node expression() throws FormelException
		{
			// The condition binds weakest, and both branches are full expressions, so a ? b : c ?
			// d : e groups as a ? b : (c ? d : e).
			Node node = or();
			if (accept("?"))
			{
				Node then = expression();
				expect(":");
				Node otherwise = expression();
				node = new Condition(node, then, otherwise);
			}
			return node;
		}

		private Node or() throws FormelException
		{
			// Left-associative chain of || whose operands come from and(), which binds tighter.
			Node node = and();
			while (accept("||"))
				node = new Binary("||", node, and());
			return node;
		}

		private Node and() throws FormelException
		{
			Node node = comparison();
			while (accept("&&"))
				node = new Binary("&&", node, comparison());
			return node;
		}

		private Node comparison() throws FormelException
		{
			Node node = additive();
			// Both sides are additive expressions, so 1 + 2 = 3 compares 3 with 3.
			for (String op : new String[] { "==", "<>", "!=", "<=", ">=", "=", "<", ">" })
				if (accept(op))
					return new Binary(op, node, additive());
			return node;
		}

		private Node additive() throws FormelException
		{
			// +, - and & share one level and group left to right: "a" & 1 + 2 is ("a" & 1) + 2,
			// which gives "a12".
			Node node = multiplicative();
			while (true)
			{
				if (accept("+"))
					node = new Binary("+", node, multiplicative());
				else if (accept("-"))
					node = new Binary("-", node, multiplicative());
				else if (accept("&"))
					node = new Binary("&", node, multiplicative());
				else
					return node;
			}
		}

		private Node multiplicative() throws FormelException
		{
			Node node = unary();
			while (true)
			{
				if (accept("*"))
					node = new Binary("*", node, unary());
				else if (accept("/"))
					node = new Binary("/", node, unary());
				else
					return node;
			}
		}

		private Node unary() throws FormelException
		{
			// Unary operators nest by recursion, so --1 is 1 and !!x is the truth value of x.
			if (accept("-"))
				return new Unary("-", unary());
			if (accept("!"))
				return new Unary("!", unary());
			return primary();
		}

		private Node primary() throws FormelException
		{
			skipBlanks();
			if (pos >= text.length())
				throw error("Ausdruck erwartet");
			char c = text.charAt(pos);

			// Parentheses start again at the weakest binding, inside expression.
			if (accept("("))
			{
				Node node = expression();
				expect(")");
				return node;
			}
			if (c == '"' || c == '\'')
				return new Literal(string(c));
			if (Character.isDigit(c))
				return new Literal(number());
			if (c == '#' || c == '@')
			{
				// start points at the prefix character, which stays part of the name; a bare # or
				// @ is an error.
				int start = pos++;
				while (pos < text.length() && isNameChar(text.charAt(pos)))
					pos++;
				if (pos == start + 1)
					throw error("Variablenname erwartet");
				return new Variable(text.substring(start, pos));
			}
			// Any other name must be a function call; the grammar has no bare identifiers or
			// keywords.
			if (Character.isLetter(c))
			{
				int start = pos;
				while (pos < text.length() && isNameChar(text.charAt(pos)))
					pos++;
				String name = text.substring(start, pos);
				if (!accept("("))
					throw error("'(' nach Funktion " + name + " erwartet");
				List<Node> args = new ArrayList<>();
				// An empty argument list is allowed; otherwise arguments are separated by ',' or
				// ';' interchangeably.
				if (!accept(")"))
				{
					do
						args.add(expression());
					while (accept(",") || accept(";"));
					expect(")");
				}
				// Resolved here, so an unknown function fails during parsing even if the call is
				// never evaluated.
				return new Call(name, findFunction(name), args);
			}
			throw error("unerwartetes Zeichen '" + c + "'");
		}

		private boolean isNameChar(char c)
		{
			// Dots count as name characters, so #a.b is a single variable name.
			return Character.isLetterOrDigit(c) || c == '_' || c == '.';
		}

		private String string(char quote) throws FormelException
		{
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true)
			{
				if (pos >= text.length())
					throw error("Text ohne Ende");
				// Only a doubled quote is an escape. 'it''s' reads as it's, and all other
				// characters, including the other kind of quote, are taken literally.
				char c = text.charAt(pos++);
				if (c == quote)
				{
					// verdoppeltes Anfuehrungszeichen steht fuer sich selbst
					if (pos < text.length() && text.charAt(pos) == quote)
					{
						sb.append(quote);
						pos++;
						continue;
					}
					return sb.toString();
				}
				sb.append(c);
			}
		}

		private BigDecimal number()
		{
			int start = pos;
			while (pos < text.length() && Character.isDigit(text.charAt(pos)))
				pos++;
			// A fraction needs a digit after the dot. 1.5 is one number, but in "1." the dot is
			// left over and later rejected as an unexpected character.
			if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1)))
			{
				pos++;
				while (pos < text.length() && Character.isDigit(text.charAt(pos)))
					pos++;
			}
			// The text holds only digits and at most one inner dot, so it always forms a valid
			// BigDecimal without sign or exponent.
			return new BigDecimal(text.substring(start, pos));
		}

		private Method findFunction(String name) throws FormelException
		{
			// Matches the name case-insensitively among public methods that are static and take
			// exactly one Object[]; the first match in class order wins.
			for (Class<?> cl : functionClasses)
				for (Method m : cl.getMethods())
					if (m.getName().equalsIgnoreCase(name) && Modifier.isStatic(m.getModifiers())
						&& m.getParameterCount() == 1 && m.getParameterTypes()[0] == Object[].class)
						return m;
			throw new FormelException("Funktion " + name + " ist nicht bekannt (Formel \"" + text + "\").");
		}
	}
}
