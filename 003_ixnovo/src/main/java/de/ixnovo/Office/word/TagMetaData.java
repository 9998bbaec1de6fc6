package de.ixnovo.Office.word;

/**
 * Aufbau eines Tags: {{name}} oder {{name:format}}. Der Name ist ein Ausdruck oder eine Anweisung,
 * das Format (DecimalFormat bzw. SimpleDateFormat) bestimmt die Ausgabe des Wertes.
 */
public class TagMetaData {

    public static final String TAG_START = "{{";
    public static final String TAG_ENDE = "}}";

    private TagMetaData() {
    }

    /**
     * Trennt Name und Format am ersten Doppelpunkt außerhalb von Anführungszeichen und Klammern.
     *
     * @param tag Inhalt des Tags (ohne Klammern)
     * @return {Name, Format}; das Format ist null, wenn es keins gibt
     */
    public static String[] extractTagNameAndFormat(String tag) {
        // Each '"' toggles quoting, with no escape handling. Parentheses count only outside
        // quotes.
        boolean inString = false;
        int klammern = 0;
        // For example, "DATUM(a:b):dd.MM.yyyy" splits into "DATUM(a:b)" and "dd.MM.yyyy". "X:"
        // gives format "" rather than null.
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            if (c == '"')
                inString = !inString;
            else if (!inString && c == '(')
                klammern++;
            else if (!inString && c == ')')
                klammern--;
            else if (!inString && klammern == 0 && c == ':')
                return new String[]{tag.substring(0, i).trim(), tag.substring(i + 1).trim()};
        }
        return new String[]{tag.trim(), null};
    }
}
