/*
 * Builds a PDF list of the assets that suchkriterium finds. It loads the dialog tableau and its
 * key and display field definitions, then fetches assets in batches of 40 and prints one row per
 * asset. The last record of each batch carries a __TOKEN that tells where to continue, and "__EOL"
 * ends the loop. It throws before any page is laid out when the tableau is missing, or when the
 * first batch is empty or starts with a record that holds only __TOKEN.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.NoDataException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Liste der Anlagen der Anlagenbuchhaltung, die das Suchkriterium findet: Anlagennummer aus den
 * Schlüsselfeldern und Bezeichnung aus den Anzeigefeldern des Dialogtableaus.
 */
public class LayoutAnlagenListe extends BaseLayoutDef<Void> {

    private final Map<String, Object> suchkriterium;

    public LayoutAnlagenListe(ServiceProvider serviceProvider, User user, Buchungskreis buckr,
                              Map<String, Object> suchkriterium, ProgressListener listener)
            throws ServiceException {
        // Five columns, 1850 units wide in total. Text goes in columns 1 (450) and 3 (1370); the
        // 10-unit columns 0, 2 and 4 space them, and columns 0 and 4 anchor the header box.
        super(serviceProvider, user, buckr, null, false, false, listener, new int[]{10, 450, 10, 1370, 10});
        this.suchkriterium = suchkriterium;
    }

    @Override
    public void preparePrint() throws Exception {
        if (listener != null) listener.onProgress("Druckdaten laden", 0, 0);

        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);
        if (anlTab == null)
            throw new ServiceException("Dialogtableau nicht gefunden.");
        // The XPath picks the fields flagged isPKey or isQueryDisplay, and the order of this list
        // sets the order in which key and display parts are joined below.
        List<AnlTabFeldDef> atfdList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isQueryDisplay='X']", false);
        // Keyed by field name in a TreeMap, where the first definition wins on a duplicate name.
        // The lambda wraps the constructor's checked exception because it cannot throw it.
        Map<String, AnlTabField> atfMap = atfdList.stream()
                .collect(Collectors.toMap(AnlTabFeldDef::getFieldname,
                        v -> {
                            try {
                                return new AnlTabField(v);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        },
                        (k1, k2) -> k1,
                        TreeMap::new));

        List<Map<String, Object>> anlagenList = serviceProvider.getAnlagenService().getAnlagen(user, buckr, suchkriterium, null, null, 40);
        // Eine leere Seite besteht nur aus dem Satz mit dem Token "__EOL" (AnlagenService.getAnlagen).
        if (anlagenList.isEmpty() || nurToken(anlagenList.getFirst()))
            throw new NoDataException("Keine Daten vorhanden.");

        title = "Anlagenliste";
        footerTitle = "Liste über Anlagen";
        // Set before super.preparePrint, because it builds the footer from footerTitle or title.
        // null removes the "Forts." remark when the column header repeats on a new page.
        fortsKey1Label = null;
        super.preparePrint();
        buildTabKopf();
        // Once printed, peLevel1Kopf is non-empty, so BaseLayoutDef repeats this column header at
        // the top of every following page.
        printPe(peLevel1Kopf);

        int count = 0;
        String token;
        while (!anlagenList.isEmpty()) {
            for (Map<String, Object> anlage : anlagenList) {
                if (nurToken(anlage))
                    continue;
                StringBuilder anlkey = new StringBuilder();
                StringBuilder anlbez = new StringBuilder();
                for (AnlTabFeldDef atfd : atfdList) {
                    Object value = anlage.get(atfd.getFieldname());
                    // A field flagged both as key and as display counts only toward the key. Key
                    // parts are joined without a separator, display parts with one space each.
                    if (Boolean.TRUE.equals(atfd.getIspkey()))
                        anlkey.append(value);
                    else if (Boolean.TRUE.equals(atfd.getIsquerydisplay()))
                        anlbez.append(value).append(" ");
                }
                // Trailing blanks are cut before the key is split back into fields via atfMap and
                // formatted for printing.
                String anlagennummer = B2Convert.withoutTrailingBlanks(anlkey.toString());
                buildZeile(Methods.getAnlPrintKey(Methods.key2Map(anlagennummer, atfMap), 3), anlbez.toString().trim());
                printPe(peZeile);
                count++;
            }
            if (listener != null) listener.onProgress("Bericht erzeugen", count, count);
            // Die letzte Zeile einer Seite trägt das Token der Fortsetzung, "__EOL" am Ende.
            token = (String) anlagenList.getLast().get("__TOKEN");
            if ("__EOL".equals(token)) break;
            // Fetches the next batch of 40, resuming at the token from the previous batch's last
            // record.
            anlagenList = serviceProvider.getAnlagenService().getAnlagen(user, buckr, suchkriterium, null, token, 40);
        }
        // Closes the last, partly filled page so it gets its footer and is collected.
        seiteEnde();
    }

    private static boolean nurToken(Map<String, Object> anlage) {
        return anlage.size() == 1 && anlage.containsKey("__TOKEN");
    }

    private void buildTabKopf() {
        peLevel1Kopf.initialize();
        peLevel1Kopf.setVPoint("BOX", 0, 1, 1, Left, 0);
        peLevel1Kopf.setVPoint("BOX", 4, 1, 1, Right, 0);
        peLevel1Kopf.down(40);
        peLevel1Kopf.put(1, 1, 12, "Anlagennummer", Left, 0);
        peLevel1Kopf.put(3, 1, 12, "Bezeichnung", Left, 0);
        peLevel1Kopf.down(20);
        peLevel1Kopf.fillBox("BOX");
        peLevel1Kopf.down(20);
        peLevel1Kopf.put(0, 1, 10, "", Left, 0);
    }

    private void buildZeile(String anlagennummer, String bezeichnung) {
        peZeile.initialize();
        peZeile.down(40);
        peZeile.put(1, 1, 12, anlagennummer, Left, 0);
        peZeile.put(3, 1, 12, bezeichnung, Left, 0);
        peZeile.down(10);
        peZeile.put(0, 1, 10, "", Left, 0);
    }
}
