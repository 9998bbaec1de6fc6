package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Diese Klasse dient als Proxy auf die Applicationsklasse des Servers.
 * Andererseits kann dieses Objekt verwendet werden um im eigenen Threadkontext
 * zu cachen, und damit die Methode(n) zu beschleunigen.
 * Multithreadingfähig durch Initialisierung.
 */

public class LookupFunctionsServerProxy implements ILookupFuntionsProxy {

    /**
     * Each thread carries its own Application and result cache, so a single proxy instance can be
     * shared between threads. initForThread must run on a thread before any lookup there.
     */
    private ThreadLocal<Application> applicationLocal = new ThreadLocal<>();
    /**
     * This per-thread map stores movement sums and counts for the current thread until
     * removeForThread is called.
     */
    private ThreadLocal<Map<String, Object>> cacheLocal = new ThreadLocal<>();

    /**
     * Replaces any earlier state on this thread with the given Application and an empty cache, so
     * results from an earlier run are dropped.
     */
    public void initForThread(Application application) {
        applicationLocal.set(application);
        cacheLocal.set(new HashMap<String, Object>());
    }

    /**
     * Clears both thread locals. Pooled threads must call this, or the Application and cached
     * values stay attached to the thread.
     */
    public void removeForThread() {
        applicationLocal.remove();
        cacheLocal.remove();
    }

    /**
     * Fails with a RuntimeException if this thread was never initialised or has already been
     * cleared.
     */
    private Application getApplication(){
        Application result = applicationLocal.get();
        if(result == null) {
            throw new RuntimeException("LookupFunctionsServerProxy-Objekt ist nicht initialisiert.");
        }
        return result;
    }

    // ------------------------------------------------------------------------
    // Methoden für freie Tabellen 
    // ------------------------------------------------------------------------
    /**
     * Gibt den Inhalt einer Tabelle zurück.
     * @return der Inhalt oder Leerstring
     * @throws Exception 
     */
    @Override
    public String getTabellenValue(DtaMandantPKey manHH, String key1, String key2, String key3, String key4, String key5, String key6) throws Exception {
        // Null key parts are sent to the server as empty strings. Null is still checked below to
        // decide which stored part must be filled.
        DtaTabellen dtaTabellen = getApplication().getTabelle(manHH.getMandant(), manHH.getBucKr(),  key1 == null ? "" : key1, key2 == null ? "" : key2, key3 == null ? "" : key3, key4 == null ? "" : key4, key5 == null ? "" : key5, key6 == null ? "" : key6);
        // A missing entry gives the empty string, the same as on the client.
        if(dtaTabellen == null)
            return "";
        /*
        einer der mitgegebenen keyteile ist null und der entsprechende datenbank keyteil
        ist nicht leer, dann haben wir großer übereinstimmung
         */
        if(key2 == null && (dtaTabellen.pKey.key1.getContent().trim().length() > 0))
            return dtaTabellen.data.daten.getContent();
        else if(key3 == null && (dtaTabellen.pKey.key2.getContent().trim().length() > 0))
            return dtaTabellen.data.daten.getContent();
        else if(key4 == null && (dtaTabellen.pKey.key3.getContent().trim().length() > 0))
            return dtaTabellen.data.daten.getContent();
        else if(key5 == null && (dtaTabellen.pKey.key4.getContent().trim().length() > 0))
            return dtaTabellen.data.daten.getContent();
        else if(key6 == null && (dtaTabellen.pKey.key5.getContent().trim().length() > 0))
            return dtaTabellen.data.daten.getContent();
        else if(dtaTabellen.pKey.key6.getContent().trim().length() > 0)
            return dtaTabellen.data.daten.getContent();
        else
            return "";
    }
    
