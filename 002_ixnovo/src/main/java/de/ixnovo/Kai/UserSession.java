package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.halloServer.B2Connection;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Klasse für die Aufnahme von Benutzerinformationen.
 */
public class UserSession {
    /**
     * keine Bearbeitungsrechte Online
     */
    public static final int ONLINE_NOP = 0;

    /**
     * Online-Daten anzeigen
     */
    public static final int ONLINE_ANZEIGEN = 1;

    /**
     * Online-Daten ändern (Objektverwaltung)
     */
    public static final int ONLINE_AENDERN = 2;

    /**
     * Import/Export der Daten
     */
    public static final int ONLINE_IMPORTEXPORT = 3;

    /**
     * Objektverwaltung löschen
     */
    public static final int ONLINE_DELETE = 4;

    /**
     * keine Bearbeitungsrechte Offline
     */
    public static final int OFFLINE_NOP = 10;

    /**
     * Off-Line-Daten erfassen
     */
    public static final int OFFLINE_ERFASSEN = 11;

    /**
     * Synchronisation gestatten
     */
    public static final int OFFLINE_SYNC = 12;

    /**
     * keine Bearbeitungsrechte Anlage
     */
    public static final int ANL_NOP = 20;

    /**
     * Anlage anzeigen
     */
    public static final int ANL_ANZEIGEN = 21;

    /**
     * Anlage nicht zuordnen
     */
    public static final int ANL_NICHTZUORDNEN = 22;

    /**
     * Anlage zuordnen
     */
    public static final int ANL_ZUORDNEN = 23;

    /**
     * Anlage mindestens bis Abteilung
     */
    public static final int ANL_ALLES = 24;

    /**
     * keine Bearbeitungsrechte Systemkonfiguration
     */
    public static final int CONFIG_NOP = 30;

    /**
     * Systemkonfiguration ändern
     */
    public static final int CONFIG_AENDERN = 31;

    /**
     * keine Bearbeitungsrechte Admin
     */
    public static final int ADMIN_NOP = 40;

    /**
     * Admin
     */
    public static final int ADMIN = 41;

    /**
     * Admin mit Journal
     */
    public static final int ADMIN_MITJOURNAL = 42;

    /**
     * globale Rechte
     */
    public static final int GLOBAL = 0;

    /**
     * Mandantenweite Rechte
     */
    public static final int MANDANT = 1;

    /**
     * Buchungskreisweite Rechte
     */
    public static final int BUCKR = 2;

    /**
     * Same text as the getProfile(int) result of a fresh Rights object, which has five zero slots.
     */
    public static final String EMPTY_PROFILE = "00000";

    private final User user;
    private Mandant mandant;
    private Buchungskreis buckr;
    private Buchungskreis buckrParams;

    /**
     * Liste der Rechte für die Mandanten/Buchungskreis-Kombinationen.
     */
    private final Map<String, Rights> rightsMap;

    public UserSession(User user) {
        this.user = user;
        this.rightsMap = new HashMap<>();
    }

    public Mandant getMandant() {
        return mandant;
    }

    public Buchungskreis getBuckr() {
        return buckr;
    }

    /**
     * Rückgabe der Zusatzdaten für Buchungskreise
     *
     * @return Zusatzdaten für Buchungskreise oder <code>null</code>
     */
    public Buchungskreis getBuckrParams() {
        return buckrParams;
    }

    public void setMandant(
            ServiceProvider serviceProvider,
            B2Connection con,
            String sMandant,
            String sBuckr
    ) throws ServiceException {
        setMandant(serviceProvider, con, sMandant, sBuckr, false);
    }

    /**
     * Setzt den Mandanten und Buchungskreis.
     * <p>Die Objekte werden in {@link #mandant} und {@link #buckr} gesetzt.</p>
     *
     * @param con       Verbindungsdaten zum Server
     * @param sMandant  der gewünschte Mandant
     * @param sBuckr    der gewünschte Buchungskreis
     * @param reset     falls <code>true</code> wird der Mandant immer neu gesetzt, nicht erst bei Änderung
     * @throws ServiceException Fehler in {@link ServiceProvider#getMandantenService()}
     */
    public void setMandant(
            ServiceProvider serviceProvider,
            B2Connection con,
            String sMandant,
            String sBuckr,
            boolean reset
    ) throws ServiceException {
        // Reloads the Mandant list only when forced or when the requested Mandant differs from the
        // current one.
        if (reset || mandant == null || !mandant.getMandant().equals(sMandant)) {
            TreeMap<String, Mandant> mandantenMap = serviceProvider
                    .getMandantenService()
                    .getAllMandanten(user, ManBuckrMode.ALL)
                    .stream()
                    .collect(Collectors.toMap(Mandant::getMandant, m -> m, (m1, m2) -> m2, TreeMap::new));

            mandant = null;
            if (!mandantenMap.isEmpty()) {
                if (Optional.ofNullable(sMandant).isPresent()) {
                    mandant = mandantenMap.get(sMandant);
                }
                // An unknown or null Mandant falls back to the lowest key, so the session can end
                // up on a different Mandant than requested.
                if (mandant == null) mandant = mandantenMap.firstEntry().getValue();
            }

            // A new Mandant invalidates the Buchungskreis; it is chosen again below.
            buckr = null;
            buckrParams = null;
        }

        if (mandant != null && (reset || buckr == null || !buckr.getMandant().equals(sMandant) || !buckr.getBuckr().equals(sBuckr))) {
            TreeMap<String, Buchungskreis> buckrMap = serviceProvider
                    .getMandantenService()
                    .getAllBuchungskreisePerMandant(user, mandant, ManBuckrMode.ALL)
                    .stream()
                    .collect(Collectors.toMap(Buchungskreis::getBuckr, b -> b, (b1, b2) -> b2, TreeMap::new));

            // With no Buchungskreis returned, buckr and buckrParams keep their current values.
            if (!buckrMap.isEmpty()) {
                buckr = null;
                buckrParams = null;
                if (Optional.ofNullable(sBuckr).isPresent())
                    buckr = buckrMap.get(sBuckr);
                // An unknown or null Buchungskreis falls back to the lowest key.
                if (buckr == null)
                    buckr = buckrMap.firstEntry().getValue();

                if (buckr != null)
                    buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
            }
        }
        // Loads the rights into the cache if they are not there yet; a reset does not reload
        // entries that are already cached.
        getRightsFor(con, mandant, buckr);
        dumpProfile();
    }

