package de.ixnovo.Kai.client.layoutdef;

import org.springframework.stereotype.Component;

import de.ixnovo.Kai.client.SubCtrl;

/**
 * Controller der Layoutdefinitionen (Tabelle layoutdef: Druckgruppierung der Listen). Die
 * Definitionen werden beim Anlegen eines Mandanten vorbelegt; einen Dialog dazu hat der Client
 * nicht.
 */
@Component
public class CtrlLayoutDef extends SubCtrl {

	/**
	 * No context class is passed, since this controller has no dialog.
	 */
	public CtrlLayoutDef() {
		super();
	}
}
