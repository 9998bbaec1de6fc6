package de.ixnovo.Kai.filterCtrl.writer;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.filterCtrl.ImportException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Translator.FileWriter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Writes assets as text lines for the AnlBu application. Each written record also marks its
 * inventory items as assigned.
 */
public class AnlBuFileWriter extends FileWriter {

    private int lineNr;

    @Override
    public boolean open(Component parent, Object destination, Map<String, Map<Integer, String>> recordDescriptorList, boolean overwrite) throws Exception {
        // Line numbers start at 1 on every open, and getExportString receives the current number.
        lineNr = 1;
        String fileExt = "txt";
        // The "entr" and "wip5" application IDs use a .csv extension; all other applications use
        // .txt.
        if (AnlBuProxy.getInstance().getApplID().equals("entr")
                || AnlBuProxy.getInstance().getApplID().equals("wip5"))
            fileExt = "csv";
        if (super.open(parent, destination, "Datei-Export", "Export", fileExt, overwrite)) {
            // wurde der Optionsparameter Exportheader angegeben, geben wir ihn aus
            String exportHeader = AnlBuProxy.getInstance().getExportHeaderString();
            if (exportHeader != null)
                tempOut.println(exportHeader);
            return true;
        } else
            return false;
    }

    @Override
    public boolean open(Component parent, Object dest) throws Exception {
        return open(parent, dest, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(Object record) throws Exception {
        DialogController.getInstance();
        // The record layout is: [0] inventory items, [1] asset fields, [2] message list, [3] batch
        // number. A null asset map writes nothing.
        Object[] r = (Object[]) record;
        Vector<DtaInv> vInv = (Vector<DtaInv>) r[0];
        TreeMap<String, AnlTabField> mAtf = (TreeMap<String, AnlTabField>) r[1];
        ArrayList<String[]> messages = (ArrayList<String[]>) r[2];
        String batchNum = (String) r[3];
        if (mAtf != null) { // Wird hier nicht vollständig ausgefüllt, sondern kommt geschlüsselt in den Export
            if (!CtrlAnl.isKeyComplete(mAtf)) {
                // versuchen, Schlüsselfelder automatisch zu füllen
                CtrlAnl.generateKey(mAtf);
            }
            // alle Felder sind soweit komplett - wir rufen den AnlBuHelper auf, der daraus
            // die Strings für die Datei zusammenbaut
            String[] s = AnlBuProxy.getInstance().getExportString(lineNr, mAtf);
            // jetzt sind wir mit dem Anlagegut fertig, das Inventargut darf jetzt als
            // "abgearbeitet" markiert werden. Dann kommen wir nicht in Endlosschleifen
            try {
                // The status is set before the file is written. If the write then fails, the
                // status is already "K".
                KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum, "K", false, true);
                messages.add(new String[]{"ZUO", Methods.getAnlPrintKey(mAtf, null),
                        vInv.size() + " Inventargüter zugeordnet."});
                // jetzt können wir in die Datei schreiben
                for (int i = 0; i < s.length; i++) {
                    // Embedded newlines become "/", so each export string takes exactly one CRLF
                    // line.
                    tempOut.print(s[i].replaceAll("\n", "/") + "\r\n");
                }
                // Example: lineNr 1 with 3 strings gives 4 for the next asset.
                lineNr += s.length; // Zeilennummer erhöhen
                messages.add(new String[]{"WRT", Methods.getAnlPrintKey(mAtf, null), "Datensatz exportiert."});
            } catch (Exception e) {
                // da muss etwas schief gegangen sein - bei Koppelnummern die Zuordnung auf den Status ? setzen
                try {
                    // On failure, only Koppelnummer items are set back to "?". Whether or not that
                    // reset works, the original message is the one reported.
                    if (vInv.get(0).data.iskoppelnummer.isTrue())
                        KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum, "?", false, false);
                } catch (Exception e2) {
                    throw new ImportException("***", Methods.getAnlPrintKey(mAtf, null), e.getMessage());
                }
                throw new ImportException("***", Methods.getAnlPrintKey(mAtf, null), e.getMessage());
            }
        }
        r[2] = messages;
    }

    @Override
    public String getName() {
        return "Datei-Export";
    }

}
