/*
 * Writes inventory numbers to a text file, one per line: counted up from a start number through a
 * formatter, fetched page by page by the INVQRY server query, or passed in as a collection. The
 * instance keeps the chosen file name and an append flag between calls, so after the first write
 * further pages go to the same file in append mode. Swing dialogs ask for a file only when no name
 * is given; main writes a consecutive range without dialogs.
 */
package de.ixnovo.Kai.utils;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.IFormatter;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JOptionPane;

public class CreateBarcodeList
{
    /**
     * Set on each collection write; the query method feeds it into the next page's call so only
     * the first page can open a dialog.
     */
    private String      fileName = null;
    /**
     * Starts false and becomes true after the first write or when the user chooses to append;
     * nothing sets it back to false.
     */
    private boolean     append = false;

    /**
     * Einen oder mehrere Barcodes ermitteln, berechnen und in eine Datei schreiben
     * @param formatter	Inventarnummer-Formatierer
     * @param startBarcode fortlaufende oder einzelne Barcode-/Inventarnummer
     * @param anzahl Anzahl fortlaufender Barcodes
     * @param fileName Ausgabedatei
     * @throws Exception
     */
    public void createFileWithFileChooser(IFormatter formatter, String startBarcode, int anzahl, String fileName) throws Exception {
        // Numbers are built before any dialog, so a negative count or a formatter that cannot
        // increment fails without asking for a file.
        createFileWithFileChooser(getBarcodes(formatter, startBarcode, anzahl), fileName);
    }

    /**
     * Anhand des Suchschlüssels werden die Inventardaten ermittelt und die Inventarnummern in eine Datei geschrieben.
     * @param invSKey Suchschlüssel
     * @throws Exception
     */
    public void createFileWithFileChooser(DtaInvSKey01 invSKey, String fileName) throws Exception {
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
        req.sKey.copyFrom(invSKey);
        // Count is primed with 1 so the loop runs at least once; it stops when a response returns
        // zero rows.
        resp.count.setContent(1);
        boolean first = true;

        ArrayList<String> barcodes = new ArrayList<String>();
        while(resp.count.getContent() != 0)
        {
            // Each call fetches one page; copying the returned token into the request makes the
            // next call continue after this page.
            int rc = DialogController.getInstance().con.anfragen3("INVQRY", "IQRY", req, resp);
            if(rc == 0) {
                req.token.copyFrom(resp.token);
                barcodes.clear();
                for(int i = 0; i < resp.count.getContent(); i++)
                {
                    DtaInv inv = (DtaInv) resp.getZeile(i);
                    barcodes.add(inv.pKey.nummer
                            .toString());
                }

                // Only an empty first page is an error; an empty later page just ends the loop
                // because count is then zero.
                if(first && barcodes.size() == 0)
                    throw new Exception("Es wurden keine Barcodes gefunden.");
                first = false;

                if (barcodes.size() > 0) {
                    createFileWithFileChooser(barcodes, fileName);
                    // After the first page this holds the file actually used, so later pages skip
                    // the dialog and append because the flag is already true.
                    fileName = this.fileName;
                }
                
            } else {
                // The connection's message is preferred; otherwise the error names the return
                // code.
                String message = DialogController.getInstance().con.getMessage();
                if(message != null && message.length() > 0) throw new Exception(message);
                throw new Exception("Fehler " + rc + " beim INVQRY.");
            }
        }
    }

