/*
 * Immutable holder for one pojo field's output format: field name, length, scale and a format
 * string. Equality and hashing depend only on the field name, so a set keeps at most one entry per
 * field.
 */
package de.ixnovo.spring.server;

import java.util.Objects;

/**
 * Ausgabeformat eines Pojo-Feldes aus seiner @Format-Annotation.
 */
public class FormatInfo {

    private final String fieldName;
    private final int len;
    private final int scale;
    private final String format;

    public FormatInfo(String fieldName, int len, int scale, String format) {
        this.fieldName = fieldName;
        this.len = len;
        this.scale = scale;
        this.format = format;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getLen() {
        return len;
    }

    public int getScale() {
        return scale;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        // Two entries for the same field with different length, scale or format are equal here.
        return Objects.equals(fieldName, ((FormatInfo) obj).fieldName);
    }

    @Override
    public String toString() {
        return "FormatInfo [fieldName=" + fieldName + ", len=" + len + ", scale=" + scale + ", format=" + format + "]";
    }

}
