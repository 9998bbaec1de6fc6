package de.ixnovo.ScreenItems2;

import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Die Anzeige eines Dialogkontexts im Fenster: ein Swing-Panel, das nach jeder Aktion aus dem
 * Kontext aufgefrischt wird.
 */
public interface B2DialogView {

	/** Die Swing-Komponente der Anzeige. */
	JComponent getComponent();

	/** Werte, Sichtbarkeit und Sperren aus dem Kontext neu uebernehmen. */
	void refresh();

	/** Setzt den Fokus auf die Komponente mit diesem Namen; false, wenn es sie nicht gibt. */
	boolean focus(String name);

	/** Markiert die Komponenten mit diesen Namen als fehlerhaft (null oder leer: keine). */
	void markErrors(Collection<String> names);

	/** Alle Bedienelemente sperren (true) oder nach den Regeln des Dialogs anzeigen (false). */
	void setControlsDisabled(boolean disabled);

	/** Die Standard-Schaltflaeche (Enter) oder null. */
	JButton getDefaultButton();
}
