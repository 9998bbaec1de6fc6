/*
 * Renders nodes of the Rubrik/FreifeldDef tree: Rubrik nodes in bold, FreifeldDef nodes plain or
 * italic with an icon that shows whether history is printed. Both come from the
 * PrintFieldProperties map given to the constructor, looked up by the tech key
 * DefaultStringConverter builds for each FreifeldDef. The label text also comes from
 * DefaultStringConverter.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Kai.Images;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.PrintFieldProperties;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.shared.stringConverter.DefaultStringConverter;

import java.awt.Component;
import java.awt.Font;
import java.util.Map;
import java.util.Optional;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class RubrikFreifelDefTreeCellRenderer extends DefaultTreeCellRenderer {
    private static final Font freifeldTreeFont = new Font("Arial", Font.PLAIN, 12);
    private static final Font mandatoryFreifeldTreeFont = new Font("Arial", Font.ITALIC, 12);
    private static final Font rubrikTreeFont = new Font("Arial", Font.BOLD, 12);
    /**
     * May be null, in which case every FreifeldDef is drawn plain with the no-history icon.
     */
    private final Map<String, PrintFieldProperties> printFieldPropertiesMap;

    public RubrikFreifelDefTreeCellRenderer(Map<String, PrintFieldProperties> printFieldPropertiesMap) {
        this.printFieldPropertiesMap = printFieldPropertiesMap;
        setForeground(UIManager.getColor("Tree.textForeground"));
        setBackground(UIManager.getColor("Tree.textBackground"));
        setLeafIcon(Images.IMG_NOHISTORIE_16x16);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        Object userObject = node.getUserObject();
        if (userObject instanceof Rubrik) {
            setFont(rubrikTreeFont);
        } else if (userObject instanceof FreifeldDef) {
            setFont(freifeldTreeFont);
            // The same renderer instance draws every cell, so the icon is reset first; otherwise a
            // history icon set for one field would stay on the next.
            setLeafIcon(Images.IMG_NOHISTORIE_16x16);
            if (printFieldPropertiesMap != null) {
                FreifeldDef ffd = (FreifeldDef) userObject;
                String key = DefaultStringConverter.getInstance().getTechKey(ffd);
                PrintFieldProperties pfp = printFieldPropertiesMap.get(key);
                if (pfp != null) {
                    if (pfp.getMitHistorie() != null && pfp.getMitHistorie()) {
                        setLeafIcon(Images.IMG_HISTORIE_16x16);
                    }
                    // A null mandatory flag counts as false.
                    if (Optional.ofNullable(pfp.isMandatory()).orElse(false)) {
                        setFont(mandatoryFreifeldTreeFont);
                    }
                }
            }
        } else {
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
        // The converter's text is passed in place of the node, so the superclass shows that string
        // rather than the node's toString().
        return super.getTreeCellRendererComponent(tree,
                DefaultStringConverter.getInstance().getTreeText(userObject), sel, expanded, leaf, row, hasFocus);
    }
}
