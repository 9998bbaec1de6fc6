package de.ixnovo.Basics;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Wachsender Bytepuffer fuer Nachrichten (Satzaufbau der alten Transaktionen). buf haelt die
 * Bytes, len die Anzahl gueltiger Bytes, position die Leseposition. Texte werden im
 * Standard-Zeichensatz der JVM abgelegt (siehe {@link B2Utils#setCharset}).
 */
public class B2ByteBuffer implements Serializable
{
	private static final long serialVersionUID = 1L;

	public byte[] buf;
	public int len;
	public int position;

	public B2ByteBuffer()
	{
		this(1024);
	}

	public B2ByteBuffer(int capacity)
	{
		// Capacities below 16, including zero or negative values, become 16; a negative array size
		// would otherwise throw.
		buf = new byte[Math.max(capacity, 16)];
	}

	private void ensureCapacity(int needed)
	{
		// Growth at least doubles. Example: a full 1024-byte buffer that receives 10 more bytes
		// grows to 2048.
		if (needed > buf.length)
			buf = Arrays.copyOf(buf, Math.max(needed, buf.length * 2));
	}

	/** Haengt Bytes an */
	public void add(byte[] b)
	{
		add(b, 0, b.length);
	}

	/** Haengt einen Ausschnitt von Bytes an */
	public void add(byte[] b, int offset, int length)
	{
		// Appending never moves the read position.
		ensureCapacity(len + length);
		System.arraycopy(b, offset, buf, len, length);
		len += length;
	}

	/** Haengt einen Text an */
	public void add(String s)
	{
		// Uses the JVM default charset, the same one toString uses, so both must run under one
		// setting.
		add(s.getBytes(Charset.defaultCharset()));
	}

	/**
	 * Uebernimmt den Inhalt eines anderen Puffers (Leseposition am Anfang).
	 */
	public void copyFrom(B2ByteBuffer other)
	{
		// Copies only the len valid bytes into a new array with capacity of at least 16, so the
		// two buffers do not share storage.
		buf = Arrays.copyOf(other.buf, Math.max(other.len, 16));
		len = other.len;
		position = 0;
	}

	/** Inhalt (0 bis len) als Text */
	@Override
	public String toString()
	{
		return new String(buf, 0, len, Charset.defaultCharset());
	}
}
