/*
 * Rewrites the stored licence so that each gueltigBis value written as a date-time text becomes a
 * count of epoch milliseconds. The base64, encrypted licence is read from btfsystem, decrypted to
 * XML and parsed with JDOM. It is then patched in two XPath passes, pretty-printed, encrypted,
 * base64-encoded and written back. The first pass converts gueltigBis texts in place. The second
 * fills gueltigBis elements that carry a reference attribute with the text of the nodes that the
 * attribute's XPath selects. SQL and parse errors are logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public class ConvertLizenz2 {
    /**
     * Accepts a year of four to nine digits, then date and time, any single character, one to
     * three fraction digits, a blank and a zone token of one to three characters; matches()
     * requires the whole text to fit.
     */
    private static String gueltigBisPattern = "\\d{4,9}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}.\\d{1,3}\\s.{1,3}";
    /**
     * The optional sections let one formatter read both year widths and all three fraction widths;
     * the trailing z parses a zone name, which Instant.from needs to fix the instant.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("[[yyyyyyyyy][yyyy]]-MM-dd HH:mm:ss.[[SSS][SS][S]] z");

    public static void execute(AbstractSql sql) throws Exception {
        try {
            String lic = null;
            // Only the first row is read; if the table is empty or the column is null, lic stays
            // null and nothing is written back.
            ResultSet rs = sql.executeQuery("select lizenz from btfsystem", null);
            try {
                if (rs.next()) {
                    String enclic = rs.getString(1);
                    if (enclic != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] b = B2Base64.base64ToByteArray(enclic);
                        B2Utils.decryptStream(new ByteArrayInputStream(b), bos);
                        lic = bos.toString(StandardCharsets.UTF_8.name()).trim();
                    }
                }
            } finally {
                sql.close(rs);
            }

            if (lic != null) {
                SAXBuilder builder = new SAXBuilder();
                // keine externen Entities/DTDs laden
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = builder.build(new StringReader(lic));
                XPathExpression<Element> xpath = XPathFactory.instance().compile("//gueltigBis", Filters.element());
                List<Element> elementList = xpath.evaluate(doc);
                for (Element elGueltigBis : elementList) {
                    String t = elGueltigBis.getText();
                    // Because the whole text must match, replaceAll swaps the entire text for the
                    // millisecond count; a text that already holds a number does not match and is
                    // written back unchanged, so a second run leaves it as it is.
                    if (t.matches(gueltigBisPattern))
                        t = t.replaceAll(gueltigBisPattern, ""+ Instant.from( formatter.parse(t) ).toEpochMilli());
                    elGueltigBis.setText(t);
                }

                xpath = XPathFactory.instance().compile("//gueltigBis[@reference]", Filters.element());
                elementList = xpath.evaluate(doc);
                for (Element elGueltigBis : elementList) {
                    // The reference attribute holds an XPath evaluated with this gueltigBis
                    // element as context; a referenced gueltigBis was already converted by the
                    // first pass, so its number is copied as it is.
                    XPathExpression<Element> xpath2 = XPathFactory.instance().compile(elGueltigBis.getAttributeValue("reference"), Filters.element());
                    List<Element> elementList2 = xpath2.evaluate(elGueltigBis);
                    for (Element elGueltigBis2 : elementList2) {
                        String t = elGueltigBis2.getText();
                        if (t.matches(gueltigBisPattern))
                            t = t.replaceAll(gueltigBisPattern, "" + Instant.from(formatter.parse(t)).toEpochMilli());
                        // With several matches each one overwrites the text, so the last selected
                        // node wins; with no match the attribute stays and the text is untouched.
                        elGueltigBis.removeAttribute("reference");
                        elGueltigBis.setText(t);
                    }
                }

                String lic2 = new XMLOutputter(Format.getPrettyFormat().setEncoding(StandardCharsets.UTF_8.name()).setOmitDeclaration(true).setExpandEmptyElements(true)).outputString(doc);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                B2Utils.cryptStream(new ByteArrayInputStream(lic2.getBytes(StandardCharsets.UTF_8)), bos);
                // The statement has no where clause, so every btfsystem row receives the
                // re-encrypted licence.
                sql.executeUpdate("update btfsystem set lizenz=?", new Object[]{B2Base64.byteArrayToBase64(bos.toByteArray())});
            }
        } catch (SQLException | ParseException e) {
            B2Protocol.getInstance().printError(e);
            throw e;
        }
    }
}
