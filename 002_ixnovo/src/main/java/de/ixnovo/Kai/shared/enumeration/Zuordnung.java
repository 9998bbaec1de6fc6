package de.ixnovo.Kai.shared.enumeration;

/**
 * Zuordnung eines Inventars zur Anlagenbuchhaltung (Suchkriterium bei Suchart Anlagegüter).
 */
public enum Zuordnung {
    O("ohne Zuordnung"),
    A("fremde Zuordnung"),
    N("nicht zuzuordnen"),
    X("Einzelzuordnung"),
    K("Koppelzuordnung"),
    F("ohne Anlagegut");

    private final String caption;

    Zuordnung(String caption) {
        this.caption = caption;
    }

    /** Anzeigetext */
    public String getCaption() {
        return caption;
    }

    /**
     * Liefert den Wert zum Anzeigetext (oder zum Namen); null, wenn der Text leer oder unbekannt ist.
     */
    public static Zuordnung fromString(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        // Single letters match only as upper-case names: "K" gives K, "k" gives null. An empty or
        // blank text matches nothing and returns null.
        for (Zuordnung value : values())
            if (value.caption.equalsIgnoreCase(s) || value.name().equals(s))
                return value;
        return null;
    }
}
