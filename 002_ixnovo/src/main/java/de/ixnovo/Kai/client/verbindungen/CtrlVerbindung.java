/*
 * Drives the dialog that adds, changes, deletes or shows one connection record, working on a
 * ContextVerbindung pushed from the connection list. onInitContext copies the selected list row
 * into an editable DtaConnection, unpacks its compressed parameter text and decrypts its password,
 * then keeps a clone and copies of these values as the original state. Leaving through the save
 * action codes, or through "UP" with a confirmed save, runs prepareSave, which packs the edited
 * text back into the record, and then doSave, which sends it to the server. The certificate
 * sub-dialog hands its values back through onUpdateContext.
 */
package de.ixnovo.Kai.client.verbindungen;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Stack;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.JOptionPane;

import org.springframework.stereotype.Component;

@Component
public class CtrlVerbindung extends SubCtrl {

    public CtrlVerbindung() {
        super(ContextVerbindung.class);
    }

    // -----------------------------------------------------------------
    //
    // Initialisierung des neuen Contexts
    //
    // -----------------------------------------------------------------

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {

        if(newContext instanceof ContextVerbindung) {
            ContextVerbindung context = (ContextVerbindung)newContext;

            // -----------------------------------------------------------------
            // Neue Verbindung?
            // -----------------------------------------------------------------
            context.dtaConnection = new DtaConnection();
            // Every new record starts with the logged-in user's manHH in its key, so it carries
            // that key part even when no row was selected; copying a selected row below overwrites
            // it.
            context.dtaConnection.pKey.manHH.copyFrom(dc.user.getManHH());

            // -----------------------------------------------------------------
            // Bearbeiten oder anzeigen?
            // -----------------------------------------------------------------
            if(oldContext instanceof ContextVerbindungQry) {
                ContextVerbindungQry contextVerbindungQry = (ContextVerbindungQry)oldContext;

                if (contextVerbindungQry.selectedItem != null) {
                    context.dtaConnection.copyFrom(contextVerbindungQry.selectedItem);
                    // After the selected row is copied, the haushalt part of the key is reset to
                    // the user's own, so a row from another haushalt is saved under the user's
                    // haushalt.
                    context.dtaConnection.pKey.manHH.haushalt.copyFrom(dc.user.getManHH().haushalt);
                }

                // The parameter text is stored compressed and spread over the fixed-length
                // configparams fields; the trimmed pieces are joined in order and decompressed,
                // which reverses what prepareSave writes.
                StringBuilder sb = new StringBuilder();
                for(int i=0;i<context.dtaConnection.data.configparams.length;i++) {
                    sb.append(context.dtaConnection.data.configparams[i].toString().trim());
                }
                context.parameter = B2Utils.decompress(sb.toString());
                try {
                    context.password = B2Utils.decryptAES(context.dtaConnection.data.passwd.toString().trim());
                }
                catch(Exception e) {
                    // A password that cannot be decrypted does not stop the dialog; the failure is
                    // reported in the status line and the password is treated as empty.
                    context.getWindow().setStatusText("Entschlüsselung des Verbindungs-Passworts fehlgeschlagen.");
                    context.password = "";
                }
                // The confirmation field starts equal to the password, so doSave's equality check
                // passes when the user touches neither field.
                context.password2 = context.password;
                // The proxy flag is derived from the record: it is set whenever the proxyServer
                // field has content.
                context.proxy = !context.dtaConnection.data.proxyServer.isContentEmpty();

                // For "ADD" the selected row only serves as a template: the name, which is part of
                // the key, is cleared so a new one must be entered, and focus goes to that field.
                if(opecod.equals("ADD")) {
                    context.setModeInsert();
                    context.dialogTitle = "Verbindung hinzufügen";
                    context.dtaConnection.pKey.name.setContent("");
                    context.setFocusCandidateName("edtName");
                }
                else
                if(opecod.equals("UPD")) {
                    context.setModeUpdate();
                    context.dialogTitle = "Verbindung ändern";
                }
                else
                if(opecod.equals("DEL")) {
                    context.setModeDelete();
                    context.dialogTitle = "Verbindung löschen";
                }
                else {
                    context.setModeShow();
                    context.dialogTitle = "Verbindung anzeigen";
                }
                // und im Original sichern
                context.origDtaConnection = (DtaConnection)context.dtaConnection.clone();
                context.origProxy = context.proxy;
                context.origParameter = context.parameter;
                context.origPassword = context.password;
                context.origPassword2 = context.password2;
            }
            initButtons(context);
        }
    }

    // -----------------------------------------------------------------
    //
    // Update des Contexts wenn ein Kindfenster wieder geschlossen wird
    //
    // -----------------------------------------------------------------

