package de.ixnovo.Kai.pojo.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;

/**
 * Schreibt einen Timestamp in JSON als Millisekunden seit 1970 (Zahl), null als null.
 */
public class JSONTimestampConverter extends JsonSerializer<Timestamp> {

	@Override
	public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		if (value == null) {
			gen.writeNull();
		} else {
			gen.writeNumber(value.getTime());
		}
	}

}
