package de.ixnovo.Basics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Font;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Allgemeine Hilfsfunktionen: Komprimierung, Verschluesselung, Fehlerursachen, Dateien,
 * Textumbruch fuer Druckausgaben (Masse in 1/10 mm) und QR-Codes.
 */
public class B2Utils
{
	/** Schluesselphrase der Programmverschluesselung (ini-Dateien, Passwoerter) */
	private static final String KEY_PHRASE = "de.ixnovo.Basics.B2Utils/Kai";

	/**
	 * Identity transform with antialiasing and fractional metrics; every text width here is
	 * measured with this one context, independent of any output device.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private B2Utils()
	{
	}

	// ------------------------------------------------------------------ Fehler

	/**
	 * Liefert die eigentliche Ursache eines Fehlers: Reflection-Huellen und Ursachenketten werden
	 * bis zur innersten Ursache aufgeloest.
	 */
	public static Throwable getCause(Throwable t)
	{
		Throwable result = t;
		while (result != null)
		{
			Throwable next;
			if (result instanceof InvocationTargetException)
				next = ((InvocationTargetException) result).getTargetException();
			else if (result instanceof UndeclaredThrowableException)
				next = ((UndeclaredThrowableException) result).getUndeclaredThrowable();
			else
				next = result.getCause();
			// Stops at the innermost cause or at an exception that names itself as its cause; a
			// null argument returns null.
			if (next == null || next == result)
				break;
			result = next;
		}
		return result;
	}

	// ------------------------------------------------------------------ Komprimierung

	/**
	 * Komprimiert einen Text; das Ergebnis ist Base64-Text.
	 */
	public static String compress(String s)
	{
		// Empty and null give "", and decompress maps "" back to "", so empty text round-trips.
		if (s == null || s.isEmpty())
			return "";
		return Base64.getEncoder().encodeToString(deflate(s.getBytes(StandardCharsets.UTF_8), 0, -1));
	}

	/**
	 * Entpackt einen mit {@link #compress(String)} komprimierten Text.
	 */
	public static String decompress(String s)
	{
		if (s == null || s.trim().isEmpty())
			return "";
		return new String(inflate(Base64.getDecoder().decode(s.trim())), StandardCharsets.UTF_8);
	}

	/**
	 * Komprimiert den Inhalt des Puffers (0 bis len).
	 */
	public static B2ByteBuffer compress(B2ByteBuffer in)
	{
		byte[] b = deflate(in.buf, 0, in.len);
		B2ByteBuffer result = new B2ByteBuffer(b.length);
		result.add(b);
		return result;
	}

	/**
	 * Entpackt einen mit {@link #compress(B2ByteBuffer)} komprimierten Puffer.
	 */
	public static B2ByteBuffer decompress(B2ByteBuffer in)
	{
		// Only the first len bytes are valid and inflate takes a whole array, hence the copy.
		byte[] b = inflate(Arrays.copyOf(in.buf, in.len));
		B2ByteBuffer result = new B2ByteBuffer(b.length);
		result.add(b);
		return result;
	}

	private static byte[] deflate(byte[] data, int offset, int len)
	{
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		try
		{
			deflater.setInput(data, offset, len < 0 ? data.length - offset : len);
			// finish() must come before the loop, otherwise finished() never becomes true.
			deflater.finish();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			while (!deflater.finished())
				bos.write(chunk, 0, deflater.deflate(chunk));
			return bos.toByteArray();
		}
		finally
		{
			deflater.end();
		}
	}

	private static byte[] inflate(byte[] data)
	{
		Inflater inflater = new Inflater();
		try
		{
			inflater.setInput(data);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			while (!inflater.finished())
			{
				int n = inflater.inflate(chunk);
				// Truncated input makes inflate return 0 while it waits for bytes that never come;
				// without this check the loop would spin forever. Streams that need a preset
				// dictionary are rejected the same way.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IllegalArgumentException("Daten sind nicht komprimiert oder unvollständig.");
				bos.write(chunk, 0, n);
			}
			return bos.toByteArray();
		}
		catch (DataFormatException e)
		{
			throw new IllegalArgumentException("Daten sind nicht komprimiert: " + e.getMessage(), e);
		}
		finally
		{
			inflater.end();
		}
	}

	// ------------------------------------------------------------------ Verschluesselung

