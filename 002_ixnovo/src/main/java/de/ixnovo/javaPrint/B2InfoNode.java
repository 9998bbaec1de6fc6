package de.ixnovo.javaPrint;

import de.ixnovo.DataItems.B2DataElementItem;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ein Knoten einer gruppierten Liste: die benannten Datenfelder einer Gruppe oder Zeile.
 */
public class B2InfoNode {
    private final Map<String, B2DataElementItem> items;

    public B2InfoNode(Map<String, B2DataElementItem> items) {
        // The map is copied with its insertion order, so later changes to the caller's map are not
        // seen.
        this.items = new LinkedHashMap<>(items);
    }

    /**
     * This tells an unknown field apart from one whose content is empty.
     */
    public boolean existField(String name) {
        return items.containsKey(name);
    }

    public B2DataElementItem getItem(String name) {
        return items.get(name);
    }

    /**
     * Liefert den Inhalt des Feldes in externer Darstellung, "" für ein unbekanntes Feld.
     */
    public String getData(String name) {
        B2DataElementItem item = items.get(name);
        // An unknown field gives "" rather than null, so a missing field prints as empty.
        return item == null ? "" : item.toExternalString();
    }

    public Enumeration<String> dataNames() {
        return Collections.enumeration(items.keySet());
    }
}
