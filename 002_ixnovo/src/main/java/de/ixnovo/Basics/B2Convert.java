package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Umwandlungen: Texte auf feste Laengen bringen, Zahlen in Ziffern, Bilddaten.
 */
public class B2Convert
{
	private B2Convert()
	{
	}

	// ------------------------------------------------------------------ Texte

	/**
	 * Bringt den Text auf die Laenge len: rechts mit Leerzeichen auffuellen oder abschneiden.
	 */
	public static String fill(String s, int len)
	{
		return fill(s, len, ' ');
	}

	/**
	 * Bringt den Text auf die Laenge len: rechts mit c auffuellen oder abschneiden.
	 */
	public static String fill(String s, int len, char c)
	{
		// null counts as empty, so fill(null, 3) gives three blanks.
		String value = s == null ? "" : s;
		// Longer text is cut on the right: fill("abcdef", 4) gives "abcd". A negative len throws
		// from substring.
		if (value.length() >= len)
			return value.substring(0, len);
		StringBuilder sb = new StringBuilder(len).append(value);
		while (sb.length() < len)
			sb.append(c);
		return sb.toString();
	}

	/**
	 * Bringt den Text auf die Laenge len: links mit c auffuellen oder links abschneiden.
	 */
	public static String fillLeft(String s, int len, char c)
	{
		String value = s == null ? "" : s;
		// Keeps the rightmost len characters: fillLeft("12345", 3, '0') gives "345".
		if (value.length() >= len)
			return value.substring(value.length() - len);
		StringBuilder sb = new StringBuilder(len);
		for (int i = value.length(); i < len; i++)
			sb.append(c);
		return sb.append(value).toString();
	}

	/** Text in fester Laenge (wie {@link #fill(String, int)}) */
	public static String toString(String s, int len)
	{
		return fill(s, len);
	}

	/**
	 * Zahl als Ziffernfolge der Laenge len, links mit Nullen aufgefuellt.
	 */
	public static char[] toChars(int value, int len)
	{
		// Extra digits are cut on the left and the sign is padded like a digit. toChars(42, 5)
		// gives "00042", toChars(12345, 3) gives "345", and toChars(-5, 4) gives "00-5".
		return fillLeft(Integer.toString(value), len, '0').toCharArray();
	}

	/** Entfernt Leerzeichen am Ende */
	public static String withoutTrailingBlanks(String s)
	{
		if (s == null)
			return null;
		int end = s.length();
		// Only the space character is removed, not tabs or other whitespace.
		while (end > 0 && s.charAt(end - 1) == ' ')
			end--;
		return s.substring(0, end);
	}

	/** Entfernt fuehrende Nullen; aus lauter Nullen wird "0" */
	public static String withoutLeadingZeroes(String s)
	{
		if (s == null)
			return null;
		int start = 0;
		// Stops before the last character so that all zeros leave one: "000" gives "0" and "0042"
		// gives "42". An empty string stays empty.
		while (start < s.length() - 1 && s.charAt(start) == '0')
			start++;
		return s.substring(start);
	}

