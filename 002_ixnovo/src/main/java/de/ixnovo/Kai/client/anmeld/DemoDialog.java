/*
 * Shows a PDF from a URL in its own Swing window using the ICEpdf viewer. The constructor opens
 * the document, waits a short time for it to load, builds a viewer with fewer features, and takes
 * the window's title and icon from the application's focused or main window. The frame is kept in
 * a field, so bringToFront can show it again after the user closes it, and close releases it.
 */
package de.ixnovo.Kai.client.anmeld;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.ScreenItems2.B2DialogWindow;

import java.awt.Dimension;
import java.awt.Image;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.util.PropertiesManager;

public class DemoDialog {

    private JFrame frame;

    /**
     * Blocks the current thread for at most about ten seconds while the document loads; subTitle
     * is added to the parent window's title after " - ".
     */
    public DemoDialog(URL pdfFile, String subTitle) {
        // build a controller
        SwingController controller = new SwingController();

        // Open a PDF document to view
        controller.openDocument(pdfFile);

        // Counts polling passes: 100 passes of 100 ms each end the wait after roughly 10 seconds
        // even if the catalog is still null, and setup then goes on with the controller as it is.
        int count = 0;

        // wait up to 100 passes for the document catalog to become available
        while (controller.getDocument().getCatalog() == null && count < 100) {
            try {
                // The counter rises before the sleep, so an interrupted sleep still uses up one of
                // the 100 passes and the loop cannot run forever.
                count++;
                B2Protocol.getInstance().info("Dokument wird geöffnet ("+count+")");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                B2Protocol.getInstance().error(e);
            }
        }

        // create a properties object to hide some of the pdf viewer's
        // gui features.
        Properties props = new Properties();
        props.setProperty("application.showLocalStorageDialogs", "false");

        // Each switch set to false below takes out that toolbar group or utility pane tab, so the
        // switches have to be set before SwingViewBuilder is created from this manager.
        PropertiesManager propertiesManager = new PropertiesManager(
                System.getProperties(), props,
                ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle"));
        // Hide toolbar and utility pane features
        propertiesManager.setBoolean("application.toolbar.show.annotation", Boolean.FALSE);
        propertiesManager.setBoolean("application.toolbar.show.rotate", Boolean.FALSE);
        propertiesManager.setBoolean("application.toolbar.show.tool", Boolean.FALSE);
        propertiesManager.setBoolean("application.toolbar.show.utility.open", Boolean.FALSE);
        propertiesManager.setBoolean("application.toolbar.show.utility.save", Boolean.FALSE);
        propertiesManager.setBoolean("application.toolbar.show.forms", Boolean.FALSE);
        propertiesManager.setBoolean("application.utilitypane.show.annotation", Boolean.FALSE);
        propertiesManager.setBoolean("application.utilitypane.show.attachments", Boolean.FALSE);
        propertiesManager.setBoolean("application.utilitypane.show.bookmarks", Boolean.FALSE);
        propertiesManager.setBoolean("application.utilitypane.show.layers", Boolean.FALSE);
        propertiesManager.setBoolean("application.utilitypane.show.signatures", Boolean.FALSE);
        propertiesManager.setBoolean("application.utilitypane.show.thumbs", Boolean.FALSE);
        SwingViewBuilder factory = new SwingViewBuilder(controller, propertiesManager);

        JPanel viewerComponentPanel = factory.buildViewerPanel();

        // add interactive mouse link annotation support via callback
        controller.getDocumentViewController().setAnnotationCallback(
                new org.icepdf.ri.common.MyAnnotationCallback(controller.getDocumentViewController()));

        controller.getDocumentViewController().setFitMode(4);

        // build the viewer frame
        frame = new JFrame();


        // Title and icon come from the focused dialog window if there is one, otherwise from the
        // main window; either container is cast to JFrame.
        B2DialogWindow window = DialogController.getInstance().getFocusedWindow();
        JFrame mainFrame;
        if (window == null) {
            mainFrame = (JFrame) DialogController.getInstance().getMainWindow().getContainer();
        } else {
            mainFrame = (JFrame) window.getContainer();
        }
        Image img = mainFrame.getIconImage();
        if (img != null)
            frame.setIconImage(img);
        frame.setTitle(mainFrame.getTitle()+" - "+subTitle);
        // Closing the window only hides it and keeps the viewer and document, so bringToFront can
        // show them again.
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        frame.getContentPane().add(viewerComponentPanel);

        // show the component
        frame.setLocation(50, 50);
        frame.setPreferredSize(new Dimension(600, 800));
        frame.pack();
        frame.setVisible(true);

    }

    /**
     * Shows the hidden frame again and raises it; must not be called after close, because close
     * sets the frame to null.
     */
    public void bringToFront() {
        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
    }

    public void close() {
        frame.dispose();
        frame = null;
    }

}
