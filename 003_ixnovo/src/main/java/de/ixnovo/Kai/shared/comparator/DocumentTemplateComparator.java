/*
 * Orders document templates by name, then template id, then mandant, then buckr, each field
 * compared by its natural order with null first; the first field that differs decides. getInstance
 * hands out one shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.DocumentTemplate;

import java.util.Comparator;

/**
 * Sortiert Dokumentvorlagen nach Name, dann Vorlagen-Id, Mandant und Buchungskreis.
 */
public class DocumentTemplateComparator implements Comparator<DocumentTemplate> {

    private static DocumentTemplateComparator instance = null;

    private DocumentTemplateComparator() {
    }

    @Override
    public int compare(DocumentTemplate o1, DocumentTemplate o2) {
        // Identical references, including two nulls, are equal, and a null template sorts before
        // any non-null one.
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        int result = 0;
        if (result == 0) result = cmp(o1.getName(), o2.getName());
        if (result == 0) result = cmp(o1.getTemplateid(), o2.getTemplateid());
        if (result == 0) result = cmp(o1.getMandant(), o2.getMandant());
        if (result == 0) result = cmp(o1.getBuckr(), o2.getBuckr());
        return result;
    }

    /**
     * Each field type must be Comparable with itself; e.g. names null and "A" give -1, so the
     * template without a name comes first.
     */
    private static <C extends Comparable<C>> int cmp(C c1, C c2) {
        // null steht vor jedem Wert
        if (c1 == null) return c2 == null ? 0 : -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    /**
     * synchronized ensures the lazy creation happens only once, even when the first calls arrive
     * concurrently.
     */
    public synchronized static DocumentTemplateComparator getInstance() {
        if (instance == null)
            instance = new DocumentTemplateComparator();
        return instance;
    }
}
