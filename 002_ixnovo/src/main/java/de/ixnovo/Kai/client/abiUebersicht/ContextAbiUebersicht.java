package de.ixnovo.Kai.client.abiUebersicht;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Uebersicht der Inventuren nach Standorten (abiUebersicht.xml): Filter Jahr, Zyklus,
 * Inventurleiter und Status von Inventur, Gang und Raum; je Raum die Raumlisten der Gaenge.
 */
public class ContextAbiUebersicht extends B2XmlContext {

	/**
	 * Empty filters mean no restriction in RaumDaten.createRaumDaten, and so does null or blank.
	 */
	public String filterJahr = "";
	public String filterZyklus = "";
	public String filterInventurLeiter = "";
	public String filterInventurStatus = "";
	public String filterGangStatus = "";
	public String filterRaumStatus = "";
	public boolean mitStatistik;

	public List<String> jahre = new ArrayList<String>();
	public List<String> zyklen = new ArrayList<String>();
	public List<String> inventurLeiter = new ArrayList<String>();

	/**
	 * Ordered by RaumDaten.compareTo, which joins Gebaeude, Etage and Raum. It is null until
	 * assigned.
	 */
	public SortedSet<RaumDaten> raumDaten;
	public XmlTableModel<DtaRaumListe> model;
	public DtaRaumListe selectedValue;

	public ContextAbiUebersicht() {
		super(DialogController.getInstance(), "abiUebersicht.xml");
	}
}
