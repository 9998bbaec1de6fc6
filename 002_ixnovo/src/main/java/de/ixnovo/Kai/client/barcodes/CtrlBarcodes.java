/*
 * Prepares and carries out label output for barcodes of inventory items, locations (building,
 * floor, room) or assets. onInitContext runs when the barcode dialog opens. It picks a mode from
 * the previous context, collects the label types that have a matching layout, and fills the shared
 * ContextBarcodes with one of these: a barcode list, a batch query code (stapelReq), an inventory
 * search key (invSKey01), or a start number with a count. handleContext reacts to option changes
 * and to the print command. On print it hands the context to the static workers druckeEtiketten or
 * erstelleBarcodeDatei through a B2ProgressBar, naming the class and method. Both workers read the
 * context fields in a fixed precedence: stapelReq first, then barcodes, then invSKey01. The label
 * types "@Zebra" and "@Datei" are special: the first prints through Zebra printer programming, the
 * second writes one semicolon-separated text line per barcode to a file.
 */
package de.ixnovo.Kai.client.barcodes;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.DataItems.IFormatter;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.EtiLayCache;
import de.ixnovo.Kai.cache.EtiPosCache;
import de.ixnovo.Kai.cache.EtiTypCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.anl.ContextAnlQry;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.client.gang.ContextDruckAuswahl;
import de.ixnovo.Kai.client.inventar.ContextInv;
import de.ixnovo.Kai.client.inventar.ContextInvQry;
import de.ixnovo.Kai.client.inventar.CtrlInventar;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.client.standort.ContextStandort;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.print.layouts.LayoutBarcode3;
import de.ixnovo.Kai.print.layouts.LayoutBarcodeZebra;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.utils.Stapel;
import de.ixnovo.Kai.utils.comparator.DtaEtiLayComparator;
import de.ixnovo.Kai.utils.comparator.DtaEtiTypComparator;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.javaPrint.output.Preview;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Control für das Drucken von Barcode-Etiketten
 *
 */
@Component
public class CtrlBarcodes extends SubCtrl {
	@Autowired private ServiceProvider serviceProvider;

	/**
	 * Passes ContextBarcodes.class to SubCtrl, which ties this controller to that context type.
	 */
	public CtrlBarcodes() {
		super(ContextBarcodes.class);
	}

