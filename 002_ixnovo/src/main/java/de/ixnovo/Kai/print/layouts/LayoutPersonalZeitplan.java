/*
 * Prints a staff and time plan with one row for each Gang of one AbiStamm record. preparePrint
 * loads the Gangs from the GangCache, builds the column header peKopf and the footer once, and
 * passes each Gang to drucken. drucken formats the row and hands it to printPe, which appends it
 * to peSeite. On the first row, or when a row would not fit above the footer, printPe closes the
 * page with seiteEnde and opens a new one whose header repeats peKopf; seite, neu, lastPage and
 * peSeite hold this paging state.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.javaPrint.B2Constants;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class LayoutPersonalZeitplan extends B2LayoutDef implements B2Constants
{
	private int seite = 0;
	/**
	 * Even positions are 10-wide gaps and odd positions hold the nine fields; the widths add up to
	 * 2767, inside the 2770 content column of peSeite.
	 */
	private int[] col = {10, 140, 10, 201, 10, 201, 10, 201, 10, 600, 10, 601, 10, 241, 10, 241, 10, 241, 10};
	/**
	 * Holds the header row in buildKopf; drucken replaces it with a new element for every data
	 * row.
	 */
	private B2PaperElement peZeile = new B2PaperElement(this,col);
	private B2PaperElement peSeite = new B2PaperElement(this,new int[]{100, 2770});
	private B2PaperElement peKopf = new B2PaperElement(this,new int[]{2770});
	private B2PaperElement peFuss = new B2PaperElement(this,new int[]{2770});
	private B2InfoContainer lastPage;
	/**
	 * True only until the first row; printPe clears it when it opens the first page.
	 */
	private boolean neu = true;
	private DialogController dc = DialogController.getInstance();
	private DtaAbiStamm dtaAbiStamm;
	
	public LayoutPersonalZeitplan(DtaAbiStamm dtaAbiStamm)
	{
		this.dtaAbiStamm=dtaAbiStamm;
	}
	@Override
	public int getOrientation()
	{
		return 0;
	}
	@Override
	public int getRandLinks()
	{
		return 0;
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
	private void buildKopf()
	{
		peKopf.initialize();
		// The BOX points set before the heading row mark the area that fillBox("BOX") fills once
		// the row is placed.
		peKopf.setVPoint("BOX",0,1,1,0,0);
		peKopf.setVPoint("BOX",0,1,1,0,0);
		peKopf.setVPoint("BOX",0,1,1,1,0);
		peKopf.down(40);
		
		peZeile.initialize();
		peZeile.put(1,1,12,"Gang",0,0);
		peZeile.put(3,1,12,"Ger\u00E4t",0,0);
		peZeile.put(5,1,12,"Start",0,0);
		peZeile.put(7,1,12,"Ende",0,0);
		peZeile.put(9,1,12,"Ansager / Aufschreiber",0,0);
		peZeile.put(11,1,12,"Inventurleiter / Kontrolleur",0,0);
		peZeile.put(13,1,12,"InvNr. Von",0,0);
		peZeile.put(15,1,12,"InvNr. Bis",0,0);
		peZeile.put(17,1,12,"Status",0,0);
		peZeile.down(30);
		peKopf.put(0, peZeile);
		peKopf.down(peZeile.getTomsHeight());
		peKopf.fillBox("BOX");
		peKopf.down(45);
	}

	private void buildFuss()
	{
		peFuss.initialize();
		peFuss.down(20);
		peFuss.putHLine(0,1,3);
		peFuss.down(40);
		peFuss.put(0,1,10,"Personalplan/Zeitplan",2,0);
	}
	private void seiteEnde()
	{			
		peSeite.setPosition(getNutzHoehe()-10);
		peSeite.down(0-peFuss.getTomsHeight());
		peSeite.put(1,peFuss);

		collectPage(peSeite);
	}
	
	private void printPe(B2PaperElement pe) throws ServiceException
	{
		if (!neu)
		{
			// Fit rule: row end plus footer height plus 30 must not exceed getNutzHoehe(); e.g.
			// currentY 1800, footer 70, row 90 gives 1990.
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
		
		// Cleared before the first page is built so every later row goes through the fit check.
		neu=false;
		peSeite.initialize();
		seite++;
		lastPage.setString(""+seite);
		
		B2PaperElement peManHH = new B2PaperElement(this,new int[]{965});
		peManHH.initialize();
		DtaMandant mandant;
		DtaMandant haushalt;
		// Mandant and Haushalt are fetched from the service for each new page, using the current
		// user and the AbiStamm keys.
		mandant = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().getMandantenService().getMandant(dc.user.getUser(),dtaAbiStamm.pKey.manHH.mandant.toString()),DtaMandant.class);
		haushalt = PojoConverter.convertToDataGroup(KaiClient.getInstance().getServiceProvider().getMandantenService().getBuchungskreis(dc.user.getUser(), dtaAbiStamm.pKey.manHH.mandant.toString(), dtaAbiStamm.pKey.manHH.haushalt.toString()), DtaMandant.class);
		peManHH.put(0,1,13,mandant.pKey.mandant.toString().trim() + " - " + mandant.data.bezeichnung.toString().trim(),0,0);
		peManHH.newLine();
		peManHH.put(0,1,13,haushalt.pKey.haushalt.toString().trim() + " - " + haushalt.data.bezeichnung.toString().trim(),0,0);

		peSeite.setPosition(150);
		peSeite.put(1, peManHH);
		peSeite.put(1,1,12,new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()),1,0);
		peSeite.newLine();
		peSeite.put(1,1,12,new B2InfoContainer("Seite "+seite+" von ",lastPage),1,0);
		
		peSeite.newLine(2.0);
		peSeite.put(1,1,17,"Personalplan/Zeitplan f\u00fcr Inventur",2);
		peSeite.newLine(1.5);
		peSeite.put(1,1,17,dtaAbiStamm.pKey.abinummer.getContent().trim(),2);
		peSeite.newLine(1.2);
		peSeite.putHLine(1,1,2);
		peSeite.newLine(2.0);
		// The column header repeats on every page directly above the first row.
		peSeite.put(1,peKopf);
		peSeite.down(peKopf.getTomsHeight());		
		
		peSeite.put(1, pe);
		peSeite.down(pe.getTomsHeight());		
	}
	private void drucken(DtaGang dta) throws ServiceException
	{
		// Each row gets a fresh element built from the shared column widths.
		peZeile = new B2PaperElement(this,col);
		peZeile.initialize();
		peZeile.put(1,1,12,dta.pKey.gangnr.toString(),0,0);
		peZeile.put(3,1,12, dta.data.resourceid.toString(),0,0);
		// Dates and inventory numbers are printed in their external text form.
		peZeile.put(5,1,12, dta.data.datumstart.toExternalString(),0,0);
		peZeile.put(7,1,12, dta.data.datumende.toExternalString(),0,0);
		peZeile.put(9,1,12, B2Utils.getWrappedString(dta.data.ansager.toString().trim(),600,getFont(12),"...")[0],0,0);
		peZeile.put(11,1,12,B2Utils.getWrappedString(dta.data.inventurleiter.toString().trim(),600,getFont(12),"...")[0],0,0);
		peZeile.put(13,1,12, dta.data.numvon.toExternalString(),0,0);
		peZeile.put(15,1,12, dta.data.numbis.toExternalString(),0,0);
		// The status content is used directly as an index into Const.gangStatus, so it must lie
		// within that array's bounds.
		peZeile.put(17,1,12, Const.gangStatus[dta.data.status.getContent()],0,0);
		// A second line for Aufschreiber and Kontrolleur is added when at least one is filled, 40
		// below the first, under the Ansager and Inventurleiter columns.
		if (!(dta.data.aufschreiber.isContentEmpty() && dta.data.kontrolleur.isContentEmpty()))
		{
			peZeile.down(40);
			peZeile.put(9,1,12,B2Utils.getWrappedString(dta.data.aufschreiber.toString().trim(),600,getFont(12),"...")[0],0,0);
			peZeile.put(11,1,12,B2Utils.getWrappedString(dta.data.kontrolleur.toString().trim(),600,getFont(12),"...")[0],0,0);
		}
		peZeile.down(50);
		
		printPe(peZeile);		
	}
	@Override
	public void preparePrint() throws Exception
	{
		GangCache cache = dc.cacheManager.get(GangCache.class);	
		// All Gangs for this AbiStamm key; rows print in the iteration order of the returned map.
		Map<String,DtaGang> map = cache.getAll(dtaAbiStamm.pKey);
		peSeite.initialize();
		seite = 0;
		neu = true;
		lastPage = new B2InfoContainer(""+seite);
		// Header and footer must exist before the first printPe, which places peKopf and measures
		// peFuss.
		buildKopf();
		buildFuss();
		for (DtaGang dta: map.values()) drucken(dta);
		// Closes the last page once anything has moved the body's current position below zero.
		if (peSeite.currentY > 0) seiteEnde();
	}	
}
