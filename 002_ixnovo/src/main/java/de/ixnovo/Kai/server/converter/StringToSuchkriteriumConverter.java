/*
 * Lets Spring convert a request string into a Suchkriterium: the string is decompressed with
 * B2Utils.decompress and the result is read into the object with the injected Jackson
 * ObjectMapper.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.Suchkriterium;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringToSuchkriteriumConverter implements Converter<String, Suchkriterium> {

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public Suchkriterium convert(String source) {
        // Converter.convert declares no checked exceptions, so any failure is rethrown wrapped in
        // a RuntimeException.
        try {
            return objectMapper.readValue(B2Utils.decompress(source), Suchkriterium.class);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