    /*
    Alle aus einer Tabelle liefern.
    */
    @Override
    public Map<String, String> getTabellenMap(DtaMandantPKey manHH, String key1, String key2, String key3, String key4, String key5) throws Exception {
        // Builds a lookup key from key1 to key5. Null parts become empty strings. key6 is left at
        // the key's default.
        DtaTabellenPKey pKey = new DtaTabellenPKey();
        pKey.manHH.copyFrom(manHH);
        pKey.key1.fromExternalString(key1 == null ? "" : key1); 
        pKey.key2.fromExternalString(key2 == null ? "" : key2); 
        pKey.key3.fromExternalString(key3 == null ? "" : key3); 
        pKey.key4.fromExternalString(key4 == null ? "" : key4); 
        pKey.key5.fromExternalString(key5 == null ? "" : key5); 
        // The extra arguments "", false and 0 are passed to Application.getTabellen as they stand.
        List<DtaTabellen> tabellen = getApplication().getTabellen(pKey, "", false, 0);
        // Sorted by the trimmed key part. Entries with the same key overwrite each other.
        Map<String, String> result = new TreeMap<>();
        for(DtaTabellen value : tabellen) {
            // The first null argument chooses the stored key part used as the map key. If none is
            // null, key6 is used whenever it is non-blank, with no check on key5.
            if(key1 == null && (value.pKey.key1.getContent().trim().length() > 0))
                result.put(value.pKey.key1.getContent().trim(), value.data.daten.getContent());
            else if(key2 == null && (value.pKey.key2.getContent().trim().length() > 0))
                result.put(value.pKey.key2.getContent().trim(), value.data.daten.getContent());
            else if(key3 == null && (value.pKey.key3.getContent().trim().length() > 0))
                result.put(value.pKey.key3.getContent().trim(), value.data.daten.getContent());
            else if(key4 == null && (value.pKey.key4.getContent().trim().length() > 0))
                result.put(value.pKey.key4.getContent().trim(), value.data.daten.getContent());
            else if(key5 == null && (value.pKey.key5.getContent().trim().length() > 0))
                result.put(value.pKey.key5.getContent().trim(), value.data.daten.getContent());
            else if(value.pKey.key6.getContent().trim().length() > 0)
                result.put(value.pKey.key6.getContent().trim(), value.data.daten.getContent());
        }
        // The method never returns null. No match gives an empty map.
        return result;
    }

    // ------------------------------------------------------------------------
    // Methoden für Typen 
    // ------------------------------------------------------------------------

    /**
     * Gibt den beschreibenden Text zu einem Haupttyp zurück.
     * @param manHH Mandant/Buchungskreis
     * @param haupttyp Haupttyp
     * @return Beschreibung oder leerer String
     * @throws Exception 
     */
    @Override
    public String getTypBezeichnung(DtaMandantPKey manHH, String haupttyp) throws Exception {
        // Each lookup builds a fresh primary key from mandant and type and reads through the
        // Application with no caching.
        DtaHTypePKey dtaHTypePKey = new DtaHTypePKey();
        dtaHTypePKey.manHH.copyFrom(manHH);
        dtaHTypePKey.haupttyp.fromExternalString(haupttyp);
        DtaHType dtaHType = getApplication().getHauptType(dtaHTypePKey);
        if(dtaHType == null)
            return "";
        else
            return dtaHType.data.bezeichnung.getContent();
    }

    /**
     * Gibt den beschreibenden Text zu einem Untertyp zurück.
     * @param manHH Mandant/Buchungskreis
     * @param haupttyp Haupttyp
     * @param untertyp Untertyp
     * @return Beschreibung oder leerer String
     * @throws Exception
     */
    @Override
    public String getUTypBezeichnug(DtaMandantPKey manHH, String haupttyp, String untertyp) throws Exception {
        // The subtype key nests the main-type key, so manHH and haupttyp are set on hauptTypeKey.
        DtaUTypePKey dtaUTypePKey = new DtaUTypePKey();
        dtaUTypePKey.hauptTypeKey.manHH.copyFrom(manHH);
        dtaUTypePKey.hauptTypeKey.haupttyp.fromExternalString(haupttyp);
        dtaUTypePKey.untertyp.fromExternalString(untertyp);
        DtaUType dtaUType = getApplication().getUnterType(dtaUTypePKey);
        if(dtaUType == null)
            return "";
        else
            return dtaUType.data.bezeichnung.getContent();
    }

    // ------------------------------------------------------------------------
    // Methoden für Gebäude 
    // ------------------------------------------------------------------------
    /**
     * Gibt die Bezeichnung einer Etage liefern.
     * @param manHH Mandant/Buchungskreis
     * @param gebaeude Gebäude
     * @param etage Etage
     * @return Beschreibung oder leerer String
     * @throws Exception
     */
    @Override
    public String getEtageBezeichnug(DtaMandantPKey manHH, String gebaeude, String etage) throws Exception {
        // The key parts may be filled in any order. All of them must be set before getEtage is
        // called.
        DtaEtagePKey dtaEtagePKey = new DtaEtagePKey();
        dtaEtagePKey.etage.fromExternalString(etage);
        dtaEtagePKey.gebaeudeKey.gebaeude.fromExternalString(gebaeude);
        dtaEtagePKey.gebaeudeKey.manHH.copyFrom(manHH);
        DtaEtage dtaEtage = getApplication().getEtage(dtaEtagePKey);
        if(dtaEtage == null)
            return "";
        else
            return dtaEtage.data.bezeichnung.getContent();
    }

