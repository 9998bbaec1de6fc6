/*
 * A tree model with two levels: the root's children hold Rubrik objects and their children hold
 * FreifeldDef objects. init rebuilds the nodes from a map. reload sorts both levels with the
 * shared comparators, reloads the model and re-expands every rubrik that was expanded before. It
 * finds the JTree through the context cache under treeName. The path helpers return the field
 * leaves or the rubrik nodes as TreePaths.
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
	/**
	 * The cache key under which a JScrollPane wrapping the JTree is stored; getTree depends on it.
	 */
	private final String treeName;
	
	public RubrikFreifeldDefTreeModel(
			ContextBerichtsDokumentAuswahl context,
			String treeName) {
		super(new DefaultMutableTreeNode());
		this.context = context;
		this.treeName = treeName;
	}

	public boolean isEmpty() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) super.getRoot();
		return root.getChildCount() == 0;
	}
	
	/**
	 * The children are changed directly without firing model events, so callers must call reload
	 * afterwards to update the view. A rubrik with a null set is skipped, but an empty set still
	 * gives an empty rubrik node.
	 */
	public void init(Map<Rubrik, TreeSet<FreifeldDef>> mapRubrik) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) super.getRoot();
		root.removeAllChildren();
		
		mapRubrik.forEach((k, v) -> {
			DefaultMutableTreeNode rubrikNode = new DefaultMutableTreeNode(k);
			if (v != null) {
				root.add(rubrikNode);
				v.forEach(f -> rubrikNode.add(new DefaultMutableTreeNode(f)));
			}
		});
	}
	
	public List<TreePath> getFreifeldPaths() {
		return getFreifeldPaths((DefaultMutableTreeNode) getRoot());
	}
	
	/**
	 * The recursion stops at the first FreifeldDef node; the root and rubrik nodes only pass the
	 * call on to their children.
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
	
	/**
	 * Only direct children of the root are returned, which are the rubrik nodes.
	 */
	public List<TreePath> getRubrikPaths() {
		List<TreePath> result = new ArrayList<>();
		
		Enumeration<?> e = ((DefaultMutableTreeNode) getRoot()).children();
		while (e.hasMoreElements())
			result.add(new TreePath(((DefaultMutableTreeNode) e.nextElement()).getPath()));
		
		return result;
	}
	
	@Override
	public void reload() {
		JTree tree = getTree();
		// If the tree cannot be found in the cache, nothing happens: no sorting and no model
		// reload.
		if (tree != null) {
			// expandierte Rubrik-Pfade merken und nach dem Neuladen wieder expandieren
			List<TreePath> expandedPathList = getRubrikPaths();
			expandedPathList.removeIf(tp -> !tree.isExpanded(tp)			);
			

			sort();
			super.reload();

			
			for (TreePath path: expandedPathList)
				tree.expandPath(path);
		}
	}
	
	private void sort() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) super.getRoot();
		// A TreeSet drops elements that compare as equal, so of two rubriks ranked 0 by
		// RubrikComparator only the first is kept; the same holds for fields within one rubrik.
		Set<DefaultMutableTreeNode> rubrikNodes = new TreeSet<>((o1, o2) -> {
			return RubrikComparator.getInstance().compare(
					(Rubrik) o1.getUserObject(),
					(Rubrik) o2.getUserObject());
		});

		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode rubrikNode = (DefaultMutableTreeNode) root.getChildAt(i);
			Set<DefaultMutableTreeNode> freifeldNodes = new TreeSet<>((oo1, oo2) ->
				FreifeldDefComparator.getInstance().compare(
					(FreifeldDef) oo1.getUserObject(),
					(FreifeldDef) oo2.getUserObject()));

			for (int j = 0; j < rubrikNode.getChildCount(); j++)
				freifeldNodes.add((DefaultMutableTreeNode) rubrikNode.getChildAt(j));
			
			rubrikNode.removeAllChildren();
			freifeldNodes.forEach(ffn -> rubrikNode.add(ffn));
			rubrikNodes.add(rubrikNode);
		}
		
		root.removeAllChildren();
		rubrikNodes.forEach(rn -> root.add(rn));
	}
	
	private JTree getTree() {
		Object component = context.cache.get(treeName);
		if (component instanceof JScrollPane) {
			JScrollPane scrollPane = (JScrollPane) component;
			// The tree is the view of the scroll pane's viewport; any other component there gives
			// null.
			component = scrollPane.getViewport().getView();
			if (component instanceof JTree)
				return (JTree) component;
		}
		return null;
	}
}