    public User getUser() {
        return user;
    }

    /**
     * Rückgabe der Rechte für das angegebene Level beim aktuellen Mandanten und Buchungskreis.
     *
     * @param level Gewünschte Einschränkungsebene: {@link #GLOBAL}, {@link #MANDANT} oder {@link #BUCKR}
     * @return ein String mit den Rechten oder {@link #EMPTY_PROFILE}
     */
    @Deprecated
    public String getProfile(int level) {
        String m = mandant == null ? "" : mandant.getMandant().trim();
        String b = buckr == null ? "" : buckr.getBuckr().trim();

        // An unloaded combination gives a fresh Rights object, i.e. "00000", instead of null.
        Rights rights = rightsMap.get(m.trim() + "|" + b.trim());
        if (rights == null)
            rights = new Rights();
        return (rights.getProfile(level));
    }

    /**
     * Rückgabe der Rechte-Klasse für den übergebenen Mandanten und Buchungskreis.
     * <p>Sind die Rechte noch nicht vorhanden, werden sie vom Server geladen.</p>
     *
     * @return Rechte für die entsprechende Mandant/Buchungskreis-Kombination
     */
    @Deprecated
    public Rights getRightsFor(B2Connection con, Mandant mandant, Buchungskreis buckr) {
        String m = mandant == null ? "" : mandant.getMandant().trim();
        String b = buckr == null ? "" : buckr.getBuckr().trim();

        // Entries are never removed or refreshed, so rights changed on the server only apply to
        // keys not yet cached.
        Rights result = rightsMap.get(m + "|" + b);
        if (result == null) {
            result = new Rights();
            result.setRightsFor(con, user, m, b);
            rightsMap.put(m + "|" + b, result);
        }
        return result;
    }

    /**
     * Rückgabe der Rechte für den aktuellen Mandanten und Buchungskreis.<br>
     * Falls keine Rechte zugeordnet sind, wird <code>null</code> zurückgegeben.
     *
     * @return Rechte für die entsprechende Mandant/Buchungskreis-Kombination<br>oder <code>null</code>
     */
    @Deprecated
    public Rights getRights() {
        String m = mandant == null ? "" : mandant.getMandant().trim();
        String b = buckr == null ? "" : buckr.getBuckr().trim();

        // Unlike getRightsFor, this never contacts the server.
        return (rightsMap.get(m + "|" + b));
    }

    /**
     * Prüft, ob der übergebene Rechte-Slot für den aktuellen Mandanten und Buchungskreis erfüllt ist.
     *
     * @param permission Permission, die z.B. mit {@link #OFFLINE_ERFASSEN} übergeben wird.
     * @return <code>true</code>=Erlaubt<br><code>false</code>=Nicht erlaubt
     */
    @Deprecated
    public boolean granted(int permission) {
        // Uses the Buchungskreis level, so admin permissions throw here.
        return (granted((mandant == null ? "" : mandant.getMandant()), (buckr == null ? "" : buckr.getBuckr()), permission));
    }

    /**
     * Prüft, ob der übergebene Rechte-Slot für den angegebenen Level erfüllt ist.<br>
     * Falls auf Level 2 eine Admin-Berechtigung abgefragt wird, wird eine Exception geworfen.
     *
     * @param level      Gewünschte Level: {@link #GLOBAL}, {@link #MANDANT}, {@link #BUCKR}
     * @param permission Permission, die z.B. mit {@link #OFFLINE_ERFASSEN} übergeben wird.
     * @return <code>true</code>=Erlaubt<br><code>false</code>=Nicht erlaubt
     */
    @Deprecated
    public boolean granted(int level, int permission) {
        return (granted((mandant == null ? "" : mandant.getMandant()), (buckr == null ? "" : buckr.getBuckr()), level, permission));
    }

