package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.InvNumCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.MengeneinheitCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client-side implementation of the lookup functions: master-data lookups are answered from the
 * local caches held by the CacheManager, while movement sums and counts are fetched from the
 * server services on each call.
 */
public class LookupFunctionsClientProxy implements ILookupFuntionsProxy {

    private final CacheManager cacheManager;
    
    public LookupFunctionsClientProxy(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Gibt den Inhalt einer Tabelle zurück.
     * @param manHH Mandant/Buchungskreis
     * @return der Inhalt oder Leerstring
     */
    @Override
    public String getTabellenValue(DtaMandantPKey manHH, String key1, String key2, String key3, String key4, String key5, String key6) {
        // Each key part is passed to KeyConverter as given, including null, so the cache key
        // decides how missing parts are matched.
        DtaTabellen dtaTabellen = cacheManager.get(TabellenCache.class).get(KeyConverter.getTabelleKey(manHH, key1, key2, key3, key4, key5, key6));
        // An unknown table entry yields the empty string instead of null, so callers can insert
        // the result directly into text.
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
    public Map<String, String> getTabellenMap(DtaMandantPKey manHH, String key1, String key2, String key3, String key4, String key5)  {
        // Fetches every cached entry under the prefix built from key1 to key5, flat and without
        // hierarchy. The trailing null and 2 are passed on to KeyConverter as they stand.
        Map<String, DtaTabellen> tabellen = cacheManager.get(TabellenCache.class).getAll(KeyConverter.getTabelleSKey(manHH, key1, key2, key3, key4, key5, null, 2), CacheFilterModes.FLAT);
        // A TreeMap keeps the result sorted by the trimmed key part, so callers get a stable
        // order. If two entries trim to the same key, the later one replaces the earlier.
        Map<String, String> result = new TreeMap<>();
        for(Map.Entry<String, DtaTabellen> entry : tabellen.entrySet()) {
            // The first null argument among key1 to key5 chooses which stored key part becomes the
            // map key. Entries whose chosen part is blank are skipped. The last branch, which uses
            // key6, is taken only when key5 is given.
            if(key1 == null && (entry.getValue().pKey.key1.getContent().trim().length() > 0))
                result.put(entry.getValue().pKey.key1.getContent().trim(), entry.getValue().data.daten.getContent());
            else if(key2 == null && (entry.getValue().pKey.key2.getContent().trim().length() > 0))
                result.put(entry.getValue().pKey.key2.getContent().trim(), entry.getValue().data.daten.getContent());
            else if(key3 == null && (entry.getValue().pKey.key3.getContent().trim().length() > 0))
                result.put(entry.getValue().pKey.key3.getContent().trim(), entry.getValue().data.daten.getContent());
            else if(key4 == null && (entry.getValue().pKey.key4.getContent().trim().length() > 0))
                result.put(entry.getValue().pKey.key4.getContent().trim(), entry.getValue().data.daten.getContent());
            else if(key5 == null && (entry.getValue().pKey.key5.getContent().trim().length() > 0))
                result.put(entry.getValue().pKey.key5.getContent().trim(), entry.getValue().data.daten.getContent());
            else if(key5 != null && (entry.getValue().pKey.key6.getContent().trim().length() > 0))
                result.put(entry.getValue().pKey.key6.getContent().trim(), entry.getValue().data.daten.getContent());
        }
        // An empty result means no entries matched. The method never returns null.
        return result;
    }


    /**
     * Gibt den beschreibenden Text zu einem Haupttyp zurück.
     * @param manHH Mandant/Buchungskreis
     * @param typ Haupttyp
     * @return Beschreibung oder leerer String
     * @throws Exception 
     */
    @Override
    public String getTypBezeichnung(DtaMandantPKey manHH, String typ) throws Exception {
        // Looked up only in the client cache, with no server round trip. An unknown type gives the
        // empty string.
        DtaHType dtaHType = cacheManager.get(HTypenCache.class).get(KeyConverter.getHTypeKey(manHH, typ));
        if(dtaHType == null)
            return "";
        else
            return dtaHType.data.bezeichnung.getContent();
    }

    /**
     * Gibt den beschreibenden Text zu einem Untertyp zurück.
     * @param manHH Mandant/Buchungskreis
     * @param haupttyp Haupttyp
     * @param unterTyp Untertyp
     * @return Beschreibung oder leerer String
     * @throws Exception
     */
    @Override
    public String getUTypBezeichnug(DtaMandantPKey manHH, String haupttyp, String unterTyp) throws Exception {
        // Haupttyp and Untertyp together form the cache key. A missing combination gives the empty
        // string.
        DtaUType dtaUType = cacheManager.get(UTypenCache.class).get(KeyConverter.getUTypeKey(manHH, haupttyp, unterTyp));
        if(dtaUType == null)
            return "";
        else
            return dtaUType.data.bezeichnung.getContent();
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
        // Building lookup from the local cache. The method name is kept as the interface defines
        // it.
        DtaGebaeude dtaGebaeude = cacheManager.get(GebaeudeCache.class).get(KeyConverter.getGebaudeKey(manHH, gebaeude));
        if(dtaGebaeude == null)
            return "";
        else
            return dtaGebaeude.data.bezeichnung.getContent();
    }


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
        // Floors are keyed by building and floor together, so the same floor code can belong to
        // several buildings.
        DtaEtage dtaEtage = cacheManager.get(EtageCache.class).get(KeyConverter.getEtageKey(manHH, gebaeude, etage));
        if(dtaEtage == null)
            return "";
        else
            return dtaEtage.data.bezeichnung.getContent();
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
        // Rooms are keyed by building, floor and room. All three parts must match to get a
        // description.
        DtaRaum dtaRaum = cacheManager.get(RaumCache.class).get(KeyConverter.getRaumKey(manHH, gebaeude, etage, raum));
        if(dtaRaum == null)
            return "";
        else
            return dtaRaum.data.bezeichnung.getContent();
    }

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
        // Areas are keyed beneath their org unit. A missing pair gives the empty string.
        DtaBereich dtaBereich = cacheManager.get(BereichCache.class).get(KeyConverter.getBereichKey(manHH, orgeinheit, bereich));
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
        // Org unit lookup from the local cache. An unknown unit gives the empty string.
        DtaOrgEinheit dtaOrgEinheit = cacheManager.get(OrgeinheitCache.class).get(KeyConverter.getOrgeinheitKey(manHH, orgeinheit));
        if(dtaOrgEinheit == null)
            return "";
        else
            return dtaOrgEinheit.data.bezeichnung.getContent();
    }


