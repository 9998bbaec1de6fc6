package de.ixnovo.Kai.client.abi;

import java.util.ArrayList;
import java.util.List;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Stammdaten der Inventuren (inventur.xml): die Inventuren eines Jahres, die bearbeitete Inventur
 * (editItem) mit ihren Bereichen und die Statusschritte eroeffnen, starten, Zaehlung beenden,
 * abschliessen.
 */
public class ContextInventur extends B2XmlContext {

	// bearbeitete Inventur; neu: noch nicht gespeichert
	public DtaAbiStamm editItem;
	/**
	 * Stays true until the first successful save; the status checks treat it as having no status.
	 */
	public boolean neu = true;
	// Jahr (Beginn) der angezeigten Inventuren
	public B2DataElementStringItem editYearItem = new B2DataElementStringItem(4);
	/**
	 * Years offered for selection, newest first, always including the current year.
	 */
	public List<String> jahre = new ArrayList<String>();

	public XmlTableModel<DtaAbiStamm> model;
	public DtaAbiStamm selectedValue;

	// Bereiche der Inventur (leer: alle Inventargueter)
	public XmlTableModel<DtaAbiBereich> bereichModel;
	public DtaAbiBereich selectedBereich;
	public DtaAbiBereich editBereich = new DtaAbiBereich();

	public ContextInventur() {
		super(DialogController.getInstance(), "inventur.xml");
	}
}
