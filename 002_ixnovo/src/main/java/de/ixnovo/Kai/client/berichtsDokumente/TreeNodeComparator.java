/*
 * Orders tree nodes so that Rubrik nodes come before FreifeldDef nodes, while nodes of the same
 * kind follow that kind's comparator. It is used through a lazily created single instance.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.shared.comparator.FreifeldDefComparator;
import de.ixnovo.Kai.shared.comparator.RubrikComparator;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeNodeComparator implements Comparator<DefaultMutableTreeNode> {
    private static TreeNodeComparator instance;

    private TreeNodeComparator() {
    }

    /**
     * Sorgt für sortierung von Freifeldern und Rubriken, die ungleiche Elemente sind.
     */
    @Override
    public int compare(DefaultMutableTreeNode o1, DefaultMutableTreeNode o2) {
        // Null nodes sort first, then nodes without a user object; two nulls also give -1 rather
        // than 0.
        if (o1 == null)
            return -1;
        if (o2 == null)
            return 1;
        Object uo1 = o1.getUserObject();
        Object uo2 = o2.getUserObject();
        if (uo1 == null)
            return -1;
        if (uo2 == null)
            return 1;


        // Class equality is checked exactly, so an instance of a subclass counts as a different
        // kind. Two objects of the same class that is neither Rubrik nor FreifeldDef throw a
        // RuntimeException. Example: Rubrik vs FreifeldDef gives -1, and FreifeldDef vs Rubrik
        // gives 1.
        if (uo1.getClass() == uo2.getClass()) {
            if (uo1 instanceof Rubrik) {
                return RubrikComparator.getInstance().compare((Rubrik) uo1, (Rubrik) uo2);
            } else if (uo1 instanceof FreifeldDef) {
                return FreifeldDefComparator.getInstance().compare((FreifeldDef) uo1, (FreifeldDef) uo2);
            } else {
                throw new RuntimeException(getClass().getSimpleName() + ": Klasse " + uo1.getClass().getSimpleName() + " wird nicht unterstützt.");
            }
        } else {
            // Elemente von unterschiedlichen Klassen koennen nicht vergleichen werden, Freifelder sind immer nach Rubriken zu verorten!
            // --> Freifeld liegt hinter Rubrik
            if (uo1 instanceof FreifeldDef)
                return 1;
            else
                return -1;
        }
    }

    /**
     * Being synchronized means the instance is created only once, even with concurrent callers.
     */
    public synchronized static TreeNodeComparator getInstance() {
        if (instance == null)
            instance = new TreeNodeComparator();
        return instance;
    }
}
