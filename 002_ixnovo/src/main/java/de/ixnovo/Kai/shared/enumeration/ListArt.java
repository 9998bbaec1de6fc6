package de.ixnovo.Kai.shared.enumeration;

/**
 * Listenart der Inventarsuche (Anzeigetexte wie Const.selArt).
 */
public enum ListArt {
    BESTAND("Bestand"),
    AENDERUNG("Änderung"),
    ZUGANG("Zugang"),
    ABGANG("Abgang"),
    ERFASST("Erfasst"),
    LETZTEINV("Letzte Inventur"),
    LETZTESTAT("Letzte Statusänderung");

    private final String caption;

    ListArt(String caption) {
        this.caption = caption;
    }

    /** Anzeigetext */
    public String getCaption() {
        return caption;
    }

    /**
     * Liefert den Wert zum Anzeigetext (oder zum Namen); null, wenn der Text leer oder unbekannt ist.
     */
    public static ListArt fromString(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        // The caption matches ignoring case and surrounding blanks, and the name matches exactly.
        // " letzte inventur " gives LETZTEINV, but "letzteinv" gives null.
        for (ListArt value : values())
            if (value.caption.equalsIgnoreCase(s) || value.name().equals(s))
                return value;
        return null;
    }
}
