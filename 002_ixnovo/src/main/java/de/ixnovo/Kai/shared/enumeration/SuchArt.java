package de.ixnovo.Kai.shared.enumeration;

/**
 * Suchart der Inventarsuche: Inventare, Anlagegüter (Anlagenbuchhaltung) oder Vorlagen (Muster).
 */
public enum SuchArt {
    I("Inventare"),
    A("Anlagegüter"),
    M("Vorlagen");

    private final String caption;

    SuchArt(String caption) {
        this.caption = caption;
    }

    /** Anzeigetext */
    public String getCaption() {
        return caption;
    }

    /**
     * Liefert den Wert zum Anzeigetext (oder zum Namen); null, wenn der Text leer oder unbekannt ist.
     */
    public static SuchArt fromString(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        for (SuchArt value : values())
            if (value.caption.equalsIgnoreCase(s) || value.name().equals(s))
                return value;
        return null;
    }
}