    @Override
    public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception {
        if(newContext instanceof ContextVerbindung) {
            ContextVerbindung context = (ContextVerbindung)newContext;

            if(oldContext instanceof ContextVerbindungCert) {
                ContextVerbindungCert contextConnectionCert = (ContextVerbindungCert)oldContext;

                // Only the "UEBE" return code of the certificate dialog transfers its values, and
                // the passphrases arrive in the form that dialog's doSave left them in; any other
                // way of closing it leaves the record unchanged.
                if(contextConnectionCert.getAction().getActionCode().equals("UEBE")) {
                    context.dtaConnection.data.clientCertificate.fromExternalString(contextConnectionCert.clientCertificate);
                    context.dtaConnection.data.clientCertificatePassPhrase.fromExternalString(contextConnectionCert.clientPassword);
                    context.dtaConnection.data.serverCertificate.fromExternalString(contextConnectionCert.serverCertificate);
                    context.dtaConnection.data.serverCertificatePassPhrase.fromExternalString(contextConnectionCert.serverPassword);
                }
            }
            initButtons(context);
        }
    }

    // -----------------------------------------------------------------
    //
    // Wenn der aktuelle Kontext entfernt werden soll
    //
    // -----------------------------------------------------------------

    @Override
    public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Throwable {

        if(contextStack.peek() instanceof ContextVerbindung) {
            ContextVerbindung context = (ContextVerbindung)contextStack.peek();
            // The list controller reads this return code after this context is gone; "UP" with a
            // confirmed save replaces it below.
            context.returnCode = opecod;

            if(opecod.equals("UP")) {
                if(context.isModeInsert() || context.isModeUpdate()) {
                    // prepareSave runs before the comparison so that the encrypted password and
                    // the compressed parameters are already in the record compared with the
                    // original.
                    prepareSave(context);
                    if(!context.dtaConnection.isContentEqual(context.origDtaConnection)) {
                        int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Sollen die Änderungen gespeichert werden?", "Verbindungsdaten speichern?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                        // -1 is JOptionPane.CLOSED_OPTION; closing the question box, like Cancel,
                        // keeps the dialog open, while No leaves without saving.
                        if(rc == JOptionPane.CANCEL_OPTION || rc == -1)
                            return false;
                        if(rc == JOptionPane.YES_OPTION) {
                            doSave(context);
                            // A confirmed save reports the same code as the matching button, so
                            // the list adds or refreshes the row as it would for that button.
                            context.returnCode = context.isModeInsert() ? "VADD" : "VUPD";
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Maps the current mode onto the button flags; the HTTPS flag follows the delete mode, like
     * the delete button.
     */
    private void initButtons(ContextVerbindung context) {
        context.isBtnVerbindungHinzufuegenVisible = context.isModeInsert();
        context.isBtnVerbindungAendernVisible = context.isModeUpdate();
        context.isBtnVerbindungLoeschenVisible = context.isModeDelete();
        context.isBtnVerbindungHttpsVisible = context.isModeDelete();
    }

    // -----------------------------------------------------------------
    //
    // Hier werden die Benutzereingaben bearbeitet
    //
    // -----------------------------------------------------------------

    @Override
    public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {

        if(contextStack.peek() instanceof ContextVerbindung) {
            ContextVerbindung context = (ContextVerbindung)contextStack.peek();

            // The three save actions share one path; doSave picks insert, update or delete from
            // the mode, and popContext closes the dialog only if doSave did not throw.
            if(opecod.equals("VADD")) {
                prepareSave(context);
                doSave(context);
                context.getWindow().popContext();
            }
            else if (opecod.equals("VUPD")) {
                prepareSave(context);
                doSave(context);
                context.getWindow().popContext();
            }
            else if (opecod.equals("VDEL")) {
                prepareSave(context);
                doSave(context);
                context.getWindow().popContext();
            }
            else if (opecod.equals("CERT")) {
                // Opens the certificate dialog on top of this one; its results come back through
                // onUpdateContext.
                context.getWindow().pushContext(new ContextVerbindungCert());
            }
            else return false;
            return true;
        }
        return false;
    }

    /**
     * Writes the edited password and parameter text into the record fields; it must run before
     * doSave and before the record is compared with the original.
     */
    private void prepareSave(ContextVerbindung context) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        //  Password speichern
        //  -----------------------------------
        context.password = context.password.trim();
        // The trimmed password is stored encrypted; an empty one is stored as an empty field
        // rather than being encrypted.
        if(!context.password.isEmpty())
            context.dtaConnection.data.passwd.setContent(B2Utils.encryptAES(context.password));
        else
            context.dtaConnection.data.passwd.setContent("");

        // Komprimieren der Parameterangaben
        //  -------------------------------------------
        StringBuffer sb = new StringBuffer();
        // Each line is trimmed and ended with a newline, so " a \nb" becomes "a\nb\n" before
        // compression.
        String s[] = context.parameter.split("\n");
        for(int i=0;i<s.length;i++) {
            sb.append(s[i].trim()).append("\n");
        }
        if(!context.parameter.isEmpty()) {
            // The compressed string is cut by Methods.split using the number of configparams
            // fields and the external length of the first field, and the pieces fill the fields
            // from index 0; the loop relies on getting no more pieces than there are fields.
            s = Methods.split(B2Utils.compress(sb.toString()), context.dtaConnection.data.configparams.length, context.dtaConnection.data.configparams[0].extLen());
            for (int i = 0; i < s.length; i++) {
                context.dtaConnection.data.configparams[i].setContent(s[i]);
            }
        } else {
            // With empty parameter text every field is cleared instead, so no earlier compressed
            // data stays behind.
            for (int i = 0; i < context.dtaConnection.data.configparams.length; i++) {
                context.dtaConnection.data.configparams[i].setContent("");
            }
        }
    }

    /**
     * Sends the record to the server with one "CONPUT" request: "IDEL" with the key only in delete
     * mode, "IWRT" with key and data on insert, and "IUPD" on update only when the record differs
     * from the original. Before insert or update the trimmed password and its confirmation must
     * match. A non-zero result throws with the server message, so the cache reset at the end runs
     * only after success or an unchanged update.
     */
    private void doSave(ContextVerbindung context) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        // ----------------------------------------------------------------
        //  speichern auf den Server
        // ----------------------------------------------------------------
        if (context.isModeDelete()) {
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putConnectionReq);
            req.getPKeyZeile(0).copyFrom(context.dtaConnection.pKey);

            // A non-zero result means the request failed and the server's message becomes the
            // exception text; otherwise the message is shown in the status line.
            if (dc.con.anfragen3("CONPUT", "IDEL", req, null) != 0) {
                throw new RuntimeException(dc.con.getMessage());
            } else {
                context.getWindow().setStatusText(dc.con.getMessage());
            }
        }
        else {
            // ----------------------------------------------------------------
            //  Passwörter OK?
            // ----------------------------------------------------------------
            if(!context.password.trim().equals(context.password2.trim()))
                throw new RuntimeException("Passwörter sind unterschiedlich.");

            // The request carries both the key and the data row and is built the same way for
            // insert and update.
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putConnectionReq);
            req.getPKeyZeile(0).copyFrom(context.dtaConnection.pKey);
            req.getDataZeile(0).copyFrom(context.dtaConnection.data);
            if(context.isModeInsert()) {
                if (dc.con.anfragen3("CONPUT", "IWRT", req, null) != 0)
                    throw new RuntimeException(dc.con.getMessage());
                else {
                    context.getWindow().setStatusText(dc.con.getMessage());
                }
            }
            else {
                // Verbindungsdaten geändert ?
                if (!context.dtaConnection.isContentEqual(context.origDtaConnection)) {
                    // An unchanged record sends no update request, but the cache reset below still
                    // runs.
                    if (dc.con.anfragen3("CONPUT", "IUPD", req, null) != 0) {
                        throw new RuntimeException(dc.con.getMessage());
                    } else {
                        context.getWindow().setStatusText(dc.con.getMessage());
                    }
                }
            }
        }
        // und den Cache nachziehen
        AnlBuProxy.getInstance().reset();
    }

    // -----------------------------------------------------------------
    //
    // Hilfsmethoden
    //
    // -----------------------------------------------------------------

    public void setApplID(DtaConnection dta, String value) {
        // null is stored as an empty field, and getApplID turns an empty field back into null, so
        // the two map onto each other.
        if(value != null)
            dta.data.applid.fromExternalString(value);
        else
            dta.data.applid.fromExternalString("");
    }

    public String getApplID(DtaConnection dta) {
        String result = dta.data.applid.toExternalString().trim();
        if(result.isEmpty())
            return null;
        return result;
    }

    /**
     * Same null-to-empty mapping as setApplID, here for the connection type read back by
     * getConnectionType.
     */
    public void setConnectionType(DtaConnection dta, String value) {
        if(value != null)
            dta.data.type.fromExternalString(value);
        else
            dta.data.type.fromExternalString("");
    }

    public String getConnectionType(DtaConnection dta) {
        String result = dta.data.type.toExternalString().trim();
        if(result.isEmpty())
            return null;
        return result;
    }

    /**
     * The certificate button is offered only for type "HTTPS", compared trimmed and ignoring case.
     */
    public boolean isBtnZertifikateVisible(DtaConnection dta) {
        return dta.data.type.toString().trim().equalsIgnoreCase("HTTPS");
    }

    public boolean isIp(DtaConnection dta) {
        return dta.data.type.toString().toUpperCase().startsWith("IPLEN");
    }

    /**
     * A prefix test, so a type of "HTTPS" also counts as HTTP.
     */
    public boolean isHttp(DtaConnection dta) {
        return dta.data.type.toString().toUpperCase().startsWith("HTTP");
    }
}
