/*
 * Sends assignment records straight to the application through `AnlBuProxy` instead of writing a
 * file. Each `write` receives an `Object[]` holding the inventory items, the field map, a message
 * list and a batch number. If the key is complete and an `ANLGET` request finds the Anlagegut, the
 * items are only assigned, with status "X". Otherwise, if new creation is allowed, the fields are
 * validated, a key is generated, an `ANLPUT` request is sent in Export or Dialog mode, the
 * returned fields are mapped back into `mAtf`, and the items get status "K" or "X". Failures raise
 * `ImportException`.
 */
package de.ixnovo.Kai.filterCtrl.writer;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.filterCtrl.ImportException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Translator.WriterAdapter;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings({"unchecked"})
public class AnlBuWriter extends WriterAdapter {


    // No resource is held, so every `open` variant returns true without doing anything.
    @Override
    public boolean open(Component parent, Object dest) throws Exception {
        return true;
    }

    @Override
    public boolean open(Component parent, Object o, boolean uebeschreiben) throws Exception {
        return true;
    }

    @Override
    public boolean open(Component parent, Object destination, Map<String, Map<Integer, String>> recordDescriptorList, boolean overwrite) throws Exception {
        return true;
    }

    @Override
    public void write(Object record) throws Exception {
        DialogController dc = DialogController.getInstance();
        // Record layout: `r[0]` holds the inventory items, `r[1]` the field map, `r[2]` the
        // message list (appended to and stored back) and `r[3]` the batch number.
        Object[] r = (Object[]) record;
        Vector<DtaInv> vInv = (Vector<DtaInv>) r[0];
        Map<String, AnlTabField> mAtf = (Map<String, AnlTabField>) r[1];
        ArrayList<String[]> messages = (ArrayList<String[]>) r[2];
        String batchNum = (String) r[3];
        // When the field map is null, nothing is sent and only `r[2]` is reassigned.
        if (mAtf != null) {
            // hat das zugehörige Dialogtableau bereits alle Schlüsselfelder
            // wenn ja, prüfen, ob es schon vorhanden ist
            DtaAnlTab dialogTab = CtrlAnl.getDtaAnlTab(dc.cacheManager, dc.user.getBuckrParams(), dc.user.getManHH(), "Dialog");
            // Without a Dialog tableau, or with an incomplete key at level 0, the lookup is
            // skipped and the creation branch below is tried.
            if (dialogTab != null && CtrlAnl.isKeyComplete(mAtf, 0)) {
                B3MessageGetRequest req = AnlBuProxy.getInstance().createGetReq(mAtf);
                // A return code of 0 means the GET found data, so the Anlagegut already exists;
                // any other code falls through to creation.
                if (AnlBuProxy.getInstance().anfragen3("ANLGET", "IANZ", req, null) == 0) {
                    // wir haben Daten bekommen - also existiert es schon und wir ordnen nur zu
                    StringBuffer sb = new StringBuffer();
                    try {
                        // Items are assigned to the existing Anlagegut with status "X"; this call
                        // passes true/true as its two final flags, whereas the assignment after a
                        // PUT passes false/false.
                        KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum, "X", true, true);
                        int count = vInv.size();
                        sb.append(count);
                        // Chooses singular or plural, e.g. "1 Inventargut zugeordnet." versus "3
                        // Inventargüter zugeordnet."
                        if (count == 1)
                            sb.append(" Inventargut zugeordnet.");
                        else
                            sb.append(" Inventargüter zugeordnet.");
                    } catch (Exception e) {
                        sb.append("Zuordnung fehlgeschlagen: ").append(e.getMessage());
                        // The error is reported under the first item's `pKey.nummer`, so `vInv`
                        // must not be empty here.
                        throw new ImportException(
                                vInv.get(0).pKey.nummer.toString(),
                                sb.toString());
                    }
                    messages.add(new String[]{"ZUO", Methods.getAnlPrintKey(mAtf, null),
                            sb.toString()});
                    r[2] = messages;
                    // Returns early so that an existing Anlagegut is never created a second time.
                    return;
                }
            }
            // Anlegen nur, wenn unbedingt nötig!!


            if (AnlBuProxy.getInstance().canDialogNeuanlage() ||
                    AnlBuProxy.getInstance().doesNeuanlageWithExportTableau()) {
                // Feldinhalte prüfen
                String msg = KaiClient.getInstance().getCtrlAnl().validateAnlbuFields(mAtf);
                // A non-null validation message aborts the import before any key is generated or
                // any PUT is sent.
                if (msg != null) {
                    throw new ImportException(Methods.getAnlPrintKey(mAtf, null),
                            vInv.get(0).pKey.nummer.toString() + ": " + msg);
                }
                // Schlüssel zusammenbauen
                CtrlAnl.generateKey(mAtf);
                // wir entscheiden, was gerade dran ist
                String mode;
                // When both flags are set, Export mode wins over Dialog mode.
                if (AnlBuProxy.getInstance().doesNeuanlageWithExportTableau()) {
                    mode = "Export";
                } else {
                    mode = "Dialog";
                }
                // jetzt machen wir einen PUT mit eben diesem Key
                B3MessagePutRequest req = AnlBuProxy.getInstance().createPutReq(mAtf, mode);
                B3MessagePutResponse resp = AnlBuProxy.getInstance().createPutResp(mode);
                // A return code of 0 means the PUT succeeded; otherwise the proxy's current
                // message becomes the `ImportException` text.
                int rc = AnlBuProxy.getInstance().anfragen3("ANLPUT", "IWRT", req, resp);
                if (rc == 0) {
                    StringBuffer sb = new StringBuffer();
                    // in resp stehen die von der Anwendung zurückgegebenen Datenfelder,
                    // diese bilden wir auf die Felder in mAtf ab
                    XML.mapAnlDta2Atf(resp.data, mAtf);
                    // The "WRT" message is added to the shared list before the assignment, so it
                    // stays there even if the assignment then throws.
                    messages.add(new String[]{"WRT", Methods.getAnlPrintKey(mAtf, null),
                            "Anlagegut angelegt."});
                    // Export mode assigns status "K" and Dialog mode assigns "X".
                    try {
                        // jetzt sind wir mit dem Anlagegut fertig, das Inventargut darf jetzt als
                        // "abgearbeitet" markiert werden. Dann kommen wir nicht in Endlosschleifen
                        KaiClient.getInstance().getCtrlAnl().setZuordnungStatus(vInv, mAtf, batchNum,
                                mode.equals("Export") ? "K" : "X", false, false);
                        int count = vInv.size();
                        sb.append(count);
                        if (count == 1)
                            sb.append(" Inventargut zugeordnet.");
                        else
                            sb.append(" Inventargüter zugeordnet.");
                    } catch (Exception e) {
                        sb.append("Zuordnung fehlgeschlagen: ").append(e.getMessage());
                        throw new ImportException(
                                vInv.get(0).pKey.nummer.toString(),
                                sb.toString());
                    }
                    messages.add(new String[]{"ZUO", Methods.getAnlPrintKey(mAtf, null),
                            sb.toString()});
                } else {
                    throw new ImportException(vInv.get(0).pKey.nummer.toString(),
                            AnlBuProxy.getInstance().getMessage());
                }
            }
        }
        // When neither creation option is enabled and no existing Anlagegut was found, nothing is
        // written and the message list is unchanged.
        r[2] = messages;
    }

    @Override
    public String getName() {
        return "Direkte Verbindung";
    }

}
