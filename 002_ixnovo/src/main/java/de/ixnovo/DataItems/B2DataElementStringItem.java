/*
 * Fixed-length text field whose value is cut to len whenever it is set and right-padded with
 * blanks when read, so the external, internal and compare forms are the same padded string. The
 * wire form, byte content and database value use the unpadded value instead.
 */
package de.ixnovo.DataItems;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Textfeld fester Länge. Der Inhalt wird nach rechts mit Blanks auf die Länge aufgefüllt
 * geliefert, längere Eingaben werden abgeschnitten. Über getByteContent/setByteContent kann das
 * Feld auch Binärdaten tragen (ein Zeichen je Byte).
 */
public class B2DataElementStringItem extends B2DataElementItem {

	private static final long serialVersionUID = 1L;

	protected final int len;
	protected String value = "";

	public B2DataElementStringItem(int len) {
		this.len = len;
	}

	public int getLen() {
		return len;
	}

	public String getContent() {
		return B2DataElementKeyItem.pad(value, len, ' ', false);
	}

	public void setContent(String content) {
		value = cut(content);
	}

	/**
	 * Null becomes the empty string, and longer text keeps its first len characters: "ABCDE" with
	 * len 3 gives "ABC".
	 */
	protected String cut(String s) {
		if (s == null)
			return "";
		return s.length() > len ? s.substring(0, len) : s;
	}

	public byte[] getByteContent() {
		// ISO-8859-1 maps chars 0 to 255 one-to-one to bytes, so data set through setByteContent
		// comes back unchanged up to len bytes.
		return value.getBytes(StandardCharsets.ISO_8859_1);
	}

	public void setByteContent(byte[] daten, int length) {
		value = cut(new String(daten, 0, length, StandardCharsets.ISO_8859_1));
	}

	@Override
	public String toExternalString() {
		return getContent();
	}

	@Override
	public void fromExternalString(String s) {
		setContent(s);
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
	Object getDbValue() {
		if (isDBNullIfEmptySet() && isContentEmpty())
			return null;
		// With trimming on, both ends are trimmed; otherwise the padded content is sent. An empty
		// result is stored as a single blank.
		String s = isDBTrimStrings() ? value.trim() : getContent();
		return s.isEmpty() ? " " : s;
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
	public boolean isContentEqual(de.ixnovo.DataItems.B2DataItem other) {
		if (other instanceof B2DataElementStringItem)
			return B2DataElementKeyItem.stripRight(value).equals(B2DataElementKeyItem.stripRight(((B2DataElementStringItem) other).value));
		return super.isContentEqual(other);
	}

	@Override
	public void copyFrom(B2DataItem other) {
		if (other instanceof B2DataElementStringItem)
			value = cut(((B2DataElementStringItem) other).value);
		else
			super.copyFrom(other);
	}

	@Override
	public Map<String, Object> getMetadata() {
		Map<String, Object> result = super.getMetadata();
		result.put("len", len);
		return result;
	}
}
