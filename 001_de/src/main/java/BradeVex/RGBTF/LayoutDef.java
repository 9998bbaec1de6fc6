/*
 * Reads semicolon-separated input lines into a packet of invoices, each with positions, then
 * prints a chosen invoice as pages and also writes it as CrossIndustryInvoice XML. Input lines
 * reach analyseLine one at a time and fill currentPac and currentRg. getDruckSeitenInfo(-1) writes
 * a mailing list for the whole packet, and getDruckSeitenInfo(ix) selects currentRg and returns
 * its PDF path. preparePrint must come after that selection: it lays out the pages of currentRg,
 * then fills the XA, XL and XZ templates through the shared wTab placeholder table. Layout state
 * such as seite, sumUeber and the paper elements is shared across the build methods and reset for
 * each invoice.
 */
package BradeVex.RGBTF;

import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.awt.Image;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.TreeMap;

import javax.swing.ImageIcon;

/**
 * Beschreibt den Rechnungsdruck mit XML-Export (CrossIndustryInvoice)
 * 
 */
public class LayoutDef extends B2LayoutDef implements B2Constants
{
  // Schriften 77 und 78 (Absenderzeile)
  private Font[] FONTX = 
  { new Font("Arial", Font.BOLD     ,(int)(7.0F*getScale()))
  , new Font("Arial", Font.PLAIN    ,(int)(7.0F*getScale()))
  };

  /**
   * Header template, written once per invoice; the #XA-01 to #XA-04 placeholders are filled from
   * wTab by ersetzt.
   */
  private String[] XA =
  { "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
  , "<rsm:CrossIndustryInvoice" 
  , "      xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
  , "      xsi:schemaLocation=\"urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100"
  , "      ../schema/D16B%20SCRDM%20(Subset)/uncoupled%20clm/CII/uncefact/data/standard/CrossIndustryInvoice_100pD16B.xsd\""
  , "      xmlns:qdt=\"urn:un:unece:uncefact:data:standard:QualifiedDataType:100\""
  , "      xmlns:udt=\"urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100\""
  , "      xmlns:rsm=\"urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100\""
  , "      xmlns:ram=\"urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100\">"
  , "      <rsm:ExchangedDocumentContext>"
  , "              <ram:GuidelineSpecifiedDocumentContextParameter>"
  , "                      <ram:ID>urn:cen.eu:en16931:2017</ram:ID>"
  , "              </ram:GuidelineSpecifiedDocumentContextParameter>"
  , "      </rsm:ExchangedDocumentContext>"
  , "      <rsm:ExchangedDocument>"
  , "              <ram:ID>#XA-01</ram:ID>"
  , "              <ram:TypeCode>#XA-02</ram:TypeCode>"
  , "              <ram:IssueDateTime>"
  , "                      <udt:DateTimeString format=\"102\">#XA-03</udt:DateTimeString>"
  , "              </ram:IssueDateTime>"
  , "              <ram:IncludedNote>"
  , "                      <ram:Content>#XA-04</ram:Content>"
  , "              </ram:IncludedNote>"
  , "      </rsm:ExchangedDocument>"
  , "      <rsm:SupplyChainTradeTransaction>" 
  };

  /**
   * Position template, written once for each position of the invoice with #XL-01 to #XL-07 filled
   * afresh each time.
   */
  private String[] XL =
  { "              <ram:IncludedSupplyChainTradeLineItem>"
  , "                      <ram:AssociatedDocumentLineDocument>"
  , "                              <ram:LineID>#XL-01</ram:LineID>"
  , "                      </ram:AssociatedDocumentLineDocument>"
  , "                      <ram:SpecifiedTradeProduct>"
  , "                              <ram:Name>#XL-02</ram:Name>"
  , "                              <ram:Description>#XL-03</ram:Description>"
  , "                      </ram:SpecifiedTradeProduct>"
  , "                      <ram:SpecifiedLineTradeAgreement>"
  , "                              <ram:BuyerOrderReferencedDocument>"
  , "                                      <ram:LineID>#XL-04</ram:LineID>"
  , "                              </ram:BuyerOrderReferencedDocument>"
  , "                              <ram:NetPriceProductTradePrice>"
  , "                                      <ram:ChargeAmount>#XL-05</ram:ChargeAmount>"
  , "                              </ram:NetPriceProductTradePrice>"
  , "                      </ram:SpecifiedLineTradeAgreement>"
  , "                      <ram:SpecifiedLineTradeDelivery>"
  , "                              <ram:BilledQuantity unitCode=\"C62\">#XL-06</ram:BilledQuantity>"
  , "                      </ram:SpecifiedLineTradeDelivery>"
  , "                      <ram:SpecifiedLineTradeSettlement>"
  , "                              <ram:ApplicableTradeTax>"
  , "                                      <ram:TypeCode>VAT</ram:TypeCode>"
  , "                                      <ram:CategoryCode>S</ram:CategoryCode>"
  , "                                      <ram:RateApplicablePercent>19</ram:RateApplicablePercent>"
  , "                              </ram:ApplicableTradeTax>"
  , "                              <ram:SpecifiedTradeSettlementLineMonetarySummation>"
  , "                                      <ram:LineTotalAmount>#XL-07</ram:LineTotalAmount>"
  , "                              </ram:SpecifiedTradeSettlementLineMonetarySummation>"
  , "                      </ram:SpecifiedLineTradeSettlement>"
  , "              </ram:IncludedSupplyChainTradeLineItem>"
  };

