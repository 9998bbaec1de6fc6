package de.ixnovo.Office.word;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Reads PROPS tables from a list of body elements: row 0 carries the tag, each later row with at
 * least name, default value and description becomes one DocumentProperty.
 */
public class DocumentPropReader {

	/**
	 * Ein DecimalFormater für alle BigDecimal-Typen
	 */
	private static DecimalFormat DF_BETRAG = new DecimalFormat("###,###,###,##0.00");

	/**
	 * Diese Methode liest alle DocumentProperties aus den PROPS-Tabellen ein. Der Aufruf erfolgt nur zum Lesen des
	 * Inhalts der Tabelle.
	 * 
	 * @param bodyElements Eine Liste mit allen BodyElementen.
	 * @param externalDocumentPropertySetter optionaler Setter, der mit dem Inhalt der vierten Spalte aufgerufen wird
	 * @return Eine List der DocumentProperties. Wenn keine Variablen gefunden wurden, ist es eine leere Liste. Es ist
	 *         keine Prüfung auf Existenz oder gültiger Inhalt enthalten.
	 */
	public List<DocumentProperty> processDocument(List<IBodyElement> bodyElements,
			BiConsumer<String, DocumentProperty> externalDocumentPropertySetter) {
		List<DocumentProperty> result = new ArrayList<DocumentProperty>();

		// Iterates over a copy, so the caller's list is never walked directly while tables are
		// being read.
		for (IBodyElement be : new ArrayList<>(bodyElements)) {
			if (be instanceof XWPFTable) {
				XWPFTable t = (XWPFTable) be;

				// Ohne Tabellen-Deskriptor überspringen wir die Tabelle
				String tableDescriptor = getTableDescriptor(t);
				if (tableDescriptor == null)
					continue;

				// Nur Tabellen mit dem Tag PROPS werden ausgewertet
				String tagName = TagMetaData.extractTagNameAndFormat(tableDescriptor)[0];
				// A tag other than PROPS skips the whole table; the comparison is case-sensitive.
				if (!tagName.equals("PROPS"))
					continue;

				// Ab der zweiten Zeile lesen wir die Properties ein.
				for (int i = 1; i < t.getNumberOfRows(); i++) {
					List<String> cellValues = readCellValues(t.getRow(i));
					// es muss mindestens 3 Zellen geben: Name, initialer Wert, Beschreibung
					// Name und Beschreibung dürfen nicht leer sein
					if (cellValues.size() < 3 || cellValues.get(0).isEmpty() || cellValues.get(2).isEmpty()) {
						continue;
					}

					DocumentProperty dp = new DocumentProperty();
					dp.setName(cellValues.get(0));
					// Boolean is the default type; it stays when the fourth column is missing,
					// empty or holds neither "text" nor "zahl".
					dp.setType(Boolean.class);

					// bevor wir den Default-Wert lesen, müssen wir den Typ des Wertes kennen
					// gibt es eine vierte Spalte, so können wir das mehr oder weniger zielsicher
					// entschlüsseln
					if (cellValues.size() > 3 && !cellValues.get(3).isEmpty()) {
						if (cellValues.get(3).trim().equalsIgnoreCase("text"))
							dp.setType(String.class);
						else if (cellValues.get(3).trim().equalsIgnoreCase("zahl")) {
							dp.setType(BigDecimal.class);
							dp.setFormat(DF_BETRAG);
						}
						// The setter receives the raw fourth column, untrimmed, and runs after the
						// built-in type choice, so it can override type or format.
						if (externalDocumentPropertySetter != null) {
							externalDocumentPropertySetter.accept(cellValues.get(3), dp);
						}
					}

					// eine fünfte Spalte kann das Format für einen BigDecimal-Typ bestimmen
					if (cellValues.size() > 4 && !cellValues.get(4).isEmpty() && dp.getType() == BigDecimal.class) {
						dp.setFormat(new DecimalFormat(cellValues.get(4).trim()));
					}

					// initialen Wert auslesen
					String value = cellValues.get(1);
					// Blank or whitespace-only values count as no value.
					if (value != null && value.trim().isEmpty())
						value = null; // leerer String wird bedeutungsgleich NULL
					// "true" in any case, "1" or "X" after trimming give TRUE; anything else,
					// including null, gives FALSE. "true" is not trimmed, so " true" is FALSE.
					if (dp.getType() == Boolean.class)
						dp.setDefaultValue(value == null ? Boolean.FALSE
								: value.equalsIgnoreCase("true") || value.trim().equals("1") || value.trim().equals("X")
										? Boolean.TRUE
										: Boolean.FALSE);
					else if (dp.getType() == String.class)
						dp.setDefaultValue(value == null ? null : value.trim());
					else if (dp.getType() == BigDecimal.class)
						dp.setDefaultValue(value == null ? null : parseZahl(value.trim()));
					else
						dp.setDefaultValue(null);

					dp.setDescription(cellValues.get(2));
					result.add(dp);
				}
			}
		}
		return result;
	}

	/**
	 * Liest eine Zahl zuerst im Standardformat, sonst im Format von DF_BETRAG; nicht lesbare Werte
	 * ergeben null.
	 */
	private static BigDecimal parseZahl(String text) {
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			DecimalFormat df = (DecimalFormat) DF_BETRAG.clone();
			df.setParseBigDecimal(true);
			ParsePosition pos = new ParsePosition(0);
			Number n = df.parse(text, pos);
			return n instanceof BigDecimal && pos.getIndex() == text.length() ? (BigDecimal) n : null;
		}
	}

	/**
	 * Returns null when the first body element of cell (0,0) is not a paragraph; a table with no
	 * rows or an empty first cell fails before that check.
	 */
	private String getTableDescriptor(XWPFTable t) {
		// die erste Zelle in der ersten Zeile enthält den Tabellen-Deskriptor
		XWPFTableRow firstRow = t.getRow(0);
		XWPFTableCell firstCell = firstRow.getCell(0);
		IBodyElement bodyElement = firstCell.getBodyElements().get(0);
		if (bodyElement instanceof XWPFParagraph) {
			RunCollector rc = new RunCollector((XWPFParagraph) bodyElement, null);
			return rc.getTableDescriptor();
		}
		return null;
	}

	/**
	 * Produces one string per cell, concatenating the converted text of all its paragraphs with no
	 * separator; nested tables inside a cell are ignored.
	 */
	private List<String> readCellValues(XWPFTableRow row) {
		List<String> result = new ArrayList<String>();
		for (XWPFTableCell cell : row.getTableCells()) {
			StringBuffer sb = new StringBuffer();
			for (IBodyElement bodyElement : cell.getBodyElements()) {
				if (bodyElement instanceof XWPFParagraph) {
					RunCollector rc = new RunCollector((XWPFParagraph) bodyElement, null);
					sb.append(rc.getConvertedText(null));
				}
			}
			result.add(sb.toString());
		}
		return result;
	}
}
