/*
 * Filters the Mandanten table rows: Buchungskreis rows of collapsed Mandanten are hidden, then the
 * free-text filter of the query context is applied. Matching is a case-insensitive substring test
 * on the keys and Bezeichnungen joined with "|". A Mandant row also matches when one of the
 * Buchungskreis rows that follow it matches, so its group header stays visible.
 */
package de.ixnovo.Kai.client.mandanten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import javax.swing.RowFilter;

public class MandantRowFilter extends RowFilter<XmlTableModel<Object>, Integer> {
  private final ContextMandantenQry context;

  public MandantRowFilter(ContextMandantenQry context) {
    super();
    this.context = context;
  }

  @Override
  public boolean include(Entry<? extends XmlTableModel<Object>, ? extends Integer> entry) {
    // The entry identifier is the model row index.
    return matchesFilter(context, entry.getModel().getRowValue(entry.getIdentifier()));
  }

  /**
   * Also called directly by CtrlMandantenQry.initSelection to check whether the selected value is
   * still visible.
   */
  public boolean matchesFilter(ContextMandantenQry context, Object value){
    if(value instanceof Buchungskreis){
      // nur offene mandanten bzw. deren buchungskreise einblenden
      if(!context.openMandantLines.contains(((Buchungskreis)value).getMandant()))
        return false;
    }
    // A null or blank filter shows every row that passed the collapse check. Only the emptiness
    // test trims the filter.
    if(context.filter != null && !context.filter.trim().isEmpty()){
      StringBuilder sb = new StringBuilder(100);
      if(value instanceof Mandant){
        Mandant mandant = (Mandant)value;
        sb.append(mandant.getMandant()).append("|").
            append(mandant.getBezeichnung());

        // alle Buchungskreise dieses Mandanten mit Filterbegriffen mit einbeziehen
        int i = context.model.getRowIndexFrom(mandant);
        Object o;
        // Reads the rows after the Mandant until the last row or the first row that is not a
        // Buchungskreis. For example, Mandant "01|Nord" with Buchungskreis "0000|Zentrale" gives
        // "01|NORD|0000|ZENTRALE", which the filter "zentr" matches.
        while(i<context.model.getRowCount()-1 && (o = context.model.getRowValue(++i)) instanceof Buchungskreis){
          Buchungskreis buckr = (Buchungskreis)o;
          sb.append("|").append(buckr.getBuckr()).append("|").
              append(buckr.getBezeichnung());
        }
      } else {
        Buchungskreis buckr = (Buchungskreis)value;
        sb.append(buckr.getBuckr()).append("|").
            append(buckr.getBezeichnung());
      }
      return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
    }
    return true;
  }
}
