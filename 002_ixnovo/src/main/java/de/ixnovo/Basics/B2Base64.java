package de.ixnovo.Basics;

import java.util.Base64;

/**
 * Base64-Kodierung von Bytefeldern.
 */
public class B2Base64
{
	private B2Base64()
	{
	}

	/** Bytefeld als Base64-Text */
	public static String byteArrayToBase64(byte[] data)
	{
		// Standard alphabet with padding and no line breaks.
		return Base64.getEncoder().encodeToString(data);
	}

	/** Base64-Text als Bytefeld; Zeilenumbrueche und Leerzeichen werden ignoriert */
	public static byte[] base64ToByteArray(String s)
	{
		// The MIME decoder skips characters outside the alphabet.
		return Base64.getMimeDecoder().decode(s);
	}
}
