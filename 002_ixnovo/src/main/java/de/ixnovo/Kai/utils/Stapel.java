package de.ixnovo.Kai.utils;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Der Stapel des angemeldeten Benutzers im Client: die gemerkten Inventarnummern des aktuellen
 * Buchungskreises zur gewählten Suchart, wie sie der Server hält (InventarService.getStapel).
 */
public class Stapel {

    private static Stapel instance = null;

    /** Inventarnummer -> Zuordnung des Stapeleintrags */
    private final Map<String, Zuordnung> entries = new LinkedHashMap<>();
    /**
     * While inactive, the Stapel stays empty and clear() never calls the server.
     */
    private boolean active = false;
    private SuchArt suchArt = SuchArt.I;

    private Stapel() {
    }

    public synchronized static Stapel getInstance() {
        if (instance == null)
            instance = new Stapel();
        return instance;
    }

    /**
     * Liest den Stapel neu ein.
     * @param active    false: kein Stapel (z. B. abgekoppelt oder abgemeldet), der Stapel ist leer
     * @param suchArt   Suchart, deren Einträge gelten (null: Inventare)
     */
    public synchronized void init(boolean active, SuchArt suchArt) {
        this.active = active;
        this.suchArt = suchArt == null ? SuchArt.I : suchArt;
        // Entries are dropped before the server call. After a ServiceException the Stapel is
        // therefore empty even though active is true.
        entries.clear();
        if (!active)
            return;
        UserSession user = DialogController.getInstance().user;
        try {
            for (de.ixnovo.Kai.pojo.Stapel stapel : getService().getStapel(user.getUser(), user.getBuckrParams())) {
                // Entries without a Suchart count as Inventare, which matches the default for
                // this.suchArt.
                SuchArt art = stapel.getSuchart() == null ? SuchArt.I : stapel.getSuchart();
                // If a Nummer comes twice, it keeps its first position and takes the later
                // Zuordnung.
                if (art == this.suchArt)
                    entries.put(stapel.getNummer(), stapel.getZuordnung());
            }
        } catch (ServiceException e) {
            throw new RuntimeException("Stapel kann nicht gelesen werden: " + e.getMessage(), e);
        }
    }

    /** Inventarnummern des Stapels */
    public synchronized Collection<String> values() {
        // This returns a copy, so callers can iterate over it while the Stapel changes.
        return new ArrayList<>(entries.keySet());
    }

    /**
     * Nimmt die Einträge mit der Zuordnung (null: alle) aus dem Stapel.
     * @return Anzahl der entfernten Einträge
     */
    public synchronized int clear(Zuordnung zuordnung) {
        if (!active)
            return 0;
        List<String> nummern = new ArrayList<>();
        // Null selects every entry; otherwise only entries with exactly this Zuordnung are
        // selected.
        for (Map.Entry<String, Zuordnung> entry : entries.entrySet())
            if (zuordnung == null || zuordnung == entry.getValue())
                nummern.add(entry.getKey());
        if (nummern.isEmpty())
            return 0;
        UserSession user = DialogController.getInstance().user;
        try {
            // The server is changed first and the local map second. If the server call fails,
            // nothing is removed locally.
            getService().removeFromStapel(user.getUser(), user.getBuckrParams(), nummern);
        } catch (ServiceException e) {
            throw new RuntimeException("Stapel kann nicht geändert werden: " + e.getMessage(), e);
        }
        nummern.forEach(entries::remove);
        return nummern.size();
    }

    private static InventarService getService() {
        return KaiClient.getInstance().getServiceProvider().getInventarService();
    }
}
