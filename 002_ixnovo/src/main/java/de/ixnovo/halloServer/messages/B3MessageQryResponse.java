/*
 * Query reply with a fixed-capacity row array whose rows are built from one record class, either
 * all up front or lazily through getZeile. Serialization and copying handle count, then token,
 * then exactly count rows, so the stream length follows the count. zeilen() checks that count fits
 * the array before any row is touched.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf eine Suchanfrage: bis zu zeile.length Zeilen, davon count gültig, und die
 * Fortsetzungsmarke (token) für die nächste Anfrage. Übertragen werden nur die gültigen Zeilen.
 */
public class B3MessageQryResponse extends B3AbstractMessage {

	private static final long serialVersionUID = 1L;

	public B2DataElementIntegerItem count = new B2DataElementIntegerItem(5);
	public B2DataElementStringItem token = new B2DataElementStringItem(255);
	public B3DataGroupItem[] zeile;

	private final Class<? extends B3DataGroupItem> zeilenClass;

	public B3MessageQryResponse(Class<? extends B3DataGroupItem> zeilenClass, int maxZeilen) {
		this(zeilenClass, maxZeilen, true);
	}

	/**
	 * @param alleZeilenAnlegen true: alle Zeilen sofort anlegen, sonst erst beim ersten Zugriff
	 */
	public B3MessageQryResponse(Class<? extends B3DataGroupItem> zeilenClass, int maxZeilen, boolean alleZeilenAnlegen) {
		this.zeilenClass = zeilenClass;
		zeile = new B3DataGroupItem[maxZeilen];
		if (alleZeilenAnlegen)
			for (int i = 0; i < maxZeilen; i++)
				getZeile(i);
	}

	public B3DataGroupItem getZeile(int i) {
		// Creates the row on first access; an index outside 0..zeile.length-1 throws
		// ArrayIndexOutOfBoundsException.
		if (zeile[i] == null)
			zeile[i] = newRecord(zeilenClass);
		return zeile[i];
	}

	private int zeilen() {
		int n = count.getContent();
		// With capacity 10, a count of 12 or -1 throws here instead of running past the array.
		if (n < 0 || n > zeile.length)
			throw new IllegalStateException("Zeilenzahl " + n + " außerhalb 0.." + zeile.length + ".");
		return n;
	}

	@Override
	public void schreibDich(B2ByteBuffer buf) {
		count.schreibDich(buf);
		token.schreibDich(buf);
		for (int i = 0; i < zeilen(); i++)
			getZeile(i).schreibDich(buf);
	}

	@Override
	public void liesDich(B2ByteBuffer buf) {
		// Count must be read first, because the loop bound zeilen() uses the value just read; with
		// lazy rows only the first count rows get created.
		count.liesDich(buf);
		token.liesDich(buf);
		for (int i = 0; i < zeilen(); i++)
			getZeile(i).liesDich(buf);
	}

	@Override
	public void copyFrom(B2DataItem other) {
		if (!(other instanceof B3MessageQryResponse)) {
			super.copyFrom(other);
			return;
		}
		B3MessageQryResponse o = (B3MessageQryResponse) other;
		// Count is copied before the loop, so the bound uses the other message's count; the loop
		// also stops at the other array's length.
		count.copyFrom(o.count);
		token.copyFrom(o.token);
		for (int i = 0; i < zeilen() && i < o.zeile.length; i++)
			getZeile(i).copyFrom(o.getZeile(i));
	}

	@Override
	public boolean isContentEmpty() {
		return count.getContent() == 0;
	}
}
