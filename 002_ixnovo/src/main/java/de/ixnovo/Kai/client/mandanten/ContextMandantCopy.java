/*
 * Holds the state of the dialog laid out in mandantCopy.xml: source and target Mandant, the chosen
 * copy flags, a journal permission, and an enabled and a visible flag per checkbox plus the copy
 * button's enabled flag, all as public fields with no logic.
 */
package de.ixnovo.Kai.client.mandanten;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.EnumSet;

public class ContextMandantCopy extends B2XmlInternalFrameContext {
	
	public User user;
	public Mandant sourceMandant;
	public Mandant targetMandant;
	public boolean darfJournalAnzeigen;

	/**
	 * Stays null until assigned, since the constructor sets no fields; the boolean flags below
	 * likewise start false.
	 */
	public EnumSet<ManCopyFlags> copyFlags;

	public boolean deleteAnlbuVerbindung;
	public boolean isChkHistorieEnabled;
	public boolean isChkInventurenEnabled;
	public boolean isChkInventareEnabled;
	public boolean isChkStammdatenEnabled;
	public boolean isChkBenutzerEnabled;
	public boolean isChkFotosEnabled;
	public boolean isChkJournalEnabled;
	public boolean isChkHistorieVisible;
	public boolean isChkInventurenVisible;
	public boolean isChkInventareVisible;
	public boolean isChkStammdatenVisible;
	public boolean isChkBenutzerVisible;
	public boolean isChkFotosVisible;
	public boolean isChkJournalVisible;
	public boolean isBtnCopyEnabled;

	public ContextMandantCopy() {
		super(DialogController.getInstance(), "mandantCopy.xml");
	}

}
