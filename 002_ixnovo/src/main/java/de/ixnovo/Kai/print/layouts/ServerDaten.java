package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Daten, die die Stammdaten-Layouts im Client aus den Caches lesen, für den Druck auf dem Server
 * aus den Services.
 */
final class ServerDaten {

    private ServerDaten() {
    }

    /**
     * Die Infos (Tabellen-Einträge) der nächsten Stufe unter dem Schlüssel key: gleiche Schlüssel
     * 1 bis keyPos und gleicher Buchungskreis, Schlüssel keyPos+1 belegt (der Feldname), die
     * weiteren leer. Der Dienst erwartet die Tabelle als "<key1>-X".
     */
    static List<DtaTabellen> infos(ServiceProvider serviceProvider, User user, Buchungskreis buckr, boolean extended,
                                   DtaTabellen key, int keyPos) throws ServiceException {
        // keyPos counts the fixed leading keys and must lie from 1 to 5, because k[keyPos] is the
        // first free key out of six.
        String[] soll = new String[keyPos];
        for (int i = 0; i < keyPos; i++)
            soll[i] = key.pKey.keys[i].getContent().trim();
        String haushalt = key.pKey.manHH.haushalt.getContent().trim();
        List<DtaTabellen> result = new ArrayList<>();
        // The service is queried only by the first key. All other filtering happens here.
        for (Tabelle t : serviceProvider.getTabellenService().getAllInfos(user, buckr, extended, soll[0] + "-X")) {
            String[] k = {t.getKey1(), t.getKey2(), t.getKey3(), t.getKey4(), t.getKey5(), t.getKey6()};
            // Null keys count as empty, and all keys are trimmed before comparing.
            for (int i = 0; i < k.length; i++)
                k[i] = k[i] == null ? "" : k[i].trim();
            // Example: keyPos 2 with soll {A, B} accepts keys A|B|C, but not A|B|C|D or A|B.
            boolean passt = haushalt.equals(t.getBuckr() == null ? "" : t.getBuckr().trim())
                    && !k[keyPos].isEmpty() && (keyPos + 1 >= k.length || k[keyPos + 1].isEmpty());
            for (int i = 0; passt && i < keyPos; i++)
                passt = soll[i].equals(k[i]);
            if (passt)
                result.add(PojoConverter.convertToDataGroup(t, DtaTabellen.class));
        }
        return result;
    }
}
