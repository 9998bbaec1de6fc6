package de.ixnovo.Kai.filterCtrl.writer;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Translator.XLSWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Exports assets to a spreadsheet. Each export string becomes one row, split on ";".
 */
public class AnlBuXLSWriter extends XLSWriter {

    @Override
    public void write(Object record) throws Exception {
        DialogController.getInstance();
        Object[] r = (Object[]) record;
        Vector<DtaInv> vInv = (Vector<DtaInv>) r[0];
        TreeMap<String, AnlTabField> mAtf = (TreeMap<String, AnlTabField>) r[1];
        ArrayList<String[]> messages = (ArrayList<String[]>) r[2];
        String batchNum = (String) r[3];
        if (mAtf != null) {
            if (!CtrlAnl.isKeyComplete(mAtf)) {
                // versuchen, Schlüsselfelder automatisch zu füllen
                CtrlAnl.generateKey(mAtf);
            }
            // alle Felder sind soweit komplett - wir rufen den AnlBuHelper auf, der daraus
            // die Strings für die Datei zusammenbaut
            // wir bekommen da mehrere Strings zurückgelierfert, die wollen wir schreiben
            String[] row = AnlBuProxy.getInstance().getExportString(-1, mAtf);
            // und die in Felder auseinander dividieren...
            for (int i = 0; i < row.length; i++) {
                // The limit -1 keeps trailing empty fields, so rows keep a stable column count.
                // For example, "a;;" becomes three fields.
                String[] fields = row[i].split(";", -1);
                Map<String, Object> mRecord = new LinkedHashMap<>();
                for (int j = 0; j < fields.length; j++) {
                    // Columns are keyed "field_0", "field_1" and so on, and LinkedHashMap keeps
                    // that order.
                    mRecord.put("field_" + j, fields[j]);
                }
                super.write(mRecord);
            }
            messages.add(new String[]{"WRT", Methods.getAnlPrintKey(mAtf, null),
                    "Datensatz exportiert."});
            // jetzt sind wir mit dem Anlagegut fertig, das Inventargut darf jetzt als
            // "abgearbeitet" markiert werden. Dann kommen wir nicht in Endlosschleifen
            KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum, "K", false, true);
            messages.add(new String[]{"ZUO", Methods.getAnlPrintKey(mAtf, null),
                    vInv.size() + " Inventargüter zugeordnet."});
        }
        r[2] = messages;
    }

    @Override
    public String getName() {
        return "Datei-Export";
    }

}
