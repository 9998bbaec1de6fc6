package de.ixnovo.Kai.utils.GDPdU;

import de.ixnovo.Basics.B2Protocol;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/** GDPdU-Import
 */
public class GDPdUImport {

    static {
        B2Protocol.protocol(0, "GDPdUImport");
    }

    public static void main(String[] args) throws Exception {
        // The loop repeats the whole run after an error for as long as the user confirms with OK.
        // Cancel, or closing the dialog, ends it.
        while (true) {
            try {
                // Zu importierendes Verzeichnis
                String sourceDirName = "/home/example/Schreibtisch/GDPdU-Export/MD01";
                // This check never succeeds while the directory is a constant.
                if (sourceDirName == null) {
                    return;
                }

                // "huh" matches none of the known application ids, so this constructor throws a
                // RuntimeException, and the dialog below offers to retry.
                TableDescriptorFactory tdf = new TableDescriptorFactory(sourceDirName, "huh");

                // Tableau für die Inventardaten des Mandanten
                Document document = GDPdUHelper.createKaiTableau(
                        tdf.getTableDescriptor("inventar_MD01.csv"),
                        tdf.getTableDescriptor("inv_werte_MD01.csv"));

                // Speichern
                Format fmt = Format.getPrettyFormat();

                fmt.setEncoding(StandardCharsets.UTF_8.name());
                new XMLOutputter(fmt).output(document, new FileOutputStream("/home/example/Schreibtisch/dialog.xml"));

                // SQL-Skript
                GDPdUHelper.createKaiSql(tdf, "/home/example/Schreibtisch/create.sql");

                // Leaves the loop after a successful run.
                return;
            } catch (Exception e) {
                B2Protocol.getInstance().error(e);
                if (JOptionPane.showConfirmDialog(null, e.getMessage(), "GDPdUImport", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                    break;
                }
            }
        }
    }
}
