package de.ixnovo.Basics;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Datei- und Verzeichnisauswahl. Merkt sich das zuletzt benutzte Verzeichnis als Vorgabe.
 * Dateiendungen: "txt" (eine), "|crt|p12|" (mehrere), "*" oder null (alle).
 */
public class FileDialog
{
	/**
	 * Client-Property-Schluessel am Zusatzteil (accessory): eine Function&lt;JFileChooser, Void&gt;,
	 * die mit dem fertig aufgebauten Dialog vor dem Anzeigen aufgerufen wird.
	 */
	public static final String FILECHOOSER = "de.ixnovo.Basics.FileDialog.FILECHOOSER";

	/**
	 * Shared by all dialogs and updated only after an approved selection.
	 */
	private static String defaultDirectory = "";

	private FileDialog()
	{
	}

	public static String getDefaultDirectory()
	{
		return defaultDirectory;
	}

	public static void setDefaultDirectory(String directory)
	{
		defaultDirectory = directory == null ? "" : directory.trim();
	}

	/**
	 * Verzeichnisauswahl.
	 * @return gewaehltes Verzeichnis oder null bei Abbruch
	 */
	public static String execute(Component parent, String title, String buttonText)
	{
		return execute(parent, title, buttonText, null, null, JFileChooser.DIRECTORIES_ONLY,
			JFileChooser.OPEN_DIALOG, null);
	}

	/**
	 * Dateiauswahl mit Dateiendung.
	 * @return gewaehlte Datei oder null bei Abbruch
	 */
	public static String execute(Component parent, String title, String buttonText, String extension)
	{
		return execute(parent, title, buttonText, null, extension, JFileChooser.FILES_ONLY,
			JFileChooser.OPEN_DIALOG, null);
	}

	/**
	 * Auswahl mit Vorgabename, Dateiendung und Auswahlart (JFileChooser.FILES_ONLY, ...).
	 */
	public static String execute(Component parent, String title, String buttonText, String defaultName,
		String extension, int selectionMode)
	{
		// Any non-null defaultName, even "", makes this a save dialog.
		return execute(parent, title, buttonText, defaultName, extension, selectionMode,
			defaultName != null ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG, null);
	}

	/**
	 * Auswahl mit allen Angaben.
	 * @param selectionMode	JFileChooser.FILES_ONLY, DIRECTORIES_ONLY, FILES_AND_DIRECTORIES
	 * @param dialogType	JFileChooser.OPEN_DIALOG oder SAVE_DIALOG
	 * @param accessory		Zusatzteil rechts im Dialog oder null
	 * @return gewaehlter Pfad oder null bei Abbruch
	 */
	@SuppressWarnings("unchecked")
	public static String execute(Component parent, String title, String buttonText, String defaultName,
		String extension, int selectionMode, int dialogType, JComponent accessory)
	{
		JFileChooser chooser = new JFileChooser();
		if (!defaultDirectory.isEmpty())
			chooser.setCurrentDirectory(new File(defaultDirectory));
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(selectionMode);
		chooser.setDialogType(dialogType);
		chooser.setApproveButtonText(buttonText);

		List<String> extensions = new ArrayList<>();
		if (extension != null)
			for (String ext : extension.split("[|;]"))
				if (!ext.trim().isEmpty() && !ext.trim().equals("*"))
					extensions.add(ext.trim());
		if (!extensions.isEmpty() && selectionMode != JFileChooser.DIRECTORIES_ONLY)
		{
			chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions),
				extensions.toArray(new String[0])));
		}

		if (defaultName != null && !defaultName.isEmpty())
		{
			String name = defaultName;
			// A single extension is appended when missing, ignoring case: "Report" with pdf gives
			// "Report.pdf", and "a.PDF" stays as it is.
			if (extensions.size() == 1 && selectionMode != JFileChooser.DIRECTORIES_ONLY
				&& !name.toLowerCase().endsWith("." + extensions.get(0).toLowerCase()))
				name += "." + extensions.get(0);
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name));
		}

		if (accessory != null)
		{
			chooser.setAccessory(accessory);
			Object callback = accessory.getClientProperty(FILECHOOSER);
			// Runs after all settings and before the dialog shows. Any other property value is
			// ignored, and the return value is unused.
			if (callback instanceof Function)
				((Function<JFileChooser, Void>) callback).apply(chooser);
		}

		// A null button text keeps the text set above.
		if (chooser.showDialog(parent, null) != JFileChooser.APPROVE_OPTION)
			return null;

		File file = chooser.getSelectedFile();
		if (file == null)
			return null;

		if (selectionMode == JFileChooser.DIRECTORIES_ONLY)
		{
			// In directory mode the chosen directory itself becomes the default; for files the
			// default is the parent directory.
			defaultDirectory = file.getAbsolutePath();
			return file.getAbsolutePath();
		}

		if (file.getParentFile() != null)
			defaultDirectory = file.getParentFile().getAbsolutePath();

		// Speichern: fehlende Endung ergaenzen
		if (dialogType == JFileChooser.SAVE_DIALOG && extensions.size() == 1 && !file.exists()
			&& file.getName().indexOf('.') < 0)
			file = new File(file.getParentFile(), file.getName() + "." + extensions.get(0));

		return file.getAbsolutePath();
	}
}
