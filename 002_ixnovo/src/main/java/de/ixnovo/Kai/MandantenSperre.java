package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.exception.MandantenSperreException;
import de.ixnovo.Kai.pojo.Sperre;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class MandantenSperre {
    /**
     * Lazy singleton without synchronization; two threads calling getInstance for the first time
     * at once may get different instances.
     */
    private static MandantenSperre instance;
    private Map<String, Sperre> sperrenMap = new TreeMap<>();

    public static MandantenSperre getInstance() {
        if ( instance == null ) {
            instance = new MandantenSperre();
        }
        return instance;
    }

    private MandantenSperre() {
    }


    public void init(List<Sperre> sperrenList) {
        // With duplicate clients in the list the first lock wins; init replaces every lock held so
        // far.
        sperrenMap = sperrenList.stream().collect(Collectors.toMap(Sperre::getMandant, v -> v, (v1,v2) -> v1, TreeMap::new));
        B2Utils.dumpMap(Level.SEVERE, "MS", sperrenMap);
    }

    /**
     * Setze eine neue Mandantensperre.
     */
    public boolean addSperre(Sperre sperre) {
        // The first lock per client stays; a second request is refused instead of overwriting it.
        if ( sperrenMap.containsKey(sperre.getMandant()) ) {
            // es ist schon eine Mandantensperre definiert
            return false;
        } else {
            sperrenMap.put(sperre.getMandant(), sperre);
            return true;
        }
    }

    /**
     * Ergänze eine neue Mandantensperre
     */
    public boolean addSperre(String mandant, String userid, String sperrtext) {
        Sperre sperre = new Sperre();
        sperre.setMandant(mandant);
        sperre.setUserid(userid);
        sperre.setSperrtext(sperrtext);

        return addSperre(sperre);
    }

    /**
     * Erhalte die Map der Mandantensperren.
     */
    public Map<String, Sperre> getSperren() {
        // Returns the live map, so changes made by the caller affect the lock check.
        return sperrenMap;
    }


    /**
     * Erhalte die Sperre für einen bestimmten Mandanten.
     */
    public Sperre getSperre(String mandant) {
        Sperre result = sperrenMap.get(mandant);
        // Never returns null: an unlocked client yields an empty lock whose user id is unset.
        if ( result == null ) {
            result = new Sperre();
            result.setMandant(mandant);
        }
        return result;
    }

    /**
     * Prüfe ob für diesen Mandanten eine Sperre vorliegt oder nicht.
     */
    public boolean isSperreExits(String mandant) {
        return sperrenMap.containsKey(mandant);
    }


    /**
     * Lösche eine Mandantensperre.
     */
    public boolean removeSperre(String mandant) {
        return sperrenMap.remove(mandant) != null;
    }



    /**
     * Erhalte den Benutzer der Mandantensperre.
     */
    public String getSperrBenutzer(String mandant) {
        return getSperre(mandant).getUserid();
    }

    /**
     * Erhalte die Anzahl der Mandantensperren.
     */
    public int size() {
        return sperrenMap.size();
    }


    /**
     * Throws only if a lock exists, it has an owner, and the user is neither the global admin nor
     * that owner; a null or blank user id passes.
     */
    public void checkSperre (String mandant, SperrUser actUser) {
        Sperre sperre = sperrenMap.get(mandant);
        if ( sperre == null )
            return;

        String sperrBenutzer = sperre.getUserid();
        // getUserId must not be null, or trim throws.
        if ( sperrBenutzer == null || actUser == null || actUser.getUserId().trim().length() <= 0 )
            return;

        if (
                !actUser.isGlobalAdmin() &&               // User ist nicht der Global-Administrator
                !sperrBenutzer.equals(actUser.getUserId())              // User ist nicht der Besitzer der Sperre
        ) {
            throw new MandantenSperreException(sperre.getSperrtext());
        }
    }

}
