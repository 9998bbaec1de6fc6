/*
 * Lays out a paginated printout of users and, below each user, that user's own permissions grouped
 * by Mandant and Buchungskreis. Each constructor fixes the user list and loads every Mandant into
 * manMap and every Buchungskreis into bucKrMap, which printBerechtigung later uses to turn
 * permission keys into descriptions. preparePrint drives the run: it resets the page state, builds
 * the footer, lets druckBenutzer emit one row per user followed by its permission block, and
 * finally closes the open page. Elements reach the page through printPe, which either appends them
 * to the current page or ends it with seiteEnde and opens a new one with repeated headers.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Formulier für Listen der Benutzer und deren Rechte
 */
public class LayoutBenutzerListe extends B2LayoutDef implements B2Constants {

    private ServiceProvider serviceProvider;
    private DialogController dc;

    // Spaltenlayout
    private int[] col = {400, 1000, 470, 460, 300, 100};
    /**
     * Both column sets add up to 2730 (400+1000+470+460+300+100 and 400+100+100+700+180+1250), so
     * permission rows span the same width as the user row; their first column of 400 is used only
     * for the 'gesperrt' marker and otherwise indents the permission lines under the user id.
     */
    private int[] colBerech = {400, 100, 100, 700, 180, 1250};

    /**
     * peSeite is the page being filled, and printPe copies the other elements into it. peBenutzer
     * keeps the most recent user row after printing and peBerechtigungZeile keeps the current
     * permission header, so both can be repeated at the top of a continuation page.
     */
    private B2PaperElement 
    peFuss = new B2PaperElement(this, new int[]{2770}),
    peBenutzer = new B2PaperElement(this, col),
    peZeile = new B2PaperElement(this, colBerech),
    peBerechtigungZeile = new B2PaperElement(this, colBerech),
    // Kopf für jede Page
    peKopf = new B2PaperElement(this, new int[]{2770}),
    // Erste Zeile der Page mit Seitennummer
    peSeite = new B2PaperElement(this, new int[]{100, 2770});

    /**
     * neu is true until the first element has been placed, which makes printPe open page one
     * without a fit check; first suppresses the 'Forts.' marker while nothing has yet been placed
     * after the opening user row.
     */
    private boolean
        neu = true,
        first = true;

    private int seite = 0;
    /**
     * Every page's 'Seite n von' line refers to this one container, and each new page sets it to
     * its own number, so it ends holding the total page count.
     */
    private B2InfoContainer lastPage;
    private B2ProgressBar sender;
    private String txtMandant = "";
    private Map<String, DtaMandant> manMap = new TreeMap<>();
    /**
     * Buchungskreise grouped by Mandant key, then keyed by BucKr; a Mandant without any
     * Buchungskreis has no entry here.
     */
    private Map<String,Map<String,DtaMandant>> bucKrMap = new TreeMap<>();
    private List<User> userList;
    private User angemeldet;
    private LayoutListener listener;

    /**
     * Client-side constructor: the user list is taken as given, progress goes to the progress bar,
     * and services and the logged-in user come from the client singletons.
     */
    public LayoutBenutzerListe(B2ProgressBar sender, List<User> userList, String txtMandant) throws ServiceException {
        this.txtMandant = txtMandant;
        this.userList = userList;
        this.sender = sender;
        dc = DialogController.getInstance();
        serviceProvider = KaiClient.getInstance().getServiceProvider();
        angemeldet = dc.user.getUser();

        // Alle Mandanten einlesen
        List<Mandant> mandlist = serviceProvider.getMandantenService().getAllMandanten(dc.user.getUser(), ManBuckrMode.ADMIN);
        for (Mandant m : mandlist) {
            DtaMandant dtaMandant = PojoConverter.convertToDataGroup(m, DtaMandant.class);
            manMap.put(dtaMandant.pKey.getMandant(), dtaMandant);
        }

        // Alle Buchungskreise je Mandant als Map ablegen
        List<Buchungskreis> buckrlist = serviceProvider.getMandantenService().getAllBuchungskreise(dc.user.getUser(), ManBuckrMode.ADMIN);
        for (Buchungskreis buckr : buckrlist) {
            DtaMandant dtaBuckr = PojoConverter.convertToDataGroup(buckr, DtaMandant.class);
            Map<String,DtaMandant> buckrMap = bucKrMap.get(dtaBuckr.pKey.getMandant());
            // The first Buchungskreis seen for a Mandant creates its inner TreeMap, so each inner
            // map is ordered by BucKr key.
            if(buckrMap == null)
                bucKrMap.put(dtaBuckr.pKey.getMandant(), buckrMap = new TreeMap<>());
            buckrMap.put(dtaBuckr.pKey.getBucKr(), dtaBuckr);
        }
    }

