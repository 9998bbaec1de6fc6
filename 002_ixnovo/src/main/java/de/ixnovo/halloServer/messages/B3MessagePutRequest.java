/*
 * Put request holding parallel arrays of key and data records, which are created from their
 * classes either all at once or on first access. Serialization writes or reads count first and
 * then, for each valid row, its key record followed by its data record. Both sides must therefore
 * agree on that order and on the record classes. The count is checked against the array size
 * whenever rows are walked.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schreibanfrage mit bis zu getMaxZeilen() Zeilen aus Schlüssel und Daten; count gibt an, wie
 * viele Zeilen gelten. Übertragen werden nur diese.
 */
public class B3MessagePutRequest extends B3AbstractMessage {

	private static final long serialVersionUID = 1L;

	public B2DataElementIntegerItem count = new B2DataElementIntegerItem(5);

	private final Class<? extends B3DataGroupItem> pKeyClass;
	private final Class<? extends B3DataGroupItem> dataClass;
	private B3DataGroupItem[] pKeyZeile;
	private B3DataGroupItem[] dataZeile;

	public B3MessagePutRequest(Class<? extends B3DataGroupItem> pKeyClass, Class<? extends B3DataGroupItem> dataClass) {
		this(pKeyClass, dataClass, 1);
	}

	public B3MessagePutRequest(Class<? extends B3DataGroupItem> pKeyClass, Class<? extends B3DataGroupItem> dataClass, int maxZeilen) {
		this(pKeyClass, dataClass, maxZeilen, true);
	}

	/**
	 * @param alleZeilenAnlegen true: alle Zeilen sofort anlegen, sonst erst beim ersten Zugriff
	 */
	public B3MessagePutRequest(Class<? extends B3DataGroupItem> pKeyClass, Class<? extends B3DataGroupItem> dataClass, int maxZeilen,
			boolean alleZeilenAnlegen) {
		this.pKeyClass = pKeyClass;
		this.dataClass = dataClass;
		// The array length fixes getMaxZeilen; the getters fill empty slots on first access, and
		// an index outside 0..maxZeilen-1 throws ArrayIndexOutOfBoundsException.
		pKeyZeile = new B3DataGroupItem[maxZeilen];
		dataZeile = new B3DataGroupItem[maxZeilen];
		if (alleZeilenAnlegen) {
			for (int i = 0; i < maxZeilen; i++) {
				getPKeyZeile(i);
				getDataZeile(i);
			}
		}
	}

	public int getMaxZeilen() {
		return pKeyZeile.length;
	}

	public B3DataGroupItem getPKeyZeile(int i) {
		if (pKeyZeile[i] == null)
			pKeyZeile[i] = newRecord(pKeyClass);
		return pKeyZeile[i];
	}

	public B3DataGroupItem getDataZeile(int i) {
		if (dataZeile[i] == null)
			dataZeile[i] = newRecord(dataClass);
		return dataZeile[i];
	}

	private int zeilen() {
		int n = count.getContent();
		// With maxZeilen 3, for example, a count of 4 or -1 throws IllegalStateException before
		// any row is touched.
		if (n < 0 || n > getMaxZeilen())
			throw new IllegalStateException("Zeilenzahl " + n + " außerhalb 0.." + getMaxZeilen() + ".");
		return n;
	}

	@Override
	public void schreibDich(B2ByteBuffer buf) {
		count.schreibDich(buf);
		for (int i = 0; i < zeilen(); i++) {
			getPKeyZeile(i).schreibDich(buf);
			getDataZeile(i).schreibDich(buf);
		}
	}

	@Override
	public void liesDich(B2ByteBuffer buf) {
		// count is read first so that zeilen() sees the received value and reads exactly that many
		// row pairs.
		count.liesDich(buf);
		for (int i = 0; i < zeilen(); i++) {
			getPKeyZeile(i).liesDich(buf);
			getDataZeile(i).liesDich(buf);
		}
	}

	@Override
	public void copyFrom(B2DataItem other) {
		if (!(other instanceof B3MessagePutRequest)) {
			super.copyFrom(other);
			return;
		}
		B3MessagePutRequest o = (B3MessagePutRequest) other;
		// count is copied first so that zeilen() uses the source's count; rows at or beyond the
		// source's maxZeilen are not copied.
		count.copyFrom(o.count);
		for (int i = 0; i < zeilen() && i < o.getMaxZeilen(); i++) {
			getPKeyZeile(i).copyFrom(o.getPKeyZeile(i));
			getDataZeile(i).copyFrom(o.getDataZeile(i));
		}
	}

	@Override
	public boolean isContentEmpty() {
		// Only rows below count are checked, so a count of 0 is always empty.
		for (int i = 0; i < zeilen(); i++)
			if (!getPKeyZeile(i).isContentEmpty() || !getDataZeile(i).isContentEmpty())
				return false;
		return true;
	}
}
