package de.ixnovo.Kai;

import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPermData;
import de.ixnovo.Kai.data.DtaPermPKey;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;

/**
 *
 * <p>  Bedeutung der Permission Slots:</p>
 * <pre>
 * p_online  	Slot 0	Berechtigungen in der On-Line-Stammdaten-Verwaltung
 * p_offline 	Slot 1	Off-Line-Stammdaten erfassen
 * p_anl     	Slot 2	Zuordnung Anlage zu Objekt
 * p_config  	Slot 3	Konfiguration des Anlagevermoegens
 * p_admin   	Slot 4	Administratorrechte
 * </pre>
 * Online
 * <pre>
 *   NOP aus          0
 * 	 anzeigen         1
 *   ändern           2
 * 	 Import/Export    3
 * 	 löschen          4
 * </pre>
 * Offline
 * <pre>
 *   NOP aus          10
 * 	 erfassen         11
 *   Synchronisation  12
 * </pre><br>
 * <pre>
 *   NOP aus                             20
 *   Anlage anzeigen                     21
 *   .NICHT zuordnen                     22
 * 	 zuordnen                            23
 *   Anlage mindestens bis Abteilung     24
 * </pre><br>
 * <pre>
 *   NOP     30
 * 	 ändern  31
 * </pre><br>
 * <pre>
 *   NOP    40
 * 	 offen  41
 *   mit Journal  42
 * </pre><br>
 */
public class Rights {
    /**
     * Permission levels per scope: row 0 is global, 1 is the Mandant, 2 is the Buchungskreis;
     * column is the slot 0..4 (online, offline, anl, config, admin).
     */
    private int [][] profile;
    /**
     * Up to 10 OE patterns per scope row; an empty string means that entry sets no restriction.
     */
    private String [][] orgEinheiten;
    /**
     * Each entry is oe[i] and be[i] joined, e.g. "12" + "03" gives "1203"; matched against OE plus
     * UE in grantedUE.
     */
    private String [][] unterEinheiten;

    public Rights() {
        resetRights ();
    }

    /**
     * Allocates new arrays rather than clearing the old ones, so rows shared by reference during
     * an earlier load are not overwritten.
     */
    private void resetRights() {
        profile = new int[][]{{0,0,0,0,0},{0,0,0,0,0},{0,0,0,0,0}};
        orgEinheiten = new String[][]{{"","","","","","","","","",""},{"","","","","","","","","",""},{"","","","","","","","","",""}};
        unterEinheiten = new String[][]{{"","","","","","","","","",""},{"","","","","","","","","",""},{"","","","","","","","","",""}};
    }

    public void setRightsFor(B2Connection con, User user, DtaMandantPKey manHH) {
        setRightsFor(con, user, manHH.mandant.getContent(), manHH.haushalt.getContent());
    }

