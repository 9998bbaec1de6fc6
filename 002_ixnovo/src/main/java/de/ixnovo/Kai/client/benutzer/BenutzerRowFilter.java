package de.ixnovo.Kai.client.benutzer;

import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import javax.swing.RowFilter;

/**
 * Diese Klasse implementiert die Logik zum filtern nach Benutzernamen und/oder Zuordnung zum übergeordneten Benutzer.
 */
public class BenutzerRowFilter extends RowFilter<XmlTableModel<User>, Integer> {

    private final ContextBenutzerQry context;

    /**
     * Der Konstruktor verlangt eine Referenz auf das entsprechende Context-Objekt,
     * damit wir jederzeit Zugriff auf dessen Daten haben.
     *
     * @param context Referenz auf das Context-Objekt
     */
    public BenutzerRowFilter(ContextBenutzerQry context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<User>, ? extends Integer> entry) {
        // The row identifier is the model row index, so the filter is applied to the unsorted
        // model row.
        return matchesFilter(context, entry.getModel().getRowValue(entry.getIdentifier()));
    }

    /**
     * An empty or blank filter matches every user. Otherwise the filter text is searched
     * case-insensitively in "userid|name|permissionparent", so it can also match across a
     * separator, as with "ADMIN|". A null field appears as the text "null".
     */
    public boolean matchesFilter(ContextBenutzerQry context, User value) {
        if (context.filter==null || context.filter.trim().isEmpty())
            return true;
        StringBuilder sb = new StringBuilder(200);
        sb.append(value.getUserid());
        sb.append("|");
        sb.append(value.getName());
        sb.append("|");
        sb.append(value.getPermissionparent());
        return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
    }

}
