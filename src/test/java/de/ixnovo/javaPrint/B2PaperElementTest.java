package de.ixnovo.javaPrint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;

import org.junit.jupiter.api.Test;

/**
 * Platzierung in B2PaperElement so, wie die Layouts sie annehmen.
 */
class B2PaperElementTest {

	/**
	 * Identity transform, with antialiasing and fractional metrics on.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private final B2LayoutDef layout = new B2LayoutDef() {
		@Override
		public void preparePrint() {
		}
	};

	/** Kopfzeilen der Layouts in Schrift 12 passen in ihre Spalten (Rubriken: Position 150, Benutzer: Letzte Anmeldung 300) */
	@Test
	void schrift12PasstInDieSpalten() {
		Font f = layout.getFont(12);
		assertTrue(f.getStringBounds("Position", FRC).getWidth() < 150);
		assertTrue(f.getStringBounds("Letzte Anmeldung", FRC).getWidth() < 300);
	}

	/** Berechtigungskopf der Benutzerliste: newLine(0.2), Linie, newLine(0.5): die nächste Zeile bleibt unter der Linie */
	@Test
	void leereZeileMitSchriftDesKontexts() {
		// Size 6 times the layout scale; returned only for font number 99.
		Font klein = new Font("Dialog", Font.PLAIN, (int) (6 * layout.getScale()));
		B2LayoutDef l = new B2LayoutDef() {
			@Override
			public void preparePrint() {
			}

			@Override
			public Font getFont(int fontNum) {
				return fontNum == 99 ? klein : super.getFont(fontNum);
			}
		};
		B2PaperElement pe = new B2PaperElement(l, new int[]{1000});
		// This line is written with font 99, so newLine below uses the small font.
		pe.put(0, 1, 99, "Mandant", B2Constants.Left);
		pe.newLine(0.2);
		// Reference y of the line, taken before putHLine.
		int linie = pe.currentY + 2;
		pe.putHLine(0, 1, 2);
		pe.newLine(0.5);
		// Cap height of "M". The top of the next line's capitals must stay below the line.
		double versal = klein.createGlyphVector(FRC, "M").getVisualBounds().getHeight();
		assertTrue(pe.currentY - versal > linie, pe.currentY + " / " + linie);
	}
}
