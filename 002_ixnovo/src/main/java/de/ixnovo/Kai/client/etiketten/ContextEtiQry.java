/*
 * Holds the state of the list of label types and their layouts: the table model and the selected
 * row, the extended view with its cache filter modes, and flags for which type and layout buttons
 * are visible.
 */
package de.ixnovo.Kai.client.etiketten;

import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.List;

/**
 * Zustand der Liste der Etikettentypen und ihrer Layouts (etiQry.xml).
 */
public class ContextEtiQry extends B2XmlContext {

	/**
	 * Rows are AbstractEtiValue, so a row, and selectedValue, can be either a type or a layout.
	 */
	public XmlTableModel<AbstractEtiValue<?>> model;
	public AbstractEtiValue<?> selectedValue;

	// erweiterte Ansicht: auch die Etiketten der anderen Buchungskreise
	public boolean erweitert;
	public List<CacheFilterModes> cacheFilterModesList;

	public boolean isEtiTypHinzufuegenSichtbar;
	public boolean isEtiTypAnzeigenSichtbar;
	public boolean isEtiTypLoeschenSichtbar;
	public boolean isEtiLayHinzufuegenSichtbar;
	public boolean isEtiLayAnzeigenSichtbar;
	public boolean isEtiLayLoeschenSichtbar;

	public ContextEtiQry() {
		super(DialogController.getInstance(), "etiQry.xml");
	}
}
