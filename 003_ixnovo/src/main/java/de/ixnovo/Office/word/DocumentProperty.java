package de.ixnovo.Office.word;

import java.io.Serializable;
import java.text.Format;

/**
 * Eine Eigenschaft einer Dokumentvorlage aus ihrer PROPS-Tabelle: Name, Typ (Boolean, String oder
 * BigDecimal), Format für Zahlen, Vorgabewert, Beschreibung und der gewählte Wert. Die Werte gehen
 * als Parameter (Name in Großbuchstaben) in die Erzeugung des Dokuments.
 */
public class DocumentProperty implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private Class<?> type;
    private Format format;
    private Object defaultValue;
    /**
     * Kept apart from defaultValue; getValue does not fall back to the default when value is null.
     */
    private Object value;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
