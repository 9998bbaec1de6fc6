/*
 * Builds the same change protocol as a standalone B2LayoutDef that does its own paging. peSeite
 * collects one page, peKopf and peFuss are the header and footer, and collectPage hands each
 * finished page on. preparePrint resets the page counter, builds the footer once, and starts the
 * first page with a header. It then feeds each section header and change item through printPE,
 * which starts a new page when the next block would not fit. The footer closes the last page, and
 * a non-null message gets one extra page.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.anl.AnlChangeItem;
import de.ixnovo.Kai.client.anl.AnlChangeSet;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class LayoutAbgleichListeClient extends B2LayoutDef implements B2Constants {

  /**
   * Nine columns: 10-wide spacers around a 300 label column, two 700 columns for the old and new
   * values, and a 30 column for the update mode.
   */
  private int[] col = new int[] {10,300,10,700,10,700,10,30,10};
  private B2PaperElement peSeite    = new B2PaperElement(this, new int[]{1800 });
  private B2PaperElement peFuss     = new B2PaperElement(this, new int[]{1800 });
  private B2PaperElement peKopf     = new B2PaperElement(this, col);
  private B2PaperElement peAbschnitt = new B2PaperElement(this, col);
  private B2PaperElement peChangeItem = new B2PaperElement(this, col);
  private B2ProgressBar pbar;
  /**
   * Shared container whose string buildKopf overwrites with the current page number. Every header
   * embeds this same container after "Seite n von ", so it ends up holding the number of the last
   * page built.
   */
  private B2InfoContainer lastPage;
  /**
   * Page counter. preparePrint resets it to 0 and buildKopf increments it, so the first page is 1.
   */
  private int seite = 0;
  private Map<DtaInv, AnlChangeSet> changes;
  private boolean isTest;
  private String message;

  public LayoutAbgleichListeClient(B2ProgressBar pbar, Map<DtaInv, AnlChangeSet> changes, boolean isTest, String message) {
    this.pbar = pbar;
    this.changes = changes;
    this.isTest = isTest;
    this.message = message;
  }

  @Override
  public int getOrientation() {
    return 1;
  }

  @Override
  public void analyseLine(String zeile) {
  }

  @Override
  public void preparePrint() throws Exception {
    pbar.setProgressRange(0, 0 );
    seite = 0;
    lastPage = new B2InfoContainer(seite + "");

    pbar.setProgressRange(0,0);
    pbar.setProgressValue(0);
    buildFuss();
    peSeite.initialize();
    buildKopf();
    peSeite.put(0, peKopf);
    peSeite.down(peKopf.getHeight());

    for (Map.Entry<DtaInv, AnlChangeSet> entry : changes.entrySet()) {
      buildAbschnittKopf(entry.getKey(), entry.getValue());
      printPE(peAbschnitt);

      for (AnlChangeItem aci : entry.getValue()) {
        buildChangeItem(aci);
        printPE(peChangeItem);
      }
    }

    // The last page places the footer at usable height minus footer height, without the 100
    // reserve that printPE leaves on a page break.
    peSeite.setPosition(getNutzHoehe() - peFuss.getHeight());
    peSeite.put(0, peFuss);
    collectPage(peSeite);

    if (message != null) {
      // jetzt noch die Nachricht drucken
      peSeite.initialize();
      // buildKopf increments seite again, so the message page gets the next number and lastPage is
      // updated to it.
      buildKopf();
      peSeite.put(0, peKopf);
      peSeite.down(peKopf.getHeight());
      peSeite.put(0, 1, 11, message, 0);
      peSeite.setPosition(getNutzHoehe() - peFuss.getHeight());
      peSeite.put(0, peFuss);
      collectPage(peSeite);
    }
  }

  private void buildChangeItem(AnlChangeItem aci) {
    peChangeItem.initialize();
    peChangeItem.put(1, 1, 11, aci.getName(), 0);
    peChangeItem.put(3, 5, 11, aci.getBezeichnung(), 0);
    peChangeItem.down(40);
    peChangeItem.put(7, 1, 10, aci.getUpdateMode(), 2);
    peChangeItem.put(3, 1, 10, aci.getOrigValue(), 0);
    peChangeItem.put(5, 1, 10, aci.getCalcedValue(), 0);
    peChangeItem.down(20);
  }

  private void buildAbschnittKopf(DtaInv dtaInv, AnlChangeSet anlChangeSet) {
    peAbschnitt.initialize();
    peAbschnitt.setVPoint("BOX",0,1,1,0,0);
    peAbschnitt.setVPoint("BOX",8,1,1,1,0);
    peAbschnitt.down(40);
    peAbschnitt.put(1, 1, 10, "Inventar:", 0);
    peAbschnitt.put(3, 5, 10, dtaInv.pKey.nummer.toString().trim() + " - " + dtaInv.data.bez.toString().trim(), 0);
    peAbschnitt.down(40);
    peAbschnitt.put(1, 1, 10, "Anlage:", 0);
    peAbschnitt.put(3, 5, 10, anlChangeSet.getAnlkey() + (anlChangeSet.getAnlbez() == null ? "" : " - " + anlChangeSet.getAnlbez()), 0);
    peAbschnitt.down(60);

    peAbschnitt.put(1, 1, 10, "Feld", 0, 0);
    peAbschnitt.put(3, 1, 10, "Alter Wert", 0, 0);
    peAbschnitt.put(5, 1, 10, "Neuer Wert", 0, 0);
    peAbschnitt.put(7, 1, 10, "", 0, 0);
    peAbschnitt.down(20);
    peAbschnitt.fillBox("BOX");

    if (anlChangeSet.getMessage() != null) {
      peAbschnitt.down(40);
      peAbschnitt.put(1, 1, 11, "Fehler", 0);
      peAbschnitt.put(3, 1, 11, anlChangeSet.getMessage(), 0);
      peAbschnitt.down(20);
    }

    peAbschnitt.put(0, 1, 10, "", 0);
  }

  private void buildKopf() {
    DtaMandant mandant;
    DtaMandant haushalt;
    String txtMandant;
    String txtHaushalt;
    DialogController dc = DialogController.getInstance();

    peKopf.initialize();
    peKopf.setPosition(40);

    seite++;
    lastPage.setString(seite+"");

    mandant        = PojoConverter.convertToDataGroup(dc.user.getMandant(), DtaMandant.class);
    haushalt   = PojoConverter.convertToDataGroup(dc.user.getBuckr(), DtaMandant.class);

    //Mandant- bzw. Haushaltsnamen
    txtMandant = B2Utils.getWrappedString((dc.user.getMandantString() + " - " + mandant.data.bezeichnung.toString().trim()), 650, getFont(13), "...")[0];
    txtHaushalt = B2Utils.getWrappedString((dc.user.getBucKreisString() + " - " + haushalt.data.bezeichnung.toString().trim()), 650, getFont(13), "...")[0];

    //Werte befüllen
    peKopf.put(1,3, 13, txtMandant, 0);
    // The time is taken when each header is built, so every page shows the moment its own header
    // was made.
    peKopf.put(5,3, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1);
    peKopf.down(40);
    peKopf.put(1,3, 13, txtHaushalt, 0);
    peKopf.put(5,3, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage), 1, 0);
    peKopf.down(60);

    peKopf.put(0,9, 17, "Änderungsprotokoll", 2);
    peKopf.down(60);
    peKopf.put(0,9, 17, "Anlagenbuchhaltung " + (isTest ? " (Test)" : ""), 2);
    peKopf.down(40);
    peKopf.putHLine(0,9,3);
    peKopf.down(40);
    peKopf.put(0,1, 10, "", 0);
  }

  private void buildFuss() {
    peFuss.initialize();
    peFuss.down(20);
    peFuss.putHLine(0,1,3);
    peFuss.down(40);
    peFuss.put(0,1, 12, "", 0, 0);
  }

  public void printPE(B2PaperElement pe) {
    // Page-break test. With a usable height of 2700, a footer of 70 and a 200-high block, a page
    // already 2400 high gives 2400+100+70+200 = 2770 > 2700. The footer is set, the page is
    // collected, and a new page with a fresh header takes the block.
    if (peSeite.getHeight() + 100 + peFuss.getHeight() + pe.getHeight() > getNutzHoehe()) {
      peSeite.put(0,1, 10, "", 0);
      peSeite.setPosition(getNutzHoehe()-100 - peFuss.getHeight());
      peSeite.put(0, peFuss);
      collectPage(peSeite);
      // The page content is cleared and the header rebuilt, which also advances the page number.
      peSeite.initialize();
      buildKopf();
      peSeite.put(0,peKopf);
      peSeite.down(peKopf.getHeight());
    }
    pe.put(0,1, 10, "", 0);
    peSeite.put(0,pe);
    peSeite.down(pe.getHeight());
  }

  @Override
  public int getRandLinks() {
    return 200;
  }

  @Override
  public int getRandOben() {
    return 100;
  }

  @Override
  public int getRandRechts() {
    return 100;
  }

  @Override
  public int getRandUnten() {
    return 100;
  }

}
