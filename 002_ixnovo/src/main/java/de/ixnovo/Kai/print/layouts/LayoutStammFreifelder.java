/*
 * Builds a printed directory of free-field definitions, grouped by main type, subtype and rubric,
 * on top of the B2LayoutDef page framework. The data comes from the session caches in the client
 * (no-argument constructor, with `preparePrint` filling in mandant and booking circle) or from
 * lists the server constructor loads once; the private lookup methods hide which source is used.
 * `preparePrint` walks every main type plus a synthetic global group, then each of its subtypes,
 * and passes each non-empty field set to `druckeTypenSortedByRubriken`. That method calls
 * `druckTypen` once per rubric, which builds header and field blocks and hands them to `printPe`
 * for placement and page breaks. The paper elements, the page counter `seite` and the shared
 * `lastPage` container are state that all these methods read and reset at fixed points.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemErw;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.UnterTyp;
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LayoutStammFreifelder extends B2LayoutDef implements B2Constants {

	private DialogController			dc;
	
	/**
	 * Column widths for the type header box in `peZeile`. `col1` is used by the field rows in
	 * `peFree`, and `col1[1]` also sets the width that long descriptions are wrapped to.
	 */
	private int[] col= {125 ,  125 ,700 ,350 ,300 ,200};
	private int[] col1={250 ,700   ,350 ,300 ,100 ,100 };

	/**
	 * `peFuss` is the page footer, built once per print run; `peSeite` collects a whole page and
	 * receives its content in column 1.
	 */
	private B2PaperElement peFuss=new B2PaperElement(this,new int[] {1800});
	private B2PaperElement peZeile=new B2PaperElement(this,col);
	private B2PaperElement peFree=new B2PaperElement(this,col1);
	private B2PaperElement peKopf=new B2PaperElement(this,new int[] {1800});
	private B2PaperElement peSeite=new B2PaperElement(this,new int[] {100,1800});

	/**
	 * Page counter: `druckeTypenSortedByRubriken` and `printPe` raise it. The same `lastPage`
	 * object is placed in every page header and its text is set to the newest page number.
	 */
	int	seite=0;
	B2InfoContainer lastPage;

	private Mandant mandant;
	private Buchungskreis buckr;
	private LayoutListener listener;
	/** Nur beim Druck auf dem Server: die Daten aus den Services. */
	private boolean server;
	/**
	 * Filled only by the server constructor; in client mode these stay null and the lookup methods
	 * read the caches instead.
	 */
	private List<HauptTyp> haupttypen;
	private List<UnterTyp> untertypen;
	private List<FreifeldDef> freifeldDefs;
	private Map<String, Rubrik> rubriken;

	public LayoutStammFreifelder() {
	}

	/**
	 * Server-Druck: die Freifelder aller Typen des Buchungskreises (mit extended auch der
	 * übergreifenden Typen).
	 */
	public LayoutStammFreifelder(ServiceProvider serviceProvider, User user, Buchungskreis buckr, boolean extended, LayoutListener listener) throws ServiceException {
		this.server = true;
		this.buckr = buckr;
		this.mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
		this.listener = listener;
		this.haupttypen = serviceProvider.getTypService().getAllHaupttypen(user, buckr, extended);
		this.untertypen = serviceProvider.getTypService().getAllUntertypen(user, buckr, extended);
		this.freifeldDefs = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, false);
		// Keyed by the trimmed rubric code so that `rubrik()` can look it up with a trimmed key;
		// `putIfAbsent` keeps the first rubric when two codes trim to the same key.
		this.rubriken = new TreeMap<>();
		for (Rubrik r : serviceProvider.getRubrikService().getAllRubriken(user, buckr, true))
			rubriken.putIfAbsent(r.getRubrik().trim(), r);
	}

	public int getOrientation() {return 1;}
	public int getRandLinks() {return 100;}
	public int getRandRechts() {return 0;}
	public int getRandOben() {return 0;}

	
	public void analyseLine(String zeile) {

	}
	/**
	 * The lookup methods dereference `dc` whenever `server` is false, so in client mode `dc` must
	 * be set here before any data is read.
	 */
	public void preparePrint() throws Exception {
		// Im Client gelten Mandant und Buchungskreis der Sitzung.
		if (!server) {
			dc = DialogController.getInstance();
			mandant = dc.user.getMandant();
			buckr = dc.user.getBuckr();
		}

		peSeite.initialize();

		// Resets the counter and creates a fresh page-number container, so repeated print runs
		// start again at page 0.
		seite=0;
        lastPage=new B2InfoContainer(""+seite);

        // The footer is built once here and then reused unchanged by every `seiteEnde` call.
        buildFuss();

        // alle Typen lesen
        final TreeMap<String,DtaHType> mHTypen=new TreeMap<>();

        final Map<String,DtaHType> hTypen=haupttypen();

        // Copying into a TreeMap makes the groups print in key order, whatever map the cache
        // returns.
        mHTypen.putAll(hTypen);

        // Gruppe für globale Freifelder hinzufügen
        final DtaHType dH=new DtaHType();
        dH.pKey.manHH.copyFrom(manHH());
        dH.pKey.haupttyp.setContent("   ");
        dH.data.bezeichnung.setContent("Globale Freifelder");
        mHTypen.put("   ", dH);

		// und dann alle Haupttypen durchsuchen...
		int count = 0;
		for(DtaHType dtaHType : mHTypen.values()) {
			// Progress runs from 1 to the number of groups, counting the synthetic global group.
			if (listener != null) listener.onProgress("Druckaufbereitung", ++count, mHTypen.size());
			// erst nur globale Freifelder
            Map<String,DtaFreeItem> mFreedef=freifelder(dtaHType.pKey.haupttyp.toString(), "   ");
            if(mFreedef.size()>0)
                druckeTypenSortedByRubriken(dtaHType, null, mFreedef);

            // Untertypen lesen
            final Map<String,DtaUType> mUTypen=untertypen(dtaHType);

            if(mUTypen.size()>0) {
                for(DtaUType dtaUType : mUTypen.values()) {
                    // Freifeld-Definitionen lesen
                    mFreedef = freifelder(dtaHType.pKey.haupttyp.toString(), dtaUType.pKey.untertyp.toString());
                    if(mFreedef.size()>0) {
                        druckeTypenSortedByRubriken(dtaHType, dtaUType, mFreedef);
                    }
                }
            }
        }
	}

	/**
	 * kompletten Typ drucken, aber Freifelder nach Rubriken sortiert
	 * @param dtaHType Haupttyp
	 * @param dtaUType Untertyp
	 * @param mFreedef Typenfreifelder
	 * @throws ServiceException Fehler
	 */
	public void druckeTypenSortedByRubriken(DtaHType dtaHType, DtaUType dtaUType, Map<String,DtaFreeItem> mFreedef) throws ServiceException {
        // TreeMap, so rubrics print sorted by their code within a type.
        final Map<String,ArrayList<DtaFreeItem>> itemsByRubrikMap=new TreeMap<>();

        // Every type or subtype block starts on a new page: the counter is raised here, and the
        // first rubric is printed with `bNeu` true, which makes `printPe` build a fresh page
        // header.
        seite++;
        lastPage.setString(""+seite);

        // Freifelder nach Rubriken sortieren
        for(Map.Entry<String,DtaFreeItem> entry : mFreedef.entrySet()) {
            if(!itemsByRubrikMap.containsKey(entry.getValue().data.rubrik.getContent())) {
                itemsByRubrikMap.put(entry.getValue().data.rubrik.getContent(),
                        new ArrayList<>());
            }
            itemsByRubrikMap.get(entry.getValue().data.rubrik.getContent()).add(entry.getValue());
        }

        peSeite.initialize();

        boolean bNeu=true;
        for(Map.Entry<String,ArrayList<DtaFreeItem>> entry : itemsByRubrikMap.entrySet()) {
            // Can return null when the rubric code is unknown; `druckTypen` then shows the raw
            // code taken from the first field.
            DtaRubrik dtaRubrik=rubrik(entry.getKey());
            // drucken
            druckTypen(dtaHType, dtaUType, dtaRubrik, entry.getValue(), bNeu);
            bNeu=false;
        }

        // Closes the last page of this type so that the next block starts on a new page.
        seiteEnde();
    }

    /**
     * kompletten Typ drucken
     * @param dtaHType Haupttyp
     * @param dtaUType Untertyp
     * @param dtaRubrik Rubrik
     * @param listFreedef Freifelder
     * @param bNeu neues Objekt? Oder Fortsetzung (wg. Seitenwechsel)
     * @throws ServiceException Fehler
     */
	public void druckTypen(DtaHType dtaHType, DtaUType dtaUType, DtaRubrik dtaRubrik, List<DtaFreeItem> listFreedef, boolean bNeu)
			throws ServiceException {
        // `peKopf` is assembled from the boxed type header (`peZeile`) and the column headings
        // (`peFree`). `printPe` repeats it at the top of every page this block spills onto.
        peKopf.initialize();
		peZeile.initialize();

		peZeile.down(-10);
		
		// The two "BOX" points at columns 0 and 5 bound the box that `fillBox` draws later around
		// the type and subtype lines.
		peZeile.setVPoint("BOX",0,1,1,0,0);
		peZeile.setVPoint("BOX",5,1,1,1,0);
		
		peZeile.down(40);

        peZeile.put(0,1,12,"Typ",0,0);
		peZeile.put(1,1,12,dtaHType.pKey.haupttyp.toString().trim(),0,0);
		peZeile.put(2,1,12,dtaHType.data.bezeichnung.toString().trim(),0,0);

        if(dtaRubrik==null)
            peZeile.put(3,1,12,"Rubrik: "+listFreedef.get(0).data.rubrik.toString().trim(),0,0);
        else if(dtaRubrik.data.bewegung.isTrue())
            peZeile.put(3,1,12,"Rubrik: "+dtaRubrik.data.bezeichnung.getContent().trim()+" (Bewegung)",0,0);
        else
            peZeile.put(3,1,12,"Rubrik: "+dtaRubrik.data.bezeichnung.getContent().trim(),0,0);

        if(dtaUType!=null) {
            peZeile.down(42);

            peZeile.put(0, 1, 12, "U-Typ", 0, 0);
            peZeile.put(1, 1, 13, dtaUType.pKey.untertyp.toString().trim(), 0, 0);
            peZeile.put(2, 1, 12, dtaUType.data.bezeichnung.toString().trim(), 0, 0);
        }
		
		peZeile.down(15);
		peZeile.fillBox("BOX");

		peZeile.down(50);

		peKopf.put(0,peZeile);
		peKopf.down(peZeile.getTomsHeight());

		// `peZeile` is left empty here. For a new block, the `printPe` call below thus adds
		// nothing itself but starts the page with its header and `peKopf`.
		peZeile.initialize();

		peFree.initialize();

		peFree.down(10);
		peFree.put(0,1,12,"Name",0,0);
		peFree.put(1,1,12,"Bezeichnung",0,0);
		peFree.put(2,1,12,"Definition",0,0);
		peFree.put(3,1,12,"Rubrik",0,0);
		peFree.put(4,1,12,"Pos",0,0);
		peFree.put(5,1,12,"BucKr",0,0);

		peFree.down(20);
		peFree.putHLine(0,6,2);
		
		peFree.newLine();

		peKopf.put(0,peFree);
		peKopf.down(peFree.getTomsHeight());
		peFree.initialize();

        boolean kopfInPe=false;

        // pruefen, ob noch was rauf passt
		if(bNeu) {
			printPe(peZeile, bNeu, kopfInPe);
        }
		else {
			peFree.put(0,peKopf);
			peFree.down(peKopf.getTomsHeight());
			bNeu=false;
			kopfInPe=true;
		}

		for(DtaFreeItem dtaFree : listFreedef) {

			DtaFreeItemErw dtaFreeItemErw=erweiterteDaten(dtaFree.pKey);

			peFree.put(0,1,13,dtaFree.pKey.name.toString().trim(),0,0);

			String bezeichnung = dtaFree.data.bezeichnung.toString().trim();

			// Descriptions wider than the column minus a 20-unit margin are wrapped to several
			// rows. If wrapping still yields a single piece, that piece is shortened with "..." at
			// the full column width so that it stays on one row.
			if(B2Utils.getStringExtent(bezeichnung.trim(),getFont(13)) > col1[1]-20)
			{
				String ts[]= B2Utils.getWrappedString(bezeichnung.trim(),col1[1]-20,getFont(13));
				if(ts.length > 1)
				{
					for(int iws=0;iws<ts.length;iws++) {
					    peFree.put(1,1,13,ts[iws].trim(),0,0);
                        if(iws<ts.length-1)
					        peFree.newLine();
					}
				}
				else {
				    peFree.put(1,1,13,B2Utils.getWrappedString(bezeichnung.trim(),col1[1],getFont(13),"...")[0],0,0);
                }
			}
			else {
			    peFree.put(1,1,13,dtaFree.data.bezeichnung.toString().trim(),0,0);
            }

			// Definition text is the data type plus details that depend on it. For example, a
			// "Zahlen" field with len 10, scale 2 and numtyp "summieren" gives "<datatyp> 10 2
			// (sum.)". The branches test the external form of the type, while the printed prefix
			// uses `toString()`.
			StringBuffer sb=new StringBuffer();
			sb.append(dtaFree.data.datatyp.toString().trim());

			if(dtaFree.data.datatyp.toExternalString().trim().equals("Datum")) {
				sb.append(" "+dtaFree.data.dateformat.toString().trim());
			}
			else if(dtaFree.data.datatyp.toExternalString().trim().equals("Text")) {
				sb.append(" "+dtaFree.data.len.toString().trim());
			}
			else if(dtaFree.data.datatyp.toExternalString().trim().equals("Schlüssel")) {
				sb.append(" "+dtaFree.data.len.toString().trim());
			}
			else if(dtaFree.data.datatyp.toExternalString().trim().equals("Zahlen")) {
				sb.append(" "+dtaFree.data.len.toString().trim());
				sb.append(" "+dtaFree.data.scale.toString().trim());
				if(dtaFree.data.numtyp.toString().trim().equals("summieren"))
				    sb.append(" (sum.)");
				else if(dtaFree.data.numtyp.toString().trim().equals("berechnen")) {
				    sb.append(" (ber.)");
				}
			}
			else if(dtaFree.data.datatyp.toExternalString().trim().equals("Multi")) {
				sb.append(" "+dtaFree.data.aufteilung.toString().trim());
			}

			peFree.put(2,1,12,sb.toString().trim(),0,0);

			peFree.put(3,1,12,dtaFree.data.rubrik.toString().trim(),0,0);
			peFree.put(4,1,12,dtaFree.data.pos.toString().trim(),0,0);

			// The BucKr column is filled only for fields owned by a booking circle other than the
			// one being printed.
			if(!dtaFree.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString().trim().equals(buckr.getBuckr().trim()))
				peFree.put(5,1,30,dtaFree.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString().trim(),0,0);
			
			peFree.newLine();

			peFree.put(0,2,12,dtaFree.data.kategorie.toString().trim(),0,0);
			
			// Only these three categories have text to show: "Werte" prints the value list, the
			// other two print the formula.
			if(dtaFree.data.kategorie.toString().trim().equals("Formel") || dtaFree.data.kategorie.toString().trim().equals("Werte2") || dtaFree.data.kategorie.toString().trim().equals("Werte")) {
				String value;
				
				if(dtaFree.data.kategorie.toString().trim().equals("Werte"))
					value = dtaFree.data.werte.toString().trim();
				else
					value = dtaFree.data.formel.toString().trim();
				
				int maxLen = B2Convert.sum(col1, 1, 2);
				
				// The limit -1 keeps trailing empty strings, so blank lines at the end of the text
				// are not dropped.
				String[] values = value.split("\n", -1);
				if(values.length > 1 || B2Utils.getStringExtent(value, getFont(12)) > maxLen) {
					ArrayList<String> valueList = new ArrayList<>();
					
					for(String actValue : values) {
						String ts[] = B2Utils.getWrappedString2(actValue, maxLen, getFont(12));
						// An empty source line yields no wrapped pieces; the "\n" placeholder
						// keeps it as a blank row.
						if(ts.length == 0)
							valueList.add("\n");
						else
							valueList.addAll(Arrays.asList(ts));
					}
					
					String ts[]= valueList.toArray(new String[0]);
					if(ts.length > 1)
					{
						for(int iws=0;iws<ts.length;iws++) {
						    peFree.put(1,1,12,ts[iws].trim(),0,0);
	                        if(iws<ts.length-1)
						        peFree.newLine();
						}
					}
					else {
						// Reached when all the text forms one piece that is still too wide. The
						// loop prints the first wrapped chunk, removes that many characters from
						// `value` and wraps the rest again until nothing is left.
						ts = B2Utils.getWrappedString(value,maxLen,getFont(12),"");
						while(value.length() > 0) {
						    peFree.put(1,1,12,ts[0],0,0);
	                        peFree.newLine();
	                        value = value.substring(ts[0].length());
	                        if(value.length() > 0)
	                        	ts = B2Utils.getWrappedString(value,maxLen,getFont(12),"");
						}
					}
				}
				else
		            peFree.put(1, 1, 12, value, 0, 0);
			}

			peFree.put(3,2,12, Methods.getFreeItemDefinitionAttribute(dtaFree.data),0,0);

			// The search field number is shown only when it is set (non-zero).
			if(dtaFree.data.suchfeldnr.getContent()!=0) {
				peFree.put(4, 2, 12, dtaFree.data.suchfeldnr.toString().trim(), 0, 0);
			}

            if(!dtaFreeItemErw.data.bemerkung.isContentEmpty()) {
                peFree.newLine();
                peFree.put(0, 2, 12, "Bemerkung", 0, 0);

                int maxLen = B2Convert.sum(col1, 1, 2);

                // Each source line of the remark is wrapped on its own. A row break follows every
                // piece except the very last, and an empty source line gives no pieces, so it adds
                // no row.
                String[] zeilen = dtaFreeItemErw.data.bemerkung.getContent().trim().split("\n", -1);
                for (int j = 0; j < zeilen.length; j++) {
                    String[] bemerkung = B2Utils.getWrappedString2(zeilen[j], maxLen, getFont(12));
                    for (int i = 0; i < bemerkung.length; i++) {
                        peFree.put(1, 1, 12, bemerkung[i].trim(), 0, 0);
                        if (i < bemerkung.length - 1 || j < zeilen.length-1)
                            peFree.newLine();
                    }
                }
            }
			
			// Two blank rows separate consecutive fields.
			peFree.newLine(2.0);

			// pruefen, ob nicht abgeschnitten
			printPe(peFree, bNeu, kopfInPe);
            // `peKopf` was embedded only in the first field's block; later fields must not claim
            // it.
            kopfInPe=false;

			peFree.initialize();
			bNeu=false;
		}
	}
	
	/*
	 * Die Daten: im Client aus den Caches, auf dem Server aus den Services.
	 */

	private DtaMandantPKey manHH() {
		if (!server)
			return dc.user.getManHH();
		// In server mode the mandant/household key is built from the booking circle's own mandant
		// and circle strings.
		DtaMandantPKey manHH = new DtaMandantPKey();
		manHH.mandant.fromExternalString(buckr.getMandant());
		manHH.haushalt.fromExternalString(buckr.getBuckr());
		return manHH;
	}

	private Map<String,DtaHType> haupttypen() {
		if (!server)
			return dc.cacheManager.get(HTypenCache.class).getAll(dc.user.getManHH());
		Map<String,DtaHType> result = new TreeMap<>();
		// Keyed by the untrimmed main-type code; `putIfAbsent` keeps the first of any duplicates.
		for (HauptTyp ht : haupttypen)
			result.putIfAbsent(ht.getHaupttyp(), PojoConverter.convertToDataGroup(ht, DtaHType.class));
		return result;
	}

	private Map<String,DtaUType> untertypen(DtaHType dtaHType) {
		if (!server)
			return dc.cacheManager.get(UTypenCache.class).getAll(dtaHType.pKey, dc.user.getBucKreisString());
		Map<String,DtaUType> result = new TreeMap<>();
		for (UnterTyp ut : untertypen)
			if (ut.getHaupttyp().trim().equals(dtaHType.pKey.haupttyp.toString().trim()))
				result.putIfAbsent(ut.getUntertyp(), PojoConverter.convertToDataGroup(ut, DtaUType.class));
		return result;
	}

	private Map<String,DtaFreeItem> freifelder(String haupttyp, String untertyp) {
		if (!server)
			return dc.cacheManager.get(FreeItemCache.class).getAll(KeyConverter.getUTypeKey(dc.user.getManHH(), haupttyp, untertyp));
		Map<String,DtaFreeItem> result = new TreeMap<>();
		for (FreifeldDef f : freifeldDefs)
			if (haupttyp.trim().equals(f.getHaupttyp() == null ? "" : f.getHaupttyp().trim())
					&& untertyp.trim().equals(f.getUntertyp() == null ? "" : f.getUntertyp().trim()))
				result.putIfAbsent(f.getName(), PojoConverter.convertToDataGroup(f, DtaFreeItem.class));
		return result;
	}

	private DtaRubrik rubrik(String rubrik) {
		if (!server)
			return dc.cacheManager.get(RubrikCache.class).get(KeyConverter.getRubrikKey(dc.user.getManHH(), rubrik));
		Rubrik r = rubriken.get(rubrik.trim());
		return r == null ? null : PojoConverter.convertToDataGroup(r, DtaRubrik.class);
	}

	/**
	 * Die erweiterten Daten (Bemerkung) eines Freifelds; die Services des Servers führen sie
	 * nicht, dort bleiben sie leer.
	 */
	private DtaFreeItemErw erweiterteDaten(DtaFreeItemPKey pKey) {
		if (!server)
			return FidMethods.getExtendedDaten(pKey);
		return new DtaFreeItemErw();
	}

	/**
	 * Places a block on the current page, or starts a new page first. Example: with `currentY`
	 * 2000, a footer of 80 and a block of 300, the check sums to 2000+80+30+300 = 2410. If that
	 * exceeds `getNutzHoehe()`, the page is closed and the counter raised; otherwise the block is
	 * appended and the method returns. A new block (`neu` true) always starts a fresh page without
	 * this check.
	 */
	public void printPe(B2PaperElement pe, boolean neu, boolean kopfInPe) throws ServiceException {
		if(!neu)
		{
			int position=peSeite.currentY+peFuss.getTomsHeight()+30;
			position+=pe.getTomsHeight();
			if(position>getNutzHoehe())
			{
				seiteEnde();
				seite++;
				lastPage.setString(""+seite);
			}
			else
			{
				peSeite.put(1,pe);
				peSeite.down(pe.getTomsHeight());
				return;
			}
		}

		// From here on the page is rebuilt: the mandant and booking-circle lines, the print time,
		// "Seite n von" with the shared page-number container, and the titles.
		peSeite.initialize();
		
		B2PaperElement peManHH=new B2PaperElement(this, new int[] { 900 });
		peManHH.initialize();

        final DtaMandant mandant= PojoConverter.convertToDataGroup(this.mandant, DtaMandant.class);
        // The booking circle is converted to a `DtaMandant` to reach its description for the
        // second header line.
        final DtaMandant haushalt= PojoConverter.convertToDataGroup(buckr, DtaMandant.class);

		peManHH.put(0, 1, 13, this.mandant.getMandant()+" - "+mandant.data.bezeichnung.toString().trim(),0 , 0);

		peManHH.newLine();
		peManHH.put(0, 1, 13, buckr.getBuckr()+" - "+haushalt.data.bezeichnung.toString().trim(),0 , 0);

		peSeite.setPosition(150);

		peSeite.put(1, peManHH);
		peSeite.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1, 0);

		peSeite.newLine();
		peSeite.put(1, 1, 12, new B2InfoContainer("Seite "+seite+" von ", lastPage), 1, 0);

		peSeite.newLine(2.0);
		peSeite.put(1, 1, 17, "Freifelder-Verzeichnis", 2);
		peSeite.newLine(1.2);
		peSeite.put(1, 1, 15, "zu allen Typen / U-Typen", 2);
		peSeite.newLine();
		peSeite.putHLine(1, 1, 2);
		peSeite.newLine(2.0);

        // For a continuation page the cursor moves back to the top of `peKopf`, places
        // "Fortsetzung" 25 units below it and then returns to just below `peKopf`, so the label
        // overlays the repeated header without taking space.
        if(!kopfInPe) {
            peSeite.put(1, peKopf);
            peSeite.down(peKopf.getTomsHeight());

            // Fortsetzung
            if (!neu) {
                peSeite.down(0 - peKopf.getTomsHeight());
                peSeite.down(25);
                peSeite.put(1, 1, 12, "Fortsetzung", 1);
                peSeite.down(-25);
                peSeite.down(peKopf.getTomsHeight());
            }
        }

        peSeite.put(1, pe);
        peSeite.down(pe.getTomsHeight());
	}
	
	private void seiteEnde()
	{
		// Positions the footer so that its bottom ends 10 units above the usable page height.
		// `collectPage` then hands the finished page to the framework, so `peSeite` must be
		// reinitialized before it is reused.
		peSeite.setPosition(getNutzHoehe()-10);
		peSeite.down(0-peFuss.getTomsHeight());
		peSeite.put(1, peFuss);
		collectPage(peSeite);
	}

	private void buildFuss() {
		peFuss.initialize();

		peFuss.down(20);
		peFuss.putHLine(0, 1, 3);
		peFuss.down(40);
		peFuss.put(0, 1, 10,"Liste über Freifelder", 2,0);
	}
}