	private static Cipher getCipher(int mode) throws GeneralSecurityException
	{
		// Key and IV both come from one SHA-256 of the fixed phrase (first 16 bytes as AES-128
		// key, last 16 as IV). The same input therefore always gives the same output, and changing
		// the phrase makes every stored value unreadable.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
		// PKCS5 padding makes the ciphertext a positive multiple of 16 bytes: 5 bytes give 16, 16
		// bytes give 32. decryptIfEncrypted relies on this.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(hash, 16, 16));
		return cipher;
	}

	private static byte[] crypt(int mode, byte[] data, int offset, int len)
	{
		try
		{
			return getCipher(mode).doFinal(data, offset, len);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException((mode == Cipher.ENCRYPT_MODE ? "Verschlüsselung" : "Entschlüsselung")
				+ " fehlgeschlagen: " + e.getMessage(), e);
		}
	}

	/**
	 * Verschluesselt einen Text (z. B. ein Passwort); das Ergebnis ist Base64-Text.
	 */
	public static String encryptAES(String s)
	{
		// null is encrypted like "", which gives one 16-byte block of padding only.
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, b, 0, b.length));
	}

	/**
	 * Entschluesselt einen mit {@link #encryptAES(String)} verschluesselten Text. Ein leerer Wert
	 * (kein Passwort gespeichert) bleibt leer.
	 */
	public static String decryptAES(String s)
	{
		if (s == null || s.trim().isEmpty())
			return "";
		byte[] b = Base64.getDecoder().decode(s.trim());
		return new String(crypt(Cipher.DECRYPT_MODE, b, 0, b.length), StandardCharsets.UTF_8);
	}

	/**
	 * Entschluesselt einen Puffer (z. B. den Inhalt einer verschluesselten ini-Datei).
	 */
	public static B2ByteBuffer decryptAES(B2ByteBuffer in)
	{
		byte[] b = crypt(Cipher.DECRYPT_MODE, in.buf, 0, in.len);
		B2ByteBuffer result = new B2ByteBuffer(b.length);
		result.add(b);
		return result;
	}

	/**
	 * Verschluesselt den ganzen Eingabestrom in den Ausgabestrom (ini-Dateien).
	 */
	public static void cryptStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] b = in.readAllBytes();
		out.write(crypt(Cipher.ENCRYPT_MODE, b, 0, b.length));
		out.flush();
	}

	/**
	 * Entschluesselt den ganzen Eingabestrom in den Ausgabestrom (ini-Dateien).
	 */
	public static void decryptStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] b = in.readAllBytes();
		out.write(crypt(Cipher.DECRYPT_MODE, b, 0, b.length));
		out.flush();
	}

	/**
	 * Liefert den entschluesselten Inhalt, wenn die Daten mit {@link #cryptStream} verschluesselt
	 * sind und Text ergeben, sonst null.
	 */
	static byte[] decryptIfEncrypted(byte[] data)
	{
		// Lengths that cannot be ciphertext skip the decrypt attempt.
		if (data.length == 0 || data.length % 16 != 0)
			return null;
		byte[] plain;
		try
		{
			plain = getCipher(Cipher.DECRYPT_MODE).doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			return null;
		}
		// Other data can pass the padding check by chance, so the result must also look like text.
		// Control bytes other than tab, CR, LF and FF reject it; bytes from 0x80 up pass.
		for (byte b : plain)
			if ((b & 0xff) < 0x20 && b != '\t' && b != '\r' && b != '\n' && b != '\f')
				return null;
		return plain;
	}

	/**
	 * Einweg-Verschluesselung (Passwort-Hash, MD5) in der angegebenen Laenge.
	 */
	public static String crypt(String s, int len)
	{
		return hash("MD5", s, len);
	}

	/**
	 * Einweg-Verschluesselung (Passwort-Hash, SHA-256) in der angegebenen Laenge.
	 */
	public static String cryptWithSha256(String s, int len)
	{
		return hash("SHA-256", s, len);
	}

	private static String hash(String algorithm, String s, int len)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			// Two lowercase hex digits per byte, so MD5 gives 32 characters and SHA-256 gives 64.
			// A larger len returns all of them, and a negative len throws.
			return sb.length() > len ? sb.substring(0, len) : sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ Zeichensatz, Umgebung

	/**
	 * Liefert den Zeichensatz zum Namen oder null, wenn er nicht unterstuetzt wird.
	 */
	public static Charset getCharset(String name)
	{
		try
		{
			return Charset.forName(name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Setzt den Standard-Zeichensatz der JVM.
	 */
	public static void setCharset(Charset charset) throws Exception
	{
		System.setProperty("file.encoding", charset.name());
		Field f = Charset.class.getDeclaredField("defaultCharset");
		f.setAccessible(true);
		f.set(null, charset);
	}

	/** Anmeldename des Betriebssystem-Benutzers */
	public static String getUserName()
	{
		return System.getProperty("user.name");
	}

	/**
	 * Kopiert eine Datei. Liefert false, wenn das Kopieren fehlschlaegt.
	 */
	public static boolean copyFile(String source, String target)
	{
		try
		{
			// An existing target is overwritten; a failure is logged as WARNING, not thrown.
			Files.copy(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			B2Protocol.getInstance().printError(Level.WARNING, e);
			return false;
		}
	}

	/**
	 * Gibt die Eintraege einer Map im Protokoll aus (Stufe INFO).
	 */
	public static void dumpMap(String name, Map<?, ?> map)
	{
		dumpMap(Level.INFO, name, map);
	}

	/**
	 * Gibt die Eintraege einer Map im Protokoll aus.
	 */
	public static void dumpMap(Level level, String name, Map<?, ?> map)
	{
		B2Protocol protocol = B2Protocol.getInstance();
		if (!protocol.showLevel(level))
			return;
		if (map == null)
		{
			protocol.log(level, name + ": null");
			return;
		}
		protocol.log(level, name + " (" + map.size() + " Einträge)");
		for (Map.Entry<?, ?> entry : map.entrySet())
			protocol.log(level, "  " + entry.getKey() + " = " + entry.getValue());
	}

	/**
	 * Liefert den Wert einer Eigenschaft eines Objekts ueber seinen Getter (getXxx/isXxx) oder,
	 * wenn es keinen gibt, ueber das gleichnamige Feld. Unbekannte Eigenschaft: null.
	 */
	public static Object getValue(Object bean, String name)
	{
		if (bean == null || name == null || name.isEmpty())
			return null;
		String cap = B2Convert.capitalize(name);
		// getX is tried before isX; getMethod finds only public methods, inherited ones included.
		for (String prefix : new String[] { "get", "is" })
		{
			try
			{
				Method m = bean.getClass().getMethod(prefix + cap);
				return m.invoke(bean);
			}
			catch (NoSuchMethodException e)
			{
				// naechste Form versuchen
			}
			catch (Exception e)
			{
				throw new IllegalStateException(name + ": " + getCause(e).getMessage(), e);
			}
		}
		// Fields are searched from the class upward, private ones included; the nearest
		// declaration wins when a name is shadowed.
		for (Class<?> cl = bean.getClass(); cl != null; cl = cl.getSuperclass())
		{
			try
			{
				Field f = cl.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(bean);
			}
			catch (NoSuchFieldException e)
			{
				// Oberklasse versuchen
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ Druck: Textmasse

	/**
	 * Breite eines Textes in der Schrift in 1/10 mm (die Schriften der Layouts sind in 1/10 mm
	 * angelegt: Punkt * B2LayoutDef.getScale()).
	 */
	public static int getStringExtent(String s, Font font)
	{
		if (s == null || s.isEmpty())
			return 0;
		// Rounded up, e.g. 12.1 to 13, so a text is never measured narrower than it is.
		return (int) Math.ceil(font.getStringBounds(s, FRC).getWidth());
	}

	/**
	 * Bricht den Text an Leerzeichen in Zeilen der Breite width (1/10 mm) um. Ein einzelnes Wort,
	 * das breiter ist, bleibt ungeteilt in seiner Zeile.
	 */
	public static String[] getWrappedString(String s, int width, Font font)
	{
		return wrap(s, width, font, false).toArray(new String[0]);
	}

	/**
	 * Wie {@link #getWrappedString(String, int, Font)}, aber jede Zeile, die zu breit ist oder auf
	 * die noch Text folgt, wird so gekuerzt, dass sie mit angehaengtem ellipsis (z. B. "...")
	 * in die Breite passt. Mit ellipsis "" ist jede Zeile ein Anfangsstueck ihres Textes.
	 */
	public static String[] getWrappedString(String s, int width, Font font, String ellipsis)
	{
		List<String> lines = wrap(s, width, font, false);
		String ell = ellipsis == null ? "" : ellipsis;
		for (int i = 0; i < lines.size(); i++)
		{
			String line = lines.get(i);
			// With a non-empty ellipsis every line but the last gets one; with "" only lines that
			// are too wide are cut.
			boolean more = i < lines.size() - 1 && !ell.isEmpty();
			if (!more && getStringExtent(line, font) <= width)
				continue;
			// Trimmed so no space sits before the ellipsis; this also drops the leading spaces of
			// the first line.
			String cut = more ? line.trim() : line;
			// Stops at one character, so on a very narrow width the line can stay wider than
			// width, e.g. "x...".
			while (cut.length() > 1 && getStringExtent(cut + ell, font) > width)
				cut = cut.substring(0, cut.length() - 1);
			lines.set(i, cut + ell);
		}
		// Unlike getWrappedString and getWrappedString2, empty or null text gives one empty line
		// here.
		if (lines.isEmpty())
			lines.add("");
		return lines.toArray(new String[0]);
	}

	/**
	 * Bricht den Text in Zeilen der Breite width (1/10 mm) um; zu breite Woerter werden
	 * innerhalb des Wortes getrennt. Ein leerer Text ergibt keine Zeile.
	 */
	public static String[] getWrappedString2(String s, int width, Font font)
	{
		return wrap(s, width, font, true).toArray(new String[0]);
	}

	private static List<String> wrap(String s, int width, Font font, boolean breakWords)
	{
		List<String> result = new ArrayList<>();
		if (s == null || s.isEmpty())
			return result;

		int pos = 0;
		int len = s.length();
		// Each pass emits one line. Leading spaces are skipped after every break, including after
		// a newline, so the indentation of later lines is lost.
		while (pos < len)
		{
			// Leerzeichen am Zeilenanfang ueberspringen (nicht in der ersten Zeile)
			if (pos > 0)
				while (pos < len && s.charAt(pos) == ' ')
					pos++;
			if (pos >= len)
				break;

			int end = pos;
			int lastBreak = -1;
			while (end < len && s.charAt(end) != '\n')
			{
				// end stops at the first character that would overflow the line, so a width of 0
				// or less stops at once.
				if (getStringExtent(s.substring(pos, end + 1), font) > width)
					break;
				if (s.charAt(end) == ' ')
					lastBreak = end;
				end++;
			}

			// The rest of the paragraph fits. The newline is consumed, and a trailing one yields a
			// final empty line: "a\n" gives ["a", ""].
			if (end >= len || s.charAt(end) == '\n')
			{
				result.add(s.substring(pos, end));
				pos = end + (end < len ? 1 : 0);
				if (end < len && pos >= len)
					result.add("");
				continue;
			}

			// Break at the last fitting space and drop that space; a space at pos itself, possible
			// only in the first line, does not count.
			if (lastBreak > pos)
			{
				result.add(s.substring(pos, lastBreak));
				pos = lastBreak + 1;
			}
			else if (breakWords)
			{
				// At least one character per line, so the loop advances even when a single
				// character is wider than width.
				int cut = Math.max(end, pos + 1);
				result.add(s.substring(pos, cut));
				pos = cut;
			}
			else
			{
				// Wort ohne Trennstelle: bis zum naechsten Leerzeichen in einer Zeile lassen
				int next = end;
				while (next < len && s.charAt(next) != ' ' && s.charAt(next) != '\n')
					next++;
				result.add(s.substring(pos, next));
				pos = next;
				if (pos < len && s.charAt(pos) == '\n')
					pos++;
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ QR-Code

	/**
	 * Erzeugt das Bild eines QR-Codes mit dem Text; das Bild ist quadratisch mit size Punkten
	 * Kantenlaenge (mindestens so gross wie die Modulmatrix).
	 */
	public static Image getQRImage(int size, String text)
	{
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
		// Margin 0 leaves no white border; any quiet zone must come from the surrounding layout.
		hints.put(EncodeHintType.MARGIN, 0);
		BitMatrix matrix;
		try
		{
			matrix = new QRCodeWriter().encode(text == null ? "" : text, BarcodeFormat.QR_CODE, size, size, hints);
		}
		catch (WriterException e)
		{
			throw new IllegalArgumentException("QR-Code kann nicht erzeugt werden: " + e.getMessage(), e);
		}
		// The writer scales in whole modules; when size is smaller than the module count the
		// matrix is larger, so its own dimensions are used.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
		return image;
	}
}
