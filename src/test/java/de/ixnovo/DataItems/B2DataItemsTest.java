/*
 * Unit tests for the B2 data element types (decimal, integer, date, boolean and key items) and for
 * the byte form of whole records. Each test builds an item or record, feeds it text in external,
 * internal or compare form, and asserts both the stored content and the conversion back. The
 * put-request test writes a two-row request into a B2ByteBuffer with schreibDich and reads the
 * same buffer into a fresh request with liesDich, so the write must come before the read. No state
 * is shared between the tests.
 */
package de.ixnovo.DataItems;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMengenEinheitData;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Umwandlungen der Datenfelder (extern/intern/Vergleichsform) und die Byte-Form der Sätze, wie sie
 * die Nachrichten von MessageFactory übertragen.
 */
class B2DataItemsTest {

	@Test
	void decimalExternalInternalAndScale() {
		// The assertions below show this item keeping two decimal places (1.234,5 becomes 1234.50)
		// and using German grouping and a decimal comma in the external form.
		B2DataElementDecimalItem d = new B2DataElementDecimalItem(8, 2, 1, true, false);
		d.fromExternalString("1.234,5");
		assertEquals(new BigDecimal("1234.50"), d.getContent());
		assertEquals("1.234,50", d.toExternalString());
		assertEquals("1234.50", d.toInternalString());
		// At scale 2, -0.005 is expected to round away from zero to -0,01, so the rounding mode is
		// part of what is checked.
		d.fromInternalString("-0.005");
		assertEquals("-0,01", d.toExternalString());
		d.fromExternalString("12.5"); // einzelner Punkt ohne drei Folgeziffern = Dezimalpunkt
		// The unscaled content is the value times 10 to the power of the scale, so 12.50 gives
		// 1250.
		assertEquals(1250, d.getContentUnscaled());
		assertThrows(NumberFormatException.class, () -> d.fromExternalString("1x"));
		// An item built with the six-argument constructor and no content set is expected to render
		// as an empty external string.
		assertEquals("", new B2DataElementDecimalItem(4, 2, 1, true, false, true).toExternalString());
	}

	@Test
	void numbersCompareStringsSortLikeNumbers() {
		B2DataElementIntegerItem i = new B2DataElementIntegerItem(5);
		String[] s = new String[4];
		// Each adjacent pair of compare strings for -20, -3, 0 and 7 must order by plain string
		// comparison the same way the numbers do.
		int[] v = { -20, -3, 0, 7 };
		for (int k = 0; k < v.length; k++) {
			i.setContent(v[k]);
			s[k] = i.toCompareString();
		}
		for (int k = 1; k < s.length; k++)
			assertTrue(s[k - 1].compareTo(s[k]) < 0, s[k - 1] + " < " + s[k]);
		// fromCompareString must invert toCompareString, so the second string gives back -3.
		i.fromCompareString(s[1]);
		assertEquals(-3, i.getContent());
		// External integer input accepts a dot as the thousands separator, so 1.234 is read as
		// 1234.
		i.fromExternalString("1.234");
		assertEquals(1234, i.getContent());
		// die Vergleichsform der Freifeld-Werte (Freifeld.getCompareValue): Ziffern auf len Stellen
		B2DataElementDecimalItem d = new B2DataElementDecimalItem(10, 2, 0);
		// Ten digits at scale 2 put the last two digits after the point, so 0000000725 is read as
		// 7.25.
		d.fromCompareString("0000000725");
		assertEquals(new BigDecimal("7.25"), d.getContent());
	}

	@Test
	void datesExternalAndInternal() {
		// Dates are stored internally as yyyyMMdd.
		B2DataElementDateItem d = new B2DataElementDateItem(4);
		d.fromExternalString("31.12.2004");
		assertEquals("20041231", d.getContent());
		assertEquals("31.12.2004", d.toExternalString());
		// Day and month may have one digit, and the two-digit year 05 is expected to become 2005,
		// so 1.2.05 gives 20050201.
		d.fromExternalString("1.2.05");
		assertEquals("20050201", d.toInternalString());
		// Internal input also accepts an ISO date-time; the time part is dropped and the leap day
		// 2004-02-29 is kept.
		d.fromInternalString("2004-02-29 00:00:00");
		assertEquals("29.02.2004", d.toExternalString());
		// A day that does not exist (30 February) must be rejected rather than rolled over into
		// March.
		assertThrows(IllegalArgumentException.class, () -> d.fromExternalString("30.02.2004"));
		d.fromExternalString("");
		assertTrue(d.isContentEmpty());
		assertEquals("", d.toExternalString());
		// An item built with 5 holds month and year only and pads the month to two digits on
		// output.
		B2DataElementDateItem m = new B2DataElementDateItem(5);
		m.fromExternalString("3.2010");
		assertEquals("03.2010", m.toExternalString());
	}

