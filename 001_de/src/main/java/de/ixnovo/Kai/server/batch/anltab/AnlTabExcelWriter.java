/*
 * Exports field definitions to a spreadsheet, stamping each with the owning table's application ID
 * and mode before the inherited write.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.server.batch.ExcelWriter;

/**
 * ExcelWriter für Anlagentableau-Felder
 *
 */
public class AnlTabExcelWriter extends ExcelWriter<AnlTabFeldDef> {

    private final AnlTab anlTab;

    public AnlTabExcelWriter(String name, String tempFileName, AnlTab anlTab) {
        super(name, AnlTabFeldDef.class, tempFileName);
        this.anlTab = anlTab;
    }

    @Override
    public void write(AnlTabFeldDef item, Throwable err) throws Exception {
        // Overwrites any incoming values, so rows pass the ID and mode checks of the import
        // writer.
        item.setApplId(anlTab.getApplid());
        item.setApplMode(anlTab.getApplmode());
        super.write(item, err);
    }
}
