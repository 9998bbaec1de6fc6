/*
 * Builds a printed report that checks how inventory items are assigned to assets. preparePrint
 * first pages through all assets of the dialog tableau and indexes them by asset number and by
 * coupling number. It then streams every inventory item that carries an assignment and sorts it
 * into one of several maps: valid asset, unknown asset, unique coupling number, duplicate coupling
 * number, unknown coupling number, or another application. Each non-empty map becomes its own
 * report section. The row builders refill the shared peZeile element before each printPe call, so
 * building and printing must alternate.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.exception.NoDataException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.SuchArt;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * All maps are keyed by asset or coupling number. A value is the list of inventory entries as
 * "nummer;bez" strings, or null while no inventory item has been matched. TreeMap keeps every
 * section sorted by key.
 */
public class LayoutZuordnungsListe extends BaseLayoutDef<Void> {

    private final Map<String, List<String>> anlagenNummern = new TreeMap<>();
    private final Map<String, List<String>> koppelNummern = new TreeMap<>();
    /**
     * Maps a trimmed coupling number to every asset number that carries it; a list longer than one
     * marks a duplicate coupling number.
     */
    private final Map<String, List<String>> koppelNummerAnlage = new TreeMap<>();
    private final Map<String, List<String>> ungueltigeAnlagenNummern = new TreeMap<>();
    private final Map<String, List<String>> ungueltigeKoppelNummern = new TreeMap<>();
    private final Map<String, List<String>> doppelteKoppelNummern = new TreeMap<>();
    /**
     * Keyed "applid:flag: anlkey" for inventory items that belong to a different application;
     * buildZeile splits this key apart again.
     */
    private final Map<String, List<String>> alteZuordnung = new TreeMap<>();
    /**
     * Asset number to its query-display fields joined by blanks, used as the asset description in
     * every section.
     */
    private final Map<String, String> anlagenBez = new HashMap<>();

    public LayoutZuordnungsListe(ServiceProvider serviceProvider, User user, Buchungskreis buckr,
                                 ProgressListener listener)
            throws ServiceException {
        // The int array is the fixed column layout handed to the base class; row builders address
        // text columns 1, 3 and 5 and draw lines across columns 0 to 11.
        super(serviceProvider, user, buckr, null, false, false, listener, new int[]{10, 310, 10, 310, 10, 550, 10, 220, 10, 400, 10});
    }

    @Override
    public void preparePrint() throws Exception {
        if (listener != null) listener.onProgress("Druckdaten laden", 0,0);

        // Anlagen laden
        anlagenNummern.clear();
        // All maps are cleared first, so a second call on the same instance does not mix results
        // with the previous run.
        koppelNummern.clear();
        koppelNummerAnlage.clear();
        ungueltigeAnlagenNummern.clear();
        ungueltigeKoppelNummern.clear();
        doppelteKoppelNummern.clear();
        alteZuordnung.clear();
        anlagenBez.clear();
        Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());
        Properties conProps = new Properties();
        if (con.getConfigparams() != null) {
            try {
                // Connection config params are stored compressed and are parsed as a properties
                // text once decompressed; a null value leaves conProps empty, so only defaults
                // apply.
                conProps.load(new StringReader(B2Utils.decompress(con.getConfigparams())));
            } catch (IOException e) {
                throw new ServiceException(e);
            }
        }
        String applId = con.getApplid();

