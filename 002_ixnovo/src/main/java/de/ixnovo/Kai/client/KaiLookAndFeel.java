/*
 * Sets up Kai's Swing appearance on top of BtfLookAndFeel. The constructor writes some UIManager
 * defaults, the standard methods style tab panes and buttons, and the getters expose a fixed
 * palette of colors.
 */
package de.ixnovo.Kai.client;

import de.ixnovo.jGoodies.look.BtfLookAndFeel;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Oberfläche für Kai.
 *
 */
public class KaiLookAndFeel extends BtfLookAndFeel {

    private Color defaultForeground = Color.BLACK;
    /**
     * The colors are given as RGB triples. The dialog header and table header share the value
     * (210, 223, 110).
     */
    private Color defaultBackground = new Color(237, 242, 220);
    private Color defaultButtonBackground = new Color(200, 200, 200);
    private Color defaultDisabledButtonBackground = new Color(220, 224, 168);
    private Color defaultDisabledTextColor = Color.black;
    private Color defaultDialogHeaderBackground = new Color(210,223,110);
    private Color defaultReadOnlyTextBackground = new Color(225, 225, 225);
    private Color defaultTableHeaderBackground = new Color(210,223,110);
    private Color defaultTableSelectionBackground = new Color(225,230,150);


    /**
     * UIManager.put changes global defaults, so these values affect components whose UI is
     * installed after construction, not just one component.
     */
    public KaiLookAndFeel()
    {
        UIManager.put("ComboBox.background", Color.white);
        UIManager.put("ComboBox.buttonBackground", defaultButtonBackground);
        // Wrapped in ColorUIResource so Swing treats the values as look-and-feel defaults rather
        // than as colors set by the application.
        UIManager.put("InternalFrame.activeTitleBackground", new ColorUIResource(new Color(255, 0, 0)));
        UIManager.put("InternalFrame.inactiveTitleBackground", new ColorUIResource(new Color(0, 255, 0)));
    }

    @Override
    public void standard(JTabbedPane component) {
        component.setOpaque(false);

        // These puts are global as well, so they affect tab panes whose UI is installed later, not
        // only the pane passed in.
        UIManager.put("TabbedPane.tabsOpaque", false);
        UIManager.put("TabbedPane.contentOpaque", false);
        UIManager.put("TabbedPane.highlight", Color.gray);
        UIManager.put("TabbedPane.darkShadow", Color.gray);

        component.setFont(getDefaultTabbedPaneFont());
    }

    @Override
    public void standard(JButton jButton) {
        jButton.setOpaque(true);
        jButton.setFont(getDefaultFont());
        jButton.setBackground(getDefaultButtonBackground());
        jButton.setForeground(getDefaultForeground());
        // The enabled state is checked only at styling time. A button disabled later keeps the
        // black foreground until it is styled again.
        if (!jButton.isEnabled())
            jButton.setForeground(Color.darkGray);
    }

    @Override
    public Color getDefaultForeground() {
        return defaultForeground;
    }

    @Override
    public Color getDefaultBackground() {
        return defaultBackground;
    }

    public Color getDefaultDialogHeaderBackground() {
        return defaultDialogHeaderBackground;
    }

    public Color getDefaultButtonBackground() {
        return defaultButtonBackground;
    }

    /**
     * Returns the read-only text background (225, 225, 225).
     */
    public Color getDefaultDisabledTextBackground() {
        return defaultReadOnlyTextBackground;
    }

    public Color getDefaultDisabledButtonBackground() {
        return defaultDisabledButtonBackground;
    }

    public Color getDefaultTableHeaderBackground() { return defaultTableHeaderBackground; }

    public Color getDefaultTableSelectionBackground() { return defaultTableSelectionBackground; }

    public Color getDefaultDisabledTextColor() {
        return defaultDisabledTextColor;
    }


}
