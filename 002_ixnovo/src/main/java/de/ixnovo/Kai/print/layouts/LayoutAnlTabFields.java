/*
 * Prints a list of the field definitions of analysis tableaus (Anlagentableaus), starting a new
 * page for each tableau. In the client, one tableau's fields come from the field cache and the
 * mandant and Buchungskreis come from the logged-in user. On the server, each tableau of a given
 * list is printed in turn, with its fields and remarks read through the services. preparePrint
 * drives druckeAnlTabFields once per tableau. That method builds a header block and one block per
 * field and hands each block to printPe. printPe either appends the block to the current page or
 * closes the page with seiteEnde and opens a new one. The page counter, the shared lastPage
 * container and the footer element are the state these steps share.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldExt;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LayoutAnlTabFields extends B2LayoutDef implements B2Constants 
{
  private DialogController dc;
	/**
	 * Column widths for the boxed tableau title row (col) and for the field rows (col1); col1[1]
	 * also sets the wrap width of the Bezeichnung text.
	 */
	private int col[] = new int[] {125,125,700,350,300,200};
	private int col1[] = new int[] {250,700,350,300,100,100};

	private B2PaperElement peFuss = new B2PaperElement(this, new int[] { 1800 });
	
	private B2PaperElement peZeile = new B2PaperElement(this, col);
	private B2PaperElement peFree = new B2PaperElement(this, col1);
	private B2PaperElement peKopf = new B2PaperElement(this, new int[] { 1800 });
	/**
	 * Page element: content goes into column 1, after a leading column 100 wide.
	 */
	private B2PaperElement peSeite = new B2PaperElement(this, new int[] { 100, 1800 });
	
	/**
	 * seite counts pages across all tableaus of one print run; lastPage is the container that each
	 * page's "Seite n von" line refers to, and it is updated whenever a page is added.
	 */
	private int seite = 0;
	private B2InfoContainer lastPage;
	private DtaAnlTab dtaAnlTab;
	
	private Map<String,String> modesAndRefs;

	private ServiceProvider serviceProvider;
	private User user;
	private Mandant mandant;
	private Buchungskreis buckr;
	private LayoutListener listener;
	private List<AnlTab> anlTabs;
	/** Server-Druck: die Bemerkungen der Felder des gerade gedruckten Tableaus. */
	private Map<String,String> bemerkungen = new HashMap<>();
	
	/**
	 * Client constructor: serviceProvider stays null, which selects the client branches; mandant
	 * and buckr are set from the logged-in user in preparePrint.
	 */
	public LayoutAnlTabFields(DtaAnlTab dtaAnlTab, Map<String,String> modesAndRefs)
	{
	  this.dtaAnlTab = dtaAnlTab;
	  this.modesAndRefs = modesAndRefs;
	}

	/**
	 * Server-Druck: die Felder des Tableaus selected, oder aller Tableaus des Buchungskreises.
	 */
	public LayoutAnlTabFields(ServiceProvider serviceProvider, User user, Buchungskreis buckr, AnlTab selected, LayoutListener listener) throws ServiceException
	{
	  this.serviceProvider = serviceProvider;
	  this.user = user;
	  this.buckr = buckr;
	  this.mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
	  this.listener = listener;
	  this.modesAndRefs = new HashMap<>();
	  // With no tableau selected, every tableau of the Buchungskreis is loaded from the tableau
	  // service.
	  this.anlTabs = selected != null ? List.of(selected) : serviceProvider.getAnlagenTableauService().getAllAnlTabs(user, buckr, true);
	}
	
	public int getOrientation()
	{
	  return 1;
	}
	
  public int getRandLinks()
  {
    return 100;
  }

  public int getRandRechts()
  {
    return 0;
  }

  public int getRandOben()
  {
    return 0;
  }

  /**
	 * Analyse der zu druckenden Zeile
	 * @param zeile	Datensatz
	 */
	public void analyseLine(String zeile) 
	{
	}

	/**
	 * Resets the page counter and footer, then prints either the one client tableau or each server
	 * tableau in list order; druckeAnlTabFields must only run after this reset, because it relies
	 * on lastPage and peFuss.
	 */
	public void preparePrint() throws Exception
	{
		peSeite.initialize();
		seite = 0;
		lastPage = new B2InfoContainer("" + seite);
		buildFuss();
		
	  if (serviceProvider == null) {
	    this.dc = DialogController.getInstance();
	    mandant = dc.user.getMandant();
	    buckr = dc.user.getBuckr();
	  Map<String,DtaAnlTabField> tabFields = dc.cacheManager.get(AnlTableauFieldCache.class).getAll(dtaAnlTab.pKey);
	  druckeAnlTabFields(tabFields);
	  } else {
	    // Server: jedes Tableau mit seinen Feldern in der Reihenfolge der Definition
	    int count = 0;
	    for (AnlTab anlTab : anlTabs) {
	      dtaAnlTab = PojoConverter.convertToDataGroup(anlTab, DtaAnlTab.class);
	      // A LinkedHashMap keeps the fields in the order the service returns them; with duplicate
	      // field names, the later definition replaces the earlier one but keeps its position.
	      Map<String,DtaAnlTabField> tabFields = new LinkedHashMap<>();
	      // Remarks are cleared for each tableau, so a field can only pick up a remark from its
	      // own tableau.
	      bemerkungen.clear();
	      for (AnlTabFeldDef atfd : serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld", false)) {
	        tabFields.put(atfd.getFieldname(), PojoConverter.convertToDataGroup(atfd, DtaAnlTabField.class));
	        // Keyed by the trimmed name, because erweiterteDaten looks remarks up by the trimmed
	        // pKey.fieldName.
	        bemerkungen.put(atfd.getFieldname().trim(), atfd.getBemerkung());
	      }
	      druckeAnlTabFields(tabFields);
	      // Progress is reported after each finished tableau, for example 2 of 5.
	      if (listener != null) listener.onProgress("Druckaufbereitung", ++count, anlTabs.size());
	    }
	  }
	}
	
	/**
	 * Lays out one tableau: it builds peKopf (a title box plus column headings), then one peFree
	 * block per field, and passes each block to printPe; seiteEnde at the end closes the tableau's
	 * last page.
	 */
	public void druckeAnlTabFields(Map<String,DtaAnlTabField> tabFields)
	{
	  
		// Each call counts a new page, so every tableau starts on a fresh page.
		seite++;
		lastPage.setString("" + seite);
		peSeite.initialize();
		
		boolean bNeu = true;
		
		peKopf.initialize();
    peZeile.initialize();
    peZeile.down(-10);
    
    peZeile.setVPoint("BOX",0,1,1,0,0);
    peZeile.setVPoint("BOX",5,1,1,1,0);
		peZeile.down(40);
		peZeile.put(0, 1, 12, dtaAnlTab.pKey.tabname.getContent().trim(), 0, 0);
    peZeile.put(2, 1, 12, dtaAnlTab.data.bezeichnung.toString().trim(),0,0);
    peZeile.put(3, 1, 12, "Appl.-ID: " + dtaAnlTab.data.applid.getContent().trim(),0,0);
    peZeile.put(4, 1, 12, "Art: " + dtaAnlTab.data.applmode.getContent().trim(),0,0);
    peZeile.down(15);
    
    peZeile.fillBox("BOX");
    peZeile.down(50);
    
    // The title row is copied into peKopf; printPe places peKopf on every page of this tableau.
    peKopf.put(0,peZeile);	
    peKopf.down(peZeile.getTomsHeight());
    
    // peZeile is emptied here, so the printPe call below places only the page header and peKopf.
    peZeile.initialize();
    peFree.initialize();
    
    peFree.down(10);
    peFree.put(0, 1, 12, "Name",0,0);
    peFree.put(1, 1, 12, "Bezeichnung",0,0);
    peFree.put(2, 1, 12, "Definition",0,0);
    // The Modus column exists only for tableaus whose Art is "Dialog"; the field loop applies the
    // same test.
    if(dtaAnlTab.data.applmode.getContent().trim().equals("Dialog"))
    peFree.put(3, 1, 12, "Modus",0,0);
    peFree.down(20);
    peFree.putHLine(0,6,2);
    peFree.newLine();
    
    peKopf.put(0,peFree);
    peKopf.down(peFree.getTomsHeight());
    
    peFree.initialize();
    boolean kopfInPe = false;
    if(bNeu)
      printPe(peZeile,bNeu,kopfInPe);
    else
    {
      peFree.put(0,peKopf);
      peFree.down(peKopf.getTomsHeight());
      bNeu = false;
      kopfInPe = true;
    }
    
	  for(DtaAnlTabField dtaTabField: tabFields.values())
    {
      final DtaAnlTabFieldExt dtaTabFielErw = erweiterteDaten(dtaTabField);
      
      peFree.put(0, 1, 13, dtaTabField.pKey.fieldName.toString().trim(),0,0);
      
      String bezeichnung = dtaTabField.data.bezeichnung.toString().trim();
      // A name wider than col1[1]-20 (680) is wrapped; if wrapping still gives a single piece, it
      // is cut to the full column width of 700 with "...".
      if (B2Utils.getStringExtent(bezeichnung.trim(), getFont(13)) > col1[1]-20)
      {
        String[] ts = B2Utils.getWrappedString(bezeichnung.trim(), col1[1]-20, getFont(13));
        if (ts.length>1)
        {
          for (int iws=0;iws<ts.length;iws++)
          {
            peFree.put(1,1,13,ts[iws].trim(),0,0);
            if (iws<ts.length-1)
              peFree.newLine();
          }
        }
        else
          peFree.put(1,1,13,B2Utils.getWrappedString(bezeichnung.trim(), col1[1], getFont(13), "...")[0],0,0);
      }
      else
        peFree.put(1,1,13, dtaTabField.data.bezeichnung.toString().trim(),0,0);
      
      StringBuffer sb = new StringBuffer();
      sb.append(dtaTabField.data.datatyp.toString().trim());
      // The definition text is the data type plus details that depend on it: the date format for
      // "Datum", the length for "Text" and "Schlüssel", length and scale for "Zahlen".
      if (dtaTabField.data.datatyp.toExternalString().trim().equals("Datum"))
        sb.append(" " + dtaTabField.data.dateformat.toString().trim());
      else if (dtaTabField.data.datatyp.toExternalString().trim().equals("Text") || dtaTabField.data.datatyp.toExternalString().trim().equals("Schlüssel"))
        sb.append(" " + dtaTabField.data.len.toString().trim());
      else if (dtaTabField.data.datatyp.toExternalString().trim().equals("Zahlen"))
      {
        sb.append(" " + dtaTabField.data.len.toString().trim());
        sb.append(" " + dtaTabField.data.scale.toString().trim());
      }
      peFree.put(2, 1, 12, sb.toString().trim(),0,0);
      if(dtaAnlTab.data.applmode.getContent().trim().equals("Dialog"))
      {
        // Prints the mode with its text from modesAndRefs, or "?" when the mode is not in the map.
        if(dtaTabField.data.modus.getContent().trim().length()>0)
          peFree.put(3, 1, 12, dtaTabField.data.modus.getContent().trim() + " - " + modesAndRefs.getOrDefault(dtaTabField.data.modus.getContent().trim(), "?"),0,0);
      }
      
      peFree.newLine();
      
      peFree.put(0, 2, 12, dtaTabField.data.kategorie.toString().trim(),0,0);
        
      // Only "Formel" and "Werte2" fields print their formula text next to the category.
      if(dtaTabField.data.kategorie.toString().trim().equals("Formel") || dtaTabField.data.kategorie.toString().trim().equals("Werte2"))
      {
        String value = dtaTabField.data.formel.toString().trim();
        // The limit -1 keeps trailing empty lines, so a formula ending in a newline keeps its
        // blank last line.
        String[] values = value.split("\n",-1);
        int maxLen = B2Convert.sum(col1, 1, 2);
        if (values.length<=1 && B2Utils.getStringExtent(value, getFont(12))<=maxLen)
        {
          peFree.put(1, 1, 12, value,0,0);
        }
        else
        {
          ArrayList<String> valueList = new ArrayList<String>();
          for (String actValue: values)
          {
            String[] ts = B2Utils.getWrappedString2(actValue, maxLen, getFont(12));
            if (ts.length==0)
              valueList.add("\n");
            else
              valueList.addAll(Arrays.asList(ts));
          }
          
          String[] ts = valueList.toArray(new String[0]);
          if (ts.length>1)
          {
            for (int iws=0;iws<ts.length;iws++)
            {
              peFree.put(1,1,12,ts[iws].trim(),0,0);
              if (iws<ts.length-1)
                peFree.newLine();
            }
          }
          else
          {
            // Fallback when wrapping gave one piece: the first wrapped piece is printed, its
            // length is cut off the front of value, and the rest is wrapped again until value is
            // empty.
            ts = B2Utils.getWrappedString(value, maxLen, getFont(12), "");
            while (value.length()>0)
            {
              peFree.put(1,1,12,ts[0],0,0);
              peFree.newLine();
              value = value.substring(ts[0].length());
              if (value.length()>0)
                ts = B2Utils.getWrappedString(value, maxLen, getFont(12), "");
            }
          }
        }
      }

      // Remark lines are wrapped to the same width as the formula; a line break follows each piece
      // except the very last piece of the last line.
      if(!dtaTabFielErw.data.bemerkung.isContentEmpty())
      {
        peFree.newLine();
        peFree.put(0, 2, 12, "Bemerkung",0,0);
        int maxLen = B2Convert.sum(col1, 1, 2);
        String[] zeilen = dtaTabFielErw.data.bemerkung.getContent().trim().split("\n",-1);
        for(int j=0;j<zeilen.length;j++)
        {
          String[] bemerkung = B2Utils.getWrappedString2(zeilen[j], maxLen, getFont(12));
          for(int i=0;i<bemerkung.length;i++)
          {
          	peFree.put(1, 1, 12, bemerkung[i].trim(),0,0);
          	if(i<bemerkung.length-1 || j<zeilen.length-1)
          	  peFree.newLine();
          }
        }
      }

    	// The double line gap separates one field's block from the next.
    	peFree.newLine(2.0);
    	
    	// bNeu is still true for the first field, so printPe builds the first page again, with its
    	// headers, before placing this block; later fields go through the fit check.
    	printPe(peFree,bNeu,kopfInPe);
    	kopfInPe = false;
    	
      peFree.initialize();
  	  bNeu = false;
    	
    }
    
    seiteEnde();
  }
  
  /**
   * Die erweiterten Daten (Bemerkung) eines Feldes: im Client vom Server geladen, beim Druck auf
   * dem Server aus der Felddefinition.
   */
  private DtaAnlTabFieldExt erweiterteDaten(DtaAnlTabField dtaTabField)
  {
    if (serviceProvider == null)
      return CtrlAnl.getExtendetDaten(dtaTabField.pKey);
    DtaAnlTabFieldExt ext = new DtaAnlTabFieldExt();
    String bemerkung = bemerkungen.get(dtaTabField.pKey.fieldName.toString().trim());
    if (bemerkung != null)
      ext.data.bemerkung.setContent(bemerkung);
    return ext;
  }

  /**
   * Adds a block to the current page when it fits; otherwise, or when neu is set, it starts a page
   * with the mandant and Buchungskreis lines, date, page number, title and, unless kopfInPe is
   * set, the tableau header, and then places the block.
   */
  public void printPe(B2PaperElement pe, boolean neu, boolean kopfInPe)
  {
    if(!neu)
    {
      // Fit check: current Y + footer height + 30 + block height must not exceed the usable
      // height; for example, 2400 + 100 + 30 + 150 = 2680 fits a usable height of 2700.
      int position = peSeite.currentY + peFuss.getTomsHeight() + 30;
      position += pe.getTomsHeight();
      if(position<=getNutzHoehe())
      {
        peSeite.put(1, pe);
        peSeite.down(pe.getTomsHeight());
        return;
      }
      else
      {
        // A block that does not fit closes the page with its footer and moves the page number on
        // before the new page is built.
        seiteEnde();
        seite++;
        lastPage.setString("" + seite);
      }
    }
   
    peSeite.initialize();

    B2PaperElement peManHH = new B2PaperElement(this,new int[] { 965 });
    peManHH.initialize();
    
    // The local mandant shadows the field; both it and the Buchungskreis are converted to
    // DtaMandant only to read their bezeichnung.
    DtaMandant mandant = PojoConverter.convertToDataGroup(this.mandant,DtaMandant.class);
    DtaMandant haushalt = PojoConverter.convertToDataGroup(buckr,DtaMandant.class);
    
    peManHH.put(0, 1, 13, this.mandant.getMandant() + " - " + mandant.data.bezeichnung.toString().trim(),0,0);
    peManHH.newLine();
    peManHH.put(0, 1, 13, buckr.getBuckr() + " - " + haushalt.data.bezeichnung.toString().trim(),0,0);
    
    peSeite.setPosition(150);

    peSeite.put(1, peManHH);
    
    peSeite.put(1,1,12,new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()),1,0);
    peSeite.newLine();
    // The page line refers to lastPage rather than to a fixed number, so it follows later updates
    // of that container.
    peSeite.put(1, 1, 12, new B2InfoContainer("Seite " + seite + " von ", lastPage),1,0);
    peSeite.newLine(2.0);
    peSeite.put(1,1,17,"Tableau Felddefinition",2);
    peSeite.newLine(1.0);
    peSeite.putHLine(1,1,2);
    peSeite.newLine(2.0);
    
    if(!kopfInPe)
    {
      peSeite.put(1, peKopf);
      peSeite.down(peKopf.getTomsHeight());
      // On continuation pages, "Fortsetzung" is written 25 below the top of the header; the down
      // steps move back up by the header height and then return, so the next block still starts
      // right below the header.
      if(!neu)
      {
        peSeite.down(0-peKopf.getTomsHeight());
        peSeite.down(25);
        peSeite.put(1,1,12,"Fortsetzung",1);
        peSeite.down(-25);
        peSeite.down(peKopf.getTomsHeight());
      }
    }

	  peSeite.put(1, pe);
    peSeite.down(pe.getTomsHeight());
  }

	/**
	 * Puts the footer so that it ends 10 above the usable height, then hands the page to
	 * collectPage.
	 */
	private void seiteEnde()
	{
		peSeite.setPosition(getNutzHoehe() - 10);
		peSeite.down(0 - peFuss.getTomsHeight());
		peSeite.put(1, peFuss);
		collectPage(peSeite);
	}

	/**
	 * The footer is built once per preparePrint and reused on every page.
	 */
	private void buildFuss()
	{
		peFuss.initialize();
		peFuss.down(20);
		peFuss.putHLine(0, 1, 3);
		peFuss.down(40);
		peFuss.put(0, 1, 10, "Liste über Tableau Felddefinitionen", 2, 0);
	}
}