    /**
     * Gibt die Bezeichnung eines Gebäudes liefern.
     * @param manHH Mandant/Buchungskreis
     * @param gebaeude Gebäude
     * @return Beschreibung oder leerer String
     * @throws Exception
     */
    @Override
    public String getGebaeudeBezeichnug(DtaMandantPKey manHH, String gebaeude) throws Exception {
        // Building lookup through the Application. A missing building gives the empty string.
        DtaGebaeudePKey dtaGebaeudePKey = new DtaGebaeudePKey();
        dtaGebaeudePKey.gebaeude.fromExternalString(gebaeude);
        dtaGebaeudePKey.manHH.copyFrom(manHH);
        DtaGebaeude dtaGebaeude = getApplication().getGebaeude(dtaGebaeudePKey);
        if(dtaGebaeude == null)
            return "";
        else
            return dtaGebaeude.data.bezeichnung.getContent();
    }

    /**
     * Gibt die Bezeichnung eines Raumes liefern.
     * @param manHH Mandant/Buchungskreis
     * @param gebaeude Gebäude
     * @param etage Etage
     * @param raum Raum
     * @return Beschreibung oder leerer String
     * @throws Exception
     */
    @Override
    public String getRaumBezeichnug(DtaMandantPKey manHH, String gebaeude, String etage, String raum) throws Exception {
        // The room key nests floor, building and mandant. Every level must be filled.
        DtaRaumPKey dtaRaumPKey = new DtaRaumPKey();
        dtaRaumPKey.raum.fromExternalString(raum);
        dtaRaumPKey.etageKey.etage.fromExternalString(etage);
        dtaRaumPKey.etageKey.gebaeudeKey.gebaeude.fromExternalString(gebaeude);
        dtaRaumPKey.etageKey.gebaeudeKey.manHH.copyFrom(manHH);
        DtaRaum dtaRaum = getApplication().getRaum(dtaRaumPKey);
        if(dtaRaum == null)
            return "";
        else
            return dtaRaum.data.bezeichnung.getContent();
    }

    // ------------------------------------------------------------------------
    // Methoden für Organisation 
    // ------------------------------------------------------------------------
    /**
     * Gibt die Bezeichnung eines Bereichs liefern.
     * @param manHH Mandant/Buchungskreis
     * @param orgeinheit org.Einheit
     * @param bereich Bereich
     * @return Beschreibung oder leerer String
     * @throws Exception
     */
    @Override
    public String getBereichBezeichnung(DtaMandantPKey manHH, String orgeinheit, String bereich) throws Exception {
        // The area key nests the org unit key, which holds the mandant.
        DtaBereichPKey dtaBereichPKey = new DtaBereichPKey();
        dtaBereichPKey.bereich.fromExternalString(bereich);
        dtaBereichPKey.orgEinheitKey.orgeinheit.fromExternalString(orgeinheit);
        dtaBereichPKey.orgEinheitKey.manHH.copyFrom(manHH);
        DtaBereich dtaBereich = getApplication().getBereich(dtaBereichPKey);
        if(dtaBereich == null)
            return "";
        else
            return dtaBereich.data.bezeichnung.getContent();
    }

    /**
     * Gibt die Bezeichnung einer Org.Einheit liefern.
     * @param manHH Mandant/Buchungskreis
     * @param orgeinheit org.Einheit
     * @return Beschreibung oder leerer String
     * @throws Exception
     */
    @Override
    public String getOrgeinheitBezeichnung(DtaMandantPKey manHH, String orgeinheit) throws Exception {
        // Org unit lookup through the Application. A missing unit gives the empty string.
        DtaOrgEinheitPKey dtaOrgEinheitPKey = new DtaOrgEinheitPKey();
        dtaOrgEinheitPKey.orgeinheit.fromExternalString(orgeinheit);
        dtaOrgEinheitPKey.manHH.copyFrom(manHH);
        DtaOrgEinheit dtaOrgEinheit = getApplication().getOrgeinheit(dtaOrgEinheitPKey);
        if(dtaOrgEinheit == null)
            return "";
        else
            return dtaOrgEinheit.data.bezeichnung.getContent();
    }

