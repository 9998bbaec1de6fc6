/*
 * Holds one comment markup element and, when asked, deletes the first w:commentReference child of
 * that element's parent, leaving the markup element itself in place.
 */
package de.ixnovo.Office.word;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkup;

public class RunComment {

    private final CTMarkup comment;
    private final static String ns = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static QName QN_COMMENT = new QName(ns, "commentReference");

	public RunComment(CTMarkup comment) {
		this.comment = comment;
	}

	public void removeComment() {
        XmlCursor cursor = comment.newCursor();
        try {
            // If the markup has no parent, or the parent holds no w:commentReference, nothing is
            // removed.
            if (cursor.toParent()) {
                if (cursor.toChild(QN_COMMENT)) {
                    cursor.removeXml();
                }
            }
        } finally {
            cursor.dispose();
        }
	}
}
