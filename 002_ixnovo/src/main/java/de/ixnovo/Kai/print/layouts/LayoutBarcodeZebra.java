package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Parameter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

/**
 * Etiketten für einen Zebra-Etikettendrucker: je Nummer ein Etikett in der Druckersprache ZPL mit
 * dem Barcode (Code 39) und der Nummer im Klartext. Der Text geht an den Drucker oder in die Datei,
 * den bzw. die der Parameter EtikettenDrucker nennt.
 */
public class LayoutBarcodeZebra {

    private final List<String> nummern;
    private final boolean mitKopien;
    private final boolean gleicheBarcodeNummern;

    /**
     * @param nummern               die Inventarnummern
     * @param mitKopien             zu jedem Etikett ein zweites als Duplikat
     * @param gleicheBarcodeNummern alle Etiketten mit der ersten Nummer
     */
    public LayoutBarcodeZebra(List<String> nummern, boolean mitKopien, boolean gleicheBarcodeNummern) {
        this.nummern = nummern;
        this.mitKopien = mitKopien;
        this.gleicheBarcodeNummern = gleicheBarcodeNummern;
    }

    /**
     * Der Etikettentext in ZPL.
     */
    public String getEtiketten() {
        StringBuilder sb = new StringBuilder();
        for (String n : nummern) {
            // With gleicheBarcodeNummern the first number is repeated once per list entry, so the
            // label count still equals the list size.
            String nummer = (gleicheBarcodeNummern ? nummern.get(0) : n).trim();
            sb.append(etikett(nummer, false));
            // Each duplicate directly follows its original.
            if (mitKopien)
                sb.append(etikett(nummer, true));
        }
        return sb.toString();
    }

    private String etikett(String nummer, boolean duplikat) {
        StringBuilder sb = new StringBuilder();
        // ^XA opens a label and ^XZ closes it, so each call yields one complete, independent
        // label.
        sb.append("^XA\n");
        // ^CI28 selects UTF-8 in ZPL, matching the encoding of the bytes built in print.
        sb.append("^CI28\n");
        sb.append("^FO40,30^BY2^B3N,N,100,Y,N^FD").append(nummer).append("^FS\n");
        if (duplikat)
            sb.append("^FO40,170^A0N,28,28^FDDuplikat^FS\n");
        sb.append("^XZ\n");
        return sb.toString();
    }

    /**
     * Gibt die Etiketten aus: an den Drucker dieses Namens oder, wenn es keinen gibt, in die Datei
     * dieses Namens.
     *
     * @param ziel Drucker oder Datei; null = der Parameter EtikettenDrucker
     */
    public void print(String ziel) throws Exception {
        // An explicit ziel wins. Only null falls back to the parameter, and a blank ziel is
        // rejected below.
        if (ziel == null)
            ziel = B2Parameter.getInstance().get("EtikettenDrucker");
        if (ziel == null || ziel.isBlank())
            throw new Exception("Es ist kein Etikettendrucker eingestellt (Parameter EtikettenDrucker).");
        byte[] daten = getEtiketten().getBytes(StandardCharsets.UTF_8);

        // Printer names match ignoring case. The first match gets the raw bytes as AUTOSENSE, so
        // the printer interprets the ZPL itself.
        for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (ps.getName().equalsIgnoreCase(ziel)) {
                DocPrintJob job = ps.createPrintJob();
                job.print(new SimpleDoc(daten, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
                return;
            }
        }
        // If no printer has that name, ziel is used as a file path and the file is overwritten.
        try (OutputStream out = new FileOutputStream(ziel)) {
            out.write(daten);
        }
    }
}