    /**
     * Server-Druck: der Benutzer selectedUser, sonst die Benutzer des Mandanten selectedMandant,
     * sonst alle Benutzer.
     */
    public LayoutBenutzerListe(ServiceProvider serviceProvider, User user, Mandant selectedMandant, User selectedUser, LayoutListener listener) throws ServiceException {
        this.serviceProvider = serviceProvider;
        this.angemeldet = user;
        this.listener = listener;
        // A selected user takes precedence over a selected Mandant; with neither, every user
        // returned for user is printed.
        if (selectedUser != null)
            userList = List.of(selectedUser);
        else if (selectedMandant != null)
            userList = serviceProvider.getUserService().getAllUserPerMandant(user, selectedMandant, false);
        else
            userList = serviceProvider.getUserService().getAllUser(user);
        // The page header names the selected Mandant as key and description, or 'alle Mandanten'
        // when none is given, even if a single user was selected.
        txtMandant = selectedMandant == null ? "alle Mandanten" : selectedMandant.getMandant() + " - " + selectedMandant.getBezeichnung();

        for (Mandant m : serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.ADMIN)) {
            DtaMandant dtaMandant = PojoConverter.convertToDataGroup(m, DtaMandant.class);
            manMap.put(dtaMandant.pKey.getMandant(), dtaMandant);
        }
        // Same grouping as in the client constructor, written with computeIfAbsent.
        for (Buchungskreis buckr : serviceProvider.getMandantenService().getAllBuchungskreise(user, ManBuckrMode.ADMIN)) {
            DtaMandant dtaBuckr = PojoConverter.convertToDataGroup(buckr, DtaMandant.class);
            bucKrMap.computeIfAbsent(dtaBuckr.pKey.getMandant(), k -> new TreeMap<>()).put(dtaBuckr.pKey.getBucKr(), dtaBuckr);
        }
    }

    @Override
    public int getOrientation() {
        return 0;
    }

    @Override
    public int getRandLinks() {
        return 0;
    }

    @Override
    public int getRandRechts() {
        return 0;
    }

    @Override
    public int getRandOben() {
        return 0;
    }

    @Override
    public void analyseLine(String zeile) {

    }

    @Override
    public void preparePrint() throws Exception {
        // Clearing peSeite and setting neu makes the first printPe call open page one; lastPage
        // starts at '0' and is raised with each new page.
        peSeite.initialize();
        seite = 0;
        neu = true;
        lastPage = new B2InfoContainer("" + seite);
        buildFuss();

        druckBenutzer();

        // Letzte Seite ist in jedem Fall noch nicht drin
        if (peSeite.currentY > 0) {
            // printPe ends a page only when an element does not fit, so the page holding the last
            // rows is still open here.
            seiteEnde();
        }
    }

    /**
     * Builds the column header once into peKopf, then prints each user as one row followed by that
     * user's permission block; peBenutzer is reused, first for the header and then for each user
     * row.
     */
    public void druckBenutzer() throws Exception {
        peKopf.initialize();
        peBenutzer.initialize();
        peBenutzer.down(30);
        peBenutzer.down(-10);
        // Two BOX points, at column 0 and column 5, mark the area that fillBox later fills behind
        // the header texts.
        peBenutzer.setVPoint("BOX", 0, 1, 1, 0, 0);
        peBenutzer.setVPoint("BOX", 5, 1, 1, 1, 0);
        peBenutzer.down(40);

        peBenutzer.put(0, 1, 12, "Benutzer", 0, 0);
        peBenutzer.put(1, 1, 12, "Name", 0, 0);
        peBenutzer.put(2, 1, 12, "Rechte von", 0, 0);
        peBenutzer.put(3, 1, 12, "E-Mail", 0, 0);
        peBenutzer.put(4, 1, 12, "Letzte Anmeldung", 0, 0);
        // The failed-login heading is split over two lines, 'Fehlg.' and 'Anm.', to fit the
        // 100-wide last column.
        peBenutzer.put(5, 1, 12, "Fehlg.", 1, 0);
        peBenutzer.newLine();
        peBenutzer.put(5, 1, 12, "Anm.", 1, 0);

        peBenutzer.down(10);
        peBenutzer.fillBox("BOX");
        peBenutzer.down(45);
        // peKopf keeps a copy of the finished header so peBenutzer can be reused for user rows;
        // printPe puts peKopf at the top of every page.
        peKopf.put(0, peBenutzer);
        peKopf.down(peBenutzer.getTomsHeight());

        // Benutzerliste drucken
        int grFont = 13, klFont = 10;
        int progress = 0;
        for (User user : userList) {
            // Each text is wrapped to its column width and only the first line is kept, ending in
            // '...' when cut; the name uses width col[1]-10 = 990 in font 13, the other columns
            // font 10.
            String
                name = B2Utils.getWrappedString(user.getName(), col[1] - 10, getFont(grFont), "...")[0],
                permfrom = B2Utils.getWrappedString(Optional.ofNullable(user.getPermissionparent()).orElse("").trim(), col[2], getFont(klFont), "...")[0],
                email = B2Utils.getWrappedString(user.getEmail() == null ? "" : user.getEmail(), col[3], getFont(klFont), "...")[0],
                lastlogin = B2Utils.getWrappedString(user.getLastlogin() == null ? "" : Const.SDF_ddMMyyyyHHmmss.format(user.getLastlogin()), col[4], getFont(klFont), "...")[0],
                faultylogin = B2Utils.getWrappedString("" + user.getFaultylogin(), col[5], getFont(klFont), "...")[0];

            peBenutzer.initialize();
            peBenutzer.put(0, 1, grFont, user.getUserid(), 0, 0);
            // The user id is not wrapped; when it is longer than 20 characters the other columns
            // move to the next line instead of sharing its line.
            if (user.getUserid().length() > 20)
                peBenutzer.newLine();
            peBenutzer.put(1, 1, grFont, name, 0, 0);
            peBenutzer.put(2, 1, klFont, permfrom, 0, 0);
            peBenutzer.put(3, 1, klFont, email, 0, 0);
            peBenutzer.put(4, 1, klFont, lastlogin, 0, 0);
            peBenutzer.put(5, 1, klFont, faultylogin, 1, 0);
            peBenutzer.newLine();
            // After printing, peBenutzer still holds this row, which printPe repeats if this
            // user's permissions continue on a new page.
            printPe(peBenutzer);

            printBerechtigung(user);

            // Progress
            progress++;
            // The client constructor sets only sender and the server constructor only listener;
            // the count is the number of users done, e.g. 3 of userList.size() after the third
            // user.
            if (sender != null) sender.setProgressValue(progress);
            if (listener != null) listener.onProgress("Druckaufbereitung", progress, userList.size());
        }
    }

    /**
     * Prints the permission block below a user row: an optional 'gesperrt' line, a header, then
     * one line per permission, resolving Mandant and Buchungskreis descriptions through manMap and
     * bucKrMap. Font 99 is the small plain 6-point Dialog font, scaled, defined in getFont.
     */
    private void printBerechtigung(User user) throws ServiceException {
        int
                font = 99,
                klFont = 10;

        // Berechtigungs Liste holen
        Map<String, DtaPerm> perMap = new TreeMap<>();
        // Permissions are read only for users with a blank permission parent; a user whose 'Rechte
        // von' column is filled gets no list and ends in the else branch.
        if (Optional.ofNullable(user.getPermissionparent()).orElse("").trim().isEmpty()) {
            // Mandant and BucKr are padded to fixed widths of 3 and 4, so the combined key sorts
            // by Mandant first and keeps rows of one Mandant together; a second permission with
            // the same pair replaces the first.
            for (Permission p : serviceProvider.getUserService().getAllPermissionsPerUser(angemeldet, user)) {
                perMap.put(
                        Methods.padRight(p.getMandant(), 3) + Methods.padRight(p.getBuckr(), 4),
                        PojoConverter.convertToDataGroup(p, DtaPerm.class));
            }
        }

        if(perMap.size() > 0) {
            // Berechtigung Header
            peBerechtigungZeile.initialize();

            // Gesperrten Benutzer kennzeichnen
            if (Boolean.TRUE.equals(user.getGesperrt())) {
                // Printed as its own line below the user row.
                peZeile.initialize();
                peZeile.put(0, 1, klFont, "gesperrt", 0, 0);
                peZeile.newLine();
                printPe(peZeile);
            }

            // Header texts use columns 1 to 5, so column 0 stays free under the user id; a
            // horizontal line follows.
            peBerechtigungZeile.put(1, 1, font, "Mandant", 0, 0);
            peBerechtigungZeile.put(2, 1, font, "BucKr", 0, 0);
            peBerechtigungZeile.put(3, 1, font, "Bezeichnung", 0, 0);
            peBerechtigungZeile.put(4, 1, font, "Berechtigungen", 0, 0);
            peBerechtigungZeile.put(5, 1, font, "Orgeinheiten", 0, 0);
            peBerechtigungZeile.newLine(0.2);
            peBerechtigungZeile.putHLine(1, 5, 2);
            peBerechtigungZeile.newLine(0.5);

            // Header drucken, wenn bereits eine Seite begonnen wurde
            if (!neu) {
                // The header stays in peBerechtigungZeile until the end of this method, so if a
                // later permission line breaks the page, printPe repeats it under the repeated
                // user row.
                printPe(peBerechtigungZeile);
            }

            // Zeile initialiseren
            peZeile.initialize();

            peZeile.put(0, peBerechtigungZeile);
            peZeile.down(peBerechtigungZeile.getTomsHeight());

            DtaMandant dtaMandant = null;  // aktueller Mandant
            int count = 0;
            for (DtaPerm dtaPerm : perMap.values()) {
                count++;
                // Zeile initialisieren
                peZeile.initialize();
                // Three cases: a permission for a specific Buchungskreis, a global one with
                // neither Mandant nor BucKr, and one for a whole Mandant.
                if (!dtaPerm.pKey.buckr.isContentEmpty()) {     //prüfen ob spezifischer Buchungskreis
                    // neuer Mandant?
                    if (dtaMandant == null || !dtaMandant.pKey.mandant.isContentEqual(dtaPerm.pKey.mandant)) {
                        dtaMandant = manMap.get(dtaPerm.pKey.mandant.getContent());
                        // For an unknown Mandant nothing is printed here, and dtaMandant stays
                        // null so no permission line follows either.
                        if (dtaMandant != null) {
                            peZeile.put(1, 1, font, dtaMandant.pKey.getMandant(), 0, 0);
                            peZeile.put(3, 1, font, dtaMandant.data.bezeichnung.getContent(), 0, 0);
                            peZeile.down(24);
                            printPe(peZeile);
                            peZeile.initialize();
                        }
                    }
                    // Mandant gefunden?
                    if (dtaMandant != null) {
                        Map<String, DtaMandant> buckrMap = bucKrMap.get(dtaMandant.pKey.getMandant());
                        // A Mandant without Buchungskreise has no entry in bucKrMap.
                        // Permissions for a BucKr that is not known are skipped without a line.
                        DtaMandant newDtaMandant = buckrMap == null ? null : buckrMap.get(dtaPerm.pKey.getBucKr());       // Buchungskreis suchen
                        if (newDtaMandant == null) {
                            continue;
                        } else
                            dtaMandant = newDtaMandant;
                    }
                } else if (dtaPerm.pKey.mandant.isContentEmpty()) {
                    // globale Berechtigung
                    dtaMandant = new DtaMandant();
                    // The new DtaMandant serves only as the holder of this description for the row
                    // written below.
                    dtaMandant.data.bezeichnung.setContent("Globale Berechtigungen");
                } else {
                    // Mandant-level permission: the key goes into column 1 of the row itself; when
                    // the Mandant is known, dtaMandant then holds it, so a following BucKr
                    // permission of the same Mandant prints no separate Mandant line.
                    peZeile.put(1, 1, font, dtaPerm.pKey.mandant.toString(), 0, 0);
                    dtaMandant = manMap.get(dtaPerm.pKey.mandant.getContent());
                }
                if (dtaMandant != null) {
                    peZeile.put(2, 1, font, dtaMandant.pKey.getBucKr(), 0, 0);          // Nur Buchungskreis setzen
                    peZeile.put(3, 1, font, dtaMandant.data.bezeichnung.getContent(), 0, 0);
                    // The profile concatenates p_online, p_offline, p_anl and p_config, adding
                    // p_admin only when the permission has a blank BucKr; with contents 1, 0, 1, 1
                    // and admin 0 a Mandant or global line shows '10110' and a BucKr line '1011'.
                    String profil = "" + dtaPerm.data.p_online.getContent() + dtaPerm.data.p_offline.getContent() + dtaPerm.data.p_anl.getContent() + dtaPerm.data.p_config.getContent() + (dtaPerm.pKey.getBucKr().trim().length() == 0 ? Integer.valueOf(
                            dtaPerm.data.p_admin.getContent()) : "");
                    peZeile.put(4, 1, font, profil, 0, 0);
                    StringBuffer sb = new StringBuffer();
                    // Org units are joined as 'oe-be' when be is filled, else as 'oe' alone, each
                    // followed by ' | '; oe 'A' with be 'B' and oe 'C' alone give 'A-B | C | '.
                    for (int i = 0; i < dtaPerm.data.oe.length; i++) {
                        if (!dtaPerm.data.oe[i].isContentEmpty()) {
                            if (!dtaPerm.data.be[i].isContentEmpty()) {
                                sb.append(dtaPerm.data.oe[i].toString().trim() + "-" + dtaPerm.data.be[i].toString().trim()).append(" | ");
                            } else {
                                sb.append(dtaPerm.data.oe[i].toString().trim()).append(" | ");
                            }
                        }
                    }

                    if (sb.length() > 0) {
                        // Dropping the last 3 characters removes the trailing ' | ' before
                        // wrapping to the 1250-wide last column; each wrapped piece is placed 24
                        // units below the previous one.
                        String[] sbArray = B2Utils.getWrappedString(sb.substring(0, sb.length() - 3), colBerech[5], getFont(font));

                        if (sbArray.length > 1) {
                            for (int i = 0; i < sbArray.length; i++) {
                                peZeile.put(5, 1, font, sbArray[i], 0, 0);
                                if (i < sbArray.length - 1)
                                    peZeile.down(24);
                            }

                        } else {
                            peZeile.put(5, 1, font, sb.substring(0, sb.length() - 2), 0, 0);
                        }
                    }

                    // Every permission line advances 24 units after its text, the same step used
                    // after a Mandant line and between wrapped org-unit pieces.
                    peZeile.down(24);

                    // Zwischenraum nach den Berechtigungen
                    if (count == perMap.size()) {
                        peZeile.down(50);
                    }
                    printPe(peZeile);
                } else {
                    // No line is printed for an unresolved Mandant, but the closing gap is still
                    // added when it is the last permission.
                    if (count == perMap.size()) {
                        // Zeile initialisieren
                        peZeile.initialize();
                        // Zwischenraum nach den Berechtigungen
                        peZeile.down(50);
                        printPe(peZeile);
                    }
                }
            }

        } else {
            // kein Eintrag in Berechtigungsliste

            // Gesperrten Benutzer kennzeichnen
            if (Boolean.TRUE.equals(user.getGesperrt())) {
                peZeile.initialize();
                peZeile.put(0, 1, klFont, "gesperrt", 0, 0);
                peZeile.newLine();
                printPe(peZeile);
            }

            // Zeile initialisieren
            peZeile.initialize();

            // Zwischenraum nach den Berechtigungen
            peZeile.down(50);
            // Users without own permissions still get the 50-unit gap before the next user row.
            printPe(peZeile);
        }

        // Berechtigung zurücksetzen
        peBerechtigungZeile.initialize();
    }

    /**
     * Appends pe to the current page when it fits, otherwise ends the page and opens a new one
     * that repeats the page header, the column header and, for a continued user, the user row and
     * permission header. Fit example: with peSeite at 1500, footer 80 and a user row of 60,
     * 1500+80+30+100+60 = 1770 must not exceed getNutzHoehe().
     */
    public void printPe(B2PaperElement pe) {
        if (!neu) {
            int position = peSeite.currentY + peFuss.getTomsHeight() + 30;
            if (pe == peBenutzer)
                position = position + 100;
            position = position + pe.getTomsHeight();
            if (position <= getNutzHoehe()) {
                peSeite.put(1, pe);
                peSeite.down(pe.getTomsHeight());
                first = false;
                return;
            } else {
                seiteEnde();
            }
        }
        neu = false;

        // The previous page was already collected by seiteEnde, so peSeite is cleared before the
        // new page's content.
        peSeite.initialize();

        seite++;
        lastPage.setString("" + seite);

        peSeite.setPosition(150);
        // The Mandant text and the timestamp are both placed at position 150, with different
        // alignment arguments.
        peSeite.put(1, 1, 13, txtMandant, 0);

        peSeite.setPosition(150);
        peSeite.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1, 0);
        peSeite.newLine();
        peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1, 0);

        peSeite.newLine(-1.0);

        peSeite.put(1, 1, 17, "Benutzerliste", 2);

        peSeite.newLine(1.2);

        peSeite.put(1, peKopf);
        peSeite.down(peKopf.getTomsHeight());

        // A page opened for anything other than a user row continues the previous user: the row is
        // repeated, marked 'Forts.' 42 units higher once first is false, and followed by the
        // permission header unless pe is that header.
        if (pe != peBenutzer) {
            peSeite.put(1, peBenutzer);
            peSeite.down(peBenutzer.getTomsHeight());

            if (!first) {
                peSeite.down(-42);
                peSeite.put(1, 1, 12, "   Forts.", 1);
                peSeite.down(42);
            }
            if (pe != peBerechtigungZeile && !peBerechtigungZeile.isEmpty()) {
                peSeite.put(1, peBerechtigungZeile);
                peSeite.down(peBerechtigungZeile.getTomsHeight());
            }
            first = false;
        }

        if (pe != peKopf) {
            peSeite.put(1, pe);
            peSeite.down(pe.getTomsHeight());
        }
    }

    /**
     * Places the footer so it ends 10 units above the usable height, then collects the page;
     * peSeite is not cleared here, since printPe clears it when opening the next page.
     */
    private void seiteEnde() {
        peSeite.setPosition(getNutzHoehe() - 10);
        peSeite.down(0 - peFuss.getTomsHeight());
        peSeite.put(1, peFuss);
        collectPage(peSeite);
    }

    private void buildFuss() {
        peFuss.initialize();

        peFuss.down(20);
        peFuss.putHLine(0, 1, 3);
        peFuss.down(40);

        // More than one user gives the all-users text; a list of one or of no users gets the
        // single-user text.
        if (userList.size() > 1) {
            peFuss.put(0, 1, 10, "Liste über alle Benutzer", 2,0);
        } else {
            peFuss.put(0, 1, 10, "Berechtigung für einen Benutzer", 2,0);
        }
    }


    @Override
    public Font getFont(int fontNum) {
        // Three local font numbers are added on top of the base layout, all Dialog scaled by
        // getScale(): 1032 italic 10, 1033 bold italic 10 and 99 plain 6; with scale 2, font 99
        // has size 12. Any other number goes to the superclass.
        if (fontNum == 1032) {
            Font font = new Font("Dialog", Font.ITALIC, (int) (10f * getScale()));
            return font;
        } else if (fontNum == 1033) {
            Font font = new Font("Dialog", Font.BOLD | Font.ITALIC, (int) (10f * getScale()));
            return font;
        } else if (fontNum == 99) {
            Font font = new Font("Dialog", Font.PLAIN, (int) (6f * getScale()));
            return font;
        }
        return super.getFont(fontNum);
    }

}
