/*
 * Decides which document-template rows a table shows, using the ContextBerichtsDokumentVerwaltung
 * that its controller keeps updated. A row passes when it belongs to the context's buckr (a check
 * skipped while isErweitert is set) and, if a filter text is present, when its text fields contain
 * that text ignoring case.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import javax.swing.RowFilter;

public class BerichtsDokumentRowFilter extends RowFilter<XmlTableModel<DocumentTemplate>,Integer> {

    private ContextBerichtsDokumentVerwaltung context;

    public BerichtsDokumentRowFilter(ContextBerichtsDokumentVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<DocumentTemplate>, ? extends Integer> entry) {
        int idx = entry.getIdentifier();
        XmlTableModel<DocumentTemplate> model = entry.getModel();
        DocumentTemplate value = model.getRowValue(idx);

        // A template whose buckr is null fails this equals check, so it is hidden while
        // isErweitert is false.
        if(!context.isErweitert && !context.buckr.getBuckr().equals(value.getBuckr()))
            return false;

        if(context.filter!=null && !context.filter.isEmpty()) {
            if(!matchesFilter(context, value))
                return false;
        }

        return true;
    }

    /**
     * Joins the fields with "|" in the same forms the table shows. For example, 1536 bytes become
     * "1 KB" by integer division and are matched that way. A null size or date is left out.
     */
    private boolean matchesFilter(ContextBerichtsDokumentVerwaltung context, DocumentTemplate documentTemplate) {
        StringBuilder sb = new StringBuilder();
        sb.append(documentTemplate.getName()).append("|");
        sb.append(documentTemplate.getDescription()).append("|");
        sb.append(documentTemplate.getTitle()).append("|");
        if(documentTemplate.getFilesize()!=null) {
            sb.append(documentTemplate.getFilesize() / 1024 + " KB").append("|");
        }
        sb.append(documentTemplate.getAuthor()).append("|");
        if(documentTemplate.getLastmodified()!=null) {
            sb.append(Const.SDF_ddMMyyyyHHmmss.format(documentTemplate.getLastmodified())).append("|");
        }
        sb.append(documentTemplate.getFilename()).append("|");
        return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
    }
}