    /**
     * Gibt die Bezeichnung einer Mengeneinheit liefern.
     * @param manHH Mandant/Buchungskreis
     * @param einheit Mengeneinheit
     * @return Beschreibung oder leerer String
     * @throws Exception
     */
    @Override
    public String getMengeneinheitBezeichnung(DtaMandantPKey manHH, String einheit) throws Exception {
        // Unit of measure lookup through the Application. A missing unit gives the empty string.
        DtaMengenEinheitPKey dtaMengenEinheitPKey = new DtaMengenEinheitPKey();
        dtaMengenEinheitPKey.einheit.fromExternalString(einheit);
        dtaMengenEinheitPKey.manHH.copyFrom(manHH);
        DtaMengenEinheit dtaMengenEinheit = getApplication().getMengeneinheit(dtaMengenEinheitPKey);
        if(dtaMengenEinheit == null)
            return "";
        else
            return dtaMengenEinheit.data.bezeichnung.getContent();
    }

    /**
     * Zu Haupttyp/Untertyp alle Inventare liefern.
     * @param manHH Mandant/Buchungskreis
     * @param typ Haupttyp
     * @param uTyp Untertyp
     * @return Item1 = Inventarnummer, Item2 = Bezeichnung
     * @throws Exception
     */
    @Override
    public Map<String, String> getInventare(DtaMandantPKey manHH, String typ, String uTyp) throws Exception {
        // Passed straight to the Application, with no thread cache and no trimming in this class.
        Map<String, String> result = getApplication().getInventare(manHH, typ, uTyp);
        return result;
    }
    

    // ------------------------------------------------------------------------
    // Methoden für Inventarwerte 
    // ------------------------------------------------------------------------
    /**
     * Bewegungssumme liefern.
     * @param manHH Mandant/Buchungskreis
     * @param invnum Inventarnummer
     * @return Bewegungssumme
     * @throws Exception
     */
    @Override
    public BigDecimal getBewegSum(DtaMandantPKey manHH, String invnum, String rubrik, String fiName) throws Exception {
        // If the thread was never initialised, cache is null. The read is skipped, but the put
        // below would then throw a NullPointerException.
        HashMap<String, Object> cache = (HashMap<String, Object>) cacheLocal.get();
        if(cache != null) {
            // The key is the plain concatenation of its parts with no separator, for example
            // mandant 1 and BucKr 23 give the same key as mandant 12 and BucKr 3. Null parts
            // appear as "null".
            Object o = cache.get("getBewegSum" + manHH.getMandant() + manHH.getBucKr() + invnum + rubrik + fiName);
            // A stored null result fails instanceof, so a null sum is fetched again on every call.
            if(o instanceof BigDecimal)
                return (BigDecimal)o;
        }
        // Executed on a cache miss. The Application call happens before the result is stored.
        BigDecimal result = getApplication().getBewegSum(manHH, invnum, rubrik, fiName);
        // The result stays cached until initForThread or removeForThread runs on this thread, so
        // later bookings in the same thread context are not seen.
        cache.put("getBewegSum" + manHH.getMandant() + manHH.getBucKr() + invnum + rubrik + fiName, result);
        return result;
    }

    /*
    Bestimmte Bewegungen zählen.
    */
    @Override
    public Integer getBewegCount(DtaMandantPKey manHH, String invnum, String rubrik, String fiName) throws Exception {
        // Same per-thread caching as getBewegSum, with a "getBewegCount" prefix so sums and counts
        // never share a key.
        HashMap<String, Object> cache = (HashMap<String, Object>) cacheLocal.get();
        if(cache != null) {
            Object o = cache.get("getBewegCount" + manHH.getMandant() + manHH.getBucKr() + invnum + rubrik + fiName);
            // Only a stored Integer counts as a hit. A cached null is fetched again.
            if(o instanceof Integer)
                return (Integer)o;
        }
        Integer result = getApplication().getBewegCount(manHH, invnum, rubrik, fiName);
        // Needs an initialised thread. Without one, cache is null and this put throws a
        // NullPointerException.
        cache.put("getBewegCount" + manHH.getMandant() + manHH.getBucKr() + invnum + rubrik + fiName, result);
        return result;
    }

}
