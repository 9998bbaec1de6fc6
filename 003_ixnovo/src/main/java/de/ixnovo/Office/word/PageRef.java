package de.ixnovo.Office.word;

/**
 * Verweis auf eine Textmarke als Feld: {{SEITE marke}} (Seitenzahl), {{KAPITEL marke}}
 * (Absatznummer) oder {{VERWEIS marke}} (Text der Textmarke).
 */
public class PageRef extends RunInstruction {

    /**
     * The bookmark's text is the TEXT kind; the enum has no VERWEIS constant.
     */
    public enum PageRefType {
        SEITE, KAPITEL, TEXT
    }

    private final PageRefType pgt;
    private final String ref;

    public PageRef(PageRefType pgt, String ref) {
        this.pgt = pgt;
        this.ref = ref;
    }

    public PageRefType getPgt() {
        return pgt;
    }

    public String getRef() {
        return ref;
    }
}
