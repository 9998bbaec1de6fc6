package de.ixnovo.Kai;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Die Symbole des Clients. Ein Symbol wird aus /png/&lt;name&gt;.png geladen; fehlt die Datei, steht an
 * seiner Stelle ein leeres (transparentes) Symbol der Größe.
 */
public class Images {

	public static final ImageIcon IMG_KAI_128x128 = load("kai2", 128, 128);
	public static final ImageIcon IMG_PLUS_8x8 = load("plus8x8", 8, 8);
	public static final ImageIcon IMG_MINUS_8x8 = load("minus8x8", 8, 8);
	public static final ImageIcon IMG_ABOHAKEN_16x16 = load("abohaken16x16", 16, 16);
	public static final ImageIcon IMG_HISTORIE_16x16 = load("historie16x16", 16, 16);
	public static final ImageIcon IMG_NOHISTORIE_16x16 = load("nohistorie16x16", 16, 16);

	private Images() {
	}

	private static ImageIcon load(String name, int width, int height) {
		URL url = Images.class.getResource("/png/" + name + ".png");
		if (url != null)
			return new ImageIcon(url);
		// A missing resource yields a transparent ARGB image of width x height, never null. An
		// icon found on the class path keeps its own size and ignores width and height.
		return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}

}
