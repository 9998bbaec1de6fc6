package de.ixnovo.Kai.client.benutzer;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.List;
import java.util.Map;

/**
 * Zustand des Dialogs einer Berechtigung (berechtigung.xml): Mandant und Buchungskreis, die
 * Stufen je Bereich und die erlaubten Org.-Einheiten.
 */
public class ContextBerechtigung extends B2XmlInternalFrameContext {

	/**
	 * Null until the opener sets it; the same holds for every reference field here, and the flags
	 * start out false.
	 */
	public Permission editValue;
	public boolean isGlobal;
	public Mandant mandant;
	public Map<String, Mandant> manMap;
	/**
	 * Two-level map: under each outer key, the Buchungskreise by their key.
	 */
	public Map<String, Map<String, Buchungskreis>> bucKrMap;
	// die Berechtigungen des Benutzers beim Oeffnen (Pruefung der Admin-Stufe)
	public List<Permission> permList;
	public Mandant selectedMandant;
	public Buchungskreis selectedBuckr;
	// je Bereich (Index) die Stufen: Code -> Text
	public Map<Integer, Map<String, String>> berechtigungsAttribute;

	public boolean isCbxBuckrEnabled;

	/**
	 * Every instance uses the shared DialogController instance and the layout berechtigung.xml.
	 */
	public ContextBerechtigung() {
		super(DialogController.getInstance(), "berechtigung.xml");
	}
}
