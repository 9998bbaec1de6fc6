/*
 * Holds one journal event as an immutable value: every field is set once in the constructor and
 * only read afterwards. The time stamp is taken at construction from Methods.getCurrentDateTime
 * and stored as a long. Within one process, entries created one after another therefore get
 * strictly ascending stamps.
 */
package de.ixnovo.Kai;

/**
 * Ein Eintrag des Journals (Ereignisprotokoll): Transaktion und Operation, Mandant, Buchungskreis,
 * Benutzer, Rückgabewert und Meldung, optional die Einzelheiten der Änderung. Der Zeitstempel
 * (jjjjMMttHHmmssSSS plus laufende Ziffer) wird beim Anlegen vergeben.
 */
public class JournalEntry {

	private final long timeStamp;
	private final String tac;
	private final String opCode;
	private final String mandant;
	private final String buckr;
	private final String userid;
	private final JournalDetail<?, ?> detail;
	private final int returnCode;
	private final String messageText;

	public JournalEntry(String tac, String opCode, String mandant, String buckr, String userid, JournalDetail<?, ?> detail, int returnCode,
			String messageText) {
		// The 18-digit string from getCurrentDateTime fits in a long, so the parse does not
		// overflow; numeric order of the stamps equals creation order.
		this.timeStamp = Long.parseLong(Methods.getCurrentDateTime());
		this.tac = tac;
		this.opCode = opCode;
		this.mandant = mandant;
		this.buckr = buckr;
		this.userid = userid;
		this.detail = detail;
		this.returnCode = returnCode;
		this.messageText = messageText;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getTac() {
		return tac;
	}

	public String getOpCode() {
		return opCode;
	}

	public String getMandant() {
		return mandant;
	}

	public String getBuckr() {
		return buckr;
	}

	public String getUserid() {
		return userid;
	}

	public JournalDetail<?, ?> getDetail() {
		return detail;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getMessageText() {
		return messageText;
	}

	@Override
	public String toString() {
		// The detail is not part of this text; read it through getDetail.
		return "JournalEntry [timeStamp=" + timeStamp + ", tac=" + tac + ", opCode=" + opCode + ", mandant=" + mandant + ", buckr="
				+ buckr + ", userid=" + userid + ", returnCode=" + returnCode + ", messageText=" + messageText + "]";
	}

}