	@Test
	void isoDateWithOneDigitDay() {
		B2DataElementDateItem d = new B2DataElementDateItem(4);
		// ISO input with a one-digit day is padded, so 2024-03-5 gives 20240305.
		d.fromExternalString("2024-03-5");
		assertEquals("20240305", d.getContent());
	}

	@Test
	void booleansAndKeys() {
		B2DataElementBooleanItem b = new B2DataElementBooleanItem();
		// External X counts as true, while an internal blank stays a blank and counts as empty
		// content.
		b.fromExternalString("X");
		assertTrue(b.isTrue());
		b.fromInternalString(" ");
		assertEquals(" ", b.toExternalString());
		assertTrue(b.isContentEmpty());

		// A numeric key of length 6 pads 42 with zeros to 000042, and input containing a non-digit
		// is rejected.
		B2DataElementKeyItem k = new B2DataElementKeyItem(6, '9', '0', 1, true);
		k.fromExternalString("42");
		assertEquals("000042", k.getContent());
		k.fromExternalString("0");
		assertEquals("      ", k.toExternalString()); // blankWhenZero
		assertThrows(NumberFormatException.class, () -> k.fromExternalString("4a"));
		// A key built with only a length pads text with blanks on the right; x with length 3 and y
		// with length 5 are both set to ab and are expected to compare equal despite the different
		// lengths.
		B2DataElementKeyItem x = new B2DataElementKeyItem(3);
		x.fromExternalString("ab");
		assertEquals("ab ", x.getContent());
		B2DataElementKeyItem y = new B2DataElementKeyItem(5);
		y.setContent("ab");
		assertTrue(x.isContentEqual(y));
	}

	@Test
	void putRequestByteRoundTrip() {
		// Two rows are filled and count is set to 2; getPKeyZeile and getDataZeile hand out the
		// key and data record of a row by index.
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
		req.count.setContent(2);
		for (int z = 0; z < 2; z++) {
			DtaInvPKey key = (DtaInvPKey) req.getPKeyZeile(z);
			key.manHH.mandant.fromExternalString("001");
			key.nummer.fromExternalString("INV" + z);
			DtaInvData data = (DtaInvData) req.getDataZeile(z);
			data.bez.fromExternalString("Schrank Größe " + z);
			// The values include a negative grouped decimal, a date, a boolean and umlauts, so the
			// round trip covers sign, scale and non-ASCII text.
			data.menge.fromExternalString("-1.234,56");
			data.datumZugang.fromExternalString("01.03.2020");
			data.withfoto.setTrue();
		}
		B2ByteBuffer buf = new B2ByteBuffer();
		req.schreibDich(buf);

		B3MessagePutRequest back = MessageFactory.newPutReq(MessageFactory.putInvReq);
		back.liesDich(buf);
		// Reading must consume exactly the bytes that were written, leaving position equal to len.
		assertEquals(buf.len, buf.position);
		assertEquals(2, back.count.getContent());
		assertTrue(back.getPKeyZeile(1).isContentEqual(req.getPKeyZeile(1)));
		assertTrue(back.getDataZeile(1).isContentEqual(req.getDataZeile(1)));
		DtaInvData data = (DtaInvData) back.getDataZeile(1);
		assertEquals("Schrank Größe 1", data.bez.toExternalString().trim());
		assertEquals(new BigDecimal("-1234.56"), data.menge.getContent());
		assertEquals("20200301", data.datumZugang.getContent());
		assertTrue(data.withfoto.isTrue());
		// Row 2 was never filled, so its key is expected to be empty after reading.
		assertTrue(back.getPKeyZeile(2).isContentEmpty());
	}

	@Test
	void readingIntoAnotherRecordLayoutFails() {
		B2ByteBuffer buf = new B2ByteBuffer();
		// Reading the bytes of one record layout into a different record class must raise
		// IllegalStateException instead of silently misreading the fields.
		new DtaMengenEinheitData().schreibDich(buf);
		assertThrows(IllegalStateException.class, () -> new DtaGebaeudeData().liesDich(buf));
	}
}