  /**
   * Trailer template with buyer, delivery date, settlement and totals; #XZ-16 occurs twice, so the
   * gross sum goes into both GrandTotalAmount and DuePayableAmount.
   */
  private String[] XZ =
  { "              <ram:ApplicableHeaderTradeAgreement>"
  , "                      <ram:SellerTradeParty>"
  , "                              <ram:Name>Muster Handel AG</ram:Name>"
  , "                              <ram:SpecifiedLegalOrganization>"
  , "                                      <ram:ID>HRB 00000, Amtsgericht Musterstadt</ram:ID>"
  , "                              </ram:SpecifiedLegalOrganization>"
  , "                              <ram:DefinedTradeContact>"
  , "                                      <ram:PersonName>Geschäftsführer: Max Mustermann, Erika Musterfrau</ram:PersonName>"
  , "                                      <ram:TelephoneUniversalCommunication>"
  , "                                              <ram:CompleteNumber>0000 0000000</ram:CompleteNumber>"
  , "                                      </ram:TelephoneUniversalCommunication>"
  , "                                      <ram:EmailURIUniversalCommunication>"
  , "                                              <ram:URIID>verwaltung@muster-handel.example</ram:URIID>"
  , "                                      </ram:EmailURIUniversalCommunication>"
  , "                              </ram:DefinedTradeContact>"
  , "                              <ram:PostalTradeAddress>"
  , "                                      <ram:PostcodeCode>12345</ram:PostcodeCode>"
  , "                                      <ram:LineOne>Musterweg 1</ram:LineOne>"
  , "                                      <ram:CityName>Musterstadt</ram:CityName>"
  , "                                      <ram:CountryID>DE</ram:CountryID>"
  , "                              </ram:PostalTradeAddress>"
  , "                              <ram:SpecifiedTaxRegistration>"
  , "                                      <ram:ID schemeID=\"VA\">DE 000000000</ram:ID>"
  , "                              </ram:SpecifiedTaxRegistration>"
  , "                      </ram:SellerTradeParty>"
  , "                      <ram:BuyerTradeParty>"
  , "                              <ram:Name>#XZ-01</ram:Name>"
  , "                              <ram:PostalTradeAddress>"
  , "                                      <ram:PostcodeCode>#XZ-02</ram:PostcodeCode>"
  , "                                      <ram:LineOne>#XZ-03</ram:LineOne>"
  , "                                      <ram:LineTwo>#XZ-04</ram:LineTwo>"
  , "                                      <ram:LineThree>#XZ-05</ram:LineThree>"
  , "                                      <ram:CityName>#XZ-06</ram:CityName>"
  , "                                      <ram:CountryID>DE</ram:CountryID>"
  , "                              </ram:PostalTradeAddress>"
  , "                              <ram:URIUniversalCommunication>"
  , "                                      <ram:URIID schemeID=\"EM\">#XZ-07</ram:URIID>"
  , "                              </ram:URIUniversalCommunication>"
  , "                      </ram:BuyerTradeParty>"
  , "              </ram:ApplicableHeaderTradeAgreement>"
  , "              <ram:ApplicableHeaderTradeDelivery>"
  , "                      <ram:ActualDeliverySupplyChainEvent>"
  , "                              <ram:OccurrenceDateTime>"
  , "                                      <udt:DateTimeString format=\"102\">#XZ-08</udt:DateTimeString>"
  , "                              </ram:OccurrenceDateTime>"
  , "                      </ram:ActualDeliverySupplyChainEvent>"
  , "              </ram:ApplicableHeaderTradeDelivery>"
  , "              <ram:ApplicableHeaderTradeSettlement>"
  , "                      <ram:PaymentReference>#XZ-09</ram:PaymentReference>"
  , "                      <ram:InvoiceCurrencyCode>EUR</ram:InvoiceCurrencyCode>"
  , "                      <ram:SpecifiedTradeSettlementPaymentMeans>"
  , "                              <ram:TypeCode>30</ram:TypeCode>"
  , "                              <ram:PayeePartyCreditorFinancialAccount>"
  , "                                      <ram:IBANID>DE00000000000000000000</ram:IBANID>"
  , "                              </ram:PayeePartyCreditorFinancialAccount>"
  , "                      </ram:SpecifiedTradeSettlementPaymentMeans>"
  , "                      <ram:ApplicableTradeTax>"
  , "                              <ram:CalculatedAmount>#XZ-10</ram:CalculatedAmount>"
  , "                              <ram:TypeCode>VAT</ram:TypeCode>"
  , "                              <ram:BasisAmount>#XZ-11</ram:BasisAmount>"
  , "                              <ram:CategoryCode>S</ram:CategoryCode>"
  , "                              <ram:RateApplicablePercent>19</ram:RateApplicablePercent>"
  , "                      </ram:ApplicableTradeTax>"
  , "                      <ram:SpecifiedTradePaymentTerms>"
  , "                              <ram:DueDateDateTime>"
  , "                                      <udt:DateTimeString format=\"102\">#XZ-12</udt:DateTimeString>"
  , "                              </ram:DueDateDateTime>"
  , "                      </ram:SpecifiedTradePaymentTerms>"
  , "                      <ram:SpecifiedTradeSettlementHeaderMonetarySummation>"
  , "                              <ram:LineTotalAmount>#XZ-13</ram:LineTotalAmount>"
  , "                              <ram:TaxBasisTotalAmount>#XZ-14</ram:TaxBasisTotalAmount>"
  , "                              <ram:TaxTotalAmount currencyID=\"EUR\">#XZ-15</ram:TaxTotalAmount>"
  , "                              <ram:GrandTotalAmount>#XZ-16</ram:GrandTotalAmount>"
  , "                              <ram:DuePayableAmount>#XZ-16</ram:DuePayableAmount>"
  , "                      </ram:SpecifiedTradeSettlementHeaderMonetarySummation>"
  , "              </ram:ApplicableHeaderTradeSettlement>"
  , "      </rsm:SupplyChainTradeTransaction>"
  , "</rsm:CrossIndustryInvoice>"
  };

