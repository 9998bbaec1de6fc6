/*
 * Fixed-length key field that keeps its text in value, cut to len on every write path. The
 * content, internal and compare forms right-pad it with blanks to len, while the wire form carries
 * it unpadded. Only external input is checked for digits (type '9') and padded with the fill
 * character. Key-to-key equality and copying work on value directly, and the static pad and
 * stripRight helpers are shared with the other element fields.
 */
package de.ixnovo.DataItems;

import java.util.Map;

/**
 * Schlüsselfeld fester Länge. Typ 'X' erlaubt alle Zeichen, Typ '9' nur Ziffern. Eingaben werden
 * mit dem Füllzeichen aufgefüllt: Fülltyp 1 rechtsbündig (links auffüllen), Fülltyp 2 linksbündig
 * (rechts auffüllen), 0 ohne Auffüllen. Extern kann ein Nullwert leer (blankWhenZero) und eine
 * Zahl ohne führende Nullen (ohneFuehrendeNullen) erscheinen.
 */
public class B2DataElementKeyItem extends B2DataElementItem {

	private static final long serialVersionUID = 1L;

	private final int len;
	private final char type;
	private final char fillChar;
	private final int fillType;
	private final boolean blankWhenZero;
	private final boolean ohneFuehrendeNullen;
	private String value = "";

	public B2DataElementKeyItem(int len) {
		this(len, 'X', ' ', 2, false, false);
	}

	public B2DataElementKeyItem(int len, char type, char fillChar, int fillType, boolean blankWhenZero) {
		this(len, type, fillChar, fillType, blankWhenZero, false);
	}

	public B2DataElementKeyItem(int len, char type, char fillChar, int fillType, boolean blankWhenZero, boolean ohneFuehrendeNullen) {
		this.len = len;
		this.type = type;
		this.fillChar = fillChar;
		this.fillType = fillType;
		this.blankWhenZero = blankWhenZero;
		this.ohneFuehrendeNullen = ohneFuehrendeNullen;
	}

	/**
	 * Pads s with c up to len characters, on the left when left is true, so pad("42", 5, '0',
	 * true) gives "00042". Strings already len or longer are returned unchanged.
	 */
	static String pad(String s, int len, char c, boolean left) {
		if (s.length() >= len)
			return s;
		StringBuilder sb = new StringBuilder(len);
		if (!left)
			sb.append(s);
		for (int i = s.length(); i < len; i++)
			sb.append(c);
		if (left)
			sb.append(s);
		return sb.toString();
	}

	/**
	 * Removes trailing blanks only; leading blanks and other whitespace stay.
	 */
	static String stripRight(String s) {
		int i = s.length();
		while (i > 0 && s.charAt(i - 1) == ' ')
			i--;
		return s.substring(0, i);
	}

	private String cut(String s) {
		if (s == null)
			return "";
		return s.length() > len ? s.substring(0, len) : s;
	}

	public int getLen() {
		return len;
	}

	public String getContent() {
		return pad(value, len, ' ', false);
	}

	public void setContent(String content) {
		value = cut(content);
	}

	/**
	 * True only for a non-empty trimmed value made of '0' and fill characters, such as "000", or
	 * "**0" with fill '*'. An all-blank key is not zero, so blankWhenZero leaves it alone.
	 */
	private boolean isZero() {
		String s = value.trim();
		if (s.isEmpty())
			return false;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) != '0' && s.charAt(i) != fillChar)
				return false;
		return true;
	}

	@Override
	public String toExternalString() {
		String s = value;
		if (blankWhenZero && isZero()) {
			s = "";
		} else if (ohneFuehrendeNullen && type == '9') {
			s = s.trim();
			int i = 0;
			// The loop stops one character before the end, so an all-zero value keeps one digit:
			// "000" becomes "0" and "0042" becomes "42".
			while (i < s.length() - 1 && s.charAt(i) == '0')
				i++;
			s = s.substring(i);
		}
		return pad(s, len, ' ', false);
	}

	@Override
	public void fromExternalString(String s) {
		s = s == null ? "" : s.trim();
		if (s.isEmpty()) {
			value = "";
			return;
		}
		if (type == '9') {
			for (int i = 0; i < s.length(); i++)
				if (!Character.isDigit(s.charAt(i)))
					throw new NumberFormatException("Nur Ziffern erlaubt: " + s);
		}
		// Fill type 1 left-pads, so "42" with len 5 and fill '0' becomes "00042". Fill type 2 with
		// a blank fill character is skipped because getContent already right-pads with blanks.
		if (fillType == 1)
			s = pad(s, len, fillChar, true);
		else if (fillType == 2 && fillChar != ' ')
			s = pad(s, len, fillChar, false);
		value = cut(s);
	}

	@Override
	public String toInternalString() {
		return getContent();
	}

	@Override
	public void fromInternalString(String s) {
		setContent(s);
	}

	@Override
	public String toCompareString() {
		return getContent();
	}

	@Override
	public void fromCompareString(String s) {
		setContent(s);
	}

	@Override
	String toWireString() {
		return value;
	}

	@Override
	void fromWireString(String s) {
		value = cut(s);
	}

	@Override
	public int extLen() {
		return len;
	}

	@Override
	public boolean isContentEmpty() {
		return value.trim().isEmpty();
	}

	@Override
	public boolean isContentEqual(B2DataItem other) {
		if (other instanceof B2DataElementKeyItem)
			return stripRight(value).equals(stripRight(((B2DataElementKeyItem) other).value));
		return super.isContentEqual(other);
	}

	@Override
	public void copyFrom(B2DataItem other) {
		if (other instanceof B2DataElementKeyItem)
			value = cut(((B2DataElementKeyItem) other).value);
		else
			super.copyFrom(other);
	}

	@Override
	public Map<String, Object> getMetadata() {
		Map<String, Object> result = super.getMetadata();
		result.put("len", len);
		result.put("keyType", String.valueOf(type));
		result.put("fillChar", String.valueOf(fillChar));
		result.put("fillType", fillType);
		result.put("blankWhenZero", blankWhenZero);
		result.put("withLeadingZeroes", !ohneFuehrendeNullen);
		return result;
	}
}
