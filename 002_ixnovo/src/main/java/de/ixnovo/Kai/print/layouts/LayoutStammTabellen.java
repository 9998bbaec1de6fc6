/*
 * Prints a portrait master-data list of the lookup tables shown in a tree view, one block per
 * entry. preparePrint resets the page state, builds the footer and walks the entry tree
 * depth-first through druckKeys. druckKeys wraps each entry's key and content text into the column
 * grid and hands the block to printPe. printPe either places the block on the current page or ends
 * that page and opens a new one with a header. seiteEnde stamps the footer and collects the
 * finished page; preparePrint calls it once more for the last page.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.tabellen.ContextTabellen;
import de.ixnovo.Kai.client.tabellen.TabellenViewDaten;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

/**
 * Stammdatenblatt Tabellen
 */
public class LayoutStammTabellen extends B2LayoutDef implements B2Constants
{
  /**
   * Set only in preparePrint; druckKeys and printPe read the user's client and budget data from
   * it, so preparePrint must run before them.
   */
  private DialogController dc;

  private TabellenViewDaten daten;

  private B2PaperElement peFuss;
  private B2PaperElement peKey;
  private B2PaperElement peKopfKey;
  private B2PaperElement peKopf;
  private B2PaperElement peSeite;

  /**
   * Widths of the eight key-table columns: table, keys 2 to 6, content and BucKr. Columns 0 to 5
   * total 1380 units, which is the width the first key may wrap into.
   */
  private int col[] = { 230, 230, 230, 230, 230, 230, 250, 170 };

  /**
   * Stays true until printPe has opened the first page, so the first call skips the fit check.
   */
  private boolean neu = true;

  private int seite = 0;

  /**
   * One container shared by every page header's "Seite n von" text; each new page sets its string
   * to the newest page number.
   */
  private B2InfoContainer lastPage;

  private ContextTabellen contextTabellen;
  
  /**
   * Stammdatenblatt Tabellen
   */
  public LayoutStammTabellen (ContextTabellen contextTabellen, TabellenViewDaten daten)
  {
    // peFuss and peKopf are one 1800-wide column. peSeite uses a 100-wide leading column, and
    // content always goes into column 1.
    peFuss = new B2PaperElement (this, new int[]
    { 1800 });
    peKey = new B2PaperElement (this, col);

    peKopfKey = new B2PaperElement (this, col);

    peKopf = new B2PaperElement (this, new int[]
    { 1800 });

    peSeite = new B2PaperElement (this, new int[]
    { 100, 1800 });

    this.daten = daten;
    this.contextTabellen = contextTabellen;
  }

  /**
   * Hochformat
   */
  @Override
  public int getOrientation ()
  {
    return 1;
  }

  @Override
  public int getRandLinks ()
  {
    // Left margin of 100 units; the other margins are zero.
    return 100;
  }

  /**
   * keiner
   */
  @Override
  public int getRandRechts ()
  {
    return 0;
  }

  /**
   * keiner
   */
  @Override
  public int getRandOben ()
  {
    return 0;
  }

  /*
   * @see de.ixnovo.javaPrint.B2LayoutDef#analyseLine(java.lang.String)
   */
  public void analyseLine (String zeile)
  {
  }

  @Override
  public void preparePrint () throws Exception
  {
    // Resets paging so the layout can be prepared again. peSeite.currentY above zero afterwards
    // means the last page still holds content and needs its footer.
    dc = DialogController.getInstance ();

    peSeite.initialize ();
    seite = 0;
    neu = true;
    lastPage = new B2InfoContainer ("" + seite);
    buildFuss ();

    druckKeys (daten);
    if (peSeite.currentY > 0)
    {
      seiteEnde ();
    }
  }