  /**
   * Placeholder-to-value table for the template being written, cleared before each template so
   * that only that template's keys are present. Every key has a two-digit suffix, so no key is a
   * prefix of another and replacing one cannot damage another.
   */
  private TreeMap<String, String> wTab      = new TreeMap<>();

  
  /**
   * Page-level element; header, position, sum and carry-over blocks are placed into its column 1,
   * and the background image into column 0.
   */
  private int[]            col01            = {         50,       1375,        1};
  private B2PaperElement   peSeite          = new B2PaperElement(this, col01);
  /**
   * Shared by all table blocks so their columns line up; content goes into the even indices 0, 2,
   * 4 and 6, and the odd indices are the gaps.
   */
  private int[]            col02            = {        150,         30,      500,       30,       200,       30,       200};
  // Anzahl 150 / Abstand 30 / Leistung 500 / Abstand 30 / Einzel 200 / Abstand 30 / Gesamt 200
  private B2PaperElement   pePos            = new B2PaperElement(this, col02);
  private B2PaperElement   peHeader         = new B2PaperElement(this, col02);
  private B2PaperElement   peSumme          = new B2PaperElement(this, col02);
  private B2PaperElement   peUebers         = new B2PaperElement(this, col02);
  private B2PaperElement   peUeberv         = new B2PaperElement(this, col02);
  private int[]            col03            = {       1};
  /**
   * One-column block for additional text after the sums; buildZusatzText only initializes it, so
   * it stays empty.
   */
  private B2PaperElement   peZusatzText     = new B2PaperElement(this, col03);
  /**
   * Page counter for the current invoice, reset to 1 in ieRgPreparePrint and printed in the header
   * of each follow page.
   */
  private int seite;

  // aktuelles Rechnungspaket und aktuelle Rechnung
  protected IePac currentPac = new IePac();
  /**
   * Set by RG, GU and PF lines while reading and again by getDruckSeitenInfo(ix) before printing.
   * AN, TXT, E-Mail, Referenz, Liefdat and POS lines change whatever invoice it holds: before the
   * first RG/GU/PF line it is null, and after a PAC line it still points to the previous packet's
   * last invoice.
   */
  protected IeRg currentRg;
  
  /**
   * Running total of the gross prices of the positions already placed, shown as the carry-over at
   * each page break.
   */
  private B2DataElementDecimalItem sumUeber    = new B2DataElementDecimalItem(8,2,1,true,false);
  
  private ImageIcon icon;
  private Image     image;

  @Override
  public int getOrientation()
  {
    return 1;
  }

