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

    /**
     * Arguments: GDPdU export directory, applId (dava, dav2 or navi), target directory for
     * dialog.xml and create.sql, and the URLs of the tables for the tableau (e.g. the inventory
     * master and the value table).
     */
    public static void main(String[] args) throws Exception {
        // The loop repeats the whole run after an error for as long as the user confirms with OK.
        // Cancel, or closing the dialog, ends it.
        while (true) {
            try {
                // Zu importierendes Verzeichnis
                String sourceDirName = args.length > 0 ? args[0] : null;
                if (sourceDirName == null) {
                    return;
                }

                // An applId other than dava, dav2 or navi makes this constructor throw, and the
                // dialog below offers to retry.
                TableDescriptorFactory tdf = new TableDescriptorFactory(sourceDirName, args[1]);

                // Tableau für die Inventardaten des Mandanten
                Document document = GDPdUHelper.createKaiTableau(
                        tdf.getTableDescriptor(args[3]),
                        tdf.getTableDescriptor(args[4]));

                // Speichern
                Format fmt = Format.getPrettyFormat();

                fmt.setEncoding(StandardCharsets.UTF_8.name());
                new XMLOutputter(fmt).output(document, new FileOutputStream(args[2] + "/dialog.xml"));

                // SQL-Skript
                GDPdUHelper.createKaiSql(tdf, args[2] + "/create.sql");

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
