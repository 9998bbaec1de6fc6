/*
 * Tree model with a root that holds no user object, Rubrik nodes below it and their FreifeldDef
 * nodes as children. init builds the nodes in the map's key order; reload sorts both levels,
 * refreshes the JTree and restores which Rubrik nodes were expanded. The JTree is found through
 * the context's component cache under treeName. getFreifeldPaths and getRubrikPaths return
 * TreePaths to the two node levels.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.shared.comparator.FreifeldDefComparator;
import de.ixnovo.Kai.shared.comparator.RubrikComparator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class RubrikFreifeldDefTreeModel extends DefaultTreeModel {
    private final ContextBerichtsDokumentAuswahl context;
    private final String treeName;

    public RubrikFreifeldDefTreeModel(ContextBerichtsDokumentAuswahl context, String treeName) {
        super(new DefaultMutableTreeNode());
        this.context = context;
        this.treeName = treeName;
    }

    public boolean isEmpty() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        return root.getChildCount() == 0;
    }

    public void init(Map<Rubrik, TreeSet<FreifeldDef>> mapRubrik) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        root.removeAllChildren();
        for (Rubrik rubrik : mapRubrik.keySet()) {
            DefaultMutableTreeNode rubrikNode = new DefaultMutableTreeNode(rubrik);
            TreeSet<FreifeldDef> set = mapRubrik.get(rubrik);
            // A Rubrik whose set is null gets no node at all, while an empty set still yields a
            // Rubrik node without children.
            if (set != null) {
                root.add(rubrikNode);
                for (FreifeldDef freifeldDef : set)
                    rubrikNode.add(new DefaultMutableTreeNode(freifeldDef));
            }
        }
    }

    public List<TreePath> getFreifeldPaths() {
        return getFreifeldPaths((DefaultMutableTreeNode) getRoot());
    }

    /**
     * Starts at the root, which has no user object, and stops at the first FreifeldDef on each
     * branch, so the result holds one path per field node in tree order.
     */
    private List<TreePath> getFreifeldPaths(DefaultMutableTreeNode parent) {
        List<TreePath> result = new ArrayList<>();
        Object o = parent.getUserObject();
        if (o instanceof FreifeldDef) {
            result.add(new TreePath(parent.getPath()));
        } else {
            for (int i = 0; i < parent.getChildCount(); i++)
                result.addAll(getFreifeldPaths((DefaultMutableTreeNode) parent.getChildAt(i)));
        }
        return result;
    }

    public List<TreePath> getRubrikPaths() {
        List<TreePath> result = new ArrayList<>();
        Enumeration<?> e = root.children();
        while (e.hasMoreElements()) {
            result.add(new TreePath(((DefaultMutableTreeNode) e.nextElement()).getPath()));
        }
        return result;
    }

    /**
     * Expanded Rubrik paths are taken before sorting, because super.reload() collapses the tree.
     * Since sort re-adds the same node objects, those TreePaths stay equal and can be expanded
     * again. Without a tree in the cache, nothing is sorted or reloaded.
     */
    public void reload() {
        JTree tree = getTree();
        if (tree != null) {
            List<TreePath> expandedPathList = getRubrikPaths();
            expandedPathList.removeIf(tp -> !tree.isExpanded(tp));
            sort();
            super.reload();
            for (TreePath path : expandedPathList) {
                tree.expandPath(path);
            }
        }
    }

    /**
     * Drains the children into TreeSets and re-adds them in comparator order. A TreeSet keeps one
     * of several nodes that compare as equal, so the other such nodes and their children are not
     * re-added.
     */
    private void sort() {
        Set<DefaultMutableTreeNode> rubrikNodes = new TreeSet<>((o1, o2) -> RubrikComparator.getInstance().compare((Rubrik) o1.getUserObject(), (Rubrik) o2.getUserObject()));
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode rubrikNode = (DefaultMutableTreeNode) root.getChildAt(i);
            Set<DefaultMutableTreeNode> freifeldNodes = new TreeSet<>((oo1, oo2) -> FreifeldDefComparator.getInstance().compare((FreifeldDef) oo1.getUserObject(), (FreifeldDef) oo2.getUserObject()));
            for (int j = 0; j < rubrikNode.getChildCount(); j++) {
                freifeldNodes.add((DefaultMutableTreeNode) rubrikNode.getChildAt(j));
            }
            rubrikNode.removeAllChildren();
            freifeldNodes.forEach(ffn -> rubrikNode.add(ffn));
            rubrikNodes.add(rubrikNode);
        }
        ((DefaultMutableTreeNode) root).removeAllChildren();
        rubrikNodes.forEach(rn -> ((DefaultMutableTreeNode) root).add(rn));
    }

    /**
     * Expects the cache entry to be a JScrollPane whose viewport view is the JTree; any other
     * shape gives null.
     */
    private JTree getTree() {
        Object component = context.cache.get(treeName);
        if (component instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) component;
            component = scrollPane.getViewport().getView();
            if (component instanceof JTree) {
                return (JTree) component;
            }
        }
        return null;
    }
}
