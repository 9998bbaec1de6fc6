/*
 * Text field whose external form is handed to an optional IFormatter. Output is formatted only
 * when a formatter is set and the content is not empty, and input only when it is neither null nor
 * blank. Otherwise the plain text behaviour of the base class applies. The internal, compare and
 * wire forms never pass through the formatter.
 */
package de.ixnovo.DataItems;

import java.util.Map;

/**
 * Textfeld, dessen Anzeige- und Eingabeform ein IFormatter bestimmt. Ohne Formatierer verhält es
 * sich wie ein Textfeld.
 */
public class B2DataElementFormatItem extends B2DataElementStringItem {

	private static final long serialVersionUID = 1L;

	private IFormatter formatter;

	public B2DataElementFormatItem(int len) {
		super(len);
	}

	public B2DataElementFormatItem(int len, IFormatter formatter) {
		super(len);
		this.formatter = formatter;
	}

	public IFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(IFormatter formatter) {
		this.formatter = formatter;
	}

	@Override
	public String toExternalString() {
		if (formatter == null || isContentEmpty())
			return super.toExternalString();
		return formatter.formatOutput(getContent());
	}

	@Override
	public void fromExternalString(String s) {
		// Null or blank input never reaches the formatter; the base class stores it as it is, with
		// null becoming empty.
		if (formatter == null || s == null || s.trim().isEmpty())
			super.fromExternalString(s);
		else
			setContent(formatter.formatInput(s));
	}

	@Override
	public Map<String, Object> getMetadata() {
		Map<String, Object> result = super.getMetadata();
		if (formatter != null)
			result.put("formatter", formatter.getClass().getName());
		return result;
	}
}
