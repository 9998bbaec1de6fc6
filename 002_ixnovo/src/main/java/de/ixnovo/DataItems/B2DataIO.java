/*
 * Serializes ints and length-prefixed UTF-8 strings into a B2ByteBuffer. Writes append at len and
 * reads advance position, so one buffer carries two independent cursors. readString takes its
 * four-byte length through readInt and checks that length against len before decoding.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Schreib-/Lesehilfe für die Nachrichtenpuffer: jeder Wert steht als 4-Byte-Länge
 * (big endian) und seine UTF-8-Bytes im Puffer. Geschrieben wird ab len, gelesen ab position.
 */
final class B2DataIO {

	private B2DataIO() {
	}

	/**
	 * Four bytes are reserved before the writes, most significant byte first; for example, 258 is
	 * stored as 00 00 01 02.
	 */
	static void writeInt(B2ByteBuffer buf, int value) {
		ensure(buf, 4);
		buf.buf[buf.len++] = (byte) (value >>> 24);
		buf.buf[buf.len++] = (byte) (value >>> 16);
		buf.buf[buf.len++] = (byte) (value >>> 8);
		buf.buf[buf.len++] = (byte) value;
	}

	static int readInt(B2ByteBuffer buf) {
		if (buf.position + 4 > buf.len)
			throw new IllegalStateException("Nachricht zu kurz (Position " + buf.position + ", Länge " + buf.len + ").");
		int value = ((buf.buf[buf.position] & 0xff) << 24) | ((buf.buf[buf.position + 1] & 0xff) << 16)
				| ((buf.buf[buf.position + 2] & 0xff) << 8) | (buf.buf[buf.position + 3] & 0xff);
		buf.position += 4;
		return value;
	}

	static void writeString(B2ByteBuffer buf, String value) {
		// A null string is written exactly like "", so it reads back as "" and not as null.
		byte[] b = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
		writeInt(buf, b.length);
		ensure(buf, b.length);
		System.arraycopy(b, 0, buf.buf, buf.len, b.length);
		buf.len += b.length;
	}

	static String readString(B2ByteBuffer buf) {
		int n = readInt(buf);
		if (n < 0 || buf.position + n > buf.len)
			throw new IllegalStateException("Nachricht fehlerhaft (Feldlänge " + n + " an Position " + buf.position + ").");
		String value = new String(buf.buf, buf.position, n, StandardCharsets.UTF_8);
		buf.position += n;
		return value;
	}

	/**
	 * On growth the array becomes the larger of twice its size and len + n, and only the len bytes
	 * already written are copied.
	 */
	private static void ensure(B2ByteBuffer buf, int n) {
		if (buf.buf == null) {
			buf.buf = new byte[Math.max(1024, n)];
		} else if (buf.len + n > buf.buf.length) {
			byte[] b = new byte[Math.max(buf.buf.length * 2, buf.len + n)];
			System.arraycopy(buf.buf, 0, b, 0, buf.len);
			buf.buf = b;
		}
	}
}
