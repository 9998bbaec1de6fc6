/*
 * Builds the data for a location report as one flat, ordered list of rows in which each top-level
 * location is followed by its second-level entries, and each of those by its third-level entries.
 * The constructor loads each level once from the location service into TreeMaps keyed by the codes
 * joined with '|', then rebuilds the nesting by walking sorted key ranges. When the parameter
 * MITINFO is Boolean.TRUE, infos with non-empty data are also loaded, keyed by location key plus
 * '@' plus field name. createInfoList attaches the matching infos to each row. The title and the
 * three level captions come from buckrParams, and all results are computed in the constructor and
 * then returned by the getters.
 */
package de.ixnovo.Kai.client.berichtsDokumente.standort;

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
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Standorte
{
    private final String titel;
    private final String s1Bez;
    private final String s2Bez;
    private final String s3Bez;
    private final List<StandortWrapper> standorte;

    public Standorte(ServiceProvider serviceProvider,
                     User user,
                     Buchungskreis buckr,
                     Buchungskreis buckrParams,
                     Map<String, Object> parameter,
                     Standort1 selectedS1
                     ) throws ServiceException
    {
        // Without a selected top-level location, the title names all three levels using the
        // buckrParams captions; with one selected, it is the fixed text 'ein Standort'.
        if ( selectedS1 == null )
            titel = "alle " + buckrParams.getBezeichnunggebaeude2() + " / " + buckrParams.getBezeichnungetagen() + " / " + buckrParams.getBezeichnungraeume();
        else
            titel = "ein Standort";
        s1Bez = buckrParams.getBezeichnunggebaeude();
        s2Bez = buckrParams.getBezeichnungetage();
        s3Bez = buckrParams.getBezeichnungraum();
        standorte = new ArrayList<>();

        TreeMap<String, Standort1> s1Map;
        if ( selectedS1 == null ) {
            // Top-level locations are keyed by their code, and on duplicate codes the first entry
            // is kept. With selectedS1 set, only that location is used, while the lower levels
            // below are still loaded in full and narrowed by the prefix walk.
            s1Map = serviceProvider.getStandortService().getAllStandorte1(user, buckr, true).stream()
                    .collect(Collectors.toMap(
                            k -> k.getStandort1(),
                            v -> v,
                            (k1, k2) -> k1,
                            TreeMap::new
                    ));
        }
        else {
            s1Map = new TreeMap<>();
            s1Map.put(selectedS1.getStandort1(), selectedS1);
        }
        // The second-level key is 's1|s2', e.g. 'A|01', so all children of 'A' sort together; on
        // duplicate keys the first entry is kept.
        TreeMap<String, Standort2> s2Map = serviceProvider.getStandortService().getAllStandorte2(user, buckr, true).stream()
                .collect(Collectors.toMap(
                        k -> k.getStandort1()+"|"+k.getStandort2(),
                        v -> v,
                        (k1, k2) -> k1,
                        TreeMap::new
                ));
        // The third-level key is 's1|s2|s3', e.g. 'A|01|R1', which extends its parent's key by one
        // segment.
        TreeMap<String, Standort3> s3Map = serviceProvider.getStandortService().getAllStandorte3(user, buckr, true).stream()
                .collect(Collectors.toMap(
                        k -> k.getStandort1()+"|"+k.getStandort2()+"|"+k.getStandort3(),
                        v -> v,
                        (k1, k2) -> k1,
                        TreeMap::new
                ));

        TreeMap<String, String> infoMap = null;
        // A missing or non-Boolean MITINFO counts as off; infoMap then stays null and every row
        // gets an empty info list. Infos whose data is null or empty are dropped before the map is
        // built.
        if ( Boolean.TRUE.equals(parameter.get("MITINFO")) ) {
            //  generiere nun "Standortinfos"
            infoMap = serviceProvider.getStandortService().getAllStandortInfos(user, buckr, true).stream()
                    .filter(e -> ! Optional.ofNullable(e.getDaten()).orElse("").isEmpty())
                    .collect(Collectors.toMap(
                            k -> {
                                // GEB infos belong to a top-level key, ETA infos to a second-level
                                // key, and all others to a third-level key. For example, GEB with
                                // key2 'A' and key3 'Farbe' gives 'A@Farbe'. On duplicate keys the
                                // later info replaces the earlier one.
                                if (k.getKey1().equals("GEB"))
                                    return k.getKey2() + "@" + k.getKey3();
                                else if (k.getKey1().equals("ETA"))
                                    return k.getKey2() + "|" + k.getKey3() + "@" + k.getKey4();
                                else
                                    return k.getKey2() + "|" + k.getKey3() + "|" + k.getKey4() + "@" + k.getKey5();
                            },
                            v -> v.getDaten(),
                            (k1, k2) -> k2,
                            TreeMap::new
                    ));
        }
        //  generiere nun "eindimensionale" Liste
        for ( Map.Entry<String, Standort1> es1 : s1Map.entrySet() ){
            // The first column stays empty when the location belongs to the requested buckr, and
            // shows the location's own buckr otherwise.
            standorte.add(new StandortWrapper(
                    es1.getValue().getBuckr().equals(buckr.getBuckr()) ? "" : es1.getValue().getBuckr(),
                    es1.getValue().getStandort1(),
                    "",
                    "",
                    es1.getValue().getBezeichnung(),
                    true,
                    createInfoList(es1.getKey(), infoMap)
            ));

            // tailMap starts at the first key at or after 'A|' for parent 'A', and the startsWith
            // check stops at the first key outside that prefix, so only the parent's children are
            // visited. The trailing '|' keeps parent 'A1' from matching keys of 'A10'.
            for ( Map.Entry<String, Standort2> es2 : s2Map.tailMap(es1.getKey()+"|").entrySet() ){
                if ( ! es2.getKey().startsWith(es1.getKey()+"|") )  break;
                standorte.add(new StandortWrapper(
                        es2.getValue().getBuckr().equals(buckr.getBuckr()) ? "" : es2.getValue().getBuckr(),
                        "",
                        es2.getValue().getStandort2(),
                        "",
                        es2.getValue().getBezeichnung(),
                        false,
                        createInfoList(es2.getKey(), infoMap)
                ));

                // The same range walk runs one level down: for 'A|01' it visits 'A|01|R1' and
                // 'A|01|R2', then stops at the first key that does not start with 'A|01|'.
                for ( Map.Entry<String, Standort3> es3 : s3Map.tailMap(es2.getKey()+"|").entrySet() ){
                    if ( ! es3.getKey().startsWith(es2.getKey()+"|") )  break;
                    standorte.add(new StandortWrapper(
                            es3.getValue().getBuckr().equals(buckr.getBuckr()) ? "" : es3.getValue().getBuckr(),
                            "",
                            "",
                            es3.getValue().getStandort3(),
                            es3.getValue().getBezeichnung(),
                            false,
                            createInfoList(es3.getKey(), infoMap)
                    ));

                }
            }

        }
    }

    //  liefert die Einträge des infoMap unterhalb von "key"
    private List<StandortInfoWrapper> createInfoList(String key, TreeMap<String, String> infoMap)
    {
        List<StandortInfoWrapper> result = new ArrayList<>();
        if ( infoMap != null )
        {
            // Appending '@' limits the match to infos of exactly this location: for key 'A', the
            // prefix 'A@' matches 'A@Farbe' but not 'A|01@Farbe'.
            key += "@";
            for ( Map.Entry<String, String> entry : infoMap.tailMap(key).entrySet() ){
                if ( ! entry.getKey().startsWith(key) )
                    break;
                // Limit -1 keeps a trailing empty part, so 'A@' still yields an empty s[1] as the
                // field name. Because the walk is sorted, fields come back in name order.
                String[] s = entry.getKey().split("@", -1);
                result.add(new StandortInfoWrapper(s[1], entry.getValue()));
            }
        }
        return result;
    }

    public String getTitel() {
        return titel;
    }

    public String getS1bez() {
        return s1Bez;
    }

    public String getS2bez() {
        return s2Bez;
    }

    public String getS3bez() {
        return s3Bez;
    }

    public List<StandortWrapper> getStandorte() {
        return standorte;
    }
}
