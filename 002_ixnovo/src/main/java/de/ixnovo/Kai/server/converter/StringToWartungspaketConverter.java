package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.pojo.Wartungspaket;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Wandelt die Textform (JSON) eines Wartungspakets, wie sie die Web-Clients als Parameter
 * senden, in ein {@link Wartungspaket}.
 */
@Component
public class StringToWartungspaketConverter implements Converter<String, Wartungspaket> {

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public Wartungspaket convert(String source) {
        try {
            // Any parse or mapping failure, checked or not, is wrapped in a RuntimeException with
            // the original as its cause.
            return objectMapper.readValue(source, Wartungspaket.class);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
