package de.ixnovo.Kai.server.converter;

import java.sql.Timestamp;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Wandelt einen Zeitpunkt, wie ihn die Web-Clients als Parameter zurücksenden (Millisekunden seit
 * 1970, so wie JSONTimestampConverter ihn schreibt), in einen {@link Timestamp}, z.B. Start- und
 * Endzeit eines BatchJobs beim Abholen des Ergebnisses.
 */
@Component
public class StringToTimestampConverter implements Converter<String, Timestamp> {

    @Override
    public Timestamp convert(String source) {
        // Blank input gives null. Anything other than a whole millisecond count throws
        // NumberFormatException.
        return source.isBlank() ? null : new Timestamp(Long.parseLong(source.trim()));
    }
}
