/*
 * Prints a paged list of buildings, their floors and their rooms, each optionally followed by a
 * "Feldname/Wert" block of extra fields, using the B2 print layout classes. Data comes from the
 * client caches when the client constructor is used, or from lists loaded through the
 * ServiceProvider when the server constructor is used; the data helpers choose the source by
 * checking whether serviceProvider is null. preparePrint must run first: it resets the page state,
 * builds the footer and then calls drucken for one building or for every building in sorted order.
 * drucken fills the header elements and passes each row to printPe, which either appends the row
 * to the current page or closes the page and opens a new one. On a new page it repeats the column
 * header, the current building and floor headers and the info header, so rows never appear on a
 * page without their context.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.tabellen.TabellenViewDaten;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.utils.comparator.DtaEtageComparator;
import de.ixnovo.Kai.utils.comparator.DtaGebaeudeComparator;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LayoutStammStandort extends B2LayoutDef implements B2Constants {
  private DialogController dc;
  private DtaMandant dtaMandant;
  private DtaGebaeude dtaGeb;
  private B2DataElementBooleanItem mitInfo;
  private boolean extended;
  /**
   * Six column widths that add up to 1800, the width of the single-column elements, so column rows
   * span the full line.
   */
  private int col[]={300,150,200,440,440,270};

  private B2PaperElement peFuss           = new B2PaperElement(this,new int[]{1800});
  private B2PaperElement peZeile          = new B2PaperElement(this,col);
  private B2PaperElement peInfoZeile      = new B2PaperElement(this,col);
  private B2PaperElement peGebaudeKopf    = new B2PaperElement(this,col);
  private B2PaperElement peKopf           = new B2PaperElement(this,new int[]{1800});
  private B2PaperElement peEtaKopf        = new B2PaperElement(this,col);
  /**
   * Accumulates the current page; content is placed in its column 1, and seiteEnde hands it off
   * and clears it.
   */
  private B2PaperElement peSeite          = new B2PaperElement(this,new int[]{100,1800});

  /**
   * Number of the page being filled; 0 means no page has been started yet, so the next printPe
   * always opens page 1.
   */
  private int seite=0;
  /**
   * Each new page writes its number into this container, and every page header references it, so
   * after the run it holds the number of the last page.
   */
  private B2InfoContainer lastPage;
  /**
   * When true, each building header forces a new page and drucken closes the page after each
   * building.
   */
  private boolean seitenwechsel=false;

  /**
   * Filter modes passed to every cache and table query; holds EXTENDEDVIEW only when the client
   * constructor gets extended=true, and stays empty on the server.
   */
  private List<CacheFilterModes> cacheFilterModesList;

  private ServiceProvider serviceProvider;
  private User user;
  private Mandant mandant;
  private Buchungskreis buckr;
  private LayoutListener listener;
  private List<Standort1> standorte1;
  private List<Standort2> standorte2;
  private List<Standort3> standorte3;


  /**
   * Client constructor: takes mandant and booking-circle parameters from the session user of the
   * DialogController singleton, and leaves serviceProvider null so all data is read from the
   * caches.
   */
  public LayoutStammStandort(DtaGebaeude dtaGeb,boolean extended,B2DataElementBooleanItem mitInfo) {
    dc         = DialogController.getInstance();
    this.dtaGeb=dtaGeb;
    cacheFilterModesList=new ArrayList<>();
    if (extended)
      cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);

    this.mitInfo=mitInfo;
    this.extended=extended;

    // convertToDataGroup can throw a checked exception, which is rethrown unchecked because the
    // constructor declares none.
    try {
      dtaMandant=PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Server-Druck: das Gebäude selected mit Etagen und Räumen, oder alle Gebäude des Buchungskreises
   * (mit extended auch die übergreifenden).
   */
  public LayoutStammStandort(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Standort1 selected, boolean extended, boolean mitInfo, LayoutListener listener) throws ServiceException {
    // dc stays null in this constructor, so the client-only branches that read dc must stay
    // guarded by serviceProvider == null.
    this.serviceProvider=serviceProvider;
    this.user=user;
    this.buckr=buckr;
    this.mandant=serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
    this.listener=listener;
    this.extended=extended;
    this.mitInfo=new B2DataElementBooleanItem(mitInfo);
    this.cacheFilterModesList=new ArrayList<>();
    this.dtaMandant=PojoConverter.convertToDataGroup(serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr), DtaMandant.class);
    this.dtaGeb=selected == null ? null : PojoConverter.convertToDataGroup(selected, DtaGebaeude.class);
    // All three location levels are loaded once here; etagen and raeume later filter these lists
    // in memory for each building or floor.
    this.standorte1=serviceProvider.getStandortService().getAllStandorte1(user, buckr, extended);
    this.standorte2=serviceProvider.getStandortService().getAllStandorte2(user, buckr, extended);
    this.standorte3=serviceProvider.getStandortService().getAllStandorte3(user, buckr, extended);
  }

  @Override
  public int getOrientation() {
    return 1;
  }

  @Override
  public int getRandLinks() {
    return 100;
  }

  @Override
  public int getRandRechts() {
    return 0;
  }

  @Override
  public int getRandOben() {
    return 0;
  }

  @Override
  public void analyseLine(String zeile) {
  }    

  /**
   * Resets paging, then prints either the single building dtaGeb or every building, and finally
   * closes the last page if anything was placed on it.
   */
  @Override
  public void preparePrint() throws Exception {
    // Im Client gelten Mandant und Buchungskreis der Sitzung.
    if (serviceProvider == null) {
      mandant = dc.user.getMandant();
      buckr = dc.user.getBuckr();
    }
    peSeite.initialize();
    seite=0;
    // lastPage starts as a new container on every run, so a repeated print does not keep the count
    // from a previous one.
    lastPage=new B2InfoContainer(""+seite);
    buildFuss();

    if (dtaGeb==null) {
      // Buildings are sorted by the comparator for the extended mode, and floors sorted in a
      // TreeSet; floors that the comparator treats as equal are kept once.
      TreeMap<DtaGebaeude,TreeSet<DtaEtage>> gebaeudeMap=new TreeMap<>(DtaGebaeudeComparator.getInstance(extended));

      for (DtaGebaeude dtaGebaeude : gebaeude()) {
        gebaeudeMap.put(dtaGebaeude,new TreeSet<>(DtaEtageComparator.getInstance(extended)));

        for (DtaEtage dtaEtage : etagen(dtaGebaeude.pKey)) {
          gebaeudeMap.get(dtaGebaeude).add(dtaEtage);
        }
      }

      int count = 0;
      for (Map.Entry<DtaGebaeude, TreeSet<DtaEtage>> entry : gebaeudeMap.entrySet()) {
        drucken(entry.getKey(),entry.getValue());
        // Progress is reported per building, e.g. 3 of 12 after the third building.
        if (listener != null) listener.onProgress("Druckaufbereitung", ++count, gebaeudeMap.size());
      }

    } else {
      TreeSet<DtaEtage> mEtage=new TreeSet<>(DtaEtageComparator.getInstance(extended));
      mEtage.addAll(etagen(dtaGeb.pKey));
      drucken(dtaGeb, mEtage);
    }

    // Without this the last page would never be handed to collectPage.
    if (peSeite.currentY>0) seiteEnde();
  }

  /**
   * Prints one building, then for each floor its line and info, then for each room of that floor
   * its line and info, all through printPe so page breaks can fall anywhere.
   */
  public void drucken(DtaGebaeude dtaGeb,TreeSet<DtaEtage> mEtage) throws Exception {
    /**
     * erst mal Ueberschrift aufbauen
     */
    peKopf.initialize();

    // Builds the column header with a filled box behind it; peKopf keeps it so printPe can place
    // it at the top of each new page.
    peZeile.initialize();
    peZeile.down(-10);
    peZeile.setVPoint("BOX",0,1,1,0,0);
    peZeile.setVPoint("BOX",5,1,1,1,0);
    peZeile.down(40);
    // The configured names for building, floor and room are cut to one line with "..." so each
    // fits its column (290 of 300, 140 of 150, 190 of 200).
    String txtGebaeude=B2Utils.getWrappedString(dtaMandant.data.bezeichnungGebaeude.getContent().trim(),290,getFont(12), "...")[0];
    String txtEtage =B2Utils.getWrappedString(dtaMandant.data.bezeichnungEtage.getContent().trim(), 140,getFont(12), "...")[0];
    String txtRaum =B2Utils.getWrappedString(dtaMandant.data.bezeichnungRaum.getContent().trim(), 190,getFont(12), "...")[0];

    peZeile.put(0,1,12,txtGebaeude,0,0);
    peZeile.put(1,1,12,txtEtage,0,0);
    peZeile.put(2,1,12,txtRaum,0,0);
    peZeile.put(3,2,12,"Bezeichnung/Felder",0,0);
    peZeile.put(5,1,12,"BucKr",0,0);

    peZeile.down(10);
    peZeile.fillBox("BOX");
    peZeile.down(45);

    int grFont=13;
    int klFont=12;

    // A building from another booking circle is printed in the italic fonts 1033/1032 and shows
    // its circle in column 5; e.g. with buckr "0100" a building of "0200" is italic and shows
    // "0200".
    if (!dtaGeb.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())) {
      grFont = 1033;
      klFont = 1032;
    }

    peKopf.put(0,peZeile);
    peKopf.down(peZeile.getTomsHeight());

    peZeile.initialize();

    // peGebaudeKopf keeps this building line so printPe can repeat it, marked "Fortsetzung", when
    // the building runs over a page.
    peGebaudeKopf.initialize();
    peZeile.put(0,1,grFont,dtaGeb.pKey.gebaeude.toString().trim(),0,0);
    String txtGebaeudeBezeichnung=B2Utils.getWrappedString(dtaGeb.data.bezeichnung.getContent().trim(), 860, getFont(grFont), "...")[0];
    peZeile.put(3,2,grFont,txtGebaeudeBezeichnung,0,0);
    if (!dtaGeb.pKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())) {
      peZeile.put(5,1,grFont,dtaGeb.pKey.manHH.haushalt.toString().trim(),0,0);
    }
    peZeile.down(42);

    peGebaudeKopf.put(0,peZeile);
    peGebaudeKopf.down(peZeile.getTomsHeight());
    peZeile.initialize();

    // Printing the building line with the peGebaudeKopf element itself tells printPe not to repeat
    // the building header on the page it starts.
    printPe(peGebaudeKopf);
    printZusatzInfoGebaeude(dtaGeb.pKey);

    peZeile.initialize();

    Iterator<DtaEtage> it1=mEtage.iterator();
    while (it1.hasNext()) {
      DtaEtage dtaEtage=it1.next();
      // Cleared before the floor line is printed, so a page break during the floor line or its
      // info repeats no floor header.
      peEtaKopf.initialize();

      peZeile.initialize();

      grFont=13;
      klFont=12;
      if (!dtaEtage.pKey.gebaeudeKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())) {
        grFont = 1033;
        klFont = 1032;
      }

      peZeile.put(1,1,klFont,dtaEtage.pKey.etage.toString().trim(),0,0);
      String txtEtageBezeichnung=B2Utils.getWrappedString(dtaEtage.data.bezeichnung.toString().trim(), 860, getFont(klFont), "...")[0];
      peZeile.put(3,2,klFont,txtEtageBezeichnung,0,0);
      if (!dtaEtage.pKey.gebaeudeKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
        peZeile.put(5,1,klFont,dtaEtage.pKey.gebaeudeKey.manHH.haushalt.toString().trim(),0,0);
      peZeile.newLine();

      printPe(peZeile);
      printZusatzInfoEtage(dtaEtage.pKey);

      // Filled only after the floor line and its info are printed, so the floor header is repeated
      // only on page breaks within its rooms; here the name is not cut to one line.
      peEtaKopf.put(1,1,klFont,dtaEtage.pKey.etage.toString().trim(),0,0);
      peEtaKopf.put(3,2,klFont,dtaEtage.data.bezeichnung.toString().trim(),0,0);
      if (!dtaEtage.pKey.gebaeudeKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
        peEtaKopf.put(5,1,klFont,dtaEtage.pKey.gebaeudeKey.manHH.haushalt.toString().trim(),0,0);
      peEtaKopf.newLine();

      // Rooms are printed in the key order of the returned map; on the server this is a TreeMap
      // sorted by room code.
      Map<String,DtaRaum> mRaum=raeume(dtaEtage.pKey);

      Iterator<String> it2=mRaum.keySet().iterator();
      while (it2.hasNext()) {
        DtaRaum dtaRaum=mRaum.get(it2.next());

        peZeile.initialize();

        grFont=13;
        klFont=12;
        if (!dtaRaum.pKey.etageKey.gebaeudeKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())) {
          grFont = 1033;
          klFont = 1032;
        }

        peZeile.put(2,1,klFont,dtaRaum.pKey.raum.toString().trim(),0,0);
        String txtRaumBezeichnung=B2Utils.getWrappedString(dtaRaum.data.bezeichnung.toString().trim(), 860, getFont(klFont), "...")[0];
        peZeile.put(3,2,klFont,txtRaumBezeichnung,0,0);
        if (!dtaRaum.pKey.etageKey.gebaeudeKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim())) {
          peZeile.put(5,1,klFont,dtaRaum.pKey.etageKey.gebaeudeKey.manHH.haushalt.toString().trim(),0,0);
        }
        peZeile.newLine();

        printPe(peZeile);
        printZusatzInfoRaum(dtaRaum.pKey);
      }
    }

    if (seitenwechsel) if (peSeite.currentY>0) seiteEnde();

    // Clearing the floor header here keeps the last floor of this building out of the continuation
    // headers of the next building.
    peEtaKopf.initialize();
  }

  /**
   * Builds the lookup key for extra fields: a type tag ("GEB", "ETA" or "RAU"), then the location
   * codes down to the entity, then its mandant and household.
   */
  private void printZusatzInfoGebaeude(DtaGebaeudePKey pKey) throws ServiceException {
    DtaTabellen dtaTabellen=new DtaTabellen();
    dtaTabellen.pKey.key1.fromExternalString("GEB");
    dtaTabellen.pKey.key2.fromExternalString(pKey.gebaeude.getContent());
    dtaTabellen.pKey.manHH.copyFrom(pKey.manHH);

    // keyPos selects which of an entry's keys is printed as the field name; it is 2, 3 or 4 for
    // building, floor and room.
    printZusatzInfoAusTabellenGebaeude(dtaTabellen,2);
  }

  private void printZusatzInfoEtage(DtaEtagePKey pKey) throws ServiceException {
    DtaTabellen dtaTabellen=new DtaTabellen();
    dtaTabellen.pKey.key1.fromExternalString("ETA");
    dtaTabellen.pKey.key2.fromExternalString(pKey.gebaeudeKey.gebaeude.getContent());
    dtaTabellen.pKey.key3.fromExternalString(pKey.etage.getContent());
    dtaTabellen.pKey.manHH.copyFrom(pKey.gebaeudeKey.manHH);

    printZusatzInfoAusTabellenGebaeude(dtaTabellen,3);
  }

  private void printZusatzInfoRaum(DtaRaumPKey pKey) throws ServiceException {
    DtaTabellen dtaTabellen=new DtaTabellen();
    dtaTabellen.pKey.key1.fromExternalString("RAU");
    dtaTabellen.pKey.key2.fromExternalString(pKey.etageKey.gebaeudeKey.gebaeude.getContent());
    dtaTabellen.pKey.key3.fromExternalString(pKey.etageKey.etage.getContent());
    dtaTabellen.pKey.key4.fromExternalString(pKey.raum.getContent());
    dtaTabellen.pKey.manHH.copyFrom(pKey.etageKey.gebaeudeKey.manHH);

    printZusatzInfoAusTabellenGebaeude(dtaTabellen,4);
  }

  /**
   * Prints nothing unless mitInfo is set and at least one entry exists; each entry is printed as
   * its own row so page breaks can fall between entries.
   */
  private void printZusatzInfoAusTabellenGebaeude(DtaTabellen dtaTabellen,int keyPos) throws ServiceException {
    if (mitInfo.isTrue()) {
      int font=99;
      List<DtaTabellen> tabSet=infos(dtaTabellen,keyPos);
      // The first "Feldname/Wert" header goes into peZeile together with the first entry, and
      // peInfoZeile is emptied so printPe does not add it a second time if that row opens a new
      // page.
      if (tabSet.size()>0) {
        peInfoZeile.initialize();
        peInfoZeile.put(3,1, font,"Feldname",0,0);
        peInfoZeile.put(4,2,font,"Wert",0,0);
        peInfoZeile.newLine(0.2);
        peInfoZeile.putHLine(3,3,2);
        peInfoZeile.newLine(0.5);

        peZeile.initialize();
        peZeile.put(0,peInfoZeile);
        peZeile.down(peInfoZeile.getTomsHeight());

        peInfoZeile.initialize();

        for(DtaTabellen actDtaTabellen:tabSet) {

        /*
         Titel (Key) und Daten auf Spaltenbreite umbrechen
         */
          String key[]=B2Utils.getWrappedString2(actDtaTabellen.pKey.keys[keyPos].getContent().trim(),430,getFont(font));
          String daten[]=B2Utils.getWrappedString2(actDtaTabellen.data.daten.getContent().trim(),710,getFont(font));

          // Field name and value are wrapped to their columns (430 and 710 wide) and printed side
          // by side; e.g. a name of 1 line and a value of 3 lines gives 3 lines with two 16-unit
          // steps between them.
          int imax=Math.max(key.length,daten.length);
          for (int i=0;i<imax;i++) {
            if (i<key.length) peZeile.put(3,1, font,key[i],0,0);
            if (i<daten.length) peZeile.put(4,2,font,daten[i],0,0);
            if (i<imax-1) peZeile.down(16);
          }

          peZeile.down(24);
          peZeile.put(4,2,font," ",0,0);

          printPe(peZeile);

          peZeile.initialize();
          // From the second entry on, peInfoZeile holds the header again, so a page break before
          // any later entry repeats "Feldname/Wert" on the new page.
          peInfoZeile.initialize();

          peInfoZeile.put(3,1, font ,"Feldname",0,0);
          peInfoZeile.put(4,2,font,"Wert",0,0);
          peInfoZeile.newLine(0.2);
          peInfoZeile.putHLine(3,3,2);
          peInfoZeile.newLine(0.5);
        }

        // peZeile is empty after the loop, so this adds one blank line below the block.
        peZeile.newLine();
        printPe(peZeile);
      }
    }
    // Emptying the info header ensures that rows after this block never get it repeated on a new
    // page.
    peInfoZeile.initialize();
  }


  /*
   * Die Daten: im Client aus den Caches, auf dem Server aus den Services.
   */

  private Collection<DtaGebaeude> gebaeude() {
    // Client: all buildings of the session's mandant and household from the cache; server: every
    // loaded location of the first level, converted.
    if (serviceProvider == null)
      return dc.cacheManager.get(GebaeudeCache.class).getAll(dc.user.getManHH(),cacheFilterModesList).values();
    List<DtaGebaeude> result = new ArrayList<>();
    for (Standort1 s1 : standorte1)
      result.add(PojoConverter.convertToDataGroup(s1, DtaGebaeude.class));
    return result;
  }

  private Collection<DtaEtage> etagen(DtaGebaeudePKey pKey) {
    if (serviceProvider == null)
      return dc.cacheManager.get(EtageCache.class).getAll(pKey,dc.user.getBucKreisString(),cacheFilterModesList).values();
    List<DtaEtage> result = new ArrayList<>();
    // A floor belongs to the building when both booking circle and building code match after
    // trimming.
    for (Standort2 s2 : standorte2)
      if (s2.getBuckr().trim().equals(pKey.manHH.haushalt.toString().trim()) && s2.getStandort1().trim().equals(pKey.gebaeude.toString().trim()))
        result.add(PojoConverter.convertToDataGroup(s2, DtaEtage.class));
    return result;
  }

  private Map<String,DtaRaum> raeume(DtaEtagePKey pKey) {
    if (serviceProvider == null)
      return dc.cacheManager.get(RaumCache.class).getAll(pKey,dc.user.getBucKreisString(),cacheFilterModesList);
    // Rooms must match booking circle, building and floor code, and are keyed by room code, so the
    // TreeMap returns them sorted by that code.
    Map<String,DtaRaum> result = new TreeMap<>();
    for (Standort3 s3 : standorte3)
      if (s3.getBuckr().trim().equals(pKey.gebaeudeKey.manHH.haushalt.toString().trim())
          && s3.getStandort1().trim().equals(pKey.gebaeudeKey.gebaeude.toString().trim())
          && s3.getStandort2().trim().equals(pKey.etage.toString().trim()))
        result.put(s3.getStandort3(), PojoConverter.convertToDataGroup(s3, DtaRaum.class));
    return result;
  }

  private List<DtaTabellen> infos(DtaTabellen dtaTabellen, int keyPos) throws ServiceException {
    // On the server the table entries come from ServerDaten; in the client they are read as the
    // next groups below the given key through TabellenViewDaten.
    if (serviceProvider != null)
      return ServerDaten.infos(serviceProvider, user, buckr, extended, dtaTabellen, keyPos);
    List<DtaTabellen> result = new ArrayList<>();
    for (TabellenViewDaten actDaten : new TabellenViewDaten(null,true,true,true,dtaTabellen,null).getNextGroups(cacheFilterModesList))
      result.add(actDaten.getDtaTabellen());
    return result;
  }

  public void printPe(B2PaperElement pe) throws ServiceException {
    /**
     * bei Seitenwechsel beginnt ein Gebaeude auf neuer Seite;
     * auf der ersten Seite (seite=0) wird immer zuerst der Seitenkopf gedruckt
     */
    if ((!seitenwechsel || pe != peGebaudeKopf) && seite > 0) {
      // The row fits if the page height used so far, plus footer, a 30-unit gap (40 more for the
      // column header) and the row, stays within getNutzHoehe; e.g. 2400+80+30+50=2560 closes the
      // page if the usable height is 2550.
      int position = peSeite.currentY + peFuss.getTomsHeight() + 30;
      if (pe == peKopf) position += 40;
      position += pe.getTomsHeight();

      if (position <= getNutzHoehe()) {
        peSeite.put(1, pe);
        peSeite.down(pe.getTomsHeight());
        return;
      }
      else
        seiteEnde();
    }

    // Reached on the first page, on a forced building break, or after seiteEnde when the row did
    // not fit.
    seite++;
    lastPage.setString(""+seite);

    /*
      Mandant, Haushalt, Datum und Seitenzahl am Anfang der Seite drucken
    */
    B2PaperElement peManHH=new B2PaperElement(this,new int[]{900});
    peManHH.initialize();
    // This local mandant hides the field of the same name; both page header lines are built from
    // the mandant and buckr set in the constructor or in preparePrint.
    DtaMandant mandant=PojoConverter.convertToDataGroup(this.mandant, DtaMandant.class);
    DtaMandant haushalt=PojoConverter.convertToDataGroup(buckr,DtaMandant.class);
    peManHH.put(0,1,13,mandant.getMandant()+" - "+mandant.data.bezeichnung.toString().trim(), 0, 0);
    peManHH.newLine();
    peManHH.put(0,1,13,buckr.getBuckr()+" - "+haushalt.data.bezeichnung.toString().trim(), 0, 0);

    peSeite.setPosition(150);
    peSeite.put(1,peManHH);

    // The timestamp is taken when each page is built, so pages of one long run can show different
    // times.
    peSeite.put(1,1,12,new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1, 0);
    peSeite.newLine();
    peSeite.put(1,1,12,new B2InfoContainer("Seite " +seite+" von ",lastPage),1, 0);
    peSeite.newLine(2.0);

    peSeite.put(1,1, 17, "Standorte", 2);
    peSeite.newLine(1.2);

    // The subtitle depends on whether a single building was requested or all of them, using the
    // configured plural names.
    if (dtaGeb!=null) {
      peSeite.put(1,1, 15, "ein Standort", 2);
    } else {
      String txtGebaeude=B2Utils.getWrappedString(dtaMandant.data.bezeichnungGebaeude2.getContent().trim(),260,getFont(15),"...")[0];
      String txtEtage=B2Utils.getWrappedString(dtaMandant.data.bezeichnungEtagen.getContent().trim(),260,getFont(15),"...")[0];
      String txtRaum=B2Utils.getWrappedString(dtaMandant.data.bezeichnungRaeume.getContent().trim(),260,getFont(15),"...")[0];
      peSeite.put(1,1, 15, "alle "+txtGebaeude+" / "+txtEtage+" / "+txtRaum, 2);
    }
    peSeite.newLine();
    peSeite.putHLine(1, 1, 2);
    peSeite.newLine(2.0);

    peSeite.put(1,peKopf);
    peSeite.down(peKopf.getTomsHeight());

    // When the row is not itself a building line, the current building, floor and info headers are
    // repeated so the row keeps its context.
    if (pe!=peGebaudeKopf) {
      peSeite.put(1,peGebaudeKopf);
      peSeite.down(peGebaudeKopf.getTomsHeight());
      // Steps back one line so "Fortsetzung" is written on the line of the repeated header, then
      // moves down again.
      peSeite.down(-42);
      peSeite.put(1,1,12,"Fortsetzung",1);
      peSeite.down(42);

      // An empty floor header means the break fell before the first room of a floor, so no floor
      // is repeated.
      if (peEtaKopf.getTomsHeight()>0) {
        peSeite.put(1,peEtaKopf);
        peSeite.down(peEtaKopf.getTomsHeight());
        peSeite.down(-42);
        peSeite.put(1,1,12,"Fortsetzung",1);
        peSeite.down(42);
      }

      if (!peInfoZeile.isEmpty()) {
        peSeite.put(1,peInfoZeile);
        peSeite.down(peInfoZeile.getTomsHeight());
      }
    }

    peSeite.put(1,pe);
    peSeite.down(pe.getTomsHeight());
  }

  /**
   * Places the footer at the bottom of the usable height, 10 units above its end, passes the page
   * to collectPage and clears peSeite for the next one.
   */
  private void seiteEnde() {
    // printPe always keeps footer height plus 30 free, so the footer does not overlap the last
    // row.
    peSeite.setPosition(getNutzHoehe()-10);
    peSeite.down(0-peFuss.getTomsHeight());
    peSeite.put(1, peFuss);
    collectPage(peSeite);
    peSeite.initialize();
  }

  /**
   * The footer is built once per run and reused by every seiteEnde call.
   */
  private void buildFuss() {
    peFuss.initialize();
    peFuss.down(20);
    peFuss.putHLine(0,1,3);
    peFuss.down(40);
    peFuss.put(0, 1, 10, "Liste über Standorte", 2, 0);
  }

  /**
   * Adds three fonts to those of the base class: 1032 italic and 1033 italic bold at size 10 for
   * rows of another booking circle, and 99 plain at size 6 for the extra-field rows, each scaled
   * by getScale.
   */
  @Override
  public Font getFont(int fontNum) {
    if (fontNum==1032) {
      Font font = new Font("Dialog", Font.ITALIC, (int) (10 * getScale()));
      return font;
    }
    if (fontNum==1033) {
      Font font = new Font("Dialog", Font.ITALIC+Font.BOLD, (int) (10 * getScale()));
      return font;
    }
    if (fontNum==99) {
      Font font = new Font("Dialog", Font.PLAIN, (int) (6 * getScale()));
      return font;
    }

    return super.getFont(fontNum);
  }
}
