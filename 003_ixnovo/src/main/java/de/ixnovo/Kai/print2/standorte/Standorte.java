/*
 * Builds the location tree for a document template: buildings, their floors and each floor's
 * rooms. The constructor fetches three flat lists once and nests them by matching Buchungskreis
 * and parent keys, comparing keys trimmed with null as empty. A selected building limits the tree
 * to that one entry. Otherwise every building from the service is kept in service order. The level
 * names come from buckrParams, which can differ from the Buchungskreis used for the query.
 */
package de.ixnovo.Kai.print2.standorte;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Die Standorte für eine Dokumentvorlage (Kategorie STA): die Gebäude mit ihren Etagen und Räumen,
 * nur das gewählte Gebäude oder alle des Buchungskreises (mit dem Parameter EXTENDED auch die
 * übergreifenden).
 */
public class Standorte {

    private final Buchungskreis buckrParams;
    private final List<Standort> gebaeude = new ArrayList<>();

    public Standorte(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Buchungskreis buckrParams,
                     Map<String, Object> parameter, Standort1 selected) throws ServiceException {
        this.buckrParams = buckrParams;
        // Only a Boolean TRUE counts; a String true or a missing key gives the non-extended lists.
        boolean extended = Boolean.TRUE.equals(parameter.get("EXTENDED"));
        List<Standort2> etagen = serviceProvider.getStandortService().getAllStandorte2(user, buckr, extended);
        List<Standort3> raeume = serviceProvider.getStandortService().getAllStandorte3(user, buckr, extended);
        for (Standort1 s1 : serviceProvider.getStandortService().getAllStandorte1(user, buckr, extended)) {
            // A building passes only if both its key and its Buchungskreis match the selected one;
            // with no match the tree stays empty.
            if (selected != null && !(gleich(selected.getStandort1(), s1.getStandort1()) && gleich(selected.getBuckr(), s1.getBuckr())))
                continue;
            Standort g = new Standort(s1.getStandort1(), s1.getBezeichnung(), s1.getBuckr());
            // Each building scans every floor, and each matching floor every room, so the work
            // grows with the product of the list sizes.
            for (Standort2 s2 : etagen) {
                if (!gleich(s2.getBuckr(), s1.getBuckr()) || !gleich(s2.getStandort1(), s1.getStandort1()))
                    continue;
                Standort e = new Standort(s2.getStandort2(), s2.getBezeichnung(), s2.getBuckr());
                for (Standort3 s3 : raeume) {
                    // Rooms must match the floor's Buchungskreis and building key as well, so
                    // equal floor keys in other buildings do not mix.
                    if (gleich(s3.getBuckr(), s2.getBuckr()) && gleich(s3.getStandort1(), s2.getStandort1())
                            && gleich(s3.getStandort2(), s2.getStandort2()))
                        e.unter.add(new Standort(s3.getStandort3(), s3.getBezeichnung(), s3.getBuckr()));
                }
                // A floor is added even when it has no rooms, and a building even without floors.
                g.unter.add(e);
            }
            gebaeude.add(g);
        }
    }

    private static boolean gleich(String a, String b) {
        // Example: ' A1' equals 'A1 ', and null equals an empty string.
        return Optional.ofNullable(a).orElse("").trim().equals(Optional.ofNullable(b).orElse("").trim());
    }

    public String getTitel() {
        return "Standorte";
    }

    /** Bezeichnung der Standort-Ebenen im Buchungskreis (z.B. "Gebäude"). */
    public String getBezGebaeude() {
        return buckrParams.getBezeichnunggebaeude();
    }

    public String getBezEtage() {
        return buckrParams.getBezeichnungetage();
    }

    public String getBezRaum() {
        return buckrParams.getBezeichnungraum();
    }

    public List<Standort> getGebaeude() {
        return gebaeude;
    }

    /**
     * Ein Gebäude, eine Etage oder ein Raum mit den Standorten darunter.
     */
    public static class Standort {
        private final String schl;
        private final String bez;
        private final String buckr;
        /**
         * One list serves as floors for a building and as rooms for a floor; a room's list stays
         * empty.
         */
        private final List<Standort> unter = new ArrayList<>();

        Standort(String schl, String bez, String buckr) {
            // Key and text are stored trimmed, null as empty; buckr is kept as given.
            this.schl = schl == null ? "" : schl.trim();
            this.bez = bez == null ? "" : bez.trim();
            this.buckr = buckr;
        }

        public String getSchl() {
            return schl;
        }

        public String getBez() {
            return bez;
        }

        public String getBuckr() {
            return buckr;
        }

        /** Etagen eines Gebäudes. */
        public List<Standort> getEtagen() {
            return unter;
        }

        /** Räume einer Etage. */
        public List<Standort> getRaeume() {
            return unter;
        }
    }
}