	/** Erster Buchstabe gross */
	public static String capitalize(String s)
	{
		if (s == null || s.isEmpty())
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Summe von count Werten ab Index start.
	 */
	public static int sum(int[] values, int start, int count)
	{
		int result = 0;
		// Stops at the end of the array, so a count that runs past it sums only the values that
		// exist. start must not be negative.
		for (int i = start; i < start + count && i < values.length; i++)
			result += values[i];
		return result;
	}

	/**
	 * Spaltenformat (z. B. fuer Excel) zum Datenelement: Zahlen mit Tausenderpunkt und den
	 * Nachkommastellen des Elements, Datumswerte "dd.MM.yyyy", sonst keins (null).
	 */
	public static Format item2ColumnFormat(B2DataElementItem item)
	{
		if (item instanceof B2DataElementNumericItem)
		{
			int scale = ((B2DataElementNumericItem) item).getScale();
			StringBuilder pattern = new StringBuilder("#,##0");
			// Scale 2 gives "#,##0.00". Separators come from the default locale, so 1234.5 prints
			// as "1.234,50" under a German locale.
			if (scale > 0)
				pattern.append('.').append("0".repeat(scale));
			return new DecimalFormat(pattern.toString());
		}
		if (item instanceof B2DataElementDateItem)
			return new SimpleDateFormat("dd.MM.yyyy");
		return null;
	}

	// ------------------------------------------------------------------ Bilder

	/**
	 * Formatname der Bilddaten ("jpeg", "png", ...) oder null, wenn es kein lesbares Bild ist.
	 */
	public static String getImageFormatName(byte[] data) throws IOException
	{
		try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data)))
		{
			// Only the first reader that accepts the data decides the name.
			Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
			if (!it.hasNext())
				return null;
			ImageReader reader = it.next();
			try
			{
				return reader.getFormatName().toLowerCase();
			}
			finally
			{
				reader.dispose();
			}
		}
	}

	/**
	 * EXIF-Ausrichtung (1 bis 8) eines JPEG-Bildes; 1, wenn keine angegeben ist.
	 */
	public static int getImageOrientation(byte[] data)
	{
		// A JPEG file starts with the SOI marker FF D8; any other data counts as "no orientation".
		if (data.length < 4 || (data[0] & 0xff) != 0xFF || (data[1] & 0xff) != 0xD8)
			return 1;
		int pos = 2;
		while (pos + 4 <= data.length)
		{
			if ((data[pos] & 0xff) != 0xFF)
				return 1;
			int marker = data[pos + 1] & 0xff;
			// SOS (start of scan) or EOI (end of image) is reached before any APP1 segment.
			if (marker == 0xDA || marker == 0xD9)
				return 1; // Bilddaten beginnen: kein EXIF-Block gefunden
			// The big-endian segment length includes its own two length bytes, which is why the
			// next marker sits at segStart + segLen - 2.
			int segLen = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			int segStart = pos + 4;
			// 14 bytes cover "Exif" plus two padding bytes (6) and the TIFF header (8), and are
			// needed before the byte order and IFD offset can be read.
			if (marker == 0xE1 && segStart + 14 <= data.length
				&& data[segStart] == 'E' && data[segStart + 1] == 'x' && data[segStart + 2] == 'i' && data[segStart + 3] == 'f')
			{
				int tiff = segStart + 6;
				// "II" marks a little-endian TIFF header and "MM" a big-endian one.
				boolean little = data[tiff] == 'I';
				// The IFD offset is counted from the start of the TIFF header, not from the file
				// start.
				int ifd = tiff + readInt(data, tiff + 4, little);
				if (ifd + 2 > data.length)
					return 1;
				int count = readShort(data, ifd, little);
				for (int i = 0; i < count; i++)
				{
					// Each IFD entry is 12 bytes long: tag (2), type (2), count (4) and value (4).
					// A SHORT value such as the orientation tag 0x0112 sits in the first two bytes
					// of the value field, at entry + 8.
					int entry = ifd + 2 + i * 12;
					if (entry + 12 > data.length)
						return 1;
					if (readShort(data, entry, little) == 0x0112)
					{
						int value = readShort(data, entry + 8, little);
						return value >= 1 && value <= 8 ? value : 1;
					}
				}
				return 1;
			}
			pos = segStart + segLen - 2;
		}
		return 1;
	}

	private static int readShort(byte[] b, int pos, boolean little)
	{
		// Returns an unsigned value from 0 to 65535.
		return little ? (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) : ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
	}

	private static int readInt(byte[] b, int pos, boolean little)
	{
		return little
			? (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16) | ((b[pos + 3] & 0xff) << 24)
			: ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	/**
	 * Skaliert das Bild auf width x height.
	 */
	public static BufferedImage scaleImage(BufferedImage image, int width, int height)
	{
		return scaleImage(image, width, height, 1);
	}

	/**
	 * Skaliert das Bild auf width x height und richtet es nach der EXIF-Ausrichtung auf; bei den
	 * Ausrichtungen 5 bis 8 sind Breite und Hoehe des Ergebnisses vertauscht.
	 */
	public static BufferedImage scaleImage(BufferedImage image, int width, int height, int orientation)
	{
		// BufferedImage needs positive dimensions, so target sizes below 1 are clamped to 1.
		int w = Math.max(width, 1);
		int h = Math.max(height, 1);
		AffineTransform orient;
		switch (orientation)
		{
			case 2: orient = new AffineTransform(-1, 0, 0, 1, w, 0); break;
			case 3: orient = new AffineTransform(-1, 0, 0, -1, w, h); break;
			case 4: orient = new AffineTransform(1, 0, 0, -1, 0, h); break;
			case 5: orient = new AffineTransform(0, 1, 1, 0, 0, 0); break;
			// Example for 6: a scaled point (x, y) lands at (h - y, x). The top-left corner moves
			// to the top-right of a result that is h wide, which is a 90 degree clockwise turn.
			case 6: orient = new AffineTransform(0, 1, -1, 0, h, 0); break;
			case 7: orient = new AffineTransform(0, -1, -1, 0, h, w); break;
			case 8: orient = new AffineTransform(0, -1, 1, 0, 0, w); break;
			default: orient = new AffineTransform();
		}
		boolean swap = orientation >= 5 && orientation <= 8;
		// Source alpha is kept as ARGB; otherwise the result is RGB.
		int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage result = new BufferedImage(swap ? h : w, swap ? w : h, type);
		Graphics2D g = result.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			// Concatenating applies the scale first and the orientation second. Example: a 400x300
			// image at w=200, h=150 is scaled by 0.5 in each direction and then turned.
			orient.concatenate(AffineTransform.getScaleInstance((double) w / image.getWidth(), (double) h / image.getHeight()));
			g.drawImage(image, orient, null);
		}
		finally
		{
			g.dispose();
		}
		return result;
	}

	/**
	 * Schreibt das Bild im Format formatName ("jpeg", "png") in ein Bytefeld.
	 */
	public static byte[] convertImagetoByteArray(BufferedImage image, String formatName) throws IOException
	{
		BufferedImage out = image;
		// JPEG cannot store alpha, so the image is drawn onto white; transparent pixels end up
		// white.
		if (("jpeg".equalsIgnoreCase(formatName) || "jpg".equalsIgnoreCase(formatName)) && image.getColorModel().hasAlpha())
		{
			out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
			g.dispose();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer exists for the format name.
		if (!ImageIO.write(out, formatName, bos))
			throw new IOException("Bildformat " + formatName + " kann nicht geschrieben werden.");
		return bos.toByteArray();
	}
}
