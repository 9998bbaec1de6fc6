/*
 * List model for FreifeldDef entries backed by a TreeSet with FreifeldDefComparator, so entries
 * stay sorted and equal ones appear once.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Kai.client.gui.model.KaiListModel;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.shared.comparator.FreifeldDefComparator;

import java.util.TreeSet;

public class FreifeldDefListModel extends KaiListModel<FreifeldDef> {

    protected FreifeldDefListModel() {
        super(new TreeSet<>(FreifeldDefComparator.getInstance()));
    }
}
