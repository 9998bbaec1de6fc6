package de.ixnovo.jGoodies;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.ScreenItems2.B2DialogView;

/**
 * Dialogkontext, dessen Anzeige aus einem XML-Layout gebaut wird. Der Dateiname wird relativ zur
 * Kontextklasse aufgeloest (mit fuehrendem "/" absolut im Klassenpfad).
 *
 * <h3>Layout</h3>
 * Wurzel {@code <dialog caption="...">}. Elemente stehen untereinander; die Elemente einer
 * {@code <row>} nebeneinander (Spalten aller Zeilen fluchten, {@code span="n"} belegt n Spalten).
 * <ul>
 * <li>{@code <label text="..." value="ausdruck" bold="true"/>}, {@code <html value="ausdruck"/>}</li>
 * <li>{@code <text name="..." value="ausdruck" columns="20" readonly="true" action="..."/>}
 * ({@code empty="true"}: ein leerer Wert (null) wird als "" ins Feld geschrieben),
 * {@code <password .../>}, {@code <area ... rows="5"/>}</li>
 * <li>{@code <check name text value param action/>}, {@code <radio value option text action/>}</li>
 * <li>{@code <combo name value list="ausdruck" renderer="Klasse" empty="true" action/>},
 * {@code <list name value list renderer multi rows action dblclick/>}</li>
 * <li>{@code <table name model="ausdruck" value="auswahl" filter="rowFilter" sorter="rowSorter"
 * multi action dblclick rows>} mit {@code <column title value width align font color
 * type="button" icon action visible/>}; Spaltenausdruecke werden je Zeile ausgewertet.</li>
 * <li>{@code <tree name model value renderer multi action dblclick/>}: Auswahl ist der Knoten (multi:
 * TreePath[]); {@code selectionModel}/{@code cellRenderer}: Ausdruecke fuer Auswahlmodell und
 * Renderer aus dem Kontext.</li>
 * <li>{@code <button name text action icon default="true"/>}, {@code <buttons>...</buttons>}
 * (rechtsbuendig)</li>
 * <li>{@code <panel title>}, {@code <tabs value action><tab name title visible>...</tab></tabs>},
 * {@code <separator/>}, {@code <space height/>}</li>
 * <li>{@code <include file="x.xml"/>}, {@code <include value="ausdruck"/>} (Dateiname vom
 * Controller), {@code <repeat count="ausdruck">} (Index 0..n-1), {@code <foreach list="ausdruck">}
 * (Zeilenobjekt)</li>
 * </ul>
 * <h3>Bindung</h3>
 * {@code value} (Vorgabe: {@code name}) ist ein Ausdruck "a.b.c": "a" ist eine Methode des
 * Controllers getA/isA/a mit einer Auswahl der Argumente (Kontext, Zeilenobjekt, Index, Attribut
 * {@code param}) in dieser Reihenfolge (sonst nach dem Typ in beliebiger Reihenfolge; ein als
 * Object erklaerter Parameter nimmt nicht den Kontext), sonst "row" (das Zeilenobjekt selbst),
 * sonst eine Eigenschaft des Zeilenobjekts, sonst ein oeffentliches Feld des Kontexts; Eingaben
 * setzen ueber setA(..., Wert) bzw. das Feld.
 * Datenelemente (B2DataElementItem) werden als Text gelesen und geschrieben. Sichtbarkeit und
 * Sperre: {@code visible}/{@code enabled} als Ausdruck ("!" verneint) oder, zu einem Namen N, die
 * Kennzeichen isNVisible/isNEnabled des Kontexts oder Controllers.
 * {@code action}: "!methode" oder ein Aktionscode; {@code dblclick} ebenso oder ein Ausdruck, der
 * den Code liefert. Aktionen aus Tabellenzeilen tragen das Zeilenobjekt, aus {@code repeat} den
 * Index als Aktionsobjekt.
 */
public class B2XmlContext extends B2DialogContext {

	/**
	 * Die Komponenten des Dialogs nach Namen (Bildlaufleisten samt Inhalt); ein entfernter Eintrag
	 * wird beim naechsten Auffrischen aus seinem Modell neu aufgebaut.
	 */
	public Map<String, Object> cache = new HashMap<String, Object>();

	/**
	 * Layout file name; getXmlResource resolves it against the context class, and a leading "/"
	 * makes it absolute in the class path.
	 */
	private final String xmlFile;

	public B2XmlContext(B2DialogController controller, String xmlFile) {
		super(controller, null);
		this.xmlFile = xmlFile;
	}

	String getXmlFile() {
		return xmlFile;
	}

	/** Das Layout: relativ zur Kontextklasse oder einer ihrer Oberklassen. */
	URL getXmlResource(String file) {
		// Walks up from the concrete class so a subclass can reuse a layout that lies next to a
		// superclass. The search stops before Object.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			URL url = c.getResource(file);
			if (url != null)
				return url;
		}
		// Null when no class in the chain finds the file; the view's load then throws with the
		// file and class name.
		return null;
	}

	@Override
	protected B2DialogView createView() {
		// Every call builds a new view, which loads and parses the layout again.
		return new B2XmlView(this);
	}
}
