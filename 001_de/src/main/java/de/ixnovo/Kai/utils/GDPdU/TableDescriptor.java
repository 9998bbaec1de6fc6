package de.ixnovo.Kai.utils.GDPdU;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * Beschreibung einer Tabelle aus der index.xml eines GDPdU-Exports: URL der CSV-Datei, Name,
 * Dezimalzeichen und je Spalte (Primaerschluessel zuerst) ein Datenelement unter dem bereinigten
 * Spaltennamen. Mandanten- und Beraternummer aus dem Mandantenstamm sind ueber getDataItem
 * erreichbar, gehoeren aber nicht zu den Spalten der Datei.
 */
public class TableDescriptor {

	private final Element element;
	private final String url;
	private final String name;
	private final String decimalSymbol;
	private final Map<String, B2DataElementItem> dataItems = new LinkedHashMap<>();
	private final List<String> fieldNames = new ArrayList<>();

	/**
	 * @param element	das Element "Table" der index.xml
	 * @param mnr		Mandantennummer aus dem Mandantenstamm oder null
	 * @param bnr		Beraternummer aus dem Mandantenstamm oder null
	 */
	public TableDescriptor(Element element, B2DataElementItem mnr, B2DataElementItem bnr) {
		this.element = element;
		// The Table element needs a URL child. Without one, getChildText returns null and trim
		// fails.
		url = element.getChildText("URL").trim();
		String tableName = element.getChildText("Name");
		if (tableName == null || tableName.trim().isEmpty()) {
			// Without a usable name, the URL up to its first dot is used, e.g. "konten.csv" gives
			// "konten" and "a.b.csv" gives "a".
			tableName = url;
			if (tableName.indexOf('.') != -1)
				tableName = tableName.substring(0, tableName.indexOf('.'));
		}
		name = tableName.trim();
		String symbol = element.getChildText("DecimalSymbol");
		// The decimal symbol defaults to a comma when it is missing or empty. A symbol of spaces
		// is kept as given.
		decimalSymbol = symbol == null || symbol.isEmpty() ? "," : symbol;

		Element variableLength = element.getChild("VariableLength");
		if (variableLength != null) {
			// Primary keys are taken first, so they lead fieldNames. If a name repeats, the map
			// keeps the last item while the list holds the name twice.
			for (String childName : new String[] {"VariablePrimaryKey", "VariableColumn"}) {
				for (Element variable : variableLength.getChildren(childName)) {
					B2DataElementItem item = GDPdUHelper.createDataItem(variable);
					dataItems.put(item.getFieldName(), item);
					fieldNames.add(item.getFieldName());
				}
			}
		}
		// Mandanten and Beraternummer are only added when no file column has that name. They never
		// enter fieldNames, so the CSV columns stay unchanged.
		for (B2DataElementItem item : new B2DataElementItem[] {mnr, bnr}) {
			if (item != null && !dataItems.containsKey(item.getFieldName()))
				dataItems.put(item.getFieldName(), item);
		}
	}

	/**
	 * Tabelle ohne Datei, die nur aus einem Feld besteht (Mandant, wenn der Export keinen
	 * Mandantenstamm hat).
	 */
	public TableDescriptor(String url, B2DataElementStringItem item) {
		this.element = null;
		this.url = url;
		// This name is the URL itself, without the dot truncation of the other constructor.
		this.name = url;
		this.decimalSymbol = ",";
		dataItems.put(item.getFieldName(), item);
		fieldNames.add(item.getFieldName());
	}

	/** Name der CSV-Datei */
	public String getUrl() {
		return url;
	}

	/** Name der Tabelle */
	public String getName() {
		return name;
	}

	/** Das Element "Table" der index.xml */
	public Element getElement() {
		return element;
	}

	/** Praefix der Feldnamen im Tableau ("Tabelle.") */
	public String getTablePrefix() {
		return name + ".";
	}

	/** Die Spalten der Datei in ihrer Reihenfolge */
	public List<String> getFieldNames() {
		// This is the internal list, so changes by a caller change this descriptor.
		return fieldNames;
	}

	/** Das Datenelement (Vorlage) zum Feldnamen oder null */
	public B2DataElementItem getDataItem(String fieldName) {
		return dataItems.get(fieldName);
	}

	/** Dezimalzeichen der Zahlen in der Datei */
	public String getDecimalSymbol() {
		return decimalSymbol;
	}
}
