/*
 * Maps yyyyMMdd text in the database to java.sql.Timestamp and back; blank text and "00000000"
 * read as null.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Datum als 8-stellige Zeichenkette yyyyMMdd in der Datenbank, java.sql.Timestamp im Pojo.
 * Leere Zeichenketten und null ergeben null.
 */
public class TimestampConverter extends DBDataConverter {

	private static final String FORMAT = "yyyyMMdd";

	@Override
	public Object convert2Java(Object jdbcObject) {
		if (jdbcObject == null) {
			return null;
		}
		if (jdbcObject instanceof Date) {
			return new Timestamp(((Date) jdbcObject).getTime());
		}
		String s = jdbcObject.toString().trim();
		if (s.isEmpty() || s.equals("00000000")) {
			return null;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
			// Strict parsing rejects impossible days, such as a 31st of February, instead of
			// rolling them into the next month. A new formatter is made for each call because
			// SimpleDateFormat is not thread-safe.
			sdf.setLenient(false);
			return new Timestamp(sdf.parse(s).getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Ungültiges Datum: " + s, e);
		}
	}

	@Override
	public Object convert2Jdbc(Object object) {
		if (object == null) {
			return null;
		}
		if (object instanceof Date) {
			return new SimpleDateFormat(FORMAT).format((Date) object);
		}
		// Values that are not Dates are written as their toString text, and the format is not
		// checked.
		return object.toString();
	}

}