  /**
   * Spaltenkopf der Tabelle
   */
  private void druckeKeyKopf ()
  {
    // Builds the boxed column-heading row in peKopfKey, puts it into the page below the title,
    // then clears peKopfKey for the next page.
    peKopf.initialize ();

    peKopfKey.initialize ();
    peKopfKey.down (-10);
    // BOX points at columns 0 and 7 span the heading row, and fillBox shades the area between them
    // after the labels are placed.
    peKopfKey.setVPoint ("BOX", 0, 1, 1, 0, 0);
    peKopfKey.setVPoint ("BOX", 7, 1, 1, 1, 0);

    peKopfKey.down (40);
    peKopfKey.put (0, 1, 12, "Tabelle", 0, 0);
    peKopfKey.put (1, 1, 12, "Schlüssel 1", 0, 0);
    peKopfKey.put (2, 1, 12, "Schlüssel 2", 0, 0);
    peKopfKey.put (3, 1, 12, "Schlüssel 3", 0, 0);
    peKopfKey.put (4, 1, 12, "Schlüssel 4", 0, 0);
    peKopfKey.put (5, 1, 12, "Schlüssel 5", 0, 0);
    peKopfKey.put (6, 1, 12, "Inhalt", 0, 0);
    peKopfKey.put (7, 1, 12, "BucKr", 0, 0);
    peKopfKey.down (10);
    peKopfKey.fillBox ("BOX");
    peKopfKey.down (45);

    peKopf.put (0, peKey);
    peKopf.down (peKopf.getTomsHeight ());

    peSeite.put (1, peKopfKey);
    peSeite.down (peKopfKey.getTomsHeight ());
    peKopfKey.initialize ();
  }

  /**
   * Sums the column widths from start to ende inclusive. For example, getWidth(2, 5) gives 4 × 230
   * = 920.
   */
  private int getWidth (int start, int ende)
  {
    int result = 0;
    for (int i = start; i <= ende; i++)
      result += col[i];
    return result;
  }

