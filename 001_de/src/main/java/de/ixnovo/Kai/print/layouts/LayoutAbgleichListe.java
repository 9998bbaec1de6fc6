/*
 * Prints the asset-accounting change protocol through the BaseLayoutDef page machinery. For each
 * inventory entry in the changes map, a boxed section header is built into peLevel1Kopf and
 * printed, followed by one peZeile block per change item. After the last section the page is
 * ended. A non-null message is then printed on a page of its own.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.anl.AnlChangeItem;
import de.ixnovo.Kai.client.anl.AnlChangeSet;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Map;

public class LayoutAbgleichListe extends BaseLayoutDef<Void> {

  private final Map<Inventar, AnlChangeSet> changes;
  private final boolean isTest;
  private final String message;

  public LayoutAbgleichListe(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Map<Inventar, AnlChangeSet> changes, Boolean isTest, String message, ProgressListener listener) throws ServiceException {
    // Nine columns: 10-wide spacers around a 300 label column, two 735 columns for the old and new
    // values, and a 30 column for the update mode.
    super(serviceProvider, user, buckr, null, false, false, listener, new int[]{10, 300, 10, 735, 10, 735, 10, 30, 10});

    this.changes = changes;
    this.isTest = isTest;
    this.message = message;
  }

  @Override
  public void preparePrint() throws Exception {
    title = "Änderungsprotokoll Anlagenbuchhaltung";
    footerTitle = "";

    super.preparePrint();

    peLevel1Kopf.initialize();

    // Sections follow the map's iteration order. Each header is rebuilt before printPe, so it
    // carries that entry's inventory and asset.
    for (Map.Entry<Inventar, AnlChangeSet> entry : changes.entrySet()) {
      buildAbschnittKopf(entry.getKey(), entry.getValue());
      printPe(peLevel1Kopf);

      for (AnlChangeItem aci : entry.getValue()) {
        buildChangeItem(aci);
        printPe(peZeile);
      }
    }

    seiteEnde();



    if (message != null) {
      // jetzt noch die Nachricht drucken
      peSeite.initialize();
      printPe(null);
      peSeite.put(0, 1, 11, message, 0);
      seiteEnde();
    }
  }

  private void buildChangeItem(AnlChangeItem aci) {
    peZeile.initialize();
    peZeile.put(1, 1, 11, aci.getName(), 0);
    peZeile.put(3, 5, 11, aci.getBezeichnung(), 0);
    peZeile.down(40);
    // Second line: update mode in the narrow column 7, old value in column 3 under "Alter Wert",
    // and new value in column 5 under "Neuer Wert".
    peZeile.put(7, 1, 10, aci.getUpdateMode(), 2);
    peZeile.put(3, 1, 10, aci.getOrigValue(), 0);
    peZeile.put(5, 1, 10, aci.getCalcedValue(), 0);
    peZeile.down(40);

    peZeile.put(0, 1, 10, "", 0);
  }

  private void buildAbschnittKopf(Inventar inv, AnlChangeSet anlChangeSet) {
    peLevel1Kopf.initialize();
    // The BOX points sit in the outer columns 0 and 8, and fillBox is called after the column
    // titles. The box therefore spans the inventory, asset and title rows but not the error line
    // below.
    peLevel1Kopf.setVPoint("BOX", 0, 1, 1, 0, 0);
    peLevel1Kopf.setVPoint("BOX", 8, 1, 1, 1, 0);
    peLevel1Kopf.down(40);
    peLevel1Kopf.put(1, 1, 10, "Inventar:", 0);
    peLevel1Kopf.put(3, 5, 10, inv.getNummer() + " - " + inv.getBez(), 0);
    peLevel1Kopf.down(40);
    peLevel1Kopf.put(1, 1, 10, "Anlage:", 0);
    // When anlbez is null, only the key is shown, e.g. "K1" instead of "K1 - Name".
    peLevel1Kopf.put(3, 5, 10, anlChangeSet.getAnlkey() + (anlChangeSet.getAnlbez() == null ? "" : " - " + anlChangeSet.getAnlbez()), 0);
    peLevel1Kopf.down(60);

    peLevel1Kopf.put(1, 1, 10, "Feld", 0, 0);
    peLevel1Kopf.put(3, 1, 10, "Alter Wert", 0, 0);
    peLevel1Kopf.put(5, 1, 10, "Neuer Wert", 0, 0);
    peLevel1Kopf.put(7, 1, 10, "", 0, 0);
    peLevel1Kopf.down(20);
    peLevel1Kopf.fillBox("BOX");

    if (anlChangeSet.getMessage() != null) {
      peLevel1Kopf.down(40);
      peLevel1Kopf.put(1, 1, 11, "Fehler", 0);
      peLevel1Kopf.put(3, 1, 11, anlChangeSet.getMessage(), 0);
    }


    peLevel1Kopf.down(50);
    peLevel1Kopf.put(0, 1, 10, "", 0);
  }

}
