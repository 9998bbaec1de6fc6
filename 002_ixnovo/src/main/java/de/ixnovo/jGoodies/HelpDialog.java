/*
 * Shows a PDF manual in an ICEpdf viewer window and jumps to the page recorded for a dialog. The
 * constructor loads the jump-destination properties, builds the viewer panel with annotation, tool
 * and form controls hidden, opens the document and prepares a hidden frame. jumpTo looks up a
 * page, shows the frame and turns to that page, and close releases the frame and the document. The
 * static createJumpDestinations writes a properties file in the same key format, keeping existing
 * entries.
 */
package de.ixnovo.jGoodies;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.util.PropertiesManager;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;

/**
 * Hilfe: zeigt das PDF-Handbuch und springt zur Seite eines Dialogs. Die Sprungziel-Datei ist
 * eine Properties-Datei "Kontextklasse[;Hilfeparameter][;Feld]=Seite".
 */
public class HelpDialog {

	/**
	 * Keys are "ContextClass[;helpParameter][;field]" and values are 1-based page numbers as text;
	 * it is filled in the constructor and only read afterwards.
	 */
	private final Properties jumpDestinations = new Properties();
	private final SwingController controller = new SwingController();
	private JFrame frame;

	public HelpDialog(B2DialogContext context, URL pdfLocation, URL jumpDestLocation, String title) throws IOException {
		// A failure to open or read the file propagates as IOException before any viewer is built.
		try (InputStream in = jumpDestLocation.openStream()) {
			jumpDestinations.load(in);
		}
		Properties props = new Properties();
		props.setProperty("application.showLocalStorageDialogs", "false");
		PropertiesManager propertiesManager = new PropertiesManager(System.getProperties(), props,
				ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle"));
		propertiesManager.setBoolean("application.toolbar.show.annotation", Boolean.FALSE);
		propertiesManager.setBoolean("application.toolbar.show.tool", Boolean.FALSE);
		propertiesManager.setBoolean("application.toolbar.show.forms", Boolean.FALSE);
		propertiesManager.setBoolean("application.utilitypane.show.annotation", Boolean.FALSE);
		propertiesManager.setBoolean("application.utilitypane.show.signatures", Boolean.FALSE);
		JPanel viewer = new SwingViewBuilder(controller, propertiesManager).buildViewerPanel();
		// erst nach dem Aufbau der Anzeige öffnen: die Anzeige fragt sonst ein noch leeres Dokument ab
		controller.openDocument(pdfLocation);

		// The frame is not shown here; jumpTo makes it visible.
		frame = new JFrame();
		if (context != null && context.controller != null) {
			Image img = context.controller.getIconImage();
			if (img != null)
				frame.setIconImage(img);
			frame.setTitle(context.controller.getTitle() + " - " + title);
		} else
			frame.setTitle(title);
		// Hiding instead of disposing keeps the frame and the loaded document, so a later jumpTo
		// can show them again; only close() releases them.
		frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		frame.getContentPane().add(viewer);
		frame.setPreferredSize(new Dimension(700, 850));
		frame.pack();
		frame.setLocation(60, 40);
	}

	/** Zeigt die Seite zum Dialog (mit Hilfeparameter und Feld, soweit eingetragen). */
	public void jumpTo(String className, String focusName, String helpParameter) {
		String page = null;
		// A blank or whitespace-only parameter counts as absent, so it never produces keys such as
		// "a.B; ".
		String param = helpParameter == null || helpParameter.trim().isEmpty() ? null : helpParameter.trim();
		// Lookup runs from most to least specific: for class "a.B", parameter "p" and field "f" it
		// tries "a.B;p;f", then "a.B;p", then "a.B;f", then "a.B".
		if (param != null && focusName != null)
			page = jumpDestinations.getProperty(className + ";" + param + ";" + focusName);
		if (page == null && param != null)
			page = jumpDestinations.getProperty(className + ";" + param);
		if (page == null && focusName != null)
			page = jumpDestinations.getProperty(className + ";" + focusName);
		if (page == null)
			page = jumpDestinations.getProperty(className);
		// The window is shown even when no page is found; the viewer then stays on its current
		// page.
		frame.setVisible(true);
		frame.toFront();
		if (page != null) {
			try {
				// Stored pages are 1-based while showPage takes a 0-based index: "12" becomes 11,
				// and "0" or negative numbers are clamped to 0.
				controller.showPage(Math.max(0, Integer.parseInt(page.trim()) - 1));
			} catch (NumberFormatException e) {
				// A non-numeric entry is only logged; the window stays open on its current page.
				B2Protocol.getInstance().warning("Sprungziel " + className + " ung\u00fcltig: " + page);
			}
		}
	}

	public void close() {
		if (frame != null) {
			frame.dispose();
			// Nulling the frame makes a second close() skip the dispose and only close the
			// document again.
			frame = null;
		}
		controller.closeDocument();
	}

	/**
	 * Schreibt die Sprungziel-Datei neu: ein Eintrag je Dialog (Kontextklasse) der Controller;
	 * vorhandene Seiten bleiben, neue Dialoge verweisen auf Seite 1.
	 */
	public static void createJumpDestinations(Map<String, ? extends B2SubCtrl> controllers, String pdfFile, String jumpDestFile) throws IOException {
		// The path is resolved against the parent of the working directory.
		File file = new File("..", jumpDestFile);
		if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
			throw new IOException("Verzeichnis " + file.getParentFile() + " kann nicht erstellt werden.");
		Properties old = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				old.load(in);
			}
		}
		Map<String, String> destinations = new TreeMap<String, String>();
		// Existing entries, including those with help-parameter or field parts, are copied first,
		// so a rewrite keeps all hand-entered pages.
		for (Object key : old.keySet())
			destinations.put(key.toString(), old.getProperty(key.toString()));
		for (B2SubCtrl ctrl : controllers.values())
			for (Class<?> contextClass : ctrl.getContextClasses())
				if (!destinations.containsKey(contextClass.getName()))
					destinations.put(contextClass.getName(), "1");
		Properties result = new Properties();
		result.putAll(destinations);
		// The file is overwritten completely with the merged entries and a header describing the
		// key format.
		try (OutputStream out = new FileOutputStream(file)) {
			result.store(out, "F1-Sprungziele zu " + pdfFile + ": Kontextklasse[;Hilfeparameter][;Feld]=Seite");
		}
	}
}
