package de.ixnovo.Kai.shared.enumeration;

/**
 * Status-Einschränkung der Inventarsuche (Anzeigetexte wie Const.selStatus).
 */
public enum Status {
    ALLES("alles"),
    NICHTS("keine A/U/L"),
    A("A - abgegangen"),
    U("U - ungeklärt"),
    L("L - gelöscht");

    private final String caption;

    Status(String caption) {
        this.caption = caption;
    }

    /** Anzeigetext */
    public String getCaption() {
        return caption;
    }

    /**
     * Liefert den Wert zum Anzeigetext (oder zum Namen); null, wenn der Text leer oder unbekannt ist.
     */
    public static Status fromString(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        // Captions must be given in full. "A" matches by name, but "a" and "abgegangen" both
        // return null.
        for (Status value : values())
            if (value.caption.equalsIgnoreCase(s) || value.name().equals(s))
                return value;
        return null;
    }
}