    /**
     * Gibt die Bezeichnung einer Mengeneinheit liefern.
     * @param manHH Mandant/Buchungskreis
     * @param mengeneinheit Mengeneinheit
     * @return Beschreibung oder leerer String
     * @throws Exception
     */
    @Override
    public String getMengeneinheitBezeichnung(DtaMandantPKey manHH, String mengeneinheit) throws Exception {
        // Unit of measure lookup from the local cache. An unknown unit gives the empty string.
        DtaMengenEinheit dtaMengenEinheit = cacheManager.get(MengeneinheitCache.class).get(KeyConverter.getMengeneinheitKey(manHH, mengeneinheit));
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
        // A TreeMap keeps the result ordered by trimmed inventory number.
        Map<String, String> result = new TreeMap<>();
        // The parent subtype key acts as the filter. All inventory numbers stored under this
        // subtype are returned.
        DtaUTypePKey parent = new DtaUTypePKey();
        parent.hauptTypeKey.manHH.copyFrom(manHH);
        parent.hauptTypeKey.haupttyp.fromExternalString(typ);
        parent.untertyp.fromExternalString(uTyp);
        // Inventory numbers are loaded from the client cache, not from the server.
        Map<String, DtaInvNum> invNumMap = cacheManager.get(InvNumCache.class).getAll(parent);
        for (DtaInvNum invNum : invNumMap.values()) 
            result.put(invNum.pKey.nummer.getContent().trim(), invNum.data.bezeichnung.getContent().trim());
        // Numbers and descriptions are trimmed before being stored. If none are found, the map is
        // empty.
        return result;
    }
    

    // ------------------------------------------------------------------------
    // Methoden für Inventarwerte 
    // ------------------------------------------------------------------------
    /**
     * Bewegungssumme liefern.
     * @param manHH Mandant/Buchungskreis
     * @param invNum Inventarnummer
     * @return Bewegungssumme
     * @throws Exception
     */
    @Override
    public BigDecimal getBewegSum(DtaMandantPKey manHH, String invNum, String rubrik, String fiName) throws Exception {
        
        // The current dialog user is passed to the server so it can authorise the request. These
        // values are not cached on the client, so every call reaches the server.
        final User user = DialogController.getInstance().user.getUser();
        // The Buchungskreis object is resolved from mandant and BucKr on each call before the
        // inventory service is queried.
        final Buchungskreis buckr = KaiClient.getInstance().getServiceProvider().getMandantenService().getBuchungskreis(user, manHH.getMandant(), manHH.getBucKr());
        return KaiClient.getInstance().getServiceProvider().getInventarService().getBewegSum(user, buckr, invNum, rubrik, fiName);
    }

    /*
    Bestimmte Bewegungen zählen.
    */
    @Override
    public Integer getBewegCount(DtaMandantPKey manHH, String invNum, String rubrik, String fiName) throws Exception {
        // Like getBewegSum: each call resolves the user and Buchungskreis and then asks the
        // server, without caching.
        final User user = DialogController.getInstance().user.getUser();
        final Buchungskreis buckr = KaiClient.getInstance().getServiceProvider().getMandantenService().getBuchungskreis(user, manHH.getMandant(), manHH.getBucKr());
        // The count is returned exactly as the service delivers it.
        return KaiClient.getInstance().getServiceProvider().getInventarService().getBewegCount(user, buckr, invNum, rubrik, fiName);
    }

}
