/*
 * Decides per row of the license table whether it is shown, reading the open lists of the shared
 * ContextLizenz on every call; rows that are neither LizenzVersion nor LizenzFeature are always
 * shown.
 */
package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzVersion;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import javax.swing.RowFilter;

/**
 * Filter der Lizenztabelle: Lizenzarten erscheinen nur unter aufgeklappten Mandanten, Komponenten
 * nur unter aufgeklappten Lizenzarten.
 */
public class LizenzRowFilter<T> extends RowFilter<XmlTableModel<T>, Integer> {

	private final ContextLizenz context;

	public LizenzRowFilter(ContextLizenz context) {
		super();
		this.context = context;
	}

	@Override
	public boolean include(Entry<? extends XmlTableModel<T>, ? extends Integer> entry) {
		// The identifier is the row index in the model, used to fetch the row object.
		Object value = entry.getModel().getRowValue(entry.getIdentifier());
		if (value instanceof LizenzVersion) {
			return context.openMandantenLines.contains(((LizenzVersion) value).getParent());
		}
		if (value instanceof LizenzFeature) {
			LizenzVersion lv = ((LizenzFeature) value).getParent();
			// A feature needs both its version and that version's mandant open, so collapsing a
			// mandant hides its features even while their version is still in openVersionenLines.
			return context.openVersionenLines.contains(lv) && context.openMandantenLines.contains(lv.getParent());
		}
		return true;
	}
}
