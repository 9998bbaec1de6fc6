package de.ixnovo.Office.word;

import java.math.BigDecimal;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

public class WordUtils {

	/**
	 * Some locale specific formats use special quotation marks depending on the language. They are converted to plain
	 * quotation marks, the en dash to a hyphen.
	 * @param s the string
	 * @return the same String, converted quotation marks
	 */
	public static String convertQuotationMarks(String s) {
		// Typographic single quotes become apostrophes; other quote characters of Unicode types
		// initial and final quote become plain double quotes,
		// and U+2013 becomes a hyphen; the explicit checks for U+201C and U+201E come after the
		// type test and are not reached for those characters.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			int type = Character.getType(c);
			if (c == '\u2018' || c == '\u2019') {
				sb.append('\'');
			} else if (type == Character.INITIAL_QUOTE_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION) {
				sb.append("\"");
			} else if (c == '\u2013') { // Gedankenstrich
				sb.append('-');
			} else if (c == '\u201C' || c == '\u201E') { // “ oder „
				sb.append('"');
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Macht einen String zu Großbuchstaben und eliminiert die Umlaute und sz; + wird zu P, - zu M.
	 * @param name der umzuwandelnde Name
	 * @return der umgewandelte Name oder null
	 */
	public static String toUpperCaseWithoutUmlaut(String name) {
		if (name == null)
			return null;
		// Uppercases with the default locale before replacing, so lowercase umlauts are handled
		// too; e.g. "Größe+" becomes "GROESSEP".
		return name.toUpperCase()
				.replace("Ä", "AE")
				.replace("Ö", "OE")
				.replace("Ü", "UE")
				.replace("ß", "SS")
				.replace("+", "P")
				.replace("-", "M");
	}

	/**
	 * Umwandleg eines Strings in einen passenden Typ (wenn möglich)
	 * @param s der umzuwandelnde String
	 * @return Boolean, BigDecimal, der String selbst oder null
	 */
	public static Object convertToRealType(String s) {
		if (s == null)
			return null;
		// Boolean words are tested before the empty check, so "" gives null and "TRUE" gives
		// Boolean.TRUE.
		if (s.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		if (s.isEmpty())
			return null;
		// wir gehen davon aus, dass . ausschließlich für Tausendertrennung verwendet wird
		// wenn dann ein Komma eine Nachkommestelle markiert, wird dieses in einen
		// Dezimalpunkt gewandelt
		try {
			// German notation first: dots removed, comma as decimal point, e.g. "1.234,5" gives
			// 1234.5, but "1.5" also gives 15.
			return new BigDecimal(s.trim().replaceAll("\\.", "").replaceAll(",", "."));
		} catch (Exception e){
			try {
				// Only reached when the first parse fails; whatever fails both parses is returned
				// unchanged as a String.
				return new BigDecimal(s.trim());
			} catch (Exception e2) {
				// ganz normaler String
				return s;
			}
		}
	}

    /**
     * Wandelt einen Wert in einen anderen korrespondierenden
     * Datentyp um. Beispiel:
     *
     * "100" (String) => 100 (BigDecimal)
     * 100 (BigDecimal) => 100 (int)
     *
     * @param o der Wert
     * @param clazz der Zieltyp
     * @return der umgewandelte Wert
     */
    public static Object convertTo(Object o, Class<?> clazz) {
    	// Unsupported combinations and failures both end in the exception below; a null o throws a
    	// NullPointerException there.
    	String msg = "";
        try {
            if (o instanceof BigDecimal) {
                BigDecimal bd = (BigDecimal)o;
                // intValue truncates fractions and silently wraps values outside the int range.
                if (clazz == int.class)
                    return bd.intValue();
                //TODO - verschiedene mögliche Konvertierungen
            }
            else if (o instanceof String) {
                if (clazz == int.class)
                    return Integer.valueOf(o.toString());
                if (clazz == BigDecimal.class)
                    return new BigDecimal(o.toString());
            }
            //TODO - verschiedene mögliche Konvertierungen
        } catch (Exception e) {
        	msg = "("+e.getMessage()+")";
        }

        throw new RuntimeException("Konvertierung fehlgeschlagen: "+o.getClass().getName()+" => "+clazz.getName() + msg);
    }

    /**
     * Returns the first related spreadsheet part, provided any relation of the parent points to a
     * .xlsx target.
     */
    public static POIXMLDocumentPart getExcelPart(POIXMLDocumentPart parentDp) {
        //<Override PartName="/word/embeddings/Microsoft_Excel-Arbeitsblatt1.xlsx"
        //ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"/>
        for (POIXMLDocumentPart dp : parentDp.getRelations()) {
            if (dp.getPackagePart().getContentType().equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                for (POIXMLDocumentPart.RelationPart rpp : parentDp.getRelationParts()) {
                    if (rpp.getRelationship().getTargetURI().getPath().endsWith(".xlsx"))
                        return dp;
                }
            }
        }
        return null;
    }

	/**
	 * Liefert die erste Section, die mit diesem oder einem nachfolgenden Absatz endet.
	 *
	 * @param p unsere aktuelle Position im Dokument
	 * @return Die gefundene Section oder null
	 */
	public static CTSectPr getNextSection(XWPFParagraph p) {
		CTSectPr result = null;
		XmlCursor cursor = p.getCTP().newCursor();
		try {
			// Walks the paragraph and its following siblings; the first paragraph whose properties
			// hold a section ends the search, otherwise null is returned.
			do {
				Object xmlObject = cursor.getObject();
				if (xmlObject instanceof CTP) { // a CTP item is what we expect
					CTPPr ctppr = ((CTP) xmlObject).getPPr();
					if (ctppr != null) {
						result = ctppr.getSectPr();
						if (result != null)
							return result;
					}
				}
			} while (cursor.toNextSibling());
		} finally {
			cursor.dispose();
		}
		return result;
	}
}