        // The property wins; otherwise the field flagged isKoppelNummer in the application's
        // dialog XML is used. The XML lookup is evaluated in either case because it is a method
        // argument. A null result turns coupling-number handling off below.
        String koppelNummerFieldName = conProps.getProperty("dialogKoppelnummerFeld",
                XML.getValueFromDocument(applId, "Dialog", "//feld[@isKoppelNummer='X']", "./@name"));
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);
        if (anlTab == null)
            throw new ServiceException("Dialogtableau nicht gefunden.");
        // Only primary-key and query-display fields are loaded; the loop below relies on exactly
        // these two flags.
        List<AnlTabFeldDef> atfdList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isQueryDisplay='X']", false);
        // Duplicate field names keep the first definition, and TreeMap orders the fields by name.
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
        FormelParser fp = new FormelParser();
        FormelFunctions ff = new FormelFunctions(serviceProvider, user, buckr);
        fp.init(atfMap, ff);
        // Computing the formulas fills each field's value; these values become the asset search
        // criteria in field-name order.
        fp.computeAllFormeln(false);
        Map<String, Object> suchkriterium = atfMap.values().stream()
                .collect(Collectors.toMap(k -> k.getName(), v -> v.getStringValue(), (k1, k2) -> k1, LinkedHashMap::new));
        if (listener != null) listener.onProgress("Anlagen laden", 0,0);
        String token;
        // Assets arrive in pages of 40. Each following call passes the token from the last row of
        // the previous page, and the value "__EOL" ends the loop. An empty first page skips
        // loading entirely.
        List<Map<String, Object>> anlagenList = serviceProvider.getAnlagenService().getAnlagen(user, buckr, suchkriterium, null, null, 40);
        while (!anlagenList.isEmpty()) {
            for (Map<String,Object> anlage: anlagenList) {
                // The asset number concatenates all primary-key values in field-definition order.
                // The description joins the query-display values, each followed by a blank.
                StringBuilder anlkey = new StringBuilder();
                StringBuilder anlbez = new StringBuilder();
                for (AnlTabFeldDef atfd: atfdList) {
                    Object value = anlage.get(atfd.getFieldname());
                    if (Boolean.TRUE.equals(atfd.getIspkey()))
                        anlkey.append(value);
                    else if (Boolean.TRUE.equals(atfd.getIsquerydisplay()))
                        anlbez.append(value).append(" ");
                }
                String anlagennummer = B2Convert.withoutTrailingBlanks(anlkey.toString());
                // A null value only marks the asset as known; the inventory list is created when
                // the first matching item arrives.
                anlagenNummern.put(anlagennummer, null);
                anlagenBez.put(anlagennummer, anlbez.toString().trim());
                // Missing or blank coupling numbers are ignored, so such assets can only be
                // matched by asset number.
                String koppelnummer = koppelNummerFieldName == null ? "" : Optional.ofNullable(anlage.get(koppelNummerFieldName)).orElse("").toString().trim();
                if (!koppelnummer.isBlank()) {
                    koppelNummern.put(koppelnummer, null);
                    List<String> anlagennummernList = koppelNummerAnlage.get(koppelnummer);
                    if (anlagennummernList == null)
                        koppelNummerAnlage.put(koppelnummer, anlagennummernList = new ArrayList<>());
                    anlagennummernList.add(anlagennummer);
                }
            }
            if (listener != null) listener.onProgress("Anlagen laden", anlagenNummern.size(), anlagenNummern.size());
            // The token is read from the last row of the current page.
            token = (String) anlagenList.getLast().get("__TOKEN");
            if ("__EOL".equals(token)) break;
            anlagenList = serviceProvider.getAnlagenService().getAnlagen(user, buckr, suchkriterium, null, token, 40);
        }

        // Inventare der jeweiligen Anlage zuordnen
        Suchkriterium skInv = new Suchkriterium();
        // Only inventory items of the stock list whose application id and asset key are both set
        // are loaded; the SQL fragment is appended to the service's own where clause.
        skInv.setSuchart(SuchArt.I);
        skInv.setListart(ListArt.BESTAND);
        skInv.setSqlWhere(" and i.noaanlbu=' ' and i.aapplid<>' ' and not i.aapplid is null and i.anlkey<>' ' and not i.anlkey is null");
        // The total only feeds progress reporting; the loop itself is driven by the iterator.
        int invTotalCount = serviceProvider.getInventarService().getInventarCount(user, buckr, skInv);
        int invCount = 0;
        int countAnlagenNr = 0;
        int countKoppelNr = 0;
        int countUngAnlagenNr = 0;
        int countUngKoppelNr = 0;
        int countDoppelteKoppelNr = 0;
        int countAlteZuordnung = 0;
        if (listener != null) listener.onProgress("Inventare laden", 0,invTotalCount);
        // Items are read in batches of 100, ordered by inventory number, so each list below is
        // filled in ascending number order.
        Iterator<Inventar> invReader = new InventarIterator(serviceProvider, user, buckr, skInv, Arrays.asList("nummer"), 100);
        while(invReader.hasNext()) {
            invCount++;
            Inventar inv = invReader.next();
            // Only trailing blanks are stripped for the asset-number lookup. Coupling numbers are
            // additionally trimmed on the left, matching how they were stored while loading
            // assets.
            String anlkey = B2Convert.withoutTrailingBlanks(inv.getAnlkey());
            List<String> invListe = null;
            // Items whose application id differs from the connection's go to alteZuordnung. Within
            // the same application the coupling flag decides between asset-number and
            // coupling-number checks.
            if (applId.equals(inv.getApplid())) {
                if (!Boolean.TRUE.equals(inv.getIskoppelnummer())) {
                    if (anlagenNummern.containsKey(anlkey)) {
                        invListe = anlagenNummern.get(anlkey);
                        if (invListe == null)
                            anlagenNummern.put(anlkey, invListe = new ArrayList<>());
                        countAnlagenNr++;
                    } else {
                        invListe = ungueltigeAnlagenNummern.get(anlkey);
                        if (invListe == null)
                            ungueltigeAnlagenNummern.put(anlkey, invListe = new ArrayList<>());
                        countUngAnlagenNr++;
                    }
                } else {
                    // A known coupling number with exactly one asset counts as a valid link; with
                    // two or more assets the item goes to the duplicate map instead.
                    if (koppelNummern.containsKey(anlkey.trim())) {
                        List<String> anlagennummernList = koppelNummerAnlage.get(anlkey.trim());
                        if (anlagennummernList.size() == 1) {
                            invListe = koppelNummern.get(anlkey.trim());
                            if (invListe == null)
                                koppelNummern.put(anlkey.trim(), invListe = new ArrayList<>());
                            countKoppelNr++;
                        } else {
                            invListe = doppelteKoppelNummern.get(anlkey.trim());
                            if (invListe == null)
                                doppelteKoppelNummern.put(anlkey.trim(), invListe = new ArrayList<>());
                            countDoppelteKoppelNr++;
                        }
                    } else {
                        invListe = ungueltigeKoppelNummern.get(anlkey.trim());
                        if (invListe == null)
                            ungueltigeKoppelNummern.put(anlkey.trim(), invListe = new ArrayList<>());
                        countUngKoppelNr++;
                    }
                }
            } else {
                // Example: applid "A1", coupling flag set, anlkey "123" gives the key "A1:X: 123".
                // The blank after the second colon ends up in the printed key.
                String key = inv.getApplid() + ":" + (Boolean.TRUE.equals(inv.getIskoppelnummer()) ? "X" : " ") + ": " + inv.getAnlkey();
                invListe = alteZuordnung.get(key);
                if (invListe == null)
                    alteZuordnung.put(key, invListe = new ArrayList<>());
                countAlteZuordnung++;
            }
            // Every branch above assigns a list, so every loaded item is recorded exactly once and
            // counted by exactly one counter.
            if (invListe != null)
                invListe.add(inv.getNummer() + ";" + inv.getBez());
            // Progress is reported every 100 items to limit listener calls.
            if (listener != null && invCount % 100 == 0) listener.onProgress("Inventare laden", invCount, invTotalCount);
        }
        int recordCount = 0;
        // The counters add up to the number of classified inventory items. Assets without any
        // inventory item do not count, so a run that matches no items raises NoDataException even
        // when assets exist.
        int totalRecordCount = countAnlagenNr +countKoppelNr + countUngAnlagenNr + countUngKoppelNr + countDoppelteKoppelNr + countAlteZuordnung;
        if (totalRecordCount == 0)
            throw new NoDataException("Keine Daten vorhanden.");

        // Title and label fields are set before super.preparePrint so that the base preparation
        // runs with them.
        title = "Überprüfung Anlagenzuordnung";
        footerTitle = "";
        fortsKey1Label = null;
        fortsKey2Label = null;
        super.preparePrint();
        if (listener != null) listener.onProgress("Bericht erzeugen", recordCount, totalRecordCount);

        // Each section is printed only when its counter is non-zero. The same order of steps
        // follows each time: section caption, level-1 header, table header, level-2 header, rows,
        // page end.
        if (countAnlagenNr > 0) {
            buildAbschnitt("Verknüpfte Anlagen");
            printPe(peLevel1Kopf);
            buildTabKopf(1);
            printPe(peLevel2Kopf);
            // Assets whose value is still null reach printAnlagenDaten with a null list, which
            // builds no printed row, so only assets with inventory items appear.
            for (String key : anlagenNummern.keySet()) {
                printAnlagenDaten(key, null, anlagenNummern.get(key), atfMap);
            }
            seiteEnde();
            recordCount += countAnlagenNr;
            if (listener != null) listener.onProgress("Bericht erzeugen", recordCount, totalRecordCount);
        }

        if (countUngAnlagenNr > 0) {
            // Later sections reset both header elements first, because the previous section's
            // headers are still in them.
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();
            printPe(null);
            buildAbschnitt("Ungültige Anlagennummern");
            printPe(peLevel1Kopf);
            buildTabKopf(2);
            printPe(peLevel2Kopf);
            for (String key : ungueltigeAnlagenNummern.keySet()) {
                printAnlagenDaten(key, null, ungueltigeAnlagenNummern.get(key), atfMap);
            }
            seiteEnde();
            recordCount += countUngAnlagenNr;
            if (listener != null) listener.onProgress("Bericht erzeugen", recordCount, totalRecordCount);
        }

        if (countKoppelNr > 0) {
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();
            printPe(null);
            buildAbschnitt("Nicht reimportierte Anlagennummern");
            printPe(peLevel1Kopf);
            buildTabKopf(1);
            printPe(peLevel2Kopf);
            // Only coupling numbers held by a single asset are listed here; the asset number
            // printed is that single entry of koppelNummerAnlage.
            for (String key : koppelNummern.keySet()) {
                List<String> anlagenNummern = koppelNummerAnlage.get(key);
                if (anlagenNummern.size() == 1)
                    printAnlagenDaten(anlagenNummern.get(0), key, koppelNummern.get(key), atfMap);
            }
            seiteEnde();
            recordCount += countKoppelNr;
            if (listener != null) listener.onProgress("Bericht erzeugen", recordCount, totalRecordCount);
        }

        if (countDoppelteKoppelNr > 0) {
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();
            printPe(null);
            buildAbschnitt("Doppelt vergebene Koppelnummern");
            printPe(peLevel1Kopf);
            buildTabKopf(4);
            printPe(peLevel2Kopf);
            // All coupling numbers are passed; printDoppelteAnlagenDaten itself skips those held
            // by fewer than two assets.
            for (String key : koppelNummern.keySet()) {
                printDoppelteAnlagenDaten(key, koppelNummerAnlage.get(key), doppelteKoppelNummern.get(key), atfMap);
            }
            seiteEnde();
            recordCount += countDoppelteKoppelNr;
            if (listener != null) listener.onProgress("Bericht erzeugen", recordCount, totalRecordCount);
        }

        if (countUngKoppelNr > 0) {
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();
            printPe(null);
            buildAbschnitt("Unbekannte Koppelnummern");
            printPe(peLevel1Kopf);
            buildTabKopf(3);
            printPe(peLevel2Kopf);
            for (String key : ungueltigeKoppelNummern.keySet()) {
                printAnlagenDaten(null, key, ungueltigeKoppelNummern.get(key), atfMap);
            }
            seiteEnde();
            recordCount += countUngKoppelNr;
            if (listener != null) listener.onProgress("Bericht erzeugen", recordCount, totalRecordCount);
        }

        if (countAlteZuordnung > 0) {
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();
            printPe(null);
            buildAbschnitt("Alte Zuordnungen");
            printPe(peLevel1Kopf);
            buildTabKopf(2);
            printPe(peLevel2Kopf);
            // Keys here contain colons, which makes buildZeile print the stored anlkey and an
            // application label instead of a formatted asset number.
            for (String key : alteZuordnung.keySet()) {
                printAnlagenDaten(key, null, alteZuordnung.get(key), atfMap);
            }
            seiteEnde();
            recordCount += countAlteZuordnung;
            if (listener != null) listener.onProgress("Bericht erzeugen", recordCount, totalRecordCount);
        }
    }

    /**
     * Splits an inventory entry at the first two fields. Example: "4711;Drucker" gives {"4711",
     * "Drucker"}. Entries always contain the separator because the inventory loop joins number and
     * description with ";".
     */
    private String[] getInventarNrUndBez(String s) {
        String[] result = new String[] { null, null};
        if (s != null) {
            // A limit of -1 keeps trailing empty parts, so "4711;" still yields two elements.
            String[] ss = s.split(";",-1);
            if (!s.isEmpty()) result[0] = ss[0];
            if (s.length() > 1) result[1] = ss[1];
        }
        return result;
    }

    /**
     * Prints the asset or coupling number with its description on the first inventory row, and
     * only the inventory columns on each following row.
     */
    private void printAnlagenDaten(String anlagennummer, String koppelnummer, List<String> al, Map<String, AnlTabField> atfMap) throws ServiceException {
        if (al != null) {
            if (al.size() == 0) {
                buildZeile(anlagennummer, koppelnummer, anlagenBez.get(anlagennummer), null, null, atfMap);
                printPe(peZeile);
            } else {
                String[] ss = getInventarNrUndBez(al.get(0));
                buildZeile(anlagennummer, koppelnummer, anlagenBez.get(anlagennummer), ss[0], ss[1], atfMap);
                printPe(peZeile);
                for (int i=1; i<al.size(); i++) {
                    ss = getInventarNrUndBez(al.get(i));
                    buildZeile(null, null, null, ss[0], ss[1], null);
                    printPe(peZeile);
                }
            }
        } else {
            // A null list only builds the placeholder row without printing it, so the caller's
            // entry produces no output.
            buildZeile(null, null, null, null, null, null);
        }
    }

    /**
     * al holds the assets sharing the coupling number and inv holds the inventory entries filed
     * under it.
     */
    private void printDoppelteAnlagenDaten(String koppelNummer, List<String> al, List<String> inv, Map<String, AnlTabField> atfMap) throws ServiceException {
        if (al != null) {
            if(al.size() >  1) {
                // The coupling number is printed on the first inventory row only; kn is cleared
                // after that row so the remaining rows leave column 1 empty.
                if (inv != null && inv.size() > 0) {
                    String kn = koppelNummer;
                    for (String invbez : inv) {
                        String[] ss = getInventarNrUndBez(invbez);
                        buildDoppelteKoppelNummerZeile(kn, null, ss[0], ss[1], null);
                        kn = null;
                        printPe(peZeile);
                    }
                } else {
                    // Without inventory items a single row still shows the coupling number before
                    // the asset rows.
                    buildDoppelteKoppelNummerZeile(koppelNummer, null, null, null, null);
                    printPe(peZeile);
                }
                // Asset rows pass no inventory number, which makes buildDoppelteKoppelNummerZeile
                // format the asset number in column 3.
                for (String anlage : al) {
                    buildDoppelteKoppelNummerZeile(null, anlage, null, anlagenBez.get(anlage), atfMap);
                    printPe(peZeile);
                }
            }
        }
    }

    /**
     * Fills the level-1 header with the section caption inside a filled box; it must be called
     * before printPe(peLevel1Kopf).
     */
    private void buildAbschnitt(String caption) {
        peLevel1Kopf.initialize();
        peLevel1Kopf.setVPoint("BOX", 0, 1, 1, 0, 0);
        peLevel1Kopf.setVPoint("BOX", 10, 1, 1, 1, 0);
        peLevel1Kopf.down(40);
        peLevel1Kopf.put(1, 1, 15, caption, 0,0);
        peLevel1Kopf.down(20);
        peLevel1Kopf.setVPoint("BOX", 0, 1, 1, 0, 0);
        peLevel1Kopf.setVPoint("BOX", 10, 1, 1, 1, 0);
        peLevel1Kopf.fillBox("BOX");
        peLevel1Kopf.put(0, 1, 12, "", 0,0);
    }

    /**
     * Fills peZeile for one printed row. A non-null asset number takes precedence over the
     * coupling number, and null inventory fields leave their columns empty.
     */
    private void buildZeile(String anlagennummer, String koppelnummer, String anlagenbezeichnung, String inventarnummer, String inventarbezeichnung, Map<String, AnlTabField> atfMap) {
        peZeile.initialize();
        // When all five values are null, a placeholder text is placed in column 7 instead of data.
        if (anlagennummer == null && koppelnummer == null && anlagenbezeichnung == null && inventarnummer == null && inventarbezeichnung == null) {
            peZeile.put(7, 1, 12, "keine Daten vorhanden.", 0);
        } else {
            if (anlagennummer != null) {
                peZeile.down(40);
                // Schlüssel alter Zuordnungen: Applid:Koppelkennzeichen:Anlagenschlüssel
                String[] s = anlagennummer.split(":", 3);
                // Plain asset numbers are broken into their key fields via atfMap and formatted
                // for printing.
                if (s.length == 1) {
                    peZeile.put(1, 1, 13, Methods.getAnlPrintKey(Methods.key2Map(anlagennummer, atfMap), 3), 0, 0);
                    if (anlagenbezeichnung != null)
                        peZeile.put(5, 1, 13, anlagenbezeichnung, 0, 0);
                } else {
                    // The column-5 label is the application name from Const.anlBuNames plus a
                    // suffix that depends on the coupling flag "X".
                    peZeile.put(1, 1, 13, s[2], 0, 0);
                    if (s[1].equals("X"))
                        peZeile.put(5, 1, 13, Const.anlBuNames.get(s[0]) + "-Koppelnummer", 0, 0);
                    else
                        peZeile.put(5, 1, 13, Const.anlBuNames.get(s[0]) + "-Anlagennummer", 0, 0);
                }
                peZeile.down(60);
            } else if (koppelnummer != null) {
                peZeile.down(40);
                peZeile.put(1, 1, 13, koppelnummer, 0, 0);
                peZeile.down(60);
            }
            // Inventory number and description go in columns 3 and 5 on the same row as the key,
            // or on their own row when the key is null.
            if (inventarnummer != null)
                peZeile.put(3, 1, 12, inventarnummer, 0, 0);
            if (inventarbezeichnung != null)
                peZeile.put(5, 1, 12, inventarbezeichnung, 0, 0);
        }
        peZeile.down(40);
        peZeile.put(0, 1, 10, "", 0);
    }

    /**
     * Builds one row of the duplicate section. A non-null inventarnummer marks an inventory row;
     * otherwise a non-null anlagennummer marks an asset row, and bezeichnung belongs to whichever
     * of the two is shown.
     */
    private void buildDoppelteKoppelNummerZeile(String koppelNummer, String anlagennummer, String inventarnummer, String bezeichnung, Map<String, AnlTabField> atfMap) {
        peZeile.initialize();
        if (koppelNummer != null) {
            peZeile.down(40);
            peZeile.put(1, 1, 13, koppelNummer, 0, 0);
        }
        if (inventarnummer != null) {
            peZeile.put(3, 1, 13, inventarnummer, 0, 0);
            if (bezeichnung != null)
                peZeile.put(5, 1, 13, bezeichnung, 0, 0);
        } else {
            // atfMap is only needed here, for splitting the asset number into its key fields.
            if (anlagennummer != null) {
                peZeile.put(3, 1, 12, Methods.getAnlPrintKey(Methods.key2Map(anlagennummer, atfMap), 3), 0, 0);
                if (bezeichnung != null)
                    peZeile.put(5, 1, 12, bezeichnung, 0, 0);
            }
        }
        peZeile.down(40);
        peZeile.put(0, 1, 10, "", 0);
    }

    /**
     * Variants 1 and 2 produce identical headings. Variants 3 and 4 head column 1 with
     * "Koppelnummer", and variant 4 also renames column 3. Any other value gives only the spacing
     * and the rule line.
     */
    private void buildTabKopf(int s) {
        peLevel2Kopf.initialize();
        peLevel2Kopf.down(80);
        if (s==1) {
            peLevel2Kopf.put(1, 1, 12, "Anlagennummer", 0,0);
            peLevel2Kopf.put(3, 1, 12, "Inventar-Nr.", 0, 0);
            peLevel2Kopf.put(5, 1, 12, "Bezeichnung", 0,0);
        } else if (s==2) {
            peLevel2Kopf.put(1, 1, 12, "Anlagennummer", 0, 0);
            peLevel2Kopf.put(3, 1, 12, "Inventar-Nr.", 0, 0);
            peLevel2Kopf.put(5, 1, 12, "Bezeichnung", 0, 0);
        } else if (s==3) {
            peLevel2Kopf.put(1, 1, 12, "Koppelnummer", 0, 0);
            peLevel2Kopf.put(3, 1, 12, "Inventar-Nr.", 0, 0);
            peLevel2Kopf.put(5, 1, 12, "Bezeichnung", 0, 0);
        } else if (s==4) {
            peLevel2Kopf.put(1, 1, 12, "Koppelnummer", 0, 0);
            peLevel2Kopf.put(3, 1, 12, "Inventar/Anlage", 0, 0);
            peLevel2Kopf.put(5, 1, 12, "Bezeichnung", 0, 0);
        }
        peLevel2Kopf.down(20);
        // A horizontal rule spans columns 0 to 11 under the headings.
        peLevel2Kopf.putHLine(0, 11, 3);
        peLevel2Kopf.down(40);
        peLevel2Kopf.put(0, 1, 12, "", 0, 0);
    }

}
