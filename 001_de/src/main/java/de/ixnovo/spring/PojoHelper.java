/*
 * Static helpers built on two shared Jackson mappers that ignore unknown properties. They make
 * deep copies by Java serialization or JSON, and compare or diff objects field by field by
 * reflecting over the fields of the class and its superclasses. They also convert objects to and
 * from Base64 Java serialization, JSON and XML. The copy and Base64 methods share toBytes and
 * fromBytes, while equals and getDiffs share getFields and getFieldValue. Checked failures are
 * wrapped in RuntimeException, except in pojo2json and json2pojo.
 */
package de.ixnovo.spring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Hilfsfunktionen fuer Pojos: Kopien, Vergleich und Unterschiede ueber alle Felder, sowie die
 * serialisierten Formen (Java-Serialisierung als Base64, JSON, XML).
 */
public class PojoHelper {

    /**
     * Unknown JSON properties are skipped instead of failing, so JSON with extra fields still
     * reads into the class.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * configure is declared on ObjectMapper and returns that type, so the result is cast back to
     * XmlMapper.
     */
    private static final XmlMapper xmlMapper = (XmlMapper) new XmlMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private PojoHelper() {
    }

    /**
     * Erzeugt eine tiefe Kopie des Pojos: serialisierbare Pojos per Java-Serialisierung, andere per
     * JSON.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createPojoClone(T pojo) {
        if (pojo == null) {
            return null;
        }
        // Serialization needs every object reachable from the pojo to be serializable; otherwise
        // toBytes throws its RuntimeException.
        if (pojo instanceof Serializable) {
            return createPojoCloneBySerialization(pojo);
        }
        try {
            // A JSON round trip into the runtime class. The copy holds only what Jackson writes
            // out and can set again.
            return (T) jsonMapper.readValue(jsonMapper.writeValueAsString(pojo), pojo.getClass());
        } catch (JsonProcessingException e) {
            throw new RuntimeException("createPojoClone: " + e.getMessage(), e);
        }
    }

    /**
     * Erzeugt eine tiefe Kopie per Java-Serialisierung.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createPojoCloneBySerialization(T pojo) {
        if (pojo == null) {
            return null;
        }
        // The copy is rebuilt from bytes, so it shares no mutable objects with the original.
        return (T) fromBytes(toBytes(pojo));
    }

    // --- Vergleich ------------------------------------------------------------------------

    /**
     * Vergleicht zwei Pojos ueber alle Felder (einschliesslich geerbter, ohne statische und
     * transiente Felder).
     */
    public static boolean equals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        // Different runtime classes are never equal, even when one extends the other.
        if (a == null || b == null || a.getClass() != b.getClass()) {
            return false;
        }
        // Strings, numbers, arrays, collections, maps and similar types are compared as whole
        // values instead of by their internal fields. For example, two ArrayLists are compared by
        // their elements.
        if (isValueType(a.getClass())) {
            return Objects.deepEquals(a, b);
        }
        for (Field f : getFields(a.getClass())) {
            // deepEquals calls the field value's own equals, so nested pojos are not compared
            // field by field by this method.
            if (!Objects.deepEquals(getFieldValue(f, a), getFieldValue(f, b))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Liefert die Felder, in denen sich die Pojos unterscheiden, mit {alter Wert, neuer Wert}. Ist
     * eines der Pojos null, werden alle Felder des anderen geliefert; sind beide null, null.
     */
    public static Map<String, Object[]> getDiffs(Object oldPojo, Object newPojo) {
        // Both null gives null, not an empty map.
        if (oldPojo == null && newPojo == null) {
            return null;
        }
        // The class comes from whichever pojo is not null.
        Class<?> clazz = oldPojo != null ? oldPojo.getClass() : newPojo.getClass();
        if (oldPojo != null && newPojo != null && oldPojo.getClass() != newPojo.getClass()) {
            throw new IllegalArgumentException("getDiffs: unterschiedliche Klassen " + oldPojo.getClass().getName()
                    + " und " + newPojo.getClass().getName());
        }
        Map<String, Object[]> result = new LinkedHashMap<>();
        for (Field f : getFields(clazz)) {
            Object oldValue = oldPojo == null ? null : getFieldValue(f, oldPojo);
            Object newValue = newPojo == null ? null : getFieldValue(f, newPojo);
            // Example: old {id=1, name="A"} and new {id=1, name="B"} give {name=[A, B]}. When one
            // side is null, fields that are also null on the other side are left out.
            if (!Objects.deepEquals(oldValue, newValue)) {
                result.put(f.getName(), new Object[] { oldValue, newValue });
            }
        }
        return result;
    }

    private static boolean isValueType(Class<?> clazz) {
        return clazz.isPrimitive() || clazz.isArray() || clazz.isEnum() || Number.class.isAssignableFrom(clazz)
                || CharSequence.class.isAssignableFrom(clazz) || Boolean.class == clazz || Character.class == clazz
                || java.util.Date.class.isAssignableFrom(clazz) || Collection.class.isAssignableFrom(clazz)
                || Map.class.isAssignableFrom(clazz);
    }

    private static List<Field> getFields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        // Walks the class chain up to Object and skips static, transient and compiler-generated
        // synthetic fields. setAccessible lets private fields be read.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                own.add(f);
            }
            // Each superclass's fields are inserted at the front, so base-class fields come first.
            // Within a class they keep the order getDeclaredFields returns.
            result.addAll(0, own);
        }
        return result;
    }

    private static Object getFieldValue(Field f, Object pojo) {
        try {
            return f.get(pojo);
        } catch (IllegalAccessException e) {
            // Wrapped unchecked so callers need no checked handling.
            throw new RuntimeException(e);
        }
    }

    // --- Java-Serialisierung ----------------------------------------------------------------

    /**
     * Java-serialisierte Form des Objekts als Base64-Zeichenkette.
     */
    public static String serializeObject(Object object) {
        // The standard Base64 encoder writes no line breaks.
        return Base64.getEncoder().encodeToString(toBytes(object));
    }

    /**
     * Stellt ein mit serializeObject serialisiertes Objekt wieder her.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserializeObject(String serialized) {
        if (serialized == null || serialized.isBlank()) {
            return null;
        }
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped text still decodes.
        return (T) fromBytes(Base64.getMimeDecoder().decode(serialized.trim()));
    }

    private static byte[] toBytes(Object object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The stream is closed before toByteArray, so its buffered data is flushed into bos
            // first.
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(object);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Serialisierung fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    private static Object fromBytes(byte[] data) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The context class loader is tried first so that classes it can see, but the
                // default lookup cannot, still resolve. Passing false loads the class without
                // initializing it. If that loader is missing or fails, default resolution is used.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl != null) {
                    try {
                        return Class.forName(desc.getName(), false, cl);
                    } catch (ClassNotFoundException e) {
                        // weiter mit dem Standard
                    }
                }
                return super.resolveClass(desc);
            }
        }) {
            // Returns whatever object the bytes hold. The caller's cast to T is unchecked, so a
            // type mismatch shows up only where the result is used.
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Deserialisierung fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    // --- JSON --------------------------------------------------------------------------------

    /**
     * JSON-Form des Objekts.
     */
    public static String serializeObject2JSON(Object object) {
        try {
            return jsonMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("serializeObject2JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Liest ein Objekt der Klasse aus seiner JSON-Form.
     */
    public static <T> T deserializeJSON2Object(Class<T> clazz, String json) {
        return deserializeJSON2Object(clazz, json, null);
    }

    /**
     * Liest ein Objekt der Klasse aus einer Zeichenkette, die der Konverter zuvor in JSON umsetzt
     * (z.B. eine aeltere oder verschluesselte Form).
     */
    public static <T> T deserializeJSON2Object(Class<T> clazz, String data, Function<String, String> converter) {
        // The converter runs before the blank check, so it also receives null or blank data.
        String json = converter == null ? data : converter.apply(data);
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return jsonMapper.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("deserializeJSON2Object: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike serializeObject2JSON, this passes JsonProcessingException to the caller.
     */
    public static String pojo2json(Object pojo) throws JsonProcessingException {
        return jsonMapper.writeValueAsString(pojo);
    }

    /**
     * Has no null or blank check and passes JsonProcessingException to the caller.
     */
    public static <T> T json2pojo(Class<T> clazz, String json) throws JsonProcessingException {
        return jsonMapper.readValue(json, clazz);
    }

    // --- XML ---------------------------------------------------------------------------------

    /**
     * XML-Form des Objekts. Listen und Maps werden mit ihren Elementtypen geschrieben (java.beans),
     * andere Pojos als XML ihrer Eigenschaften.
     */
    public static String pojo2XML(Object pojo) {
        // XMLEncoder records the class of every element, so xml2Pojo can rebuild the elements
        // without being told their types. The arguments select UTF-8, an XML declaration and no
        // indentation.
        if (pojo instanceof Collection || pojo instanceof Map) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (XMLEncoder encoder = new XMLEncoder(bos, StandardCharsets.UTF_8.name(), true, 0)) {
                encoder.writeObject(pojo);
            }
            // The bytes are read only after try-with-resources has closed the encoder, which
            // completes the document.
            return bos.toString(StandardCharsets.UTF_8);
        }
        try {
            return xmlMapper.writeValueAsString(pojo);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("pojo2XML: " + e.getMessage(), e);
        }
    }

    /**
     * Liest ein Objekt aus seiner XML-Form (siehe pojo2XML).
     */
    @SuppressWarnings("unchecked")
    public static <T> T xml2Pojo(Class<T> clazz, String xml) {
        if (xml == null || xml.isBlank()) {
            return null;
        }
        // Matches pojo2XML: collection and map classes go to XMLDecoder and everything else to the
        // Jackson XML mapper, so XML written by one branch is not read by the other.
        if (Collection.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)) {
            try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                    null, null, Thread.currentThread().getContextClassLoader())) {
                // Only the first object in the document is read.
                return (T) decoder.readObject();
            }
        }
        try {
            return xmlMapper.readValue(xml, clazz);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("xml2Pojo: " + e.getMessage(), e);
        }
    }


}
