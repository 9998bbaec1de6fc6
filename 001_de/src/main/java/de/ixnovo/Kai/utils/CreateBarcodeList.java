/*
 * Writes inventory barcodes to a text file, one trimmed value per line. The values are either
 * counted up from a start number through an IInvNumFormatter or read page by page from the
 * server's INVQRY query. Every public path ends in createFileWithFileChooser for a collection,
 * which settles the file and the append mode and then calls createFile. The instance keeps the
 * chosen file name and an append flag between calls, so a series of writes on one instance lands
 * in one file. main builds a numbered range without a dialog and overwrites its target.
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

public class CreateBarcodeList {
	
    /**
     * Set on the first call that has no file name, after the chooser and the overwrite question;
     * later calls without a name reuse it instead of asking again.
     */
    private String fileName = null;
    /**
     * Becomes true when the user chooses to append and after every write, so only the first write
     * of an instance can overwrite.
     */
    private boolean append = false;    
    
    public CreateBarcodeList() {
		super();
	}

	public void createFileWithFileChooser(IFormatter formatter, String startBarcode, int anzahl, String fileName) throws Exception {
		createFileWithFileChooser(getBarcodes(formatter, startBarcode, anzahl), fileName);
    }

	public void createFileWithFileChooser(DtaInvSKey01 invSKey, String fileName) throws Exception {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
    	B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);    	
    	req.sKey.copyFrom(invSKey);
    	// Primes the count at 1 so the loop runs once; after that it stops when a response page
    	// reports 0 rows.
    	resp.count.setContent(1);
    	boolean first = true;
    	ArrayList<String> barcodes = new ArrayList<>();
    	while(resp.count.getContent()!=0) {
    		int rc = DialogController.getInstance().con.anfragen3("INVQRY", "IQRY", req, resp);
    		if(rc==0) {
    			// The response token goes back into the request, so the next anfragen3 call
    			// continues after the rows just read.
    			req.token.copyFrom(resp.token);
    			barcodes.clear();
    			for(int i=0; i<resp.count.getContent(); i++) {
    				DtaInv inv = (DtaInv)resp.getZeile(i);
    				barcodes.add(inv.pKey.nummer.toString());
    			}
    			// Only an empty first page is an error; an empty later page has count 0 and just
    			// ends the loop.
    			if(first && barcodes.size()==0)
    				throw new Exception("Es wurden keine Barcodes gefunden.");
    			first = false;
    			// With a null name the chooser and overwrite prompt are shown for the first page
    			// only; later pages go to the file chosen there.
    			if(barcodes.size()>0)
    				createFileWithFileChooser(barcodes, fileName);
    		} else {
    			// The connection's own message text is preferred; without one, the return code
    			// goes into the error.
    			String message = DialogController.getInstance().con.getMessage();
    			if(message!=null && message.length()>0)
    				throw new Exception(message);
    			else
    				throw new Exception("Fehler " + rc + " beim INVQRY.");
    		}
    	}
    }

    public void createFileWithFileChooser(Collection<String> barcodes, String fileName) throws Exception {
        // With an explicit name, the chooser, the question and the stored name are all skipped,
        // and the current append flag is used.
        if(fileName==null) {
			JDesktopPane parent = DialogController.getInstance().getDesktopPane();		            
			if(this.fileName==null) {
	            // FileDialog returns null when the user cancels, which aborts with an IOException.
	            fileName = FileDialog.execute(parent, "Barcode-Liste", "Erstellen", "txt");
	            if (fileName == null) {
	                throw new IOException("Erstellen der Barcode-Liste abgebrochen.");
	            }
			File file = new File(fileName);
	        if(file.exists()) {
	        	if(!file.isFile())
	        		throw new IOException("Ausgewählte Datei ist nicht gültig.");
	        	// Yes appends, No overwrites, and Cancel or closing the dialog aborts.
	        	int choice = JOptionPane.showConfirmDialog(DialogController.getInstance().getDesktopPane(), 
	        			"Die Datei\n" + file.getAbsolutePath() + "\nist bereits vorhanden.\n\nMöchten Sie die neuen Barcodes an die vorhandene Datei anhängen?", "Anhängen?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	        	if(choice==JOptionPane.YES_OPTION)
	        		append = true;
	        	else if(choice!=JOptionPane.NO_OPTION)
	        		throw new IOException("Erstellen der Barcode-Liste abgebrochen.");
	        	
	        }
			this.fileName = fileName;
			}
			fileName = this.fileName;
        }
        createFile(fileName, barcodes, append);
        // Any later write on this instance appends, for example the second page of an INVQRY
        // result.
        append = true;
    }

	/**
	 * Throws before the file is opened when the collection is empty, so an empty list never
	 * truncates an existing file. The writer and the stream are closed even when writing fails.
	 */
	private static void createFile(String fileName, Collection<String> barcodes, boolean appand) throws Exception {
    	FileOutputStream fos = null;
    	PrintWriter p = null;
    	if(barcodes.size()==0)
    		throw new Exception("Es wurden keine Barcodes gefunden.");
    	try {
    		fos = new FileOutputStream(new File(fileName), appand);
    		p = new PrintWriter(fos, true);
    		for(String barcode : barcodes) {
    			p.write(barcode.trim() + "\n");
    		}
    	} finally {
    		if(p!=null)
    			p.close();
    		if(fos!=null)
    			fos.close();
    	}
    }
    

	public String getFileName() {
		return fileName;
	}

	/**
	 * The first barcode is startBarcode passed in and out of DtaInvPKey.nummer, so it takes the
	 * key's external form. Each further barcode is incrementNumber applied to the one before it;
	 * with anzahl 3 the list is start, inc(start), inc(inc(start)).
	 */
	private static List<String> getBarcodes(IFormatter formatter, String startBarcode, int anzahl) throws Exception {
        List<String> result = new ArrayList<String>();
        String actBarcode = null;
        if(anzahl<0)
    		throw new Exception("Anzahl der Barcodes ist kleiner als 0.");
        // Zero gives an empty list and one needs no formatter; more than one needs an
        // IInvNumFormatter whose canIncrement is true.
        if(anzahl>1) {
        	if(!(formatter instanceof IInvNumFormatter))
        		throw new Exception("Nummern können nicht fortlaufend erzeugt werden.");
        	if(!((IInvNumFormatter)formatter).canIncrement())
        		throw new Exception("Nummern können nicht fortlaufend erzeugt werden.");
        }
        for(int i=0; i<anzahl; i++) {
        	if(actBarcode==null) {
        		DtaInvPKey dtaInvPKey = new DtaInvPKey();
        		dtaInvPKey.nummer.fromExternalString(startBarcode);
        		actBarcode = dtaInvPKey.nummer.toExternalString();
        	} else {
        		actBarcode = ((IInvNumFormatter)formatter).incrementNumber(actBarcode);
        	}
            result.add(actBarcode);
    	}
        return result;
    }

	/**
	 * Expects a file name, a first number and a last number; start 100 and stop 104 give anzahl 5.
	 * Errors, including a stop below start, are only logged to B2Protocol.
	 */
	public static void main(String[] args) {
		String fileName = args[0];
		int start = Integer.valueOf(args[1]);
		int stop = Integer.valueOf(args[2]);

		try {
	        // Appends "0" to the start number and passes it to calcCheckSum to build the first
	        // barcode, in the stored form of the formatter like the numbers counted up from it.
	        IFormatter formatter = InvNumFormatterFactory.getFormatter("Standard-Inventarnummer");
	        String startBarcode = formatter.formatInput(Methods.calcCheckSum(start + "0"));
	        int anzahl = stop-start + 1;
	        List<String> barcodes = getBarcodes(formatter, startBarcode, anzahl);
	        createFile(fileName, barcodes, false);
		} catch(Exception e) {
			B2Protocol.getInstance().printError(e);
		}
	}
	
	

}
