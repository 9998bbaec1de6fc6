/*
 * Edits the client and server certificate files and their passphrases for the connection being
 * edited, in a ContextVerbindungCert pushed over the connection dialog. onInitContext reads the
 * file names and decrypts the passphrases from the parent's record, then keeps copies as the
 * original state. The user picks files through file dialogs; "UEBE", or "UP" with a confirmed
 * save, runs doSave, which checks the password confirmations and encrypts non-empty passphrases in
 * place. The parent controller copies the four values back into its record when it sees the "UEBE"
 * return code.
 */
package de.ixnovo.Kai.client.verbindungen;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Stack;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.springframework.stereotype.Component;

@Component
public class CtrlVerbindungCert extends SubCtrl {

    public CtrlVerbindungCert() {
        super(ContextVerbindungCert.class);
    }

    // -----------------------------------------------------------------
    //
    // Initialisierung des neuen Contexts
    //
    // -----------------------------------------------------------------

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {

        if(newContext instanceof ContextVerbindungCert) {
            ContextVerbindungCert context = (ContextVerbindungCert)newContext;

            // -----------------------------------------------------------------
            // Daten aus der Verbindung ziehen
            // -----------------------------------------------------------------
            if(oldContext instanceof ContextVerbindung) {
                ContextVerbindung contextVerbindung = (ContextVerbindung) oldContext;
                // The certificate dialog runs in the same mode as the connection dialog it was
                // opened from.
                context.setMode(contextVerbindung.getMode());

                context.clientCertificate = contextVerbindung.dtaConnection.data.clientCertificate.toString().trim();
                try {
                    // A passphrase that cannot be decrypted is reported in the status line and
                    // becomes empty instead of stopping the dialog; the server passphrase below is
                    // handled the same way.
                    context.clientPassword = B2Utils.decryptAES(contextVerbindung.dtaConnection.data.clientCertificatePassPhrase.toString().trim());
                }
                catch(Exception e) {
                    context.getWindow().setStatusText("Entschlüsselung des Client-Passworts fehlgeschlagen.");
                    context.clientPassword = "";
                }
                // The confirmation starts equal to the passphrase so doSave's check passes when
                // neither field is edited.
                context.clientPassword2 = context.clientPassword;
                context.serverCertificate = contextVerbindung.dtaConnection.data.serverCertificate.toString().trim();
                try {
                    context.serverPassword = B2Utils.decryptAES(contextVerbindung.dtaConnection.data.serverCertificatePassPhrase.toString().trim());
                }
                catch(Exception e) {
                    context.getWindow().setStatusText("Entschlüsselung des Server-Passworts fehlgeschlagen.");
                    context.serverPassword = "";
                }
                context.serverPassword2 = context.serverPassword;

                // und noch ein Backup
                context.origClientCertificate = context.clientCertificate;
                // These originals are used only to detect changes when the dialog is left with
                // "UP".
                context.origClientPassword = context.clientPassword;
                context.origServerCertificate = context.serverCertificate;
                context.origServerPassword = context.serverPassword;
            }
        }
    }

    // -----------------------------------------------------------------
    //
    // Wenn der aktuelle Kontext entfernt werden soll
    //
    // -----------------------------------------------------------------

    @Override
    public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {

        if(contextStack.peek() instanceof ContextVerbindungCert) {
            ContextVerbindungCert context = (ContextVerbindungCert)contextStack.peek();
            // The parent reads this code in its onUpdateContext, and only "UEBE" makes it take
            // over the values.
            context.returnCode = opecod;

            if(opecod.equals("UP")) {
                // nachfragen wenn die Daten geändert wurden
                if(!context.clientCertificate.equals(context.origClientCertificate) || !context.clientPassword.equals(context.origClientPassword) ||
                        !context.serverCertificate.equals(context.origServerCertificate) || !context.serverPassword.equals(context.origServerPassword)) {
                    int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Sollen die Änderungen gespeichert werden?", "Zertifikate speichern?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    // -1 is JOptionPane.CLOSED_OPTION; closing the question box keeps the dialog
                    // open like Cancel, while No leaves without passing values back.
                    if(rc == JOptionPane.CANCEL_OPTION || rc == -1)
                        return false;
                    if(rc == JOptionPane.YES_OPTION) {
                        doSave(context);
                        // Setting "UEBE" makes the parent treat this exit like the take-over
                        // button.
                        context.returnCode = "UEBE";
                    }
                }
            }
        }
        return true;
    }



    // -----------------------------------------------------------------
    //
    // Hier werden die Benutzereingaben bearbeitet
    //
    // -----------------------------------------------------------------

    @Override
    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {

        if(contextStack.peek() instanceof ContextVerbindungCert) {
            ContextVerbindungCert context = (ContextVerbindungCert)contextStack.peek();

            // ----------------------------------------------------------------
            //  Zertifikat auswählen
            // ----------------------------------------------------------------
            if(opecod.equals("CLTC")) {
                String fileName = FileDialog.execute(context.getWindow().getDesktopPane(), "Client-Zertifikat auswählen", "Auswählen", null, "*", JFileChooser.FILES_ONLY);
                // A null result leaves the previous file name in place.
                if(fileName != null) {
                    context.clientCertificate = fileName;
                }
            }
            else if(opecod.equals("SRVC")) {
                String fileName = FileDialog.execute(context.getWindow().getDesktopPane(), "Server-Zertifikat auswählen", "Auswählen", null, "*", JFileChooser.FILES_ONLY);
                if(fileName != null) {
                    context.serverCertificate = fileName;
                }
            }
            else if(opecod.equals("UEBE")) {
                // popContext runs only if doSave did not throw, so mismatching confirmations keep
                // the dialog open with the error.
                doSave(context);
                context.getWindow().popContext();
            }
            else return false;
            return true;
        }
        return false;
    }


    /**
     * Checks each passphrase against its confirmation, untrimmed, before changing anything; then
     * trims each passphrase and replaces a non-empty one with its AES-encrypted form, leaving an
     * empty one as "". Afterwards the fields hold the stored form, which the parent copies
     * unchanged into its record.
     */
    private void doSave(ContextVerbindungCert context) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        // ----------------------------------------------------------------
        // Passwörter überprüfen
        // ----------------------------------------------------------------
        if(!context.clientPassword.equals(context.clientPassword2))
            throw new  RuntimeException("Passwörter für Client-Zertifikat sind unterschliedlich.");
        if(!context.serverPassword.equals(context.serverPassword2))
            throw new  RuntimeException("Passwörter für Server-Zertifikat sind unterschliedlich.");

        context.clientPassword = context.clientPassword.trim();
        if(!context.clientPassword.isEmpty())
            context.clientPassword = B2Utils.encryptAES(context.clientPassword);
        context.serverPassword = context.serverPassword.trim();
        if(!context.serverPassword.isEmpty())
            context.serverPassword = B2Utils.encryptAES(context.serverPassword);
    }
}
