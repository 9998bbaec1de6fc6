package de.ixnovo.Translator;

import de.ixnovo.Basics.FileDialog;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.swing.JFileChooser;

/**
 * Writer fuer Textdateien. Die Unterklasse schreibt in tempOut, eine Zwischendatei neben dem Ziel;
 * erst close() ersetzt das Ziel (oder haengt an), so bleibt ein vorhandenes Ziel bei einem Abbruch
 * erhalten.
 */
public abstract class FileWriter extends WriterAdapter
{
	protected PrintWriter tempOut;

	private File file;
	private File tempFile;
	private boolean overwrite;

	/**
	 * Oeffnet die Zieldatei; ohne destination waehlt der Benutzer sie im Dateidialog.
	 * @param title			Titel des Dateidialogs
	 * @param buttonText	Text des Auswahlknopfs
	 * @param fileExt		Dateiendung
	 */
	public boolean open(Component parent, Object destination, String title, String buttonText, String fileExt,
		boolean overwrite) throws Exception
	{
		String fileName;
		if (destination instanceof File)
			fileName = ((File) destination).getPath();
		else if (destination != null)
			fileName = destination.toString();
		else
			fileName = FileDialog.execute(parent, title, buttonText, "", fileExt, JFileChooser.FILES_ONLY,
				JFileChooser.SAVE_DIALOG, null);
		if (fileName == null)
			return false;

		file = new File(fileName).getAbsoluteFile();
		this.overwrite = overwrite;
		// The temp file sits in the target's directory, so the final move stays on one file
		// system.
		tempFile = File.createTempFile("kai", ".tmp", file.getParentFile());
		tempOut = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFile), Charset.defaultCharset()));
		return true;
	}

	@Override
	public boolean open(Component parent, Object destination, Map<String, Map<Integer, String>> recordDescriptorList,
		boolean overwrite) throws Exception
	{
		return open(parent, destination, getName(), "Export", "txt", overwrite);
	}

	@Override
	public void close() throws Exception
	{
		if (tempOut == null)
			return;
		tempOut.close();
		// PrintWriter swallows IOExceptions. checkError is the only sign that writing the temp
		// file failed.
		boolean failed = tempOut.checkError();
		// Cleared before the move, so a second close returns at once even if the move throws.
		tempOut = null;
		try
		{
			if (failed)
				throw new IOException("Schreiben der Zwischendatei fehlgeschlagen: " + tempFile);
			// In append mode the temp content is read fully into memory and added to the end of
			// the target.
			if (overwrite || !file.exists())
				Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.write(file.toPath(), Files.readAllBytes(tempFile.toPath()), java.nio.file.StandardOpenOption.APPEND);
		}
		finally
		{
			// Runs after success and failure alike. After a move the temp file no longer exists,
			// so nothing is deleted.
			Files.deleteIfExists(tempFile.toPath());
		}
	}
}
