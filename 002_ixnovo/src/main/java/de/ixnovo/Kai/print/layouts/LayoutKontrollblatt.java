/*
 * Lays out a printed control sheet for one Gang. The constructor looks up the Gang and its
 * AbiStamm record in the caches. preparePrint builds the footer, then prints a Kontrollzahl block
 * and a signature block through printPe. printPe places each finished block into the page element
 * peSeite. It opens a new page with a header (Mandant, Haushalt, print time, page count, titles)
 * when neu is set or when the block would not fit above the footer. seiteEnde puts the footer at
 * the bottom and hands the page to collectPage, and seite, lastPage, neu and peSeite carry this
 * paging state between the calls.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.AbiStammCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LayoutKontrollblatt extends B2LayoutDef implements B2Constants
{
	private DialogController dc;
	/**
	 * Number of the current page; printPe increments it before writing each new page header.
	 */
	private int seite = 0;
	private DtaAbiStamm dtaAbiStamm;
	private DtaGang dtaGang;
	/**
	 * Page body: a 100-wide left column and an 1800-wide content column; blocks and header lines
	 * go into column 1.
	 */
	private B2PaperElement peSeite = new B2PaperElement(this,new int[]{100,1800});
	private B2PaperElement peFuss = new B2PaperElement(this,new int[]{1800});
	/**
	 * Shared container whose text printPe overwrites with each new page number; every page header
	 * refers to it, so it ends holding the final page number.
	 */
	private B2InfoContainer lastPage;
	/**
	 * While true, the next printPe call skips the fit check and opens a page; printPe never clears
	 * it here, preparePrint does after the first block.
	 */
	boolean neu = true;
	
	/**
	 * Both records are looked up through the DialogController caches, the AbiStamm by the abikey
	 * inside the given Gang key; later methods use dtaGang and dtaAbiStamm directly.
	 */
	public LayoutKontrollblatt(DtaGangPKey dtaGangPKey)
	{
		dtaAbiStamm = DialogController.getInstance().cacheManager.get(AbiStammCache.class).get(dtaGangPKey.abikey);
		dtaGang = DialogController.getInstance().cacheManager.get(GangCache.class).get(dtaGangPKey);		
	}
	@Override
	public int getOrientation()
	{
		return 1;
	}
	@Override
	public int getRandLinks()
	{
		return 100;
	}
	@Override
	public int getRandRechts()
	{
		return 0;
	}
	@Override
	public int getRandOben()
	{
		return 0;
	}
	@Override
	public void preparePrint() throws Exception
	{
		dc = DialogController.getInstance();
		peSeite.initialize();
		seite = 0;
		neu = true;
		// Created before any page exists so each header can reference it; its text is replaced as
		// pages are added.
		lastPage = new B2InfoContainer(""+seite);
		// The footer must be built before printPe runs, because its height enters the fit check
		// and seiteEnde places it.
		buildFuss();
		druckKontrollzahl();	
		// From here on printPe checks whether the signature block still fits on the first page
		// instead of opening another page.
		neu=false;
		druckUnterschriften();	
		// Closes the last open page once anything has moved the body's current position below
		// zero.
		if (peSeite.currentY > 0) seiteEnde();
	}
	
	public void druckKontrollzahl() throws Exception {
		B2PaperElement peKontroll = new B2PaperElement(this,new int[]{1800});
		peKontroll.initialize();
		
		// Title bar element, re-initialized and reused for each row below; with widths 200, 50,
		// 1000 and 550 the Kontrollzahl row uses columns 0 and 2.
		B2PaperElement peUeberschrift = new B2PaperElement(this,new int[]{200,50,1000,550});
		peUeberschrift.initialize();
		peUeberschrift.down(-10);
		// BOX points on columns 0 and 3 before the title, with fillBox("BOX") after it, mark out
		// the bar across the full width.
		peUeberschrift.setVPoint("BOX",0,1,1,0,0);
		peUeberschrift.setVPoint("BOX",3,1,1,1,0);
		peUeberschrift.down(40);
		peUeberschrift.put(0,1,13,"Kontrollzahl",0,0);
		peUeberschrift.down(12);
		peUeberschrift.fillBox("BOX");
		peUeberschrift.down(45);
		peKontroll.put(0,peUeberschrift);
		// The outer block advances by the bar's height plus 30 so the next row starts below it.
		peKontroll.down(peUeberschrift.getTomsHeight()+30);	
		peUeberschrift.initialize();

		int grFont = 12;
		
		peUeberschrift.put(0, 1,grFont, "Kontrollzahl:",0,0);
		peUeberschrift.put(2, 1,grFont, "_____________________________",0,0);
		peKontroll.put(0,peUeberschrift);
		peKontroll.down(peUeberschrift.getTomsHeight()+50);		
		// The whole block goes to printPe as one element, so it is placed on a single page.
		printPe(peKontroll);
	}
	public void druckUnterschriften() throws Exception {
		B2PaperElement peKontroll = new B2PaperElement(this,new int[]{1800});
		peKontroll.initialize();
		
		// Two 800-wide centre columns hold the left and right entry of each signature pair,
		// between 100-wide outer columns.
		B2PaperElement peUeberschrift = new B2PaperElement(this,new int[]{100,800,800,100});
		peUeberschrift.initialize();
		peUeberschrift.down(-10);
		peUeberschrift.setVPoint("BOX",0,1,1,0,0);
		peUeberschrift.setVPoint("BOX",3,1,1,1,0);
		peUeberschrift.down(40);
		peUeberschrift.put(0,1,13,"Unterschriften",0,0);
		peUeberschrift.down(12);
		peUeberschrift.fillBox("BOX");
		peUeberschrift.down(45);
		peKontroll.put(0,peUeberschrift);
		peKontroll.down(peUeberschrift.getTomsHeight()+30);	

		int grFont = 13;
		int klFont = 12;

		peUeberschrift.initialize();
		peUeberschrift.put(1, 1,grFont, "Ansager",2,0);
		peUeberschrift.put(2, 1,grFont, "Aufschreiber",2,0);
		peKontroll.put(0,peUeberschrift);
		// Leaves 120 below the role names as room for the signature above the underline.
		peKontroll.down(peUeberschrift.getTomsHeight()+120);	

		peUeberschrift.initialize();
		peUeberschrift.put(1, 1,klFont, "_______________________________________",2,0);
		peUeberschrift.put(2, 1,klFont, "_______________________________________",2,0);
		peKontroll.put(0,peUeberschrift);
		peKontroll.down(peUeberschrift.getTomsHeight()+37);

		peUeberschrift.initialize();
		// Names are trimmed and only the first line that fits the 800-wide column in the small
		// font is printed, with "..." passed as the cut marker.
		peUeberschrift.put(1, 1,klFont, B2Utils.getWrappedString(dtaGang.data.ansager.getContent().trim(), 800, getFont(klFont),"...")[0], 2,0);
		peUeberschrift.put(2, 1,klFont, B2Utils.getWrappedString(dtaGang.data.aufschreiber.getContent().trim(), 800, getFont(klFont),"...")[0], 2,0);
		peKontroll.put(0,peUeberschrift);
		peKontroll.down(peUeberschrift.getTomsHeight()+150);	

		peUeberschrift.initialize();
		peUeberschrift.put(1, 1,grFont, "Kontrolleur",2,0);
		peUeberschrift.put(2, 1,grFont, "Inventurleiter",2,0);
		peKontroll.put(0,peUeberschrift);
		peKontroll.down(peUeberschrift.getTomsHeight()+120);	

		peUeberschrift.initialize();
		peUeberschrift.put(1, 1,klFont, "_______________________________________",2,0);
		peUeberschrift.put(2, 1,klFont, "_______________________________________",2,0);
		peKontroll.put(0,peUeberschrift);
		peKontroll.down(peUeberschrift.getTomsHeight()+37);
		
		peUeberschrift.initialize();
		peUeberschrift.put(1, 1,klFont, B2Utils.getWrappedString(dtaGang.data.kontrolleur.getContent().trim(), 800, getFont(klFont),"...")[0], 2,0);
		peUeberschrift.put(2, 1,klFont, B2Utils.getWrappedString(dtaGang.data.inventurleiter.getContent().trim(), 800, getFont(klFont),"...")[0], 2,0);
		peKontroll.put(0,peUeberschrift);
		peKontroll.down(peUeberschrift.getTomsHeight()+30);	

		printPe(peKontroll);
	}
	public void printPe(B2PaperElement pe) throws ServiceException
	{
		if (!neu)
		{
			// Fit check: block end plus footer height plus 30 must not exceed getNutzHoehe(); e.g.
			// currentY 1500, footer 70, block 400 gives 2000.
			int position = peSeite.currentY + peFuss.getTomsHeight() + 30;				
			position+=pe.getTomsHeight();
			if (position <= getNutzHoehe())
			{
				peSeite.put(1,pe);
				peSeite.down(pe.getTomsHeight());	
				return;
			}
			else seiteEnde();
		}	
		// Starting a page: the body is cleared and the page number advanced before the header is
		// written.
		peSeite.initialize();
		seite++;
		lastPage.setString(""+seite);

		B2PaperElement peManHH = new B2PaperElement(this,new int[]{965});
		peManHH.initialize();
		DtaMandant mandant;
		DtaMandant haushalt;
		// Mandant and Haushalt are fetched from the service on every new page, using the current
		// user and the keys in the AbiStamm record.
		mandant = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().getMandantenService().getMandant(dc.user.getUser(),dtaAbiStamm.pKey.manHH.mandant.toString()),DtaMandant.class);
		haushalt = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().getMandantenService().getBuchungskreis(dc.user.getUser(), dtaAbiStamm.pKey.manHH.mandant.toString(), dtaAbiStamm.pKey.manHH.haushalt.toString()), DtaMandant.class);
		peManHH.put(0,1,13,mandant.pKey.mandant.toString().trim() + " - " + mandant.data.bezeichnung.toString().trim(),0,0);
		peManHH.newLine();
		peManHH.put(0,1,13,haushalt.pKey.haushalt.toString().trim() + " - " + haushalt.data.bezeichnung.toString().trim(),0,0);

		peSeite.setPosition(150);
		peSeite.put(1, peManHH);
		peSeite.put(1,1,12,new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()),1,0);
		peSeite.newLine();		
		// The page text is "Seite n von" followed by the shared lastPage container rather than a
		// fixed total.
		peSeite.put(1,1,12,new B2InfoContainer("Seite "+seite+" von ",lastPage),1,0);
		peSeite.newLine(2.0);
		peSeite.put(1,1,17,"Kontrollblatt f\u00fcr Inventur",2);
		peSeite.newLine(1.2);
		peSeite.put(1,1,15,dtaAbiStamm.pKey.abinummer.getContent().trim()+" "+dtaAbiStamm.data.bezeichnung.getContent().trim(),2,0);
		peSeite.newLine(1.2);
		peSeite.put(1,1,15,"Gang "+dtaGang.pKey.gangnr.getContent().trim(),2);
		peSeite.newLine();
		peSeite.putHLine(1,1,2);
		peSeite.newLine(2.0);

		peSeite.put(1, pe);
		peSeite.down(pe.getTomsHeight());		
	}
	private void seiteEnde()
	{			
		// The footer ends 10 above the usable height: jump to getNutzHoehe()-10, then move up by
		// the footer's height.
		peSeite.setPosition(getNutzHoehe()-10);
		peSeite.down(0-peFuss.getTomsHeight());
		peSeite.put(1,peFuss);

		collectPage(peSeite);
	}
	/**
	 * Built once per print run; its height is used in every fit check and by seiteEnde.
	 */
	private void buildFuss()
	{
		peFuss.initialize();
		peFuss.down(20);
		peFuss.putHLine(0,1,3);
		peFuss.down(40);
		peFuss.put(0,1,10,"Kontrollblatt",2,0);
	}
}