  @Override
  public void analyseLine(String zeile) throws Exception
  {
    // The record kind is the first field, compared case-insensitively. The limit -1 keeps trailing
    // empty fields. E-Mail, Referenz and Liefdat lines read the third field, so they need at least
    // three fields.
    String[] sa;                      // Zeile zerlegt
    sa = zeile.split(";",-1);
    String s = sa[0].trim();
    
    if (s.equalsIgnoreCase("PAC"))
    {
      // Starts a new packet; invoices that follow are added to it.
      currentPac = new IePac();
    }
    else if (s.equalsIgnoreCase("RG"))
    {
      // RG, GU and PF are parsed the same way and differ only in rgArt. rgArt then decides the XML
      // type code, the file names and whether the payment sentence is printed.
      currentRg = new IeRg(sa);
      currentPac.addRg(currentRg);
      currentRg.rgArt = "Rechnung";
    }
    else if (s.equalsIgnoreCase("GU"))
    {
      currentRg = new IeRg(sa);
      currentPac.addRg(currentRg);
      currentRg.rgArt  = "Gutschrift";
    }
    else if (s.equalsIgnoreCase("PF"))
    {
      currentRg = new IeRg(sa);
      currentPac.addRg(currentRg);
      currentRg.rgArt = "Proformarechnung";
    }
    else if (s.equalsIgnoreCase("AN"))
    {
      currentRg.setAn(sa);
    }
    else if (s.equalsIgnoreCase("TXT"))
    {
      currentRg.setTxt(sa);
    }
    else if (s.equalsIgnoreCase("E-Mail"))
    {
      currentRg.setEMail(sa[2].trim());
    }
    else if (s.equalsIgnoreCase("Referenz"))
    {
      currentRg.setReferenz(sa[2].trim());
    }
    else if (s.equalsIgnoreCase("Liefdat"))
    {
      currentRg.setLiefDat(sa[2].trim());
    }
    else if (s.equalsIgnoreCase("POS"))
    {
      // Each POS line appends a position to the current invoice in input order, and that order is
      // kept for the line IDs and the printed rows.
      currentRg.addPos(new IePos(sa));
    }
    else if (s.equalsIgnoreCase(""))
    {
    }
    else if (s.startsWith("Seite"))
    {
    }
    else
    {
        // Empty kinds and kinds starting with "Seite" (case-sensitive) are skipped above; any
        // other kind stops processing with this exception.
        throw new Exception("ungültige Kennung");
    }      
  }
  
