/*
 * Holds a format key and its description, with no database annotations; identity rests on the key
 * alone.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Format eines Anlagen-Tableaus der Anlagenbuchhaltung: Schluessel und Bezeichnung.
 */
@AutoProperty
public class AnlTabFormat implements Serializable {
    private String format;

    private String bezeichnung;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    @Override
    public int hashCode() {
        // Hashes only format, matching equals.
        return Objects.hash(format);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass check keeps subclass instances unequal.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AnlTabFormat other = (AnlTabFormat) obj;
        // Example: formats "A" with descriptions "x" and "y" are equal; bezeichnung never affects
        // equality, and two null formats are equal.
        return Objects.equals(format, other.format);
    }

    @Override
    public String toString() {
        return "AnlTabFormat [format=" + format + ", bezeichnung=" + bezeichnung + "]";
    }

}
