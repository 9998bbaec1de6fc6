/*
 * Prints barcode labels on a sheet laid out as a grid of label cells. The numbers come from one of
 * three sources: a start number repeated or incremented a given number of times, the rows of a
 * server inventory query fetched batch by batch, or a fixed collection. preparePrint resets the
 * run state and checks the start number, then preparePrintBarcode works out the column and row
 * grid from the BarcodeLayout. It then pulls numbers through nextNum and places each label, and
 * optionally a "Duplikat" copy, down the rows and across the columns, collecting a page whenever
 * the columns run out. Paper size, margins and orientation are all delegated to the BarcodeLayout.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.barcodes.BarcodeLayout;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class LayoutBarcode2 extends B2LayoutDef implements B2Constants
{
  private B2PaperElement peSeite;
  private B2PaperElement peEtikett;
  private String startNum;
  private int startCountCodes;
  private int startcol;
  private int startrow;
  private BarcodeLayout barcodeLayout;
  
  private String num;
  private int countCodes;
  private String head;
  private String foot;
  private int counter;
  private DialogController dc;
  private Iterator<String> nummern;
  private Collection<String> nummernListe;
  private B3MessageQryRequest req;
  private B3MessageQryResponse resp;
  /**
   * When true, each number is printed twice, and the second label is footed "Duplikat" instead of
   * foot.
   */
  private boolean dublikate;
  private boolean nurZiffern = false;
  private boolean gleicheBarcodeNummern = false;
  
  // Konstruktor fuer Barcodes ab einer Startinventarnummer mit vorgegebener Anzahl
  public LayoutBarcode2(BarcodeLayout barcodeLayout, String startNum, int startCountCodes, int startcol, int startrow, String head, String foot, boolean dublikate, boolean nurZiffern, boolean gleicheBarcodeNummern)
  {
    dc = DialogController.getInstance();
    this.gleicheBarcodeNummern = gleicheBarcodeNummern;
    this.nurZiffern = nurZiffern;
    this.barcodeLayout = barcodeLayout;
    
    this.startNum = startNum;
    this.startCountCodes = startCountCodes;
    
    this.startcol = startcol;
    this.startrow = startrow;
    
    this.head = head;
    this.foot = foot;
    
    this.dublikate = dublikate;
  }

  // Konstruktor fuer Barcodes eines Suchschluessel 1
  public LayoutBarcode2(BarcodeLayout barcodeLayout, DtaInvSKey01 invSKey,  int startcol, int startrow, String head, String foot, boolean dublikate, boolean nurZiffern)
  {
    // Query mode: startNum is null, and the search key is copied into a query request that nextNum
    // sends.
    this(barcodeLayout, (String) null,0,startcol,startrow,head,foot,dublikate,nurZiffern,false);
    req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
    req.sKey.copyFrom(invSKey);
  }

  // Konstruktor fuer Barcodes einer Nummernliste
  public LayoutBarcode2(BarcodeLayout barcodeLayout, Collection<String> nummern, int startcol, int startrow, String head, String foot, boolean dublikate, boolean nurZiffern)
  {
    // List mode: the collection is kept so preparePrint can restart its iterator for every run.
    this(barcodeLayout, (String)null,0,startcol,startrow,head,foot,dublikate,nurZiffern,false);
    this.nummernListe = nummern;
    this.nummern = nummern.iterator();
  }

  public int getOrientation()
  {
    return barcodeLayout.getOrientation();
  }

  public void analyseLine(String zeile)
  {
  }

  /**
   * Resets all run state, so the layout can be printed more than once.
   */
  public void preparePrint() throws Exception
  {
    num = startNum;
    countCodes = startCountCodes;
    counter = 0;
    resp = null;
    // Replaces the query token left by an earlier run with the token of a fresh request.
    if (req != null) req.token.copyFrom(MessageFactory.newQryReq(MessageFactory.qryInvReq).token);
    if (nummernListe != null) nummern = nummernListe.iterator();
    
    // Only a blank start number is rejected; null is allowed, because the query and list modes
    // pass null.
    if (num != null && num.trim().length() == 0) throw new Exception("Keine Inventar-Nummer angegeben.");

    preparePrintBarcode();
  }
  
  public void preparePrintBarcode()
  {
    // Du musst PaperElement spaltenweise aufziehen
    // Spaltendaten ermitteln
    // in px des drucker nutzbarer Bereich
    int etiktettenBereichSpalten = barcodeLayout.getPapierBreite() - barcodeLayout.getRandLinks() - barcodeLayout.getRandRechts();
    int etiktettenBereichZeilen  = barcodeLayout.getPapierHoehe() - barcodeLayout.getRandOben() - barcodeLayout.getRandUnten();
    
    ArrayList<Integer> colums = new ArrayList<Integer>();
    ArrayList<Integer> rows = new ArrayList<Integer>();
    
    boolean spaltenGerade = barcodeLayout.getColumns() % 2 == 0;
    boolean zeilenGerade = barcodeLayout.getRows() % 2 == 0;
    
    int verbraucht = 0;
    
    // Each column gets four grid entries (left label margin, content width, 0 as right margin,
    // gap), and the last column has no gap. Width = (area minus all gaps minus width used so far)
    // / columns left. For example, area 2000, 3 columns, gap 50: 1900/3 gives 633, 1267/2 gives
    // 634, 633/1 gives 633, which adds up to 1900.
    for (int i =0; i < barcodeLayout.getColumns(); i++)
    {
      // Rechne die Spalten aus
      // ((Insgesamte Laenge - alleabstaende) - schon verbraucht) / restliche anzahl der spalten
      BigDecimal bg = new BigDecimal(etiktettenBereichSpalten - (barcodeLayout.getColAbstand() * (barcodeLayout.getColumns()-1)));
      // The integer divide with rounding mode 4 (ROUND_HALF_UP) keeps scale 0, so each width is an
      // integer and the rounding remainder is spread over the later columns.
      BigDecimal column = bg.subtract(new BigDecimal(verbraucht)).divide(new BigDecimal(barcodeLayout.getColumns() - i),4);
      verbraucht += column.intValue();
      
      // Füge das Feld mit Rand links ein
      colums.add(barcodeLayout.getEtikettRandLinks());
      
      // Breite des Elements
      colums.add(column.intValue() - barcodeLayout.getEtikettRandLinks());
      
      // Füge Rand rechts ein
      colums.add(0);
      
      // Fuege einen spalten Abstand ein
      if (i < barcodeLayout.getColumns()-1)
        colums.add(barcodeLayout.getColAbstand());
    }
    
    // Erzeuge das Spaltenarray
    int[] columDef = new int[colums.size()];
    for (int i = 0; i < colums.size(); i++)
      columDef[i] = colums.get(i);
    
    verbraucht = 0;
    
    // rows holds the Y offset of each label row: the space used so far plus the label top margin;
    // each row adds its height and the row gap to the space used.
    for (int i =0; i < barcodeLayout.getRows(); i++)
    {
      // ((gesamthoehe - randOben - randUnten) - alleabstaende - schon verbraucht) / restliche anzahl der zeilen
      BigDecimal bg = new BigDecimal(etiktettenBereichZeilen - (barcodeLayout.getRowAbstand() * (barcodeLayout.getRows()-1)));
      BigDecimal row = bg.subtract(new BigDecimal(verbraucht)).divide(new BigDecimal(barcodeLayout.getRows() - i),4);
      
      // Schreibe Y Offset und berechne die Zeilenhoehe
      rows.add(verbraucht + barcodeLayout.getEtikettRandOben());
    
      // Aktualisiere den verbrauch und füge den Zeilen abstand ein
      verbraucht += row.intValue() + barcodeLayout.getRowAbstand();
    }
    
    peSeite = new B2PaperElement(this, columDef);
    // A label is as wide as the content part of the first column.
    peEtikett = new B2PaperElement(this, new int[]{columDef[1]});
    // startcol and startrow count from 1, so partly used sheets can be continued; values below 1
    // start at the first cell.
    int col = Math.max(startcol - 1,0);
    int row = Math.max(startrow - 1,0);
    peSeite.initialize();
    
    int anzahlDublikate = 0;
    if (dublikate) anzahlDublikate = 1;
    
    while (nextNum())
    {
      for(int i=0;i<=anzahlDublikate;i++)
      {
        // Labels fill a column top to bottom; after the last row the next column is used, and two
        // columns are skipped when original and duplicate sit side by side.
        if (row >= barcodeLayout.getRows())
        {
          row = 0;
          col++;
          // werden 2 Barcodes nebeneinander gedruckt(Duplikat),
          // muss die Spalte zweimal fortgeschaltet werden
          if(spaltenGerade && dublikate)
            col++;
        }
        
        // When the columns are used up, the page is collected and a new one starts at column i,
        // which is 0 for an original.
        if (col >= barcodeLayout.getColumns())
        {
          collectPage(peSeite);
          peSeite.initialize();
          col = (dublikate && spaltenGerade) ? i : 0;
        }
        
        peEtikett.initialize();
        
        peEtikett.put(0, 1, 9, head, 2);
        
        // Du musst moeglicherweise eine Nummer ohne barcode drucken
        if (!nurZiffern)
        {
          
          peEtikett.down(70);
          // The barcode text wraps the number in asterisks and uses the barcode font id from the
          // layout; the plain number is printed below it.
          peEtikett.put(0, 1, barcodeLayout.getSchriftBarcode(), "*" + getNum() + "*", 2);
          peEtikett.down(30);
          peEtikett.put(0, 1, barcodeLayout.getSchriftNr(), getNum(), 2);
          peEtikett.down(45);
        
        }
        else 
        {
          peEtikett.down(80);
          peEtikett.put(0, 1, 13, getNum(), 2);
          peEtikett.down(65);
        }
        
        if(i>0)
          peEtikett.put(0, 1, 9, "Duplikat", 2);
        else
          peEtikett.put(0, 1, 9, foot, 2);
        
        peSeite.setPosition(rows.get(row));
        // Grid column col*4+1 is the content column of label column col, because each label column
        // takes four grid entries.
        peSeite.put(col * 4 + 1, peEtikett);
        // With duplicates and an even number of columns, the original goes into one column and its
        // duplicate into the next, and then the row advances; otherwise the duplicate goes below
        // the original.
        if (dublikate && spaltenGerade)
        {
          if(i==0)
            col++;
          else
          {
            col--;
            row++;
          }
        }
        else
          row++;
        
        // Bei ungerader Spalten- und Zeilenanzahl in der letzten Spalte
        // eine einzeln verbleibende Zeile ueberspringen
        if(i==1 && !spaltenGerade && !zeilenGerade && col>=barcodeLayout.getColumns() - 1)
          if (row+1>=barcodeLayout.getRows())
            row++;
          
      }
    }
    // Collects the last, possibly partly filled page.
    collectPage(peSeite);
    
  }
  
  @Override
  public Font getFont(int i)
  {
    // Ids 100, 99 and 98 select the barcode font at 22, 20 and 18 points, scaled; id 8 gives plain
    // Arial, and every other id gives bold Arial of that size.
    if (i == 100)
      return Methods2.getBarcodeFont().deriveFont(Font.PLAIN,(int)(22.0f*getScale()));
    if (i == 99)
      return Methods2.getBarcodeFont().deriveFont(Font.PLAIN,(int)(20.0f*getScale()));
    if (i == 98)
      return Methods2.getBarcodeFont().deriveFont(Font.PLAIN,(int)(18.0f*getScale()));

    if (i == 8)
      return new Font("Arial", Font.PLAIN, (int) (i * getScale()));
    else
      return new Font("Arial", Font.BOLD, (int) (i * getScale()));
  }

  @Override
  public int getPapierHoehe()
  {
    return barcodeLayout.getPapierHoehe();
  }
  
  @Override
  public int getPapierBreite()
  {
    return barcodeLayout.getPapierBreite();
  }
  
  public int getRandOben()
  {
    return barcodeLayout.getRandOben();
  }

  public int getRandUnten()
  {
    return barcodeLayout.getRandUnten();
  }

  public int getRandLinks()
  {
    return barcodeLayout.getRandLinks();
  }

  public int getRandRechts()
  {
    return barcodeLayout.getRandRechts();
  }

  public boolean isRandKorrigierbar()
  {
    return barcodeLayout.isRandKorrigierbar();
  }

  private String getNum()
  {
    return num;
  }

  /**
   * Moves num to the next label number and returns false when there are no more numbers or the
   * query fails.
   */
  private boolean nextNum()
  {
    if (nummern != null)
    {
      if (nummern.hasNext())
        num = nummern.next().trim();
      else
        return false;
    }
    else
    {
      if (req == null)
      {
        // In count mode the first call keeps the start number and each later call increments it
        // through the number formatter, unless the same number is to be repeated.
        if (counter++ > 0 && !gleicheBarcodeNummern)
        {
          IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
          num = formatter.incrementNumber(num);
        }
        // With countCodes 3, the calls return true three times and then false; with 0, the first
        // call already returns false.
        return counter <= countCodes;
      }
      
      if (resp == null)
      {
        // Neuer Request
        counter = 0;
        
        resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
        // A failed request or an empty result ends the run.
        if (dc.con.anfragen3("INVQRY","IQRY",req,resp) != 0) return false;
        if (resp.count.getContent() == 0) return false;
        
        // The response token goes into the request, so the next query fetches the following batch.
        req.token.copyFrom(resp.token);
      }

      DtaInv inv = (DtaInv) resp.getZeile(counter++);
      num = inv.pKey.nummer.toString().trim();
      
      // After the last row of a batch, resp is cleared, so the next call requests the next batch.
      if (counter == resp.count.getContent() ) resp = null;
    }
    
    return true;
  }
}