  /**
   * Recursive: prints the block for one entry, then the same for each child group.
   */
  private void druckKeys (TabellenViewDaten daten) throws ServiceException
  {
    DtaTabellenPKey pKey = daten.getDtaTabellen().pKey;
    // Entries whose first key is empty produce no block, but their children are still visited.
    if (!pKey.key1.isContentEmpty ())
    {
      int font = 12;
      // Andere BucKr ?
      if (!pKey.manHH.haushalt.toString ().trim ().equals (dc.user.getManHH().haushalt.toString ().trim ())) font = 1032;

      String[] key;
      String[] key2;
      String[] key3;
      String[] key4;
      String[] key5;
      String[] key6;

      String[] value;

      peKey.initialize ();
      int position;
      // Selects the deepest filled key, so the cascade stops at the first empty key. With keys 1
      // to 3 filled, key3 is wrapped from column 2 across columns 2 to 5 (920 wide).
      if (pKey.key2.isContentEmpty ())
      {
        position = 0;
        key = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key1.getContent ()),
            getWidth (position, 5), getFont (font));
      }
      else if (pKey.key3.isContentEmpty ())
      {
        position = 1;
        key = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key2.getContent ()),
            getWidth (position, 5), getFont (font));
      }
      else if (pKey.key4.isContentEmpty ())
      {
        position = 2;
        key = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key3.getContent ()),
            getWidth (position, 5), getFont (font));
      }
      else if (pKey.key5.isContentEmpty ())
      {
        position = 3;
        key = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key4.getContent ()),
            getWidth (position, 5), getFont (font));
      }
      else if (pKey.key6.isContentEmpty ())
      {
        position = 4;
        key = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key5.getContent ()),
            getWidth (position, 5), getFont (font));
      }
      else
      {
        position = 5;
        key = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key6.getContent ()),
            getWidth (position, 5), getFont (font));
      }
      value = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (daten.getDtaTabellen().data.daten.getContent ()),
          getWidth (6, 6), getFont (font));

      boolean erfolg;
      // Writes one line for each wrapped line of whichever text, key or content, wraps onto more
      // lines.
      for (int i = 0; i < Math.max (key.length, value.length); i++)
      {
        if (i < key.length) peKey.put (position, 1, font, key[i], 0, 0);
        if (i < value.length) peKey.put (6, 1, font, value[i], 0, 0);

        // hintern BucKr noch den Haushalt mitdrucken
        if (i == 0 && !pKey.manHH.haushalt.isContentEqual (DialogController.getInstance().user.getManHH()
            .haushalt)) peKey.put (7, 1, font, pKey.manHH.haushalt.getContent (), 0, 0);

        peKey.newLine ();
      }
      peKey.newLine ();

      // printPe returns false whenever it had to open a page, including the very first page. In
      // that case the compact block was not placed.
      erfolg = printPe (peKey);
      if (!erfolg)
      {
        // neue Seite: alle Schluessel ausfuehrlich drucken
        peKey.initialize ();
        key = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key1.getContent ()),
            getWidth (0, 5), getFont (font));
        key2 = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key2.getContent ()),
            getWidth (1, 5), getFont (font));
        key3 = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key3.getContent ()),
            getWidth (2, 5), getFont (font));
        key4 = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key4.getContent ()),
            getWidth (3, 5), getFont (font));
        key5 = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key5.getContent ()),
            getWidth (4, 5), getFont (font));
        key6 = B2Utils.getWrappedString2 (B2Convert.withoutTrailingBlanks (pKey.key6.getContent ()),
            getWidth (5, 5), getFont (font));
        // The loop runs as many times as the longest of the seven wrapped arrays.
        for (int i = 0; i < Math.max (key6.length, Math.max (key5.length, Math.max (key4.length, Math.max (key3.length, Math
            .max (key2.length, Math.max (key.length, value.length)))))); i++)
        {
          if (i < key.length)
          {
            peKey.put (0, 1, font, key[i], 0, 0);
            peKey.newLine (2.0);
          }
          if (i < key2.length)
          {
            peKey.put (1, 1, font, key2[i], 0, 0);
            peKey.newLine (2.0);
          }
          if (i < key3.length)
          {
            peKey.put (2, 1, font, key3[i], 0, 0);
            peKey.newLine (2.0);
          }
          if (i < key4.length)
          {
            peKey.put (3, 1, font, key4[i], 0, 0);
            peKey.newLine (2.0);
          }
          if (i < key5.length)
          {
            peKey.put (4, 1, font, key5[i], 0, 0);
            peKey.newLine (2.0);
          }
          if (i < key6.length)
          {
            peKey.put (5, 1, font, key6[i], 0, 0);
            peKey.newLine (2.0);
          }
          // um den Setzpunkt wieder zurueckzuholen
          if (i == 0) peKey.newLine (-2.0);
          if (i < value.length) peKey.put (6, 1, font, value[i], 0, 0);

          // hintern BucKr noch den Haushalt mitdrucken
          if (i == 0 && !pKey.manHH.haushalt.isContentEqual (DialogController.getInstance().user.getManHH()
              .haushalt)) peKey.put (7, 1, font, pKey.manHH.haushalt.getContent (), 0, 0);

          peKey.newLine ();
        }
        peKey.newLine ();

        printPe (peKey);
      }
    }
    // With a blank filter every next group is printed. Otherwise only groups visible under the
    // filter text are printed. Both use the context's cached filter modes.
    Set <TabellenViewDaten> children;
    if(contextTabellen.filterText.toString().trim().length()==0) 
      children = daten.getNextGroups (contextTabellen.cacheFilterModesList);
    else
      children = daten.getNextVisibleGroups (contextTabellen.cacheFilterModesList, contextTabellen.filterText.toString());
    for (TabellenViewDaten next : children)
    {
      druckKeys (next);
    }
  }

  /**
   * Druckt eine PaperElement wenn neue Seite ? neue Seite Pruefung
   * 
   * @param pe
   * @return true, wenn OK, false wenn neue Seite
   * @throws ServiceException
   */
  public boolean printPe (B2PaperElement pe) throws ServiceException
  {
    // Pruefung zuerst
    if (!neu)
    {
      // Required height = current Y + footer height + a 30-unit gap + block height. The block is
      // placed only if this stays within the usable page height.
      int position = peSeite.currentY + peFuss.getHeight () + 30;

      position += pe.getHeight ();

      // passt noch auf die Seite ?
      if (position <= getNutzHoehe ())
      {
        peSeite.put (1, pe);
        peSeite.down (pe.getTomsHeight ());
        return true;
      }

      // Fuss unten drauf
      seiteEnde ();
    }

    // neue Seite
    neu = false;
    // A new page resets peSeite, then writes the client and budget header, timestamp, page
    // counter, title and column headings before returning false.
    peSeite.initialize ();

    seite++;
    lastPage.setString ("" + seite);

    B2PaperElement peManHH = new B2PaperElement (this, new int[]
    { 965 });

    peManHH.initialize ();

    // Both the client and the budget record are converted to DtaMandant so their descriptions can
    // follow the user's number strings.
    DtaMandant mandant = PojoConverter.convertToDataGroup (dc.user.getMandant (), DtaMandant.class);
    DtaMandant haushalt = PojoConverter.convertToDataGroup (dc.user.getBuckr (), DtaMandant.class);
    peManHH.put (0, 1, 13, dc.user.getMandantString () + " - " + mandant.data.bezeichnung.toString ().trim (), 0, 0);
    peManHH.newLine ();
    peManHH.put (0, 1, 13, dc.user.getBucKreisString () + " - " + haushalt.data.bezeichnung.toString ().trim (), 0, 0);

    // oben Kopf

    peSeite.setPosition (150);
    peSeite.put (1, peManHH);

    peSeite.put (1, 1, 12, new SimpleDateFormat ("dd.MM.yyyy  HH:mm:ss").format (Calendar.getInstance ().getTime ()),
        1, 0);
    peSeite.newLine ();
    peSeite.put (1, 1, 12, new B2InfoContainer ("Seite " + seite + " von ", lastPage), 1, 0);
    peSeite.newLine (2.0);

    peSeite.put (1, 1, 17, "Tabellen", 2);
    peSeite.newLine (1.0);
    peSeite.putHLine (1, 1, 2);
    peSeite.newLine (2.0);

    druckeKeyKopf ();

    return false;
  }

  private void seiteEnde ()
  {
    // Moves to the footer's slot at the bottom of the usable height, 10 units above the end,
    // before placing peFuss and handing the page to collectPage.
    peSeite.setPosition (getNutzHoehe () - peFuss.getHeight () - 10);
    peSeite.down (0 - peFuss.getTomsHeight ());
    peSeite.put (1, peFuss);
    collectPage (peSeite);
  }

  /**
   * Fusszeile jeder Seite
   */
  private void buildFuss ()
  {
    // Built once per preparePrint and reused unchanged on every page.
    peFuss.initialize ();

    peFuss.down (20); // Abstand zum Text drueber
    peFuss.putHLine (0, 1, 3);

    peFuss.down (40);
    peFuss.put (0, 1, 10, "Liste über Tabellen", 2, 0);
  }

  @Override
  public Font getFont (int fontNum)
  {
    // Codes 1032 and 1033 give Dialog italic and bold italic at 10 × scale. At scale 1.5 that is
    // size 15. All other codes go to the base layout.
    if (fontNum == 1032)
    {
      Font font = new Font ("Dialog", Font.ITALIC, (int) (10.0F * getScale ()));
      return font;
    }
    else if (fontNum == 1033)
    {
      Font font = new Font ("Dialog", Font.BOLD | Font.ITALIC, (int) (10.0F * getScale ()));
      return font;
    }
    else return super.getFont (fontNum);
  }
}
