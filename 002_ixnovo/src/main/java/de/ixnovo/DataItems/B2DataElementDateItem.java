/*
 * Holds a date as the internal text yyyyMMdd, empty when unset. It converts this to an external
 * text whose pattern depends on the format code, and to compare text and database values. Parsing
 * external text checks the date through LocalDate, while internal strings and database reads are
 * stored with only light reformatting. The year, month and day helpers read fixed positions of the
 * internal text and are called only on the database path, after the empty check.
 */
package de.ixnovo.DataItems;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Map;

/**
 * Datumsfeld. Intern "yyyyMMdd" (leer: ""), extern je nach Format t:
 * 4 "dd.MM.yyyy" (Standard), 5 "MM.yyyy", 7 "yyyy".
 */
public class B2DataElementDateItem extends B2DataElementItem {

	private static final long serialVersionUID = 1L;

	private final int format;
	private String value = "";

	public B2DataElementDateItem(int format) {
		// Codes other than 5 or 7 fall back to 4.
		this.format = format == 5 || format == 7 ? format : 4;
	}

	public String getContent() {
		return value;
	}

	public void setContent(String content) {
		fromInternalString(content);
	}

	@Override
	public String toExternalString() {
		if (isContentEmpty())
			return "";
		switch (format) {
		case 5:
			return value.substring(4, 6) + "." + value.substring(0, 4);
		case 7:
			return value.substring(0, 4);
		default:
			return value.substring(6, 8) + "." + value.substring(4, 6) + "." + value.substring(0, 4);
		}
	}

	@Override
	public void fromExternalString(String s) {
		s = s == null ? "" : s.trim();
		if (s.isEmpty()) {
			value = "";
			return;
		}
		// Day and month default to 1, so the month-year and year-only formats still build a full
		// date.
		int d = 1, m = 1, y;
		try {
			if (format == 7) {
				y = Integer.parseInt(s);
			} else if (format == 5) {
				String[] p = s.split("[./-]");
				if (p.length != 2)
					throw new NumberFormatException();
				m = Integer.parseInt(p[0]);
				y = Integer.parseInt(p[1]);
			} else if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) {
				// Cuts off after at most two day digits following the second dash, dropping a
				// trailing time part; the replaceAll then strips a non-digit that follows a
				// one-digit day.
				String[] p = s.substring(0, Math.min(s.length(), s.indexOf('-', 5) + 3)).split("-");
				y = Integer.parseInt(p[0]);
				m = Integer.parseInt(p[1]);
				d = Integer.parseInt(p[2].replaceAll("\\D.*", ""));
			} else if (s.matches("\\d{6}|\\d{8}")) {
				d = Integer.parseInt(s.substring(0, 2));
				m = Integer.parseInt(s.substring(2, 4));
				y = Integer.parseInt(s.substring(4));
			} else {
				String[] p = s.split("\\.");
				if (p.length != 3)
					throw new NumberFormatException();
				d = Integer.parseInt(p[0].trim());
				m = Integer.parseInt(p[1].trim());
				y = Integer.parseInt(p[2].trim());
			}
			// Two-digit years below 70 land in the 2000s, and 70 to 99 in the 1900s.
			if (y < 100)
				y += y < 70 ? 2000 : 1900;
			// LocalDate.of rejects impossible days and months; this error and any unparsable part
			// become an IllegalArgumentException.
			LocalDate date = LocalDate.of(y, m, d);
			value = String.format("%04d%02d%02d", date.getYear(), date.getMonthValue(), date.getDayOfMonth());
		} catch (NumberFormatException | DateTimeException e) {
			throw new IllegalArgumentException("Ungültiges Datum: " + s);
		}
	}

	@Override
	public String toInternalString() {
		return value;
	}

	@Override
	public void fromInternalString(String s) {
		s = s == null ? "" : s.trim();
		// ISO text with dashes, optionally followed by a time, is reduced to yyyyMMdd. Longer
		// values are cut to eight characters, with no further checks.
		if (s.matches("\\d{4}-\\d{2}-\\d{2}.*"))
			s = s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10);
		if (s.length() > 8)
			s = s.substring(0, 8);
		value = s;
	}

	@Override
	public String toCompareString() {
		return B2DataElementKeyItem.pad(value, 8, ' ', false);
	}

	@Override
	public void fromCompareString(String s) {
		fromInternalString(s);
	}

	@Override
	public int extLen() {
		return format == 5 ? 7 : format == 7 ? 4 : 10;
	}

	@Override
	public boolean isContentEmpty() {
		// An all-zero value also counts as empty.
		return value.trim().isEmpty() || value.equals("00000000");
	}

	@Override
	public boolean isContentEqual(B2DataItem other) {
		if (other instanceof B2DataElementDateItem)
			return value.equals(((B2DataElementDateItem) other).value);
		return super.isContentEqual(other);
	}

	@Override
	Object getDbValue() {
		if (isContentEmpty()) {
			// Date and timestamp columns cannot hold a blank, so an empty value goes to them as
			// SQL NULL.
			if (isDBNullIfEmptySet() || getDbNativeType() == Types.DATE || getDbNativeType() == Types.TIMESTAMP)
				return null;
			return " ";
		}
		if (getDbNativeType() == Types.DATE)
			return java.sql.Date.valueOf(LocalDate.of(year(), month(), day()));
		if (getDbNativeType() == Types.TIMESTAMP)
			return java.sql.Timestamp.valueOf(LocalDate.of(year(), month(), day()).atStartOfDay());
		if (getDBExternalFormat() != null)
			return new SimpleDateFormat(getDBExternalFormat()).format(java.sql.Date.valueOf(LocalDate.of(year(), month(), day())));
		return value;
	}

	@Override
	void setDbValue(ResultSet rs, String column) throws SQLException {
		Object o = rs.getObject(column);
		// java.util.Date also covers java.sql.Date and Timestamp values returned by drivers.
		if (o instanceof java.util.Date) {
			value = new SimpleDateFormat("yyyyMMdd").format((java.util.Date) o);
		} else if (o instanceof LocalDate) {
			value = String.format("%04d%02d%02d", ((LocalDate) o).getYear(), ((LocalDate) o).getMonthValue(), ((LocalDate) o).getDayOfMonth());
		} else if (o != null && getDBExternalFormat() != null && !o.toString().trim().isEmpty()) {
			try {
				value = new SimpleDateFormat("yyyyMMdd").format(new SimpleDateFormat(getDBExternalFormat()).parse(o.toString().trim()));
			} catch (ParseException e) {
				throw new SQLException("Datum " + o + " passt nicht zum Format " + getDBExternalFormat(), e);
			}
		} else {
			// Other values, including null and strings when no external format is set, go through
			// the internal parser, so null becomes empty.
			fromInternalString(o == null ? "" : o.toString());
		}
	}

	private int year() {
		return Integer.parseInt(value.substring(0, 4));
	}

	private int month() {
		return Integer.parseInt(value.substring(4, 6));
	}

	private int day() {
		return Integer.parseInt(value.substring(6, 8));
	}

	@Override
	public Map<String, Object> getMetadata() {
		Map<String, Object> result = super.getMetadata();
		result.put("format", format == 5 ? "MM.yyyy" : format == 7 ? "yyyy" : "dd.MM.yyyy");
		return result;
	}
}