	/**
	 * Acts only when the new context is a ContextBarcodes. Each mode throws a RuntimeException
	 * when no label type qualifies, so the dialog cannot open without a usable type. In INVENTAR
	 * mode the barcode source is chosen by the exact type of the previous context.
	 */
	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws ServiceException {
		if (newContext instanceof ContextBarcodes) {

			ContextBarcodes contextBarcodes = (ContextBarcodes) newContext;

			// The mode depends only on the previous context's type: the location tree gives
			// STANDORT, the asset query gives ANLAGE, and every other context gives INVENTAR.
			if (oldContext instanceof ContextStandort) {
				contextBarcodes.barcodeMode = BarcodeModes.STANDORT;
			} else if (oldContext instanceof ContextAnlQry) {
				contextBarcodes.barcodeMode = BarcodeModes.ANLAGE;
			} else {
				contextBarcodes.barcodeMode = BarcodeModes.INVENTAR;
			}

			// Eckdaten der Barcodes (Kreis, Firma usw.) aus Mandant ableiten
			contextBarcodes.dtaMandant = PojoConverter.convertToDataGroup(dc.user.getBuckrParams(), DtaMandant.class);
			
			// Location sorting is possible only when coming from the inventory query or the aisle
			// print selection. isMitStandortSortierung combines this flag with the chosen type and
			// the same-number option.
			contextBarcodes.isStandortSortierungMoeglich = (oldContext instanceof ContextInvQry || oldContext instanceof ContextDruckAuswahl);
			
			// Liste der Etikettentypen befüllen
			contextBarcodes.etiTypList = new TreeSet<>(DtaEtiTypComparator.getInstance());
			
			// A TreeSet adds an element only if no element already compares equal, so a type with
			// several qualifying layouts is listed once.
			Map<String, DtaEtiTyp> etiTypMap = dc.cacheManager.get(EtiTypCache.class).getAll(dc.user.getManHH());
			for (DtaEtiTyp dtaEtiTyp : etiTypMap.values()) {
				// Layouts are read in EXTENDEDVIEW mode here. Their positions are looked up in
				// FLAT mode below, while initEtiketten uses EXTENDEDVIEW for the same position
				// check.
				Map<String, DtaEtiLay> etiLayMap = dc.cacheManager.get(EtiLayCache.class).getAll(dtaEtiTyp.pKey, CacheFilterModes.EXTENDEDVIEW);
				for (DtaEtiLay etiLay : etiLayMap.values()) {
					// nur Etikettlayouts passend zum Barcode-Modus berücksichtigen
					if ((		(etiLay.data.invetikett.isTrue() && contextBarcodes.barcodeMode == BarcodeModes.INVENTAR) 
							||	(etiLay.data.raumetikett.isTrue() && contextBarcodes.barcodeMode == BarcodeModes.STANDORT)
							||  (etiLay.data.anlagenetikett.isTrue() && contextBarcodes.barcodeMode == BarcodeModes.ANLAGE))) {
						
						// für andere als Spezialetikettlayouts müssen reguläre Positionen vorhanden sein
						if ((!etiLay.pKey.etiTypPKey.etityp.toString().trim().equalsIgnoreCase("@Zebra"))
								&& (!etiLay.pKey.etiTypPKey.etityp.toString().trim().equalsIgnoreCase("@Datei"))) {
							// The special type names are matched after trimming and ignoring case,
							// and the layout's own type key is used. A regular type qualifies only
							// if at least one of its layouts for this mode has positions.
							Map<String, DtaEtiPos> etiPosMap = dc.cacheManager.get(EtiPosCache.class).getAll(etiLay.pKey, CacheFilterModes.FLAT);
							if (etiPosMap.size() > 0) {
								// nur wenn Positionen vorhanden sind, dann erlauben!
								contextBarcodes.etiTypList.add(dtaEtiTyp);
							}
						} else { // für @Zebra und @Datei immer!
							// "@Zebra" and "@Datei" layouts need no positions, because their
							// output is not built from positioned fields on a page.
							contextBarcodes.etiTypList.add(dtaEtiTyp);
						}
					}
				}
			}

			// Prüfen ob mindestens ein Etikettentyp zur Auswahl steht
			if (contextBarcodes.barcodeMode == BarcodeModes.STANDORT) {
				 // ist STANDORT
				if (contextBarcodes.etiTypList.size() == 0) {
					// Once this line passes, etiTypList is not empty in STANDORT mode.
					throw new RuntimeException("Keine Standort-Etiketten eingerichtet.");
				}
				// No type is preselected for locations. isButtonDruckenVisible stays false until
				// the user picks one, and initEtiketten then yields an empty layout list.
				contextBarcodes.etiTyp = null;
				
				// Baumstruktur vom Context holen
				// Barcodes für alle in Baumstruktur enthaltenen Elemente erstellen
				contextBarcodes.barcodes = new ArrayList<String>();
				// The cast holds because STANDORT is set only when the previous context is a
				// ContextStandort.
				ContextStandort contextStandort = (ContextStandort)oldContext;
				// The selected tree node sets the scope. No selection covers every building of the
				// user's manHH, a building covers its floors, a floor covers its rooms, and a room
				// covers itself. Any other node type leaves the list empty.
				if (contextStandort.selectedItem == null) {
					
					// Alles Buchungskreis
					buildBuckKrBarcode(contextBarcodes);
					
				} else if (contextStandort.selectedItem instanceof DtaGebaeude)	{
					
					DtaGebaeude dtaGebaeude = (DtaGebaeude)contextStandort.selectedItem;
					buildGebaeudeBarcode(contextBarcodes, dtaGebaeude);
					
				} else if (contextStandort.selectedItem instanceof DtaEtage) {
					
					DtaEtage dtaEtage = (DtaEtage)contextStandort.selectedItem;
					buildEtagenBarcode(contextBarcodes, dtaEtage);
					
				} else if (contextStandort.selectedItem instanceof DtaRaum) {
					
					DtaRaum dtaRaum = (DtaRaum)contextStandort.selectedItem;
					buildRaumBarcode(contextBarcodes, dtaRaum);
					
				}

			} else if (contextBarcodes.barcodeMode == BarcodeModes.ANLAGE) {
				
				// ist ANLAGE

				if (contextBarcodes.etiTypList.size() == 0) {
					throw new RuntimeException("Keine Anlagen-Etiketten eingerichtet.");
				}
				
				// The cast holds because ANLAGE is set only for a ContextAnlQry.
				ContextAnlQry contextAnlQry = (ContextAnlQry)oldContext;
				contextBarcodes.barcodes = new ArrayList<>();
				
				// erst mal gibt es eine Selektion?
				B3DataGroupItem grp = (B3DataGroupItem) contextAnlQry.scrollPanel.getFirstSelectedItem(false); 						
				// With a selected row, only that asset gets a barcode. Otherwise every
				// B3DataGroupItem in the query result gets one, and other result entries are
				// skipped.
				if (grp != null) {
					// Barcode bauen
					contextBarcodes.barcodes.add(KaiClient.getInstance().getCtrlAnl().getAnlBarcode(grp));
				} else { // keine Selektion -> alle nehmen
					for (Object anl : contextAnlQry.result) {
						if (anl instanceof B3DataGroupItem)  {
							grp = (B3DataGroupItem) anl; 						
							// Barcode bauen
							contextBarcodes.barcodes.add(KaiClient.getInstance().getCtrlAnl().getAnlBarcode(grp));
						}
					}
				}
				
				// ENDE ANL
				
			} else if (contextBarcodes.barcodeMode == BarcodeModes.INVENTAR) {
			
				// ist INVENTAR
				
				if (contextBarcodes.etiTypList.size() == 0) {
					throw new RuntimeException("Keine Inventar-Etiketten eingerichtet.");
				}
				
				// aus den Einstellungen ein Layout holen
				String defaultEtiTyp = contextBarcodes.dtaMandant.data.etityp.toString().trim();

				// Aktuellen Etikettentypen enfer eingrenzen
				for (DtaEtiTyp dtaEtiTyp : contextBarcodes.etiTypList) {
					if (dtaEtiTyp.pKey.etityp.toString().trim().equals(defaultEtiTyp)) {
						// gewünschten EtikettenTyp gefunden
						contextBarcodes.etiTyp = dtaEtiTyp;
						// initEtiketten must run after etiTyp is set, because it builds etiLayList
						// from etiTyp. The default layout is then searched in that fresh list and
						// stays unset if it is not there.
						initEtiketten(contextBarcodes);  // muss nun neu initialisiert werden
						String defaultEtiLay = contextBarcodes.dtaMandant.data.etilay.toString().trim();
						// Mal schauen welches EtikettenLayout gewünscht ist...
						for (DtaEtiLay dtaEtiLay : contextBarcodes.etiLayList) {
							if (dtaEtiLay.pKey.etilay.toString().trim().equals(defaultEtiLay)) {
								contextBarcodes.etiLay = dtaEtiLay;
								break;
							}
						}
						break;
					}
				}
				
				// Barcodes neu initialisieren
				contextBarcodes.barcodes = null;
				
				// If the previous context is none of the four types checked below, barcodes stays
				// null and no other source field is filled by this method.
				if (oldContext instanceof ContextDruckAuswahl) {
					// Barcodes für einen Gang sollen gedruckt werden

					ContextDruckAuswahl contextDruckAuswahl = (ContextDruckAuswahl)oldContext;
					// The aisle record supplies the number range numvon/numbis, which the else
					// branch below uses.
					DtaGang dtaGang = dc.cacheManager.get(GangCache.class).get(contextDruckAuswahl.dtaGangPKey);

					// Either the numbers already stored in the aisle's count lists are reused, or
					// a new range is generated from the aisle's numbers.
					if (contextDruckAuswahl.barcodesVorhandene) {
						// vorhandene Barcodes aus Listen holen
						DialogController dc = DialogController.getInstance();
						
						// The room lists of the aisle are read with index 0 in the search key, and
						// for each of them the count lists with "S". Each count list's trimmed
						// number becomes one barcode. A null map at either level adds nothing.
						Map<String,DtaRaumListe> rlMap = dc.cacheManager.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(dtaGang.pKey, 0));

						contextBarcodes.barcodes = new ArrayList<>();
						if (rlMap != null) {							
							for (DtaRaumListe dtaRaumList : rlMap.values()) {
								Map<String, DtaZaehlListe> zlMap = dc.cacheManager.get(ZaehllisteCache.class).getAll(KeyConverter.getZaehlListeSKey(dtaRaumList.pKey, "S"));
								if (zlMap != null) {
									for (Map.Entry<String, DtaZaehlListe> zaehlListEntry : zlMap.entrySet()) {
										contextBarcodes.barcodes.add(zaehlListEntry.getValue().pKey.nummer.getContent().trim());
									}
								}
							}
						}
						
						// ZUSATZ: auch die Inventar-Items holen
						if (contextBarcodes.barcodes.size() > 0) {
							// Cache für alle vorhandenen Zaehllisten-Nummern
							// einrichten
							contextBarcodes.inventarCache = new HashMap<>();
							
							// One key object is reused for every lookup: manHH is copied once and
							// only the number is overwritten per barcode. Each record is stored in
							// inventarCache under its barcode string, so output can fill item
							// fields by barcode.
							DtaInvPKey dtaInvPKey = new DtaInvPKey();
							dtaInvPKey.manHH.copyFrom(dc.user.getManHH());
							for (String barcode : contextBarcodes.barcodes) {
								dtaInvPKey.nummer.fromExternalString(barcode);									
								contextBarcodes.inventarCache.put(barcode, CtrlInventar.getInventar(dc.con, dtaInvPKey));
							}
						}
						
					} else {
						// über die numbis-numvon-Spanne berechnen
						IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
						// The count is the formatter's difference between numvon and numbis, cast
						// to int. createBarcodeList then starts at numvon and throws when that
						// count is zero or negative, so an empty or reversed range ends here.
						String startNum = dtaGang.data.numvon.toString();
						int count = (int) formatter.getDifference(dtaGang.data.numvon.toString(), dtaGang.data.numbis.toString());
						contextBarcodes.barcodes = createBarcodeList(formatter, startNum, count, false);
					}
					
					// Only the count-list branch can reach this empty case, because
					// createBarcodeList never returns an empty list.
					if (contextBarcodes.barcodes.size() == 0) {
						throw new RuntimeException("Keine Druckdaten vorhanden.");
					}

				} else if (oldContext instanceof ContextInvQry) {
					
					// Aus einer Inventar-Liste heraus Barcodes drucken?
					// nur markierte oder Stapel?
					ContextInvQry contextInvQry = (ContextInvQry)oldContext;
					// Sources are chosen in this order: marked rows first, then a filled batch,
					// then the whole query through its search key.
					if (contextInvQry.scrollPanel.countMarked() > 0) {
						
						// Barcodes nur für markierte Objekte
						// (dafür brauchen wir ohnehin den Cache)
						
						// Cache für Inventare einrichten
						contextBarcodes.inventarCache = new HashMap<>();
						
						// Daten für das Barcodelayout bereit stellen
						contextBarcodes.barcodes = new ArrayList<>();
						// Each selected item must be a DtaInv. The list entry and the cache key
						// are the same trimmed external number, which keeps the later cache lookup
						// by barcode consistent.
						for (Object dtaInv : contextInvQry.scrollPanel.getAllSelectedItems()) {
							contextBarcodes.barcodes.add(((DtaInv)dtaInv).pKey.nummer.toExternalString().trim());
							contextBarcodes.inventarCache.put(((DtaInv)dtaInv).pKey.nummer.toExternalString().trim(), (DtaInv)dtaInv);
						}
						
					} else if (contextInvQry.isStapel) { // der Stapel ist gefüllt
					
						// Barcodes für den Stapel
						contextBarcodes.barcodes = new ArrayList<>();
						// Both output methods test stapelReq before barcodes. So for a batch the
						// output comes from the server query named by stapelReq, not from this
						// copied list.
						contextBarcodes.barcodes.addAll(Stapel.getInstance().values());
						contextBarcodes.stapelReq = "STQY";
						// The query code defaults to "STQY" and switches to "STQM" or "STQA" when
						// the search type's trimmed content equals the caption of SuchArt.M or
						// SuchArt.A.
						if (contextInvQry.suchArt.getContent().trim().equals(SuchArt.M.getCaption())) {
							contextBarcodes.stapelReq = "STQM";
						} else if (contextInvQry.suchArt.getContent().trim().equals(SuchArt.A.getCaption())) {
							contextBarcodes.stapelReq = "STQA";
						}
					} else { 
						
						// auch keine markierten Barcodes -> dann alle der Auswahl
				
						// macht bei Bedarf der Handler bei der Erstellung der Barcode-Liste und 
						// Ausführung der Query
						// bzw. der Nummernzählung
						
						contextBarcodes.invSKey01 = contextInvQry.invSKey01;
						// With barcodes null and invSKey01 set, both workers run the "IQRY" query
						// page by page instead of using a list.
						contextBarcodes.barcodes = null;
					}
					
				} else if (oldContext instanceof ContextInv) {

					// Ein Inventar wird aktuell bearbeitet (Edit oder Einfügen).
					// Barcode-Liste mit dem Barcode des Inventars befüllen
					ContextInv contextInv = (ContextInv) oldContext;
					
					// Cache für Inventare einrichten
					contextBarcodes.inventarCache = new HashMap<>();
					
					// Daten für das Barcodelayout bereit stellen
					contextBarcodes.barcodes = new ArrayList<String>();
					// Only the record being edited gets a barcode. Its number serves as both list
					// entry and cache key, so its own data is available to the layout even if it
					// is not yet stored.
					contextBarcodes.barcodes.add(contextInv.inv.pKey.nummer.toExternalString().trim());
					contextBarcodes.inventarCache.put(contextInv.inv.pKey.nummer.toExternalString().trim(), contextInv.inv);
					
				} else if (oldContext instanceof ContextSelect) {
					// The entered start number and count define a free range with no inventory
					// records behind it, so inventarCache stays unset.
					ContextSelect contextSelect = (ContextSelect) oldContext;
					IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
					
					// falls ein Prüfziffernverfahren ausgewählt ist, dann muss der
					// Startbarcode erst berechnet werden
					if (formatter.hasCheckSum()) {
						// With a checksum format, the entered number with "0" appended goes
						// through Methods.calcCheckSum, and the result becomes the start barcode.
						contextBarcodes.startNum = Methods.calcCheckSum(contextSelect.barCodeNum.toString() + "0");
					} else {
						contextBarcodes.startNum = contextSelect.barCodeNum.toString();
					}
					// evtl. führende Nullen ignorieren
					contextBarcodes.startNum = B2Convert.withoutLeadingZeroes(contextBarcodes.startNum);
					// startNum and startCountCodes are kept in the context because handleContext
					// rebuilds the list from them when the same-number option is toggled.
					contextBarcodes.startCountCodes = contextSelect.barCodeCount.getContent();
					if (contextBarcodes.startCountCodes > 1) {
						// mehr als ein Barcode Auswahl der gleichen Nummer anbieten
						contextBarcodes.gleicheBarcodeNummernAnzeigen = true;
					}
					// The first list is always consecutive. Repeated numbers are produced only
					// after the user switches on gleicheBarcodeNummern.
					contextBarcodes.barcodes = createBarcodeList(formatter, contextBarcodes.startNum, contextBarcodes.startCountCodes, false);
				}
			}
		}			
	}	
	
	/**
	 * Rebuilds etiLayList for the current etiTyp, using the same mode and position rules as the
	 * type filter in onInitContext. With no type the list is empty, which hasEtiLay reports.
	 */
	private void initEtiketten(ContextBarcodes context) {
		context.etiLayList = new TreeSet<>(DtaEtiLayComparator.getInstance());
		if (context.etiTyp != null) {
			Map<String, DtaEtiLay> etiLayMap = dc.cacheManager.get(EtiLayCache.class).getAll(context.etiTyp.pKey, CacheFilterModes.EXTENDEDVIEW);
			for (DtaEtiLay etiLay : etiLayMap.values()) {
				// nur Layouts passend zum Barcode-Modus berücksichtigen
				if ((		(etiLay.data.invetikett.isTrue() && context.barcodeMode == BarcodeModes.INVENTAR) 
						||	(etiLay.data.raumetikett.isTrue() && context.barcodeMode == BarcodeModes.STANDORT)
						||  (etiLay.data.anlagenetikett.isTrue() && context.barcodeMode == BarcodeModes.ANLAGE))) {
					// für andere als Spezialetikettlayouts müssen reguläre Positionen vorhanden sein
					if (	 (!etiLay.pKey.etiTypPKey.etityp.toString().trim().equalsIgnoreCase("@Zebra"))
						  && (!etiLay.pKey.etiTypPKey.etityp.toString().trim().equalsIgnoreCase("@Datei"))	)	{
						 Map<String, DtaEtiPos> etiPosMap = dc.cacheManager.get(EtiPosCache.class).getAll(etiLay.pKey, CacheFilterModes.EXTENDEDVIEW);
						 if (etiPosMap.size() > 0) {
							context.etiLayList.add(etiLay);
						}
					} else {
						context.etiLayList.add(etiLay);
					}
				}
			}
		}
	}
	
	/**
	 * Recurses through the location tree so that each building contributes barcodes for its floors
	 * and rooms, down to the deepest existing level.
	 */
	private void buildBuckKrBarcode(ContextBarcodes contextBarcodes) {
		// alle Standorte des Buchungskreis
		
		Map<String, DtaGebaeude> gebMap = dc.cacheManager.get(GebaeudeCache.class).getAll(dc.user.getManHH());
		for (DtaGebaeude dtaGebaeude : gebMap.values()) {
			buildGebaeudeBarcode(contextBarcodes, dtaGebaeude);
		}		
	}
	
	/**
	 * Floors are filtered by the user's booking circle string. A building without floors still
	 * gets one barcode with blank floor and room parts, so it can be labelled.
	 */
	private void buildGebaeudeBarcode(ContextBarcodes contextBarcodes, DtaGebaeude dtaGebaeude) {
		// alle Standorte des Gebäudes
		
		Map<String, DtaEtage> etagenMap = dc.cacheManager.get(EtageCache.class).getAll(dtaGebaeude.pKey, dc.user.getBucKreisString());
		if (etagenMap.size() == 0) {
			// Barcode mit fester Länge 20 bauen
			contextBarcodes.barcodes.add(dtaGebaeude.pKey.gebaeude.getContent() + B2Convert.toString("", 4) + B2Convert.toString("", 6));
		} else {
			for (DtaEtage dtaEtage : etagenMap.values()) {
				buildEtagenBarcode(contextBarcodes, dtaEtage);
			}
		}
	}
	
	/**
	 * A floor without rooms gets one barcode with a blank room part. Otherwise each room adds its
	 * own barcode.
	 */
	private void buildEtagenBarcode(ContextBarcodes contextBarcodes, DtaEtage dtaEtage) {
		
		Map<String, DtaRaum> raeumeMap = dc.cacheManager.get(RaumCache.class).getAll(dtaEtage.pKey, dc.user.getBucKreisString());
		if (raeumeMap.size() == 0) {
			// Barcode mit fester Länge 20 bauen
			contextBarcodes.barcodes.add(dtaEtage.pKey.gebaeudeKey.gebaeude.getContent() + dtaEtage.pKey.etage.getContent() + B2Convert.toString("", 6));
		} else {
			for (DtaRaum dtaRaum : raeumeMap.values()) {
				buildRaumBarcode(contextBarcodes, dtaRaum);
			}
		}
	}
	
	/**
	 * The three key contents are joined without separators. erstelleBarcodeDatei splits a barcode
	 * at characters 10 and 14, so this depends on the building part filling 10 characters and the
	 * floor part filling 4.
	 */
	private void buildRaumBarcode(ContextBarcodes contextBarcodes, DtaRaum dtaRaum) {
		// Barcode bauen
		contextBarcodes.barcodes.add(dtaRaum.pKey.etageKey.gebaeudeKey.gebaeude.getContent() + dtaRaum.pKey.etageKey.etage.getContent() + dtaRaum.pKey.raum.getContent());
	}

	/**
	 * "DRUCK" produces output, closes the context and returns true. "CHANY", "CHKOP" and "CHGLE"
	 * adjust options and return true. Any other code returns false. The top of the stack must be a
	 * ContextBarcodes.
	 */
	@Override
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
		ContextBarcodes contextBarcodes = (ContextBarcodes) contextStack.peek();
		if (opecod.equals("DRUCK")) {
			// Etiketten drucken
			if (contextBarcodes.etiTyp.pKey.etityp.getContent().trim().equals("@Datei")) {				
				// !!! Ausgabe als Datei !!!
				
				boolean append = false;
				
				// Barcodedatei erstellen
				// Pfad im Layout fest eingetragen?
				String fileName = null;
				// If the layout sets no folder, no name and no extension, the user picks the file.
				// If any one of them is set, the name is built automatically and the file is never
				// appended to.
				if (		 contextBarcodes.etiLay.data.ordner.isContentEmpty() 
						&&	(contextBarcodes.etiLay.data.dateiname.isContentEmpty())
						&&	(contextBarcodes.etiLay.data.dateiendung.isContentEmpty()) ) {
					
					// noch gar nichts eingetragen -> FileDialog nutzen
					fileName = FileDialog.execute(contextBarcodes.getWindow().getDesktopPane(), "Barcode-Liste", "Erstellen", "txt");
					// A null file name means the dialog was cancelled and leads to "Vorgang
					// abgebrochen.". For an existing file, Yes appends and No overwrites. Cancel
					// or closing the question throws an IOException out of handleContext, as does
					// a directory or another non-file path.
					if (fileName != null) {
						File file = new File(fileName);
						if (file.exists()) {
							if (file.isFile()) {
								int choice = JOptionPane.showConfirmDialog(contextBarcodes.getWindow().getDesktopPane(),
										  "Die Datei\n"
										+ file.getAbsolutePath() + "\n"
										+ "ist bereits vorhanden.\n\n" 
										+ "Möchten Sie die neuen Barcodes an "
										+ "die vorhandene Datei anhängen?\n",
										"Anhängen?", JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE);
								if (choice == JOptionPane.YES_OPTION) {
									append = true;
								} else if (choice != JOptionPane.NO_OPTION) {
									throw new IOException("Erstellen der Barcode-Liste abgebrochen.");
								}
							} else if (file.isDirectory()) {
								throw new IOException(fileName + " ist ein Verzeichnis.");
							} else {
								throw new IOException(fileName + " ist keine Datei.");
							}
						}
					}
				} else {
					// Dateinamen bauen
					StringBuffer sb = new StringBuffer();
					// Example: folder "out", no file name, type "@Datei", layout "L1" and no
					// extension give "out/@Datei-L1-<yyyyMMdd-HHmmss>.txt". The timestamp is
					// accurate to the second, so runs in different seconds get different files.
					if (!contextBarcodes.etiLay.data.ordner.isContentEmpty()) {
						sb.append(contextBarcodes.etiLay.data.ordner.toString().trim()).append("/");
					}
					if (!contextBarcodes.etiLay.data.dateiname.isContentEmpty()) {
						sb.append(contextBarcodes.etiLay.data.dateiname.toString().trim()).append("-");
					} else {
						sb.append(contextBarcodes.etiLay.pKey.etiTypPKey.etityp.toString().trim()).append("-");
						sb.append(contextBarcodes.etiLay.pKey.etilay.toString().trim()).append("-");
					}
					sb.append(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
					if (!contextBarcodes.etiLay.data.dateiendung.isContentEmpty()) {
						sb.append(".").append(contextBarcodes.etiLay.data.dateiendung.toString().trim());
					} else {
						sb.append(".txt");
					}
					fileName = sb.toString();
				}
				if (fileName != null) {
					// The B2ProgressBar calls the static method by name with this array. The array
					// order must match what erstelleBarcodeDatei reads: context, formatter,
					// layout, file name, append flag, Mandant. The formatter instance is passed so
					// the worker can set the same formatter class again.
					B2ProgressBar pb = new B2ProgressBar("Barcode-Datei erstellen", 
							CtrlBarcodes.class, "erstelleBarcodeDatei", 
							new Object[] {contextBarcodes, InvNumFormatterFactory.getInstance().getFormatter(), contextBarcodes.etiLay, fileName, append, contextBarcodes.dtaMandant});

					pb.start();
					// A failure in the worker is shown only as a message, and the context is
					// closed afterwards in either case.
					if (pb.getLastException() != null) {
						dc.setFehlermeldung(pb.getLastException().toString());
					} else {
						dc.setFehlermeldung("Barcode-Datei " + fileName + " erstellt.");						
					}
				} else {
					dc.setFehlermeldung("Vorgang abgebrochen.");
				}
			} else {			
				// 1. Drucken per ProgressBar im Hintergrund
				B2ProgressBar pb = new B2ProgressBar("Drucken", CtrlBarcodes.class, "druckeEtiketten", new Object[] { contextBarcodes, InvNumFormatterFactory.getInstance().getFormatter() });
				// The parameters are the context and the current formatter, in the order that
				// druckeEtiketten reads them.
				pb.start();
				if (pb.getLastException() != null) {
					dc.setFehlermeldung(pb.getLastException().toString());
				}
			}

			// 2. Context schließen
			contextBarcodes.getWindow().popContext();
			
			return true;
		} else 	{
			// These option codes all follow the same path. The layout list is kept consistent with
			// the type, copy and same-number options exclude each other, and the start column and
			// row are moved into the range the layout allows.
			if (opecod.equals("CHANY") || opecod.equals("CHKOP") || opecod.equals("CHGLE")) {

				// isMitOptionen is false without a type or for "@Datei", so both option flags are
				// cleared there.
				if (contextBarcodes.etiTyp == null || (contextBarcodes.etiTyp.pKey.etityp.getContent().trim().equals("@Datei"))) {
					contextBarcodes.mitKopien = false;
					contextBarcodes.gleicheBarcodeNummern = false;
				}				
				// The layout list is rebuilt when no type or layout is chosen, or when the chosen
				// layout belongs to another type, for example right after the type was changed.
				if (		(contextBarcodes.etiTyp == null)
						||	(contextBarcodes.etiLay == null)
						||	(!contextBarcodes.etiTyp.pKey.etityp.isContentEqual(contextBarcodes.etiLay.pKey.etiTypPKey.etityp))) {
					initEtiketten(contextBarcodes);
				}
				
				// Copies and same numbers exclude each other, and the option just switched on
				// wins.
				if (opecod.equals("CHKOP") && contextBarcodes.mitKopien) {
					contextBarcodes.gleicheBarcodeNummern = false;
				}
				
				if (opecod.equals("CHGLE")) {
					if (contextBarcodes.gleicheBarcodeNummern) {
						contextBarcodes.mitKopien = false;
					}
					
					// Rebuilds the list from startNum and startCountCodes as set by the
					// ContextSelect branch, either consecutive or with the start barcode repeated.
					IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
					contextBarcodes.barcodes = createBarcodeList(formatter, contextBarcodes.startNum, contextBarcodes.startCountCodes, contextBarcodes.gleicheBarcodeNummern);	
				}
				
				// die Startspalte und Startzeile innerhalb der vorgegebenen
				// Spalten und Zeilen an das Etikettenlayout anpassen (liegt die aktuelle drin?)
				List<Integer> columns = getColumns(contextBarcodes);
				// Walks the allowed columns from the highest down and takes the first one not
				// above the current start column, so the start column is moved down onto an
				// allowed value. Example: 4 columns with copies allow [1, 3], so start 4 becomes 3
				// and start 2 becomes 1. A null start column stays null.
				for (int i = columns.size()-1; i >= 0; i--) {
					if (contextBarcodes.barCodeStartcol != null) {
						if (columns.get(i) <= contextBarcodes.barCodeStartcol) {
							// passende Spalte gefunden
							contextBarcodes.barCodeStartcol = columns.get(i);
							break;
						}
					}
				}
				// Same downward move for rows, except that a null start row becomes 1 as long as
				// the type has any rows. Example: allowed rows [1..4] turn start row 5 into 4.
				List<Integer> rows = getRows(contextBarcodes);
				for (int i = rows.size()-1; i >= 0; i--) {
					if (contextBarcodes.barCodeStartrow != null) {
						if (rows.get(i) <= contextBarcodes.barCodeStartrow) {
							contextBarcodes.barCodeStartrow = rows.get(i);
							// passende Zeile gefunden
							if (contextBarcodes.barCodeStartrow == null) {
								contextBarcodes.barCodeStartrow = 1;
							}
							break;
						}
					} else {
						contextBarcodes.barCodeStartrow = 1;
						break;
					}
				}
				
				return true;
			}
		}
		return false;
	}

	public boolean isMitSpaltenZeile(ContextBarcodes contextBarcodes) {
		if (contextBarcodes.etiTyp == null) {
			return false;
		} else {
			return (!contextBarcodes.etiTyp.pKey.etityp.toString().trim().equals("@Datei"))
					&&
				   (!contextBarcodes.etiTyp.pKey.etityp.toString().trim().equals("@Zebra"));
		}
	}
	
	public boolean isMitOptionen(ContextBarcodes contextBarcodes) {
		if (contextBarcodes.etiTyp == null) {
			return false;
		}
		return contextBarcodes.etiTyp.pKey.etityp.toString().trim().equals("@Zebra") || isMitSpaltenZeile(contextBarcodes);
	}

	/**
	 * Sorting by location needs a regular type, the flag set in onInitContext, and the same-number
	 * option switched off.
	 */
	public boolean isMitStandortSortierung(ContextBarcodes contextBarcodes) {
		return 		contextBarcodes.isStandortSortierungMoeglich 
				&&	contextBarcodes.etiTyp != null 
				&& 	!contextBarcodes.etiTyp.pKey.etityp.toString().trim().equals("@Datei")
				&& 	!contextBarcodes.etiTyp.pKey.etityp.toString().trim().equals("@Zebra") 
				&&	(! contextBarcodes.gleicheBarcodeNummern); 
	}
	
	/**
	 * With copies and an even column count above 1, only every second column starting at 1 is
	 * offered. Example: 4 columns give [1, 3], while 3 columns or no copies give [1, 2, 3]. The
	 * list is empty without a type.
	 */
	public List<Integer> getColumns(ContextBarcodes contextBarcodes) {
		List<Integer> result = new ArrayList<Integer>(); 
			if (contextBarcodes.etiTyp != null) {
				boolean nurJede2Spalten = contextBarcodes.mitKopien 
						 && contextBarcodes.etiTyp.data.anzahlspalten.getContent() % 2 == 0
						 && contextBarcodes.etiTyp.data.anzahlspalten.getContent() > 1;
				for (int i = 1; i <= contextBarcodes.etiTyp.data.anzahlspalten.getContent(); i++) {
					result.add(i);
					if (nurJede2Spalten) {
						i++;
					}
				}
			}
		return result;
	}

	/**
	 * The last row is left out only when copies are on, the column and row counts are both odd,
	 * the start column is the last column, and there is more than one row. Example: 3 columns, 5
	 * rows and start column 3 give [1..4].
	 */
	public List<Integer> getRows(ContextBarcodes contextBarcodes) {
		List<Integer> result = new ArrayList<Integer>(); 
			if (contextBarcodes.etiTyp != null) {
				boolean letztesEtikettNichtDrucken = contextBarcodes.mitKopien 
								 && contextBarcodes.etiTyp.data.anzahlspalten.getContent() % 2 != 0
								 && contextBarcodes.etiTyp.data.anzahlzeilen.getContent() % 2 != 0
								 && contextBarcodes.etiTyp.data.anzahlspalten.getContent() == contextBarcodes.barCodeStartcol
								 && contextBarcodes.etiTyp.data.anzahlzeilen.getContent() > 1;
				if (letztesEtikettNichtDrucken) {
					for (int i = 1; i < contextBarcodes.etiTyp.data.anzahlzeilen.getContent(); i++) {
						result.add(i);
					}
				} else {
					for (int i = 1; i <= contextBarcodes.etiTyp.data.anzahlzeilen.getContent(); i++) {
						result.add(i);
					}
				}
			}
		return result;
	}
		
	/**
	 * Druckt die Etiketten der Sammelliste direkt
	 * auf den eingestellten Etikettendrucker.
	 * 
	 * Nur wenn ein Etikettendrucker gesetzt ist.
	 */
	public static void printDirektEtiketten(ContextInv context) throws Exception {
		// Runs only when the parameter "EtikettenDrucker" is set. One question covers the whole
		// collection list, and its wording depends on whether it holds one entry. Each item's
		// trimmed number is printed through LayoutBarcodeZebra to that printer without copies.
		if (B2Parameter.getInstance().get("EtikettenDrucker") != null) {
			// ist ein Drucker gesetzt?
			// ja -> Drucken?
			String text;
			if (context.sammelList.size() == 1) {
				text = "Möchten Sie auch das Etikett drucken?";
			} else {
				text = "Möchten Sie auch die Etiketten drucken?";
			}
			int mr = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
					text,
					"Etiketten drucken",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (mr == JOptionPane.YES_OPTION) {
				// hier kümmert sich der Layouter darum
				List<String> nummern = new ArrayList<String>();
				// The collection list uses the number's getContent(), while printDirektEtikett
				// uses toString(). Both are trimmed.
				for (DtaInv dtaInv : context.sammelList) {
					nummern.add(dtaInv.pKey.nummer.getContent().trim());			
				}
				LayoutBarcodeZebra layoutBarcodeZebra = 
						new LayoutBarcodeZebra(nummern, false, false);
				layoutBarcodeZebra.print(B2Parameter.getInstance().get("EtikettenDrucker"));
			}
		}
	}

	/**
	 * Single-item version of printDirektEtiketten for the inventory record shown in the context,
	 * with the same printer parameter and the same question.
	 */
	public static void printDirektEtikett(ContextInv context) throws Exception {
		if (B2Parameter.getInstance().get("EtikettenDrucker") != null) {
			// ist ein Drucker gesetzt?
			// ja -> drucken?
			String text;
			text = "Möchten Sie auch das Etikett drucken?";
			int mr = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(),
					text,
					"Etiketten drucken",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (mr == JOptionPane.YES_OPTION) {
				// hier kümmert sich der Layouter darum
				List<String> nummern = new ArrayList<String>();
				nummern.add(context.inv.pKey.nummer.toString().trim());			
				LayoutBarcodeZebra layoutBarcodeZebra = 
						new LayoutBarcodeZebra(nummern, false, false);
				layoutBarcodeZebra.print(B2Parameter.getInstance().get("EtikettenDrucker"));
			}
		}
	}

	/**
	 * Erstellt eine Barcode-Datei
	 */
	public static void erstelleBarcodeDatei(B2ProgressBar sender, Object[] params) throws Exception {
		// Runs inside the B2ProgressBar. The formatter is set again from the passed instance's
		// class name, so numbers are formatted as in the dialog that started the run.
		DialogController dc = DialogController.getInstance();
		final ContextBarcodes contextBarcodes = (ContextBarcodes) params[0];
		// Formatter bei Start der Aktion setzen
		InvNumFormatterFactory.getInstance().setFormatter(params[1].getClass().getName());

		DtaEtiLay dtaEtiLay = (DtaEtiLay) params[2];
		
		String fileName = (String) params[3];
		boolean append = (Boolean) params[4];

		DtaMandant dtaMandant = (DtaMandant) params[5];
		
		// Each output line has one field per layout position, in this map's iteration order.
		Map<String, DtaEtiPos> positionenMap = dc.cacheManager.get(EtiPosCache.class).getAll(dtaEtiLay.pKey);
		
		// Vorbereitung fertig, nun gehts los...
		PrintWriter p = new PrintWriter(new FileOutputStream(new File(fileName),append),true);
		int rc;
		// The writer flushes automatically and appends only when the user chose to. The finally
		// block closes it on every path, so a file is created or truncated even if no source field
		// is filled.
		try {
			// Für wenn Barcode-Stapel gefüllt ist
			if (contextBarcodes.stapelReq != null) {
				// The batch query runs page by page. Each non-empty response writes its rows, and
				// its token is copied into the request to fetch the next page. The loop ends on a
				// non-zero return code or an empty page.
				B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvStapelReq);
				B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
				req.sKey.copyFrom(dc.user.getManHH());
				rc = dc.con.anfragen3("INVQRY", contextBarcodes.stapelReq, req, resp);
				while (rc == 0) {
					if (resp.count.getContent() > 0) {
						for (int i = 0; i < resp.count.getContent(); i++) {
							DtaInv dtaInv = (DtaInv) resp.getZeile(i);
							writeBarcodeLine(p, dtaMandant, dtaInv, positionenMap, dtaInv.pKey.nummer.toString().trim(), contextBarcodes.barcodeMode);
						}
						req.token.copyFrom(resp.token);
						rc = dc.con.anfragen3("INVQRY", contextBarcodes.stapelReq, req, resp);
					} else {
						break;
					}
				}
				
			} else if (contextBarcodes.barcodes != null) {
				// können wir direkt schreiben
				
				// Barcodeliste durchgehen
				for (String barcode : contextBarcodes.barcodes) {
					// In INVENTAR mode the cached record for the barcode is used if there is one.
					// Without it the record is null and writeBarcodeLine uses no free items.
					if (contextBarcodes.barcodeMode == BarcodeModes.INVENTAR) {
						writeBarcodeLine(p, dtaMandant, contextBarcodes.inventarCache == null ? null : contextBarcodes.inventarCache.get(barcode), positionenMap, barcode, contextBarcodes.barcodeMode);
					} else if (contextBarcodes.barcodeMode == BarcodeModes.STANDORT) {
						// bei Standort wird nur die Formel verwendet, daher bauen wir da willkürlich ein paar fake daten...
						DtaRaum dtaRaum = null;
						// The barcode is cut at fixed offsets: building 0–10, floor 10–14, room
						// from 14. A barcode shorter than 14 characters throws here.
						DtaRaumPKey dtaRaumPKey = new DtaRaumPKey();
						String gebaeude = barcode.substring(0, 10);
						String etage = barcode.substring(10, 14);
						String raum = barcode.substring(14);
						dtaRaumPKey.raum.fromExternalString(raum);
						dtaRaumPKey.etageKey.etage.fromExternalString(etage);
						dtaRaumPKey.etageKey.gebaeudeKey.gebaeude.fromExternalString(gebaeude);
						dtaRaumPKey.etageKey.gebaeudeKey.manHH.copyFrom(dc.user.getManHH());
						// The most specific non-empty part decides. A room uses the cached room or
						// a new record with only the key. A floor or building becomes a room
						// record that carries that level's key, description and foreign key. An
						// unknown floor or building keeps only the parsed key.
						if (! dtaRaumPKey.raum.isContentEmpty()) {
							dtaRaum = dc.cacheManager.get(RaumCache.class).get(dtaRaumPKey);
							if (dtaRaum == null) {
								dtaRaum = new DtaRaum();
								dtaRaum.pKey.copyFrom(dtaRaumPKey);
							}
						} else if (! dtaRaumPKey.etageKey.etage.isContentEmpty()) {
							dtaRaum = new DtaRaum();
							DtaEtage dtaEtage = dc.cacheManager.get(EtageCache.class).get(dtaRaumPKey.etageKey);
							if (dtaEtage != null) {
								dtaRaum.pKey.etageKey.copyFrom(dtaEtage.pKey);
								dtaRaum.data.bezeichnung.copyFrom(dtaEtage.data.bezeichnung);
								dtaRaum.data.fremdschluessel.copyFrom(dtaEtage.data.fremdschluessel);
							} else {
								// Fehler Etage nicht in DB
								dtaRaum.pKey.copyFrom(dtaRaumPKey);
							}
						} else {
							dtaRaum = new DtaRaum();
							DtaGebaeude dtaGebaeude = dc.cacheManager.get(GebaeudeCache.class).get(dtaRaumPKey.etageKey.gebaeudeKey);
							if (dtaGebaeude != null) {
								dtaRaum.pKey.etageKey.gebaeudeKey.copyFrom(dtaGebaeude.pKey);
								dtaRaum.data.bezeichnung.copyFrom(dtaGebaeude.data.bezeichnung);
								dtaRaum.data.fremdschluessel.copyFrom(dtaGebaeude.data.fremdschluessel);
							} else {
								// Fehler Gebaeude nicht in DB
								dtaRaum.pKey.copyFrom(dtaRaumPKey);
							}
						}
						writeBarcodeLineStandort(p, dtaMandant, dtaRaum, positionenMap, barcode, contextBarcodes.barcodeMode);
					} else {
						// Asset barcodes have no record behind them, so only the barcode itself
						// can be used by the formulas.
						writeBarcodeLine(p, dtaMandant, null, positionenMap, barcode, contextBarcodes.barcodeMode);
					}
				}
			} else if (contextBarcodes.invSKey01 != null) {
				// Same paging loop as the batch query, but with the fixed request code "IQRY" and
				// the stored search key.
				B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
				B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
				
				req.sKey.copyFrom(contextBarcodes.invSKey01);
				rc = dc.con.anfragen3("INVQRY", "IQRY", req, resp);
				while (rc == 0) {
					if (resp.count.getContent() > 0) {
						for (int i = 0; i < resp.count.getContent(); i++) {
							DtaInv dtaInv = (DtaInv) resp.getZeile(i);
							writeBarcodeLine(p, dtaMandant, dtaInv, positionenMap, dtaInv.pKey.nummer.toString().trim(), contextBarcodes.barcodeMode);
						}
						req.token.copyFrom(resp.token);
						rc = dc.con.anfragen3("INVQRY", "IQRY", req, resp);
					} else {
						break;
					}
				}
			}

		} finally {
			p.close();
		}
	}

	/**
	 * 
	 * Schreibt eine Datei-Zeile mit allen Etikettenpositionen für einen Barcode
	 */
	private static void writeBarcodeLine(PrintWriter p, DtaMandant dtaMandant, DtaInv dtaInv, Map<String, DtaEtiPos> positionenMap, String barcode, BarcodeModes barcodeMode) throws Exception {
		// Each position's formula is evaluated through Methods.berechneTextFuerBarcode with the
		// record, the Mandant, the free items, the user ID and the barcode. The results are joined
		// with ';' and the final separator is removed. Example: results "A", "B" and "" give
		// "A;B;".
		DialogController dc = DialogController.getInstance();

		// Etikett bauen
		Map<String, FreeItem> freeItems;
		if (dtaInv != null) {
			freeItems = FidMethods.getFreeItems(DialogController.getInstance().cacheManager, dtaInv, null);
		} else {
			freeItems = new HashMap<>();
		}
		
		// für jede Position durchgehen
		StringBuffer sb = new StringBuffer();
		String s;
		for (DtaEtiPos dtaEtiPos : positionenMap.values()) {
			s = Methods.berechneTextFuerBarcode(dtaInv, dtaMandant, freeItems, dc.user.getUserID(), dtaEtiPos.data.formel.toString().trim(), barcode, false, false);
			sb.append(s).append(";");
		}
		if ((sb.length() > 0) && (sb.charAt(sb.length()-1) == ';')) {
			sb.delete(sb.length()-1, sb.length());
		}
		p.write(sb.toString());
		p.write("\n");
	}
	
	/**
	 * Location variant of writeBarcodeLine. It passes the room record and the trimmed content of
	 * the user's getID instead of free items and getUserID.
	 */
	private static void writeBarcodeLineStandort(PrintWriter p, DtaMandant dtaMandant, DtaRaum dtaRaum, Map<String, DtaEtiPos> positionenMap, String barcode, BarcodeModes barcodeMode) throws Exception {
		DialogController dc = DialogController.getInstance();

		// für jede Position durchgehen
		StringBuffer sb = new StringBuffer();
		String s;
		for (DtaEtiPos dtaEtiPos : positionenMap.values()) {
			s = Methods.berechneTextFuerBarcode(dtaRaum, dtaMandant, dc.user.getID().getContent().trim(), dtaEtiPos.data.formel.toString().trim(), barcode, false);
			sb.append(s).append(";");
		}
		if ((sb.length() > 0) && (sb.charAt(sb.length()-1) == ';')) {
			sb.delete(sb.length()-1, sb.length());
		}
		p.write(sb.toString());
		p.write("\n");
	}
	
	/**
	 * Druckt die Etiketten, wird über eine B2ProgressBar aufgerufen
	 */
	public static void druckeEtiketten(final B2ProgressBar sender, Object[] params) throws Exception {
		// Also runs inside a B2ProgressBar. The formatter is set again from params[1], as in
		// erstelleBarcodeDatei.
		final ContextBarcodes contextBarcodes = (ContextBarcodes) params[0];
		// Formatter bei Start der Aktion setzen
		InvNumFormatterFactory.getInstance().setFormatter(params[1].getClass().getName());

		// Zebra output uses only contextBarcodes.barcodes and the copies flag, and is queued on
		// the AWT event thread. An exception there is rethrown on that thread, not inside the
		// progress bar's run.
		if (contextBarcodes.etiTyp.pKey.etityp.getContent().trim().equals("@Zebra")) {
			// !!! Ausgabe mit Zebra Druckerprogrammierung !!!
			EventQueue.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					LayoutBarcodeZebra layoutBarcodeZebra = 
							new LayoutBarcodeZebra(contextBarcodes.barcodes, contextBarcodes.mitKopien, false);
					try {
						layoutBarcodeZebra.print(null);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}				
				}
			});

		} else {
		
			// !!! Ausgabe mit PrintLayout !!!
			// Ausgabe ist im Printformat für Preview zurück!
	
			// Spezialfall Barcode-Stapel
			if (contextBarcodes.stapelReq != null) {
				// The LayoutBarcode3 constructor is chosen in the same precedence as file output:
				// batch query code, then barcode list with inventarCache, then search key, then
				// start number and count.
				new Preview().execute(null, "Etiketten", 1, 1, -1, 
						new LayoutBarcode3(sender, contextBarcodes.etiTyp, contextBarcodes.etiLay, contextBarcodes.stapelReq, 
								contextBarcodes.barCodeStartcol, contextBarcodes.barCodeStartrow, contextBarcodes.mitKopien, contextBarcodes.gleicheBarcodeNummern, contextBarcodes.barcodeMode, contextBarcodes.standorteSortiert, contextBarcodes.standorteSeitenwechsel));
				
			} else if (contextBarcodes.barcodes != null) {
				// können wir direkt drucken
				new Preview().execute(null, "Etiketten", 1, 1, -1, 
						new LayoutBarcode3(sender, contextBarcodes.etiTyp, contextBarcodes.etiLay, contextBarcodes.barcodes, contextBarcodes.inventarCache,
								contextBarcodes.barCodeStartcol, contextBarcodes.barCodeStartrow, contextBarcodes.mitKopien, contextBarcodes.gleicheBarcodeNummern, contextBarcodes.barcodeMode, contextBarcodes.standorteSortiert, contextBarcodes.standorteSeitenwechsel));
				
			} else { // invSKey01 gefüllt?
				// Both the search-key and the number-range paths always pass INVENTAR as the mode,
				// whatever mode the context holds.
				if (contextBarcodes.invSKey01 != null) {
					new Preview().execute(null, "Etiketten", 1, 1, -1, 
							new LayoutBarcode3(sender, contextBarcodes.etiTyp, contextBarcodes.etiLay, contextBarcodes.invSKey01, 
									contextBarcodes.barCodeStartcol, contextBarcodes.barCodeStartrow, contextBarcodes.mitKopien, contextBarcodes.gleicheBarcodeNummern, BarcodeModes.INVENTAR, contextBarcodes.standorteSortiert, contextBarcodes.standorteSeitenwechsel));
				} else { // oder nur einfach eine Menge drucken?
					new Preview().execute(null, "Etiketten", 1, 1, -1, 
							new LayoutBarcode3(sender, contextBarcodes.etiTyp, contextBarcodes.etiLay, contextBarcodes.startNum, contextBarcodes.startCountCodes, 
									contextBarcodes.barCodeStartcol, contextBarcodes.barCodeStartrow, contextBarcodes.mitKopien, contextBarcodes.gleicheBarcodeNummern, BarcodeModes.INVENTAR, contextBarcodes.standorteSortiert, contextBarcodes.standorteSeitenwechsel));				
				}
			}
		}
	}
	
	/**
	 * True only after initEtiketten has built a non-empty layout list.
	 */
	public boolean hasEtiLay(ContextBarcodes context) {
		return context.etiLayList != null && context.etiLayList.size() > 0;
	}
	
	/**
	 * The print button appears only after a label type has been chosen, which in STANDORT mode is
	 * left to the user.
	 */
	public boolean isButtonDruckenVisible(ContextBarcodes context) {
		return context.etiTyp != null;
	}
	
	/**
	 * Erstellt eine Liste von Barcodes ab dem Startbarcode
	 * (fortlaufend oder gleiche Nummern)
	 */
	private static List<String> createBarcodeList(IFormatter formatter, String startBarcode, int anzahl, boolean gleicheBarcodes) {
		// Rejects a count of zero or less, a formatter that is not an IInvNumFormatter, and a
		// format that cannot increment, each with a RuntimeException. So a returned list always
		// holds exactly anzahl entries.
		if (anzahl <= 0) {
			throw new RuntimeException("Anzahl der Barcodes muss größer 0 sein.");
		}
		if (!(formatter instanceof IInvNumFormatter)) {
			throw new RuntimeException("Falsche Formatter-Klasse: " + formatter.getClass());
		}
		IInvNumFormatter invNumFormatter = (IInvNumFormatter) formatter;
		if (!invNumFormatter.canIncrement()) {
			throw new RuntimeException("Inventarnummern-Format unterstützt keine fortlaufende Nummerierung.");
		}
		
		List<String> result = new ArrayList<>();
		// Parsing the start barcode into the key's number field and reading it back brings it into
		// the stored number form before formatOutput.
		DtaInvPKey dtaInvPKey = new DtaInvPKey();
		dtaInvPKey.nummer.fromExternalString(startBarcode);
		// The first entry is the start number normalized by the key field and the number format. It is always included,
		// so anzahl 3 gives start, start+1, start+2, or three identical values when
		// gleicheBarcodes is set.
		String barcode = invNumFormatter.formatOutput(dtaInvPKey.nummer.toExternalString());
		result.add(barcode);
		for (int i = 1; i < anzahl; i++) {
			if (! gleicheBarcodes) {
				// Each new barcode increments the previous formatted value, so the sequence
				// continues from formatted values rather than from the raw start string.
				barcode = invNumFormatter.incrementNumber(barcode);
			}
			result.add(barcode);
		}
		return result;
	}
}
