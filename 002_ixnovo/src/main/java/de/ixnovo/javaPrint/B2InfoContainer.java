package de.ixnovo.javaPrint;

/**
 * Ein Text, der erst bei der Ausgabe der Seiten gelesen wird (z.B. "Seite 3 von " + letzte Seite).
 * Ein Container kann auf einen anderen verweisen; sein Text ist dann der eigene Vorsatz und der
 * Text des anderen zum Zeitpunkt der Ausgabe.
 */
public class B2InfoContainer {
    private String text;
    private final B2InfoContainer ref;

    public B2InfoContainer(String text) {
        this(text, null);
    }

    public B2InfoContainer(B2InfoContainer ref) {
        this("", ref);
    }

    public B2InfoContainer(String text, B2InfoContainer ref) {
        this.text = text;
        this.ref = ref;
    }

    public void setString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        String s = text == null ? "" : text;
        // The referenced text is read on every call, so a later setString on it shows. For
        // example, prefix "Seite 3 von " with a reference holding "7" gives "Seite 3 von 7".
        // References must not form a cycle, or this recurses without end.
        return ref == null ? s : s + ref;
    }
}
