/*
 * Decides which rows of the document-template table are visible, using state read from
 * ContextBerichtsDokumentVerwaltung on every include call. Changes to isErweitert, buckr or filter
 * therefore apply on the next refiltering. A row must first belong to the context's Buchungskreis
 * unless extended view is on. It must then contain the filter text, ignoring case.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import javax.swing.RowFilter;

public class BerichtsDokumentRowFilter extends RowFilter<XmlTableModel<DocumentTemplate>, Integer> {

    private ContextBerichtsDokumentVerwaltung context;

    public BerichtsDokumentRowFilter(ContextBerichtsDokumentVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<DocumentTemplate>, ? extends Integer> entry) {
        // The identifier is the row index in the model, used to fetch the template.
        int idx = entry.getIdentifier();
        XmlTableModel<DocumentTemplate> model = entry.getModel();
        DocumentTemplate value = model.getRowValue(idx);

        // Compared with equals on the context's key, so a template with a null Buchungskreis is
        // hidden outside extended view.
        if(!context.isErweitert) {
            // wenn nicht erweitert, dann nur anzeigen, wenn template für diese Organisationseinheit ist.
            if (!context.buckr.getBuckr().equals(value.getBuckr()))
                return false;
        }
        // A null or empty filter lets every row through this step.
        if(context.filter != null && !context.filter.isEmpty()) {
            if(!matchesFilter(context, value))
                return false;
        }

        return true;
    }

    /**
     * The searchable fields are joined with "|" separators. Filesize is searched as the value
     * divided by 1024 with " KB", and the date in Const.SDF_ddMMyyyyHHmmss form. A null size or
     * date is left out.
     */
    private boolean matchesFilter(ContextBerichtsDokumentVerwaltung context, DocumentTemplate documentTemplate) {
        StringBuilder sb = new StringBuilder();
        sb.append(documentTemplate.getName()).append("|");
        sb.append(documentTemplate.getDescription()).append("|");
        sb.append(documentTemplate.getTitle()).append("|");
        if(documentTemplate.getFilesize() != null)
            sb.append((documentTemplate.getFilesize() / 1024) + " KB").append("|");
        sb.append(documentTemplate.getAuthor()).append("|");
        if(documentTemplate.getLastmodified() != null)
            sb.append(Const.SDF_ddMMyyyyHHmmss.format(documentTemplate.getLastmodified())).append("|");
        sb.append(documentTemplate.getFilename()).append("|");

        // Both sides are upper-cased, so the match ignores case.
        return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
    }

}