    /**
     * Loads three scopes in order: global, then Mandant, then Buchungskreis. A scope whose request
     * fails takes over the row of the scope above it. An empty Mandant or Buchungskreis stops
     * loading early, and the rows below stay all zero and empty.
     */
    public void setRightsFor(B2Connection con, User user, String mandant, String buchungskreis) {

        // alle Rechte zuruecksetzen
        resetRights();

        // One request/response pair is reused for all three lookups; only the key fields change
        // between calls.
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getPermReq);
        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getPermResp);

        // ---- globale Privilegien
        DtaPermPKey permKey = (DtaPermPKey)req.pKey;
        permKey.mandant.setContent("");
        permKey.userid.fromExternalString(user.getUserid());
        permKey.buckr.setContent("");
        // A non-zero result leaves row 0 at zero, so every slot counts as level 0.
        if (con.anfragen3("PERGET", "IPER", req, resp) == 0) {
            DtaPermData dta = (DtaPermData)resp.data;
            profile[0][0] = dta.p_online.getContent();
            profile[0][1] = dta.p_offline.getContent();
            profile[0][2] = dta.p_anl.getContent();
            profile[0][3] = dta.p_config.getContent();
            profile[0][4] = dta.p_admin.getContent();
            for (int i=0; i<10; i++) {
                orgEinheiten[0][i] = dta.oe[i].toString();
                unterEinheiten[0][i] = dta.oe[i].toString()+dta.be[i].toString();
            }
        }
        // Without a Mandant, rows 1 and 2 stay zero, so granted on those levels only passes
        // permissions whose last digit is 0.
        if (mandant == null || mandant.trim().isEmpty()) return;

        // ----  mandantenspezifische Privilegien
        permKey.mandant.setContent(mandant);
        permKey.userid.fromExternalString(user.getUserid());
        permKey.buckr.setContent("");
        if (con.anfragen3("PERGET", "IPER", req, resp) == 0) {
            DtaPermData dta = (DtaPermData)resp.data;
            profile[1][0] = dta.p_online.getContent();
            profile[1][1] = dta.p_offline.getContent();
            profile[1][2] = dta.p_anl.getContent();
            profile[1][3] = dta.p_config.getContent();
            profile[1][4] = dta.p_admin.getContent();
            for (int i=0; i<10; i++) {
                orgEinheiten[1][i] = dta.oe[i].toString();
                unterEinheiten[1][i] = dta.oe[i].toString()+dta.be[i].toString();
            }
        } else {
            // Berechtigungen global
            profile[1] = profile[0];
            orgEinheiten[1] = orgEinheiten[0];
            unterEinheiten[1] = unterEinheiten[0];
        }
        if (buchungskreis == null || buchungskreis.trim().isEmpty()) return;

        // ----  buchungkreisspezifische Privilegien
        permKey.mandant.setContent(mandant);
        permKey.userid.fromExternalString(user.getUserid());
        permKey.buckr.setContent(buchungskreis);
        if (con.anfragen3("PERGET", "IPER", req, resp) == 0) {
            DtaPermData dta = (DtaPermData)resp.data;
            profile[2][0] = dta.p_online.getContent();
            profile[2][1] = dta.p_offline.getContent();
            profile[2][2] = dta.p_anl.getContent();
            profile[2][3] = dta.p_config.getContent();
            // Admin rights are never taken from the Buchungskreis record; granted(int, int) also
            // rejects admin queries on this level.
            profile[2][4] = 0;
            for (int i=0; i<10; i++) {
                orgEinheiten[2][i] = dta.oe[i].toString();
                unterEinheiten[2][i] = dta.oe[i].toString()+dta.be[i].toString();
            }
        } else {
            // Berechtigungen des Mandanten
            profile[2] = profile[1];
            orgEinheiten[2] = orgEinheiten[1];
            unterEinheiten[2] = unterEinheiten[1];
        }
    }

    /**
     * gibt das Privilegien-Array zurueck.
     * 1. Index	0=global, 1=mandantenweit, 2=buchungskreisweit
     * 2. Index	0=online, 1=offline, 2=anlage, 3=config, 4=admin
     *
     */
    public int[][] getProfile() {
        // Returns the internal array itself, so a caller's changes affect later checks.
        return profile;
    }

    /**
     * gibt das Array der berechtigten Organisationseinheiten (Muster) zurueck.<br>
     * 1. Index	0=global, 1=mandantenweit, 2=buchungskreisweit<br>
     * 2. Index	0..9	Organisationseinheit wie in der Objekt-Verwaltung
     *
     */
    public String [][] getOrgEinheiten() {
        return orgEinheiten;
    }

    /**
     * gibt die zusammengesetzten Unterorganisationseinheiten zurueck.
     * 1. Index	0=global, 1=mandantenweit, 2=buchungskreisweit
     * 2. Index	0..9	Organisationseinheit wie in der Objekt-Verwaltung
     *
     */
    public String[][] getUnterEinheiten() {
        return unterEinheiten;
    }

    /**
     * gibt einen 5-stelligen String mit der Berechtigung auf generischem Level zurück
     *
     * @param level 0=global, 1=mandant, 2=buchungskreis
     *
     * @return	String mit 5 Zeichen
     */
    public String getProfile(int level) {
        // Gives 5 characters only while every slot value is a single digit, e.g. {1,0,3,0,0} gives
        // "10300".
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<getProfile()[level].length; i++) {
            sb.append(getProfile()[level][i]);
        }
        return (sb.toString());
    }

    /**
     * Prüft über alle Ebenen, ob die Organisationseinheit zu einem der berechtigten Muster passt.
     *
     * @param orgEinheit	Organisationseinheit wie im Objektverzeichnis
     *
     * @return	true, falls die OE passt oder keine Einschränkung gesetzt ist, sonst false
     */
    public boolean grantedOE(String orgEinheit) {
        boolean foundOne = false;
        // Checks from the Buchungskreis scope up to global. Any non-empty pattern on any level
        // restricts access, and the first match grants it.
        for (int i=2; i>=0; i--) {
            for (int j=0; j<getOrgEinheiten()[i].length; j++) {
                if (getOrgEinheiten()[i][j].trim().length() > 0) {
                    foundOne = true;
                    if (Methods.checkPattern(getOrgEinheiten()[i][j].trim(), orgEinheit.trim())) return (true);
                }
            }
        }
        // True only when no level has any pattern at all.
        return (foundOne == false?true:false);
    }

    /**
     * Prüft über alle Ebenen, ob Organisationseinheit und Unterorganisationseinheit zu einem der berechtigten Muster passen.
     *
     * @param orgEinheit	Organisationseinheit wie im Objektverzeichnis
     * @param unterEinheit	Unterorganisationseinheit wie im Objektverzeichnis
     *
     * @return	true, falls die UE passt oder keine Einschränkung gesetzt ist, sonst false
     */
    public boolean grantedUE(String orgEinheit, String unterEinheit) {
        boolean foundOne = false;
        for (int i=2; i>=0; i--) {
            for (int j=0; j<getUnterEinheiten()[i].length; j++) {
                if (getUnterEinheiten()[i][j].trim().length() > 0) {
                    foundOne = true;
                    // Only the UE is trimmed; the OE is joined untrimmed, so its padding becomes
                    // part of the compared value.
                    if (Methods.checkPattern(getUnterEinheiten()[i][j].trim(), orgEinheit+unterEinheit.trim())) return (true);
                }
            }
        }
        return (foundOne == false?true:false);
    }

    /**
     * prueft Privilegien auf dem angegebenen Level
     * @param level	0=global, 1=mandant, 2=buchungskreis
     * @param permission	Art des Privilegs (analog DtaPermData.p_xxxxx.getContent)
     * @return	true=ok, false=not granted
     */
    public boolean granted(int level, int permission) {
        // Any admin value, 41 or higher, is refused on level 2. ADMIN_NOP (40) still passes this
        // check.
        if (level == 2 && permission >= UserSession.ADMIN) throw new RuntimeException("Fehlerhafte Berechtigungs-Abfrage: Admin-Berechtigung auf Buchungkreis-Ebene ist unzulässig.");
        return (granted(getProfile()[level], permission));
    }

    /**
     * prüft Privilegien auf Buchungskreis-Ebene
     * @param permission	Art des Privilegs (analog DtaPermData.p_xxxxx.getContent)
     * @return	true=granted, false=not granted
     */
    public boolean granted(int permission) {
        // Checks the Buchungskreis row, so an admin permission passed here always throws.
        return (granted (UserSession.BUCKR, permission));
    }

    /**
     * Prüft, ob ein bestimmtes Privileg in den Privilegieneinstellungen enthalten ist
     * @param profile	Array der Berechtigungen
     * @param permission	Art des Privilegs (analog DtaPermData.p_xxxxx.getContent)
     * @return	true=Privileg enthalten, false=Privileg nicht enthalten
     */
    public static boolean granted(int[] profile, int permission) {
        // Tens digit picks the slot and the units digit is the minimum level. For example, 23
        // needs profile[2] >= 3. Any *_NOP value passes, because it needs level 0. A permission of
        // 50 or more exceeds the 5 slots and throws.
        return (profile[permission/10] >= permission%10);
    }
}
