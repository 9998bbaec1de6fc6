package de.ixnovo.Kai.client.mandanten;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.formatter.GenericPattern10;
import de.ixnovo.Kai.formatter.StandardPattern;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.Arrays;
import java.util.List;

/**
 * Zustand des Dialogs eines Buchungskreises (buchungskreis.xml); editValue ist die bearbeitete
 * Kopie, origValue der Stand beim Oeffnen.
 */
public class ContextBuchungskreis extends B2XmlInternalFrameContext {

	/**
	 * Taken from the Mandanten query when the dialog opens; every service call of the controller
	 * runs under this user.
	 */
	public User user;
	public Buchungskreis editValue;
	public Buchungskreis origValue;
	// Nummernformate (Klassen der Formatter)
	public List<String> formatterList = Arrays.asList(StandardPattern.class.getName(), GenericPattern10.class.getName());

	/**
	 * The layout comes from buchungskreis.xml, and the controller is always the DialogController
	 * singleton.
	 */
	public ContextBuchungskreis() {
		super(DialogController.getInstance(), "buchungskreis.xml");
	}
}