    /**
     * Prüft, ob die übergebene Organisationseinheit im aktuellen Mandant und Buchungskreis benutzt werden darf.
     *
     * @param orgEinheit zu prüfende Organisationseinheit
     * @return <code>true</code>=Erlaubt<br><code>false</code>=Nicht erlaubt
     */
    @Deprecated
    public boolean grantedOE(String orgEinheit) {
        return grantedOE((mandant == null ? "" : mandant.getMandant()), (buckr == null ? "" : buckr.getBuckr()), orgEinheit);
    }

    /**
     * Prüft, ob der übergebene Rechte-Slot auf den angeforderten Mandanten und Buchungskreis erfüllt ist.
     */
    @Deprecated
    public boolean granted(DtaMandantPKey manHH, int permission) {
        return (granted(manHH.mandant.getContent(), manHH.haushalt.getContent(), permission));
    }

    /**
     * Prüft mit Level, ob der übergebene Rechte-Slot auf den angeforderten Mandanten und den Buchungskreis erfüllt ist.
     */
    @Deprecated
    public boolean granted(DtaMandantPKey manHH, int level, int permission) {
        return (granted(manHH.mandant.getContent(), manHH.haushalt.getContent(), level, permission));
    }

    /**
     * Prüft, ob der übergebene Rechte-Slot für den übermittelten Mandanten und Buchungskreis erfüllt ist.
     *
     * @param mandant    Mandant
     * @param bucKr      Buchungskreis
     * @param permission Permission, die z.B. mit {@link #OFFLINE_ERFASSEN} übergeben wird.
     * @return <code>true</code>=Erlaubt<br><code>false</code>=Nicht erlaubt
     */
    @Deprecated
    public boolean granted(String mandant, String bucKr, int permission) {
        // Combinations that were never loaded are denied; null arguments throw on trim.
        Rights rights = (rightsMap.get(mandant.trim() + "|" + bucKr.trim()));
        if (rights != null)
            return (rights.granted(BUCKR, permission));
        return (false);
    }

    /**
     * Prüft, ob der übergebene Rechte-Slot auf den angeforderten Mandanten, Buchungskreis und Level erfüllt ist.<br>
     * Falls auf Level 2 eine Admin-Berechtigung abgefragt wird, wird eine Exception geworfen.
     */
    @Deprecated
    public boolean granted(String mandant, String bucKr, int level, int permission) {
        Rights rights = (rightsMap.get(mandant.trim() + "|" + bucKr.trim()));
        if (rights != null)
            return (rights.granted(level, permission));
        return (false);
    }

    /**
     * Prüft, ob die übergebene Organisationseinheit im übermittelten Mandant und Buchungskreis benutzt werden darf.
     *
     * @return <code>true</code>=Erlaubt<br><code>false</code>=Nicht erlaubt
     */
    @Deprecated
    public boolean grantedOE(String mandant, String bucKr, String orgEinheit) {
        // Returns false for an unloaded combination, although Rights.grantedOE allows everything
        // when no patterns are set.
        Rights rights = (rightsMap.get(mandant.trim() + "|" + bucKr.trim()));
        if (rights != null)
            return (rights.grantedOE(orgEinheit));
        return (false);
    }

    @Deprecated
    public void dumpProfile() {
        // Logged at severe level, so the profile always appears in the protocol.
        B2Protocol.getInstance().severe("--------------------------------");
        B2Protocol.getInstance().severe("User Profile: " + user.getUserid());
        B2Protocol.getInstance().severe("[GLOBAL]: " + getProfile(GLOBAL));
        if (mandant != null)
            B2Protocol.getInstance().severe("[MANDANT " + mandant.getMandant() + "]: " + getProfile(MANDANT));
        if (buckr != null)
            B2Protocol.getInstance().severe("[BUCKR " + buckr.getBuckr() + "]: " + getProfile(BUCKR));
        B2Protocol.getInstance().severe("--------------------------------");
    }

    @Deprecated
    public DtaUser getDtaUser() {
        // Converts on every call; each getter below creates a new DtaUser.
        return PojoConverter.convertToDataGroup(user, DtaUser.class);
    }

    @Deprecated
    public String getUserID() {
        return getDtaUser().pKey.userid.toString();
    }

    @Deprecated
    public String getName() {
        return getDtaUser().data.name.toString();
    }

    @Deprecated
    public B2DataElementKeyItem getID() {
        return getDtaUser().pKey.userid;
    }

    @Deprecated
    public DtaMandantPKey getManHH() {
        DtaMandantPKey result = new DtaMandantPKey();
        // An unset Mandant or Buchungskreis becomes an empty key field.
        result.mandant.fromExternalString(mandant == null ? "" : mandant.getMandant());
        result.haushalt.fromExternalString(buckr == null ? "" : buckr.getBuckr());
        return result;
    }

    @Deprecated
    public String getMandantString() {
        return getManHH().getMandant();
    }

    @Deprecated
    public String getBucKreisString() {
        return getManHH().getBucKr();
    }
}
