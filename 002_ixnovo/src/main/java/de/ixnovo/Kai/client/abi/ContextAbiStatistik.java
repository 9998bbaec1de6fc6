/*
 * Holds the state of the count-status dialog bound to abiStatistik.xml: the inventories offered
 * for choice, the chosen one and the table model of its statistic rows, all filled by the
 * controller.
 */
package de.ixnovo.Kai.client.abi;

import java.util.ArrayList;
import java.util.List;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Zaehlstand einer Inventur (abiStatistik.xml): die Zaehler je Gang und gesamt (Gang "999") aus
 * STATQRY.
 */
public class ContextAbiStatistik extends B2XmlContext {

	public List<DtaAbiStamm> inventuren = new ArrayList<DtaAbiStamm>();
	public DtaAbiStamm abiStamm;
	public XmlTableModel<DtaInvStatistik> model;

	public ContextAbiStatistik() {
		super(DialogController.getInstance(), "abiStatistik.xml");
	}
}