  /**
   * Wählt die ix-te Rechnung aus und liefert den Pfadnamen ihrer PDF-Datei
   * @param ix -1 = Erzeuge die EMail-Tabelle 
   */
  @Override
  public String getDruckSeitenInfo(int ix)
  {
    // With -1, writes one CSV row per invoice of the packet: e-mail, number, XML name, PDF name
    // and due date. It then returns a marker string instead of a path.
    if (ix == -1)
    {
      try
      {
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("c:\\prv\\texte\\00-X\\mailListe.csv"))); 
        out.write("E-Mail;rgnum;xml;pdf;faeDat");
        out.newLine();
        for(IeRg rg:currentPac.rgs)
        {
          // File names are rgArt, an underscore and the number with slashes turned into
          // underscores; e.g. rgArt "Rechnung" and number "12/345" give "Rechnung_12_345.xml".
          // ieRgX and the PDF path below build the same names.
          out.write(rg.eMail + ";" + rg.nummer.toString().trim() + ";" + rg.rgArt + "_"  + rg.nummer.toString().replaceAll("/", "_").trim() + ".xml" + ";" + rg.rgArt + "_"  + rg.nummer.toString().replaceAll("/", "_").trim() + ".pdf;" + rg.faeDat);
          out.newLine();
        }
        out.close();
      } 
      catch (Exception e)
      {
        // Any I/O failure is rethrown unchecked, carrying only the original message.
        throw new RuntimeException(e.getMessage());
      }
      return "EINZEL-PDFS";
    }
    else if (ix >= 0 && ix <= currentPac.rgs.size()-1)
    {
      // Stores the selected invoice for the following preparePrint; indices outside 0 to size-1
      // fall through to null.
      currentRg = currentPac.rgs.get(ix);
      return "c:\\prv\\texte\\00-X\\out\\" + currentRg.rgArt + "_"  + currentRg.nummer.toString().replaceAll("/", "_").trim() + ".pdf";
    }
    else
      return null;
  }

  @Override
  public void preparePrint()
  {
    // Clears the base class paging state so pages from a previous invoice are not carried into
    // this one.
    paperElements.clear();
    pageNumber                  = 1;
    pageIndex                   = 0;

    ieRgPreparePrint(currentRg);
    try
    {
      // The XML is written after the page layout; an XML failure is rethrown unchecked with its
      // message only.
      ieRgX         (currentRg);
    } catch (Exception e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  
  /**
   * Writes the XML in three parts: the XA header once, the XL block for each position, and the XZ
   * trailer. Before each part wTab is cleared and refilled with that part's values.
   */
  public void ieRgX(IeRg ie) throws Exception
  {
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("c:\\prv\\texte\\00-X\\out\\" + currentRg.rgArt + "_"  + currentRg.nummer.toString().replaceAll("/", "_").trim() + ".xml"))); 

    String text="";
    // Invoice text lines are joined with single spaces into one note, e.g. "Danke" and "für Ihren
    // Auftrag" become "Danke für Ihren Auftrag".
    for (String txt:ie.text)
    {
      text+= txt.trim()+" ";
    }
    wTab.clear();
    wTab.put("#XA-01", ie.rgArt + " " +ie.nummer.toString().trim());
    // Gutschrift gets type code 381; Rechnung and Proformarechnung both get 380.
    wTab.put("#XA-02", ie.rgArt.equals("Gutschrift") ? "381" : "380");
    wTab.put("#XA-03", ie.datum.toInternalString());
    // The reference, when set, comes first in the note, followed by a space.
    wTab.put("#XA-04", (ie.referenz==null?"":ie.referenz+" ") + text.trim());
    doWrite(out, XA);

    // Line IDs count from 1 in position order.
    int ilfd = 0;
    for(IePos pos:ie.poss)
    {
      text = "";
      // text[0] is the product name (#XL-02); lines from index 1 on make up the description.
      for (int ix=1; ix<pos.text.length; ix++)
      {
        String s = pos.text[ix];
        // Only when the invoice has exactly one position, a line starting with "lieferdatum" in
        // any case sets the delivery date from its second space-separated word. That line is left
        // out of the description, and it needs a second word or the split index fails.
        if (ie.poss.size() == 1 && s.toLowerCase().startsWith("lieferdatum"))
        {
          String[] sa = s.split(" ",-1);
            ie.liefDat.fromExternalString(sa[1].trim());
        }
        else
        {
          // A trailing hyphen joins the line to the next one without a space, e.g. "Wartungs-" and
          // "vertrag" give "Wartungsvertrag"; other lines get a trailing space.
          if (s.endsWith("-"))
            s = s.substring(0,s.length()-1);
          else
            s = s + " ";
          text += s;
        }
      }
      ilfd++;
      
      wTab.clear();
      wTab.put("#XL-01", ilfd+"");
      wTab.put("#XL-02", pos.text[0]);
      wTab.put("#XL-03", text.trim());
      // The order line reference is always written empty.
      wTab.put("#XL-04", "");
      wTab.put("#XL-05", decZahl(pos.ePreis));
      wTab.put("#XL-06", decZahl(pos.menge));
      wTab.put("#XL-07", decZahl(pos.gPreis));

      doWrite(out, XL);
    }
    
    // If no delivery date was set by a Liefdat line or a position text, the invoice date is used.
    String liefDat = ie.liefDat.toInternalString();
    if (liefDat.trim().length() == 0)
      liefDat = ie.datum.toInternalString();

    wTab.clear();
    // The first address line is the buyer name. The last line is split at its first space into
    // postcode and city: "80331 München" gives "80331" and "München", with the postcode text
    // removed from the line to get the city.
    wTab.put("#XZ-01", ie.anschrift[0].trim());
    String s      = ie.anschrift[ie.anschrift.length-1].trim();
    String plz    = s.split(" ",-1)[0];
    String ort    = s.replaceAll(plz, "").trim();
    wTab.put("#XZ-02", plz);
    wTab.put("#XZ-06", ort);

    // The lines between the first and the last are packed into the three address fields, pairing
    // lines once there are more than three. With 6 lines, [1]+[2], [3] and [4] are used; with 8 or
    // more, only [1] to [6] are used. At least two lines are needed, and with exactly two the
    // postcode line also becomes LineOne.
    if (ie.anschrift.length <= 3)
    {
      wTab.put("#XZ-03", ie.anschrift[1].trim());
      wTab.put("#XZ-04", "");
      wTab.put("#XZ-05", "");
    }
    else 
    if (ie.anschrift.length <= 4)
    {
        wTab.put("#XZ-03", ie.anschrift[1].trim());
        wTab.put("#XZ-04", ie.anschrift[2].trim());
        wTab.put("#XZ-05", "");
    }
    else 
    if (ie.anschrift.length <= 5)
    {
        wTab.put("#XZ-03", ie.anschrift[1].trim());
        wTab.put("#XZ-04", ie.anschrift[2].trim());
        wTab.put("#XZ-05", ie.anschrift[3].trim());
    }
    else if (ie.anschrift.length <= 6)
    {
      wTab.put("#XZ-03", ie.anschrift[1].trim() + " " + ie.anschrift[2].trim());
      wTab.put("#XZ-04", ie.anschrift[3].trim());
      wTab.put("#XZ-05", ie.anschrift[4].trim());
    }
    else if (ie.anschrift.length <= 7)
    {
      wTab.put("#XZ-03", ie.anschrift[1].trim() + " " + ie.anschrift[2].trim());
      wTab.put("#XZ-04", ie.anschrift[3].trim() + " " + ie.anschrift[4].trim());
      wTab.put("#XZ-05", ie.anschrift[5].trim());
    }
    else
    {
      wTab.put("#XZ-03", ie.anschrift[1].trim() + " " + ie.anschrift[2].trim());
      wTab.put("#XZ-04", ie.anschrift[3].trim() + " " + ie.anschrift[4].trim());
      wTab.put("#XZ-05", ie.anschrift[5].trim() + " " + ie.anschrift[6].trim());
    }

    wTab.put("#XZ-07", ie.eMail);
    wTab.put("#XZ-08", liefDat);
    wTab.put("#XZ-09", ie.rgArt + " " + ie.nummer.toString().trim());
    // Tax goes into #XZ-10 and #XZ-15, the net sum into #XZ-11, #XZ-13 and #XZ-14, and the gross
    // sum into #XZ-16.
    wTab.put("#XZ-10", decZahl(ie.sumUst));
    wTab.put("#XZ-11", decZahl(ie.sumNett));
    wTab.put("#XZ-12", ie.faeDat.toInternalString());
    wTab.put("#XZ-13", decZahl(ie.sumNett));
    wTab.put("#XZ-14", decZahl(ie.sumNett));
    wTab.put("#XZ-15", decZahl(ie.sumUst));
    wTab.put("#XZ-16", decZahl(ie.sumBrut));

    doWrite(out, XZ);
    out.close();
  }
  
  public String decZahl(B2DataElementDecimalItem dItem)
  {
    // Turns the external number format into an XML decimal by dropping dots and changing commas to
    // points, e.g. "1.234,50" becomes "1234.50".
    return dItem.toExternalString().trim().replaceAll("\\.","").replaceAll(",",".");
  }
  
  public void doWrite(BufferedWriter out, String[] xPattern)
  throws Exception
  {
    // Each template line goes through ersetzt and is followed by a line break, so the output keeps
    // the template's line layout.
    for(String zeile:xPattern)
    {
      out.write(ersetzt(zeile));
      out.newLine();
    }
  }
  
  public String ersetzt(String zeile)
  {
    // Lines without '#' are returned unchanged. Otherwise every key in wTab is replaced by its
    // escaped value; keys not on the line have no effect, and placeholders missing from wTab stay
    // in the output literally. A null value makes String.replace throw a NullPointerException.
    if (zeile.contains("#"))
    {
      String zz = zeile;
      for (String key : wTab.keySet())
      {
        zz = zz.replace(key,xmlText(wTab.get(key)));
      }
      return zz;
    }
    else
    {
      return zeile;
    }
  }
  
  // maskiert XML-Sonderzeichen in eingesetzten Werten
  private String xmlText(String wert)
  {
    if (wert == null)
      return null;
    // The ampersand is escaped first so that entities produced by the later replacements are not
    // escaped again; "A<B" becomes "A&lt;B", not "A&amp;lt;B".
    return wert.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
  }
  
  /**
   * Builds the first page and the reusable blocks, then places the header and each position in
   * turn. Before placing a position it checks whether that position still fits; if not, the page
   * is closed with a carry-over and a follow page is started.
   */
  public void ieRgPreparePrint(IeRg ie)
  {
    seite            = 1;
    // Each invoice starts its carry-over from zero.
    sumUeber.setContentUnscaled(0L);
    buildSeite_1   (ie);
    buildSumme(ie);
    buildHeader();
    buildZusatzText(ie);

    peSeite.put(1,peHeader);                                               // Kopfzeile
    peSeite.down(peHeader.getTomsHeight());
    
    for (int ix1=0; ix1<ie.poss.size(); ix1++)
    {
      buildPos(ie.poss.get(ix1));
  
      // A position other than the last only needs to end above 2400. The last position also needs
      // room for the sum block, so the sums never start a page alone. E.g. currentY 2300 plus a
      // position height of 150 gives 2450, which forces a break before that position.
      if (( ix1 < ie.poss.size()-1 && peSeite.currentY + pePos.getTomsHeight()                    >2400)
        ||(ix1 == ie.poss.size()-1 && peSeite.currentY + pePos.getTomsHeight()+peSumme.getTomsHeight()>2400))
      {
        // sumUeber is increased only after a position is placed, so the carry-over shows the sum
        // of the positions already on the closed page.
        buildUebers();
        peSeite.put(1,peUebers);
        this.collectPage(peSeite);
        seite++;
        buildSeite_2(ie);
        peSeite.put(1,peHeader);                                               // Kopfzeile
        peSeite.down (peHeader.getTomsHeight());
        buildUeberv();
        peSeite.put(1,peUeberv);
        peSeite.down (peUeberv.getTomsHeight());
      }
      
      peSeite.put(1, pePos);                                         // Zeilen
      peSeite.down (pePos.getTomsHeight());
      // Adds the raw unscaled values, which gives the right total only if gPreis has the same
      // number of decimals as sumUeber.
      sumUeber.setContentUnscaled(sumUeber.getContentUnscaled() + ie.poss.get(ix1).gPreis.getContentUnscaled());
    }
    // Sums and additional text follow the last position on whichever page it landed on, and the
    // final collectPage adds that page.
    peSeite.put(1,peSumme);                                               // Summe
    peSeite.down (peSumme.getTomsHeight());
    peSeite.put(1,peZusatzText);                                           // Zusatztext
    peSeite.down (peZusatzText.getTomsHeight());
    this.collectPage(peSeite);
  }
  
  /**
   * Lays out the first page: background image, sender line, address, e-mail, heading, invoice text
   * and a footer at a fixed lower position. The cursor is then set back to just below the text so
   * the table starts there.
   */
  public void buildSeite_1(IeRg ie)
  {
    icon = new ImageIcon("c:\\prv\\texte\\00-X\\in\\Seite 1_300.jpg");   // lade JPG
    image = icon.getImage().getScaledInstance(2000, 3000, Image.SCALE_DEFAULT); 
    peSeite.initialize();
    peSeite.setPosition(-100);
    peSeite.put(0,-1,-1,image,-100);                                    // untermalen

    peSeite.setPosition(380);
    // Font 78 is resolved by getFont to the plain sender-line font.
    peSeite.put(1,1,78,"Muster Handel AG • Musterweg 1 • 12345 Musterstadt",0);  
    peSeite.newLine(0.1);  
    peSeite.put(1,1,78,"______________________________________",0);  
    peSeite.newLine(1.7);  
    for(int ix1=0; ix1<ie.anschrift.length; ix1++)
    { if (ie.anschrift[ix1].length() != 0)
      { peSeite.put(1,1,15,ie.anschrift[ix1],0);  
        peSeite.newLine(1.3);  
      }
    }
    if (ie.eMail != null && ie.eMail.length() != 0)
    {
      peSeite.newLine(1.0);  
      peSeite.put(1,1,15,ie.eMail,0);  
    }
    
    
    peSeite.setPosition(900);
    peSeite.put(1,1,17,ie.rgArt,0);  
    peSeite.newLine(1.2);  
    peSeite.put(1,1,12,"Zweitschrift zur E-Rechnung",0);  
    peSeite.newLine(1.2);  
    peSeite.put(1,1,13,"Nummer " + ie.nummer + " - " + ie.datum,0);  
    peSeite.newLine(2.5);
    for (int ix1=0; ix1<ie.text.length; ix1++)
    {
      peSeite.put(1,1,12,ie.text[ix1],0);
      peSeite.newLine();
    }
    peSeite.newLine();
    // Remembered so the cursor can go back up after the footer is written lower on the page.
    int y = peSeite.currentY;

    peSeite.setPosition(1930);
    peSeite.setPosition(2540);
    peSeite.put(1,1,11,"Unsere Bankverbindung:",0);
    peSeite.newLine();
    peSeite.put(1,1,10,"Musterbank eG, IBAN: DE00 0000 0000 0000 0000 00",0);
    peSeite.newLine(1.5);
    peSeite.put(1,1,11,"Umsatzsteuer-Nummer:",0);
    peSeite.newLine();
    peSeite.put(1,1,10,"000/0000/0000 Finanzamt Musterstadt",0);
    peSeite.newLine(1.5);
    // Only a Rechnung gets the payment sentence; Gutschrift and Proformarechnung do not.
    if (ie.rgArt.equals("Rechnung"))
    {
      peSeite.put(1,1,10,"Rechnungsbetrag rein netto. Bitte zahlen Sie bis zum " + ie.faeDat,0);

    }
    peSeite.setPosition(y);
  }
  
  /**
   * Starts a follow page with its own background, a heading with the page number, invoice number
   * and date, and the table starting at 500.
   */
  public void buildSeite_2(IeRg ie)
  {
    peSeite.initialize();
    peSeite.setPosition(-100);
    icon = new ImageIcon("c:\\prv\\texte\\00-X\\in\\Seite 2_300.jpg");  // lade JPG
    image = icon.getImage().getScaledInstance(2000, 3000, Image.SCALE_DEFAULT); 
    peSeite.put(0,-1,-1,image,-100);                                      // untermalen
    peSeite.setPosition(90);
    peSeite.put(1,1,13,"Seite " + seite + "  zu Rechnung " + ie.nummer + " vom " + ie.datum,0);
    peSeite.setPosition(500);
  }
  
  public void buildHeader()
  {
    // Column headings over the position table; "EUR" is repeated under the two price columns.
    peHeader.initialize();
    peHeader.put(0,1,12,"Anzahl",1);
    peHeader.put(2,1,12,"Leistung",0);
    peHeader.put(4,1,12,"Einzel",1);
    peHeader.put(6,1,12,"Gesamt",1);
    peHeader.newLine();
    peHeader.put(4,1,10,"EUR",1);
    peHeader.put(6,1,10,"EUR",1);
    peHeader.newLine(0.8);
    peHeader.putHLine(0,7,2);
    peHeader.newLine(1.4);
  }
  
  public void buildZusatzText(IeRg ie)
  {
    peZusatzText.initialize();
  }
  
  /**
   * Only the VAT label depends on the date; the amounts come from the invoice. The first six
   * characters of the internal date are compared as text, e.g. "202012" is not below "200700" or
   * "202007" but is below "202101", which gives "16%".
   */
  public void buildSumme(IeRg ie)
  {
    String ustSatz;
         if (ie.datum.toInternalString().substring(0,6).compareTo("200700") < 0) ustSatz = "16%";
    else if (ie.datum.toInternalString().substring(0,6).compareTo("202007") < 0) ustSatz = "19%";
    else if (ie.datum.toInternalString().substring(0,6).compareTo("202101") < 0) ustSatz = "16%";
    else                                                                         ustSatz = "19%";

    peSumme.initialize();
    peSumme.putHLine(0,7,2);
    peSumme.newLine(1.3);
    peSumme.put(0,1,12,"Summe",0);
    peSumme.put(4,1,12,"EUR",1);
    peSumme.put(6,1,13,ie.sumNett,1);
    peSumme.newLine(1.3);
    peSumme.put(0,1,12,"Umsatzsteuer "+ustSatz,0);
    peSumme.put(4,1,12,"EUR",1);
    peSumme.put(6,1,13,ie.sumUst,1);
    peSumme.newLine(0.8);
    peSumme.putHLine(0,7,2);
    peSumme.newLine(1.3);
    peSumme.put(0,1,12,"Gesamt-Summe",0);
    peSumme.put(4,1,12,"EUR",1);
    peSumme.put(6,1,13,ie.sumBrut,1);
  }
  
  /**
   * Zeilen für den Übertrag von einer auf die nächste Seite
   */
  public void buildUebers()
  {
    // Built right before each page break, so it shows sumUeber as it is at that moment.
    peUebers.initialize();
    peUebers.putHLine(0,7,2);
    peUebers.newLine(1.2);
    peUebers.put(0,1,12,"Übertrag",0);
    peUebers.put(6,1,13,sumUeber,1);
    peUebers.newLine(1.5);
  }
  
  /**
   * Zeilen für den Übertrag von der vorigen auf die aktuelle Seite
   */
  public void buildUeberv()
  {
    // Built after the follow page header, with the same sumUeber value as the carry-over that
    // closed the previous page.
    peUeberv.initialize();
    peUeberv.put(2,1,12,"Übertrag",0);
    peUeberv.put(6,1,13,sumUeber,1);
    peUeberv.newLine(1.5);
  }
  
  /**
   * First row holds quantity, name and both prices; the remaining text lines go into the text
   * column below. Because the height grows with the number of lines, the fit check in
   * ieRgPreparePrint uses the block just built.
   */
  public void buildPos(IePos ie)
  {
    pePos.initialize();
    pePos.put(0,1,13,ie.menge,1);
    pePos.put(2,1,12,ie.text[0],0);
    pePos.put(4,1,12,ie.ePreis,1);
    pePos.put(6,1,13,ie.gPreis,1);
    pePos.newLine();
    for (int ix1=1; ix1<ie.text.length; ix1++)
    {
      pePos.put(2,1,12,ie.text[ix1],0);
      pePos.newLine();
    }
    pePos.newLine(0.5);
  }
  
  @Override
  public Font getFont(int fontNum)
  {
         // Font numbers 77 and 78 are resolved here; all other numbers go to the base class.
         if (fontNum == 77) {return FONTX[0];}
    else if (fontNum == 78) {return FONTX[1];}
    else                    {return super.getFont(fontNum);}
    
  }

  @Override
  public int getRandRechts()
  {
    return 0;
  }
}