    /**
     * Die Liste der Barcode-Strings in die gewünschte Datei schreiben. Wenn fileName null ist, wird der gewünschte
     * Dateiname per Dateidialog erfragt.
     * @param barcodes Liste der zu schreibenden Barcode-Strings.
     * @param fileName Optionaler Dateiname oder null.
     * @throws Exception
     */
    public void createFileWithFileChooser(Collection<String> barcodes, String fileName) throws Exception {
        // Existence checks and the append question happen only for a name chosen in the dialog; a
        // given name is written with the current flag, so a fresh instance overwrites it.
        if ( fileName == null )
        {
            JDesktopPane parent = DialogController.getInstance().getDesktopPane();
            if (fileName == null)
            {
                fileName = FileDialog.execute(parent, "Barcode-Liste", "Erstellen", "txt");
                if(fileName == null)
                    throw new IOException("Erstellen der Barcode-Liste abgebrochen.");
            }

            File file = new File(fileName);
            if(file.exists()) {
                if(file.isFile()) {
                    int choice = JOptionPane.showConfirmDialog(
                            DialogController.getInstance().getDesktopPane(),
                            "Die Datei\n" +
                                    file.getAbsolutePath() +
                                    "\nist bereits vorhanden.\n\nMöchten Sie die neuen Barcodes an die vorhandene Datei anhängen?",
                            "Anhängen?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    // Yes (0) appends; No (1) leaves the flag as it is, which on a fresh instance
                    // means overwrite; Cancel or closing the dialog aborts.
                    if(choice == 0) {
                        append = true;
                    } else if(choice != 1)
                        throw new IOException("Erstellen der Barcode-Liste abgebrochen.");
                } else
                    throw new IOException("Ausgewählte Datei ist nicht gültig.");
            }
        }

        this.fileName = fileName;
        createFile(fileName, barcodes, append);
        // Any later call on this instance appends.
        append = true;
    }

	/**
	 * Datei für Barcodes erstellen und die ermittelten Barcodes in die Datei schreiben
	 * @param fileName Ausgabedatei
	 * @throws Exception
	 */
	private static void createFile(String fileName, Collection<String> barcodes, boolean appand) throws Exception {
		FileOutputStream fos = null;
		PrintWriter p = null;
	
		// An empty collection throws before the file is opened, so an existing file is not
		// truncated.
		if(barcodes.size() == 0)
			throw new Exception("Es wurden keine Barcodes gefunden.");
	
		try {
			// The second argument selects append instead of truncate; lines end with "\n" whatever
			// the platform.
			fos = new FileOutputStream(new File(fileName), appand);
			p = new PrintWriter(fos, true);
	
			for (String barcode : barcodes)
				p.write(barcode.trim()+"\n");
		} finally {
			if(p != null) p.close();
			if(fos != null) fos.close();
		}
	}

    public String getFileName() {
        return fileName;
    }

    /**
	 * Liste der Barcodes ermitteln
	 * @param formatter Inventarnummernformatierer
	 * @param startBarcode erster Barcode
	 * @param anzahl Anzahl fortlaufender Barcodes
	 * @return Liste der Barcodes
	 * @throws Exception
	 */
	private static List<String> getBarcodes(IFormatter formatter, String startBarcode, int anzahl) throws Exception {
		List<String> result = new ArrayList<String>();
		DtaInvPKey dtaInvPKey;
		String actBarcode = null;

		// A count of zero yields an empty list, which createFile later rejects.
		if(anzahl<0)
			throw new Exception("Anzahl der Barcodes ist kleiner als 0.");
		// Only a count above one needs an incrementing formatter; a single number never touches
		// the formatter.
		if(anzahl > 1) {
            if (! (formatter instanceof IInvNumFormatter))
    			throw new Exception("Nummern können nicht fortlaufend erzeugt werden.");
			if( !((IInvNumFormatter) formatter).canIncrement() )
				throw new Exception("Nummern können nicht fortlaufend erzeugt werden.");
		}

		for(int i=0; i<anzahl; i++) {
			// The start number is normalised by parsing it into the key field and printing it
			// back; each later number is the formatter's increment of the previous one.
			if(actBarcode == null) {
				dtaInvPKey = new DtaInvPKey();
				dtaInvPKey.nummer.fromExternalString(startBarcode);
				actBarcode = dtaInvPKey.nummer.toExternalString();
			} else
				actBarcode = ((IInvNumFormatter) formatter).incrementNumber(actBarcode);

			result.add(actBarcode);
		}

		return result;
	}

	/**
	 * Start über die Kommandozeile
	 * @param args [Ausgabedatei] [Startnummer] [Endnummer]
	 */
	public static void main(String[] args) {
		String fileName = args[0];
		// Parsing happens outside the try, so non-numeric arguments escape main as
		// NumberFormatException.
		int start = Integer.valueOf(args[1]);
		int stop = Integer.valueOf(args[2]);

		try {
			// Start 100 and stop 102 pass "1000" to calcCheckSum and give a count of 3; a stop
			// below the start gives a negative count, whose exception is only logged.
			String startBarcode = Methods.calcCheckSum("" + start + "0");
			int anzahl = stop - start + 1;

			List<String> barcodes = getBarcodes(InvNumFormatterFactory.getFormatter("Standard-Inventarnummer"), startBarcode, anzahl);
			// Writes without dialogs and overwrites any existing file.
			createFile(fileName, barcodes, false);
		} catch(Exception e) {
			B2Protocol.getInstance().error(e);
		}
	}

}
