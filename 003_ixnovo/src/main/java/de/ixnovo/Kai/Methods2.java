/*
 * Static helpers for the desktop client: a lazily loaded barcode font, file and directory chooser
 * loops, initial password generation, SHA-256 signatures, reading Office package metadata into a
 * DocumentTemplate, a viewer check and photo shrinking. The three chooser methods share one
 * pattern. Each restores the last directory stored in Settings under the user and the calling
 * dialog's class name, reopens FileDialog until the user picks an acceptable path or cancels,
 * stores the directory back, and returns null on cancel. Apart from the cached barcode font, no
 * method keeps state between calls.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.Kai.client.Settings;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageProperties;

public class Methods2
{
	/**
	 * Stays null until the first getBarcodeFont call, then holds whichever font that call
	 * produced.
	 */
	private static Font barcodeFont;

	/**
	 * Loads the bundled TrueType resource once and reuses it; later calls return the same Font
	 * object, including the fallback.
	 */
	public static Font getBarcodeFont()
	{
			if (barcodeFont == null) {
					try
					{
							// The resource is resolved through the Methods class with an absolute
							// path; a font created by Font.createFont has size 1 until resized
							// with deriveFont.
							barcodeFont = Font.createFont(Font.TRUETYPE_FONT, Methods.class.getResourceAsStream("/font/FRE3OF9X.TTF"));
					}
					catch (Exception e)
					{
							// Any failure, a missing resource stream included, falls back to a
							// plain Arial font of size 0, which is cached as well, so loading is
							// not retried.
							barcodeFont = new Font("ARIAL", Font.PLAIN, 0);
					}
			}
			return barcodeFont;
	}
	
	/**
	 * Returns the chosen path, or null when the dialog is cancelled; with warnIfNotExists an
	 * absent file shows an error and the dialog reopens, otherwise any typed name is accepted.
	 */
	public static String showImportFileOpenDialog(B2DialogContext context,
                                                  User user,
                                                  String title,
                                                  String buttonText,
                                                  String fileExt,
                                                  boolean warnIfNotExists,
                                                  JComponent accessory) {
			String result = null;

			// The start directory is remembered per user under the "FILE" group and the dialog
			// class name, so each dialog reopens where it was last used.
			FileDialog.setDefaultDirectory(Settings.getInstance().get(user, "FILE", context.getClass().getName()));
			while (true) {
					String fileName = FileDialog.execute(context.getWindow().getDesktopPane(), title, buttonText, null, fileExt, 0, 0, accessory);
					// Stored after every dialog round, cancel included, so a directory browsed to
					// before cancelling is kept.
					Settings.getInstance().set(user, "FILE", context.getClass().getName(), FileDialog.getDefaultDirectory());
					if (fileName == null)
							break;
					
					File f = new File(fileName);
					if (f.exists()) {
							result = fileName;
							break;
					}
					if (!warnIfNotExists) {
							result = fileName;
							break;
					}

					// Only an OK button is offered; after it the loop shows the chooser again.
					JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Die Datei \"" + fileName + "\" existiert nicht.", title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
			}
			
			return result;
	}
	
	
	/**
	 * Delegates with no preset default file name; one is still generated when setDefaultFileName
	 * is true.
	 */
	public static String showExportFileOpenDialog(B2DialogContext context,
                                                  User user,
                                                  String title,
                                                  String subtitle,
                                                  String buttonText,
                                                  String fileExt,
                                                  boolean warnIfExists,
                                                  boolean setDefaultFileName,
                                                  JCheckBox chkAutoOpen) {
			return showExportFileOpenDialog(context, user, title, subtitle, buttonText, null, fileExt, warnIfExists, setDefaultFileName, chkAutoOpen);
	}

	/**
	 * Returns the path to write, or null if the user cancels the chooser or the overwrite
	 * question. A missing file is accepted at once; an existing one is accepted directly unless
	 * warnIfExists asks for confirmation.
	 */
	public static String showExportFileOpenDialog(B2DialogContext context,
                                                  User user,
                                                  String title,
                                                  String subtitle,
                                                  String buttonText,
                                                  String defaultFileName,
                                                  String fileExt,
                                                  boolean warnIfExists,
                                                  boolean setDefaultFileName,
                                                  JCheckBox chkAutoOpen) {
			String result = null;

			// A generated name replaces any passed defaultFileName, e.g. title "Liste" and
			// subtitle "A" give "Liste-A-" followed by the current time in the
			// Const.SDF_yyyyMMddHHmmss format.
			if (setDefaultFileName) {
					StringBuffer sb = new StringBuffer();
					sb.append(title);
					if (subtitle != null)
							sb.append("-").append(subtitle);
					sb.append("-").append(Const.SDF_yyyyMMddHHmmss.format(new Date()));

					defaultFileName = sb.toString();
			}

			FileDialog.setDefaultDirectory(Settings.getInstance().get(user, "FILE", context.getClass().getName()));
			while (true) {
					String fileName = FileDialog.execute(context.getWindow().getDesktopPane(), title, buttonText, defaultFileName, fileExt, 0, 1, chkAutoOpen);
					Settings.getInstance().set(user, "FILE", context.getClass().getName(), FileDialog.getDefaultDirectory());

					if (fileName == null)
							break;

					File f = new File(fileName);
					if (!f.exists()) {
							result = fileName;
							break;
					}

					if (!warnIfExists) {
							result = fileName;
							break;
					}

					// Yes accepts the file, No reopens the chooser, and Cancel or closing the
					// question ends with null.
					int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
																								 "Die Datei \"" + fileName + "\" existiert bereits.\n\nSoll die Datei überschrie" +
																										 "ben werden?",
							title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (rc == JOptionPane.YES_OPTION) {
							result = fileName;
							break;
					}

					if (rc == JOptionPane.NO_OPTION) {
							// Offers the rejected name again with its last four characters cut
							// off, so a name such as "liste.csv" reappears as "liste" for the user
							// to change.
							defaultFileName = fileName.substring(0, fileName.length() - 4);
							continue;
					}

					break;
			}

			return result;
	}

	/**
	 * Same flow as the file export chooser but for a directory, stored under the "DIR" group; the
	 * selected directory itself, not a parent, becomes the next start location.
	 */
	public static String showExportDirectoryOpenDialog(B2DialogContext context,
                                                       User user,
                                                       String title,
                                                       String subtitle,
                                                       String buttonText,
                                                       boolean warnIfExists,
                                                       boolean setDefaultFileName) {
			String result = null;

			StringBuffer sb = new StringBuffer();
			if (setDefaultFileName) {
					sb.append(title);
					if (subtitle != null)
							sb.append("-").append(subtitle);
					sb.append("-").append(Const.SDF_yyyyMMddHHmmss.format(new Date()));
			}
			String defaultFileName = sb.toString();

			FileDialog.setDefaultDirectory(Settings.getInstance().get(user, "DIR", context.getClass().getName()));
			while (true) {
					String dirName = FileDialog.execute(context.getWindow().getDesktopPane(), title, buttonText, defaultFileName, null, 1, 1, null);
					// Saved only when a directory was chosen, so cancelling keeps the previous
					// start location.
					if (dirName != null)
							Settings.getInstance().set(user, "DIR", context.getClass().getName(), dirName);

					if (dirName == null)
							break;

					File f = new File(dirName);
					if (!f.exists()) {
							result = dirName;
							break;
					}

					if (!warnIfExists) {
							result = dirName;
							break;
					}

					int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Das Verzeichnis \"" + dirName + "\" existiert bereits.\n\nSoll das Verzeichnis überschrieben werden?", title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (rc == JOptionPane.YES_OPTION) {
							result = dirName;
							break;
					}

					if (rc == JOptionPane.NO_OPTION) {
							// On No the full chosen path is proposed again, unlike the file
							// variant, which trims the last four characters.
							defaultFileName = dirName;
							continue;
					}

					break;
			}

			return result;
	}

	/**
	 * Builds a ten-character password from three uppercase letters, three lowercase letters, two
	 * digits and two punctuation characters, then shuffles them so the groups do not sit in fixed
	 * positions. One SecureRandom drives both the drawing and the shuffle.
	 */
	public static String generateInitPwd() {
			SecureRandom random = new SecureRandom();
			String upperCaseLetters = RandomStringUtils.random(3, 65, 90, true, true, null, random); // Großbuchstaben
			String lowerCaseLetters = RandomStringUtils.random(3, 97, 122, true, true, null, random); // Kleinbuchstaben
			// A range of 0 to 0 lets RandomStringUtils use its default span, from which
			// numbers=true keeps only digits.
			String numbers = RandomStringUtils.random(2, 0, 0, false, true, null, random);
			// Neither letters nor digits are required here, so any code point from 33 up to, but
			// excluding, 47 may be drawn.
			String specialChar = RandomStringUtils.random(2, 33, 47, false, false, null, random); // Sonderzeichen
			String totalChars = "";
			String combinedChars = upperCaseLetters.concat(lowerCaseLetters)
																						 .concat(numbers)
																						 .concat(specialChar)
																						 .concat(totalChars);
			List<Character> pwdChars = combinedChars.chars()
																							.mapToObj(c -> (char) c)
																							.collect(Collectors.toList());
			Collections.shuffle(pwdChars, random);
			String password = pwdChars.stream()
																.collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
																.toString();
			return password;
	}

	/**
	 * Hashes the whole byte array with SHA-256 and returns the 32-byte digest as Base64 text;
	 * equal input always yields an equal string.
	 */
	public static String createSignature(byte[] data) throws NoSuchAlgorithmException {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(data);
			return new String(B2Base64.byteArrayToBase64(md.digest()));
	}

	/**
	 * Copies title and description from the package properties of an Office Open XML stream and
	 * picks a last-modified time and author. A stored modified date is used with the
	 * last-modified-by name, falling back to the creator. With only a created date, the current
	 * time is stored instead and the creator is preferred. With neither date, time and author stay
	 * unchanged. Format errors become unchecked RuntimeExceptions, while I/O errors pass through
	 * as IOException.
	 */
	public static void initDocumentTemplate(InputStream is, DocumentTemplate dt) throws IOException {
			try
			{
					OPCPackage opc = OPCPackage.open(is);
					try
					{
							PackageProperties pp = opc.getPackageProperties();
									
							pp.getTitleProperty().ifPresent(t -> dt.setTitle(t));
							pp.getDescriptionProperty().ifPresent(d -> dt.setDescription(d));
							Optional<Date> modified = pp.getModifiedProperty();
							if (modified.isPresent()) {
									dt.setLastmodified(new Timestamp(modified.get().getTime()));
									Optional<String> modifiedBy = pp.getLastModifiedByProperty(); 
									if (modifiedBy.isPresent())
											dt.setAuthor(modifiedBy.get());
									else
											pp.getCreatorProperty().ifPresent(c -> dt.setAuthor(c));
							}
							else {
									Optional<Date> created = pp.getCreatedProperty();
									if (created.isPresent()) {
											dt.setLastmodified(new Timestamp(System.currentTimeMillis()));
											Optional<String> creator = pp.getCreatorProperty();
											if (creator.isPresent()) 
													dt.setAuthor(creator.get());
											else
													pp.getLastModifiedByProperty().ifPresent(m -> dt.setAuthor(m));
									}
							}
					}
					finally
					{
							// Closed in finally so the package is released even when a setter or
							// property read throws.
							opc.close();
					}
			}
			catch (InvalidFormatException e)
			{
					throw new RuntimeException(e);
			}
	}
	
	/**
	 * On Windows every extension counts as viewable; elsewhere a B2Parameter entry named after the
	 * lowercased extension plus "Viewer" must exist, e.g. "PDF" looks up "pdfViewer".
	 */
	public static boolean hasDocumentViewer(String fileExt) {
			boolean result = true;
			if (!System.getProperty("os.name").toUpperCase().startsWith("WIN"))
					result = B2Parameter.getInstance().get(fileExt.toLowerCase() + "Viewer") != null;
			return result;
	}

	/**
	 * Returns JPEG or PNG data sized near the fotos.max-size limit. Data already within the limit
	 * is returned unchanged. Larger data is decoded, passed through orientation handling and
	 * re-encoded; if it is still above the tolerance band, it is rescaled until the encoded size
	 * falls within ten percent of the limit. Each rescaling round first checks cancelCallback and
	 * throws when it returns true.
	 */
	public static byte[] shrinkFoto(byte[] data, BooleanSupplier cancelCallback) throws Exception {
			// The parameter is in kilobytes with a default of 1024, so the limit defaults to 1024
			// * 1024 = 1048576 bytes.
			long maxSize = Long.valueOf(B2Parameter.getInstance().get("fotos.max-size", "1024")) * 1024L;
			String formatName = B2Convert.getImageFormatName(data);
			// The format is checked before the size, so even small images must be JPEG or PNG.
			if (!"jpeg".equalsIgnoreCase(formatName) && !"png".equalsIgnoreCase(formatName))
					throw new Exception("Ungültiges Datenformat.");
			
			if (data.length <= maxSize)
					return data;
			
			B2Protocol.getInstance().startTimer(Level.INFO, "shrinkImage " + data.length + "->" + maxSize);
			try
			{
					BufferedImage origBi = ImageIO.read(new ByteArrayInputStream(data));
					int orientation = B2Convert.getImageOrientation(data);
					// Passes the image through scaleImage at its own width and height together
					// with the orientation read from the data; the re-encoded result decides
					// whether more shrinking is needed.
					origBi = B2Convert.scaleImage(origBi, origBi.getWidth(), origBi.getHeight(), orientation);
					byte[] ba = B2Convert.convertImagetoByteArray(origBi, formatName);
					double tolerance = 0.10f;
					double factor = 1;
					// With the default limit, min = (int)(0.9 * 1048576) = 943718 and max =
					// (int)(1.1 * 1048576) = 1153433 bytes.
					int min = (int) ((1 - tolerance) * maxSize); 
					int max = (int) ((1 + tolerance) * maxSize);
					long size = ba.length;
					// If the re-encoded full-size image already fits under max, it is returned as
					// is, even when it is smaller than min.
					if (size > max) {
							while (size < min || size > max) {
									if (cancelCallback != null && cancelCallback.getAsBoolean())
											throw new Exception("Vorgang abgebrochen.");
									// Each round halves the factor when the result is too large
									// and multiplies it by 1.5 when too small, always against the
									// original dimensions, e.g. 1 → 0.5 → 0.25 → 0.375.
									if (size < min)
											factor *= 1.5;
									else if (size > max)
											factor *= 0.5;
											
									int sw = (int) (origBi.getWidth() * factor);
									int sh = (int) (origBi.getHeight() * factor);
									// A factor that would enlarge the image, e.g. 0.5 → 0.75 →
									// 1.125, ends the search with an exception instead of
									// upscaling.
									if (sw > origBi.getWidth() || sh > origBi.getHeight())
											throw new Exception("Konvertierung nicht möglich.");
									BufferedImage bi = B2Convert.scaleImage(origBi, sw, sh);
									ba = B2Convert.convertImagetoByteArray(bi, formatName);
									size = ba.length;
									B2Protocol.getInstance().info("shrinkImage: sw=" + sw + " sh=" + sh + " rs=" + size);
							}
							return ba;
					}
					return ba;
			}
			finally
			{
					// Stops the timer started above on every exit, including exceptions and
					// cancellation.
					B2Protocol.getInstance().stopTimer(Level.INFO, "shrinkImage " + data.length + "->" + maxSize);
			}
	}
}
