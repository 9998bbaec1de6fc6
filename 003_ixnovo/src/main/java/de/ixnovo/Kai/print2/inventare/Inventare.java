/*
 * Builds the data for a printed inventory list: the constructor loads master-data lookup tables,
 * picks the title and turns the search criteria into caption rows, and getInventare streams the
 * matching inventories in blocks of 100. As each inventory is pulled from the stream, the iterator
 * compares its grouping values with the previous and next inventory to decide which group headers
 * and footers to attach. It also adds the inventory's count and quantity to per-group totals and a
 * grand total, and wraps its free fields by rubric plus its filtered history. Totals live on the
 * instance, so they are complete only after the stream has been consumed.
 */
package de.ixnovo.Kai.print2.inventare;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.PrintFieldProperties;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.FreifeldComparator;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.stringConverter.DefaultStringConverter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Inventare {
	private final ServiceProvider serviceProvider;
	private final User user;
	private final Buchungskreis buckr;
	private final Suchkriterium suchkriterium;
	private final Map<String, PrintFieldProperties> fieldNames;
	private final List<Kriterium> kriterienList;
	private final String titel;
	private final List<String> order;
	/**
	 * Ordered grouping fields mapped to their captions. The order is the fixed insertion order in
	 * the constructor, not the order of the groupBy argument. The map stays empty when groupBy is
	 * null, which turns off headers, footers and group totals.
	 */
	private final Map<String, String> groupByNameAndBez;
	/**
	 * Grand total over every inventory returned by the stream so far: the count under the key
	 * Anzahl, and the quantity under the inventory's unit.
	 */
	private final GroupWrapper gwSum;
	/**
	 * Group totals keyed by the grouping values of all levels joined with '@', e.g. 'G1' for a
	 * building and 'G1@G1|E2' for a floor inside it, so equal values under different parents stay
	 * separate.
	 */
	private final Map<String, GroupWrapper> gwMap;
	/**
	 * Master data per category, each a TreeMap keyed the way createStammdatenValue builds values:
	 * a plain value for top levels, and parent values joined with '|' below them, e.g. 'G1|E2|R3'
	 * for a room; on duplicate keys the first entry is kept.
	 */
	private final Map<String, Map<String, ?>> stammdatenMap;
	private final Boolean nurgefuelltefelder;
	private final Boolean mitallghist;

	public Inventare(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Suchkriterium suchkriterium, Map<String, PrintFieldProperties> fieldNames,
	                 List<String> order, List<String> groupBy, Boolean nurgefuelltefelder, Boolean mitallghist) throws ServiceException {
		this.serviceProvider = serviceProvider;
		this.user = user;
		this.buckr = buckr;
		this.suchkriterium = suchkriterium;
		this.fieldNames = fieldNames;
		this.nurgefuelltefelder = nurgefuelltefelder;
		this.mitallghist = mitallghist;

		stammdatenMap = new TreeMap<>();
		stammdatenMap.put("gebaeude", serviceProvider.getStandortService().getAllStandorte1(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getStandort1(), v -> v, (k1, k2) -> k1, TreeMap::new)));
		stammdatenMap.put("etage", serviceProvider.getStandortService().getAllStandorte2(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getStandort1()+"|"+k.getStandort2(), v -> v, (k1, k2) -> k1, TreeMap::new)));
		stammdatenMap.put("raum", serviceProvider.getStandortService().getAllStandorte3(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getStandort1()+"|"+k.getStandort2()+"|"+k.getStandort3(), v -> v, (k1, k2) -> k1, TreeMap::new)));
		stammdatenMap.put("haupttyp", serviceProvider.getTypService().getAllHaupttypen(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getHaupttyp(), v -> v, (k1, k2) -> k1, TreeMap::new)));
		stammdatenMap.put("untertyp", serviceProvider.getTypService().getAllUntertypen(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getHaupttyp()+"|"+k.getUntertyp(), v -> v, (k1, k2) -> k1, TreeMap::new)));
		stammdatenMap.put("orgeinheit", serviceProvider.getOrgEinheitService().getAllOrgeinheiten(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getOrgeinheit(), v -> v, (k1, k2) -> k1, TreeMap::new)));
		stammdatenMap.put("bereich", serviceProvider.getOrgEinheitService().getAllBereiche(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getOrgeinheit()+"|"+k.getBereich(), v -> v, (k1, k2) -> k1, TreeMap::new)));
		stammdatenMap.put("rubrik", serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getRubrik(), v -> v, (k1, k2) -> k1, TreeMap::new)));
		stammdatenMap.put("mengeneinheit", serviceProvider.getMengenEinheitService().getAllMengeneinheiten(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getEinheit(), v -> v, (k1, k2) -> k1, TreeMap::new)));
		stammdatenMap.put("freifelddef", serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).stream()
				.collect(Collectors.toMap(k -> k.getHaupttyp()+"|"+k.getUntertyp()+"|"+k.getName(), v -> v, (k1, k2) -> k1, TreeMap::new)));

		// A synthetic rubric '@GRUND' with position -1 is added to the loaded rubrics, so that
		// fields whose rubric is '@GRUND' find a Rubrik when createRubrikListe builds its
		// wrappers.
		Rubrik rbkGrunddaten = new Rubrik();
		rbkGrunddaten.setRubrik("@GRUND");
		rbkGrunddaten.setBezeichnung("Grunddaten");
		rbkGrunddaten.setPos(-1);
		Map<String, Rubrik> rubrikMap = (Map<String, Rubrik>) stammdatenMap.get("rubrik");
		rubrikMap.put("@GRUND", rbkGrunddaten);

		groupByNameAndBez = new LinkedHashMap<>();
		if(groupBy != null) {
			groupByNameAndBez.put("anlkey", "Anlagegut");
			groupByNameAndBez.put("bezeichnung", "Bezeichnung");
			groupByNameAndBez.put("gebaeude", buckr.getBezeichnunggebaeude());
			groupByNameAndBez.put("etage", buckr.getBezeichnungetage());
			groupByNameAndBez.put("raum", buckr.getBezeichnungraum());
			groupByNameAndBez.put("haupttyp", "Typ");
			groupByNameAndBez.put("untertyp", "Untertyp");
			groupByNameAndBez.put("orgeinheit", buckr.getBezeichnungorgeinheit());
			groupByNameAndBez.put("bereich", buckr.getBezeichnungbereich());
			groupByNameAndBez.put("invMuster", "Inventarmuster");
			// Keeps only the requested fields in insertion order, e.g. groupBy [raum, gebaeude]
			// yields gebaeude first, then raum.
			groupByNameAndBez.keySet().removeIf(k -> !groupBy.contains(k));
		}
		this.order = order;
		gwSum = new GroupWrapper();
		gwMap = new TreeMap<>();

		// Titel für die Liste bestimmen
		if(suchkriterium.getListart() == ListArt.AENDERUNG)
			titel = "\u00c4nderungsliste";
		else
			titel = "Bestandsliste";

		// Tabelle mit den Kriterien (Auswahlkriterien, Parametern)
		kriterienList = new ArrayList<>();
		// jetzt stellen wir fest, wie das Kriterium zustande gekommen ist
		// und stellen es kompakt, aber übersichtlich dar
		// handelte es sich um eine Selektionsliste?
		if(suchkriterium.getNummernList() != null && !suchkriterium.getNummernList().isEmpty()) {
			// A non-empty number list wins over a stack, and either one yields a single row; none
			// of the detailed filters below is then listed.
			kriterienList.add(new Kriterium("Selektion", null, null));
		}
		// war es ein Stapel?
		else if(suchkriterium.isStapel()) {
			kriterienList.add(new Kriterium("Stapel", null, null));
		} else {
			// immer der Reihe nach
			String caption = "Grunddaten";
			// caption is set only on the first criterion actually added and is cleared afterwards,
			// so the category label appears once above its rows, e.g. with only Typ and Raum
			// filled, Typ carries 'Grunddaten' and Raum carries none.
			if(!Optional.ofNullable(suchkriterium.getInvbez()).orElse("").isEmpty()) {
				kriterienList.add(new Kriterium(caption, "Bezeichnung", suchkriterium.getInvbez()));
				caption = null;
			}
			if(!Optional.ofNullable(suchkriterium.getHaupttyp()).orElse("").isEmpty()) {
				kriterienList.add(new Kriterium(caption, "Typ", suchkriterium.getHaupttyp()));
				caption = null;
			}
			if(!Optional.ofNullable(suchkriterium.getUntertyp()).orElse("").isEmpty()) {
				kriterienList.add(new Kriterium(caption, "U-Typ", suchkriterium.getUntertyp()));
				caption = null;
			}
			if(!Optional.ofNullable(suchkriterium.getStandort1()).orElse("").isEmpty()) {
				kriterienList.add(new Kriterium(caption, buckr.getBezeichnunggebaeude(), suchkriterium.getStandort1()));
				caption = null;
			}
			if(!Optional.ofNullable(suchkriterium.getStandort2()).orElse("").isEmpty()) {
				kriterienList.add(new Kriterium(caption, buckr.getBezeichnungetage(), suchkriterium.getStandort2()));
				caption = null;
			}
			if(!Optional.ofNullable(suchkriterium.getStandort3()).orElse("").isEmpty()) {
				kriterienList.add(new Kriterium(caption, buckr.getBezeichnungraum(), suchkriterium.getStandort3()));
				caption = null;
			}
			if(!Optional.ofNullable(suchkriterium.getOrgeinheit()).orElse("").isEmpty()) {
				kriterienList.add(new Kriterium(caption, buckr.getBezeichnungorgeinheit(), suchkriterium.getOrgeinheit()));
				caption = null;
			}
			if(!Optional.ofNullable(suchkriterium.getBereich()).orElse("").isEmpty()) {
				kriterienList.add(new Kriterium(caption, buckr.getBezeichnungbereich(), suchkriterium.getBereich()));
				caption = null;
			}
			if(suchkriterium.getFreeitemswerte() != null && !suchkriterium.getFreeitemswerte().isEmpty()) {
				// Free-field criteria restart the caption as 'Zusatzdaten'; each row shows up to
				// two operator/value pairs, e.g. '>= 10 < 20'.
				caption = "Zusatzdaten";
				for(SuchKriteriumFreifeld skf : suchkriterium.getFreeitemswerte()) {
					StringBuilder sb = new StringBuilder();
					if(skf.getOp1() != null)
						sb.append(skf.getOp1()).append(" ").append(skf.getV1()).append(" ");
					if(skf.getOp2() != null)
						sb.append(skf.getOp2()).append(" ").append(skf.getV2());
					kriterienList.add(new Kriterium(caption, skf.getCaption(), sb.toString()));
					caption = null;
				}
			}
			if(!Optional.ofNullable(suchkriterium.getInvmuster()).orElse("").isEmpty()) {
				kriterienList.add(new Kriterium(caption, "Vorlage", suchkriterium.getInvmuster()));
				caption = null;
			}
			// This branch always adds one period row; without both dates it reads 'keine Angabe',
			// otherwise each given bound is prefixed by its marker and formatted as day, month,
			// year.
			if(suchkriterium.getDatumvon() == null && suchkriterium.getDatumbis() == null) {
				kriterienList.add(new Kriterium("Zeitraum", "keine Angabe", null));
			} else {
				StringBuilder sb = new StringBuilder();
				if(suchkriterium.getDatumvon() != null)
					sb.append(suchkriterium.getKennzdatumvon()).append(" ").append(Const.SDF_ddMMyyyy.format(suchkriterium.getDatumvon())).append(" ");
				if(suchkriterium.getDatumbis() != null)
					sb.append(suchkriterium.getKennzdatumbis()).append(" ").append(Const.SDF_ddMMyyyy.format(suchkriterium.getDatumbis()));
				kriterienList.add(new Kriterium("Zeitraum", sb.toString(), null));
			}
			// wenn ein Status angegeben ist, dann handelte es sich um eine Inventarbestandsliste
			if(suchkriterium.getStatus() != null) {
				kriterienList.add(new Kriterium("Darstellungsform", "nur Inventarbestandsdaten", null));
				kriterienList.add(new Kriterium("Status heute", suchkriterium.getStatus().getCaption(), null));
			}
		}
	}

	public String getTitel() {
		return titel;
	}

	/**
	 * Each terminal operation asks for a new iterator and so starts a new query from the first
	 * block; the totals in gwSum and gwMap keep accumulating across such runs.
	 */
	public Stream<InventarWrapper> getInventare() throws ServiceException {
		// Die Inventare werden blockweise nachgeladen und gestreamt,
		// damit nicht alle von der Suche gefundenen Einträge
		// gleichzeitig im Speicher gehalten werden müssen.
		return StreamSupport.stream(new Iterable<InventarWrapper>() {
			@Override
			public Iterator<InventarWrapper> iterator() {
				return new InventarIterator();
			}
		}.spliterator(), false);
	}

	/**
	 * Holds only inventories already pulled from the stream, so read it after getInventare has
	 * been consumed.
	 */
	public GroupWrapper getSummen() {
		return gwSum;
	}

	public List<Kriterium> getKriterien() {
		return kriterienList;
	}

	/**
	 * One row of the criteria table; the getters turn null parts into empty strings, so a row may
	 * carry just a category or just a label.
	 */
	public static class Kriterium {
		private final String kategorie;
		private final String attr1;
		private final String attr2;

		private Kriterium(String kategorie, String attr1, String attr2) {
			this.kategorie = kategorie;
			this.attr1 = attr1;
			this.attr2 = attr2;
		}

		public String getKategorie() {
			return kategorie == null ? "" : kategorie;
		}

		public String getAttr1() {
			return attr1 == null ? "" : attr1;
		}

		public String getAttr2() {
			return attr2 == null ? "" : attr2;
		}
	}

	/**
	 * Pages through the search results with a one-element look-ahead: prevInv, currInv and nextInv
	 * form a sliding window, which the grouping needs to see where groups start and end.
	 */
	private class InventarIterator implements Iterator<InventarWrapper> {
		private Queue<Inventar> queue;
		private Inventar prevInv;
		private Inventar currInv;
		private Inventar nextInv;

		public InventarIterator() {
			fillQueue();
			// The first block is requested while nextInv is still null; its first element becomes
			// the look-ahead, and an empty result makes hasNext false at once.
			nextInv = queue.poll();
		}

		private void fillQueue() {
			try {
				// The checked ServiceException is wrapped because Iterator methods cannot throw
				// it.
				queue = new ArrayDeque<>(serviceProvider.getInventarService().getInventare(user, buckr, suchkriterium, order, nextInv, 100));
			} catch(ServiceException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean hasNext() {
			// Depends only on the look-ahead, so it never fetches anything.
			return nextInv != null;
		}

		@Override
		public InventarWrapper next() {
			// Callers must check hasNext first: with nextInv null, currInv becomes null and the
			// totals below dereference it.
			prevInv = currInv;
			currInv = nextInv;
			// Here nextInv still equals currInv, so the refill is requested with the inventory
			// just taken; when it returns nothing, nextInv becomes null and iteration ends.
			if(nextInv != null && queue.isEmpty()) {
				fillQueue();
			}
			nextInv = queue.poll();
			List<GroupWrapper> kopf = new ArrayList<>();
			List<GroupWrapper> fuss = new ArrayList<>();
			// alle zu gruppierenden Merkmale durchlaufen...
			StringBuilder key = new StringBuilder();
			boolean kopfAusgeloest = false;
			boolean fussAusgeloest = false;
			// Each grouping level adds one segment to the key. A level whose value differs from
			// the previous inventory opens a header for itself and every deeper level. One that
			// differs from the next inventory closes footers the same way, inserted at the front
			// so the innermost group comes first. E.g. levels gebaeude, etage with prev A/A|1,
			// curr A/A|2 and next B/B|1: kopf holds the floor group, fuss holds the floor group,
			// then the building group.
			for(Map.Entry<String, String> entry : groupByNameAndBez.entrySet()) {
				String prevValue = createStammdatenValue(entry.getKey(), prevInv);
				String currValue = createStammdatenValue(entry.getKey(), currInv);
				// prevInv and nextInv are null at the start and end, which gives values such as ''
				// or '|', so the first and last inventories differ from their missing neighbours.
				String nextValue = createStammdatenValue(entry.getKey(), nextInv);
				if(key.length() > 0)
					key.append("@");
				key.append(currValue);
				GroupWrapper gw = gwMap.get(key.toString());
				if(gw == null) {
					String bez = null;
					Map<String, ?> stammdaten = stammdatenMap.get(entry.getKey());
					if(stammdaten != null) {
						// The description lookup works because currValue has the same composite
						// form as the master-data keys; anlkey, bezeichnung and invMuster have no
						// master data and get no description.
						Object o = stammdaten.get(currValue);
						if(o != null)
							bez = DefaultStringConverter.getInstance().getText(o);
					}
					String schl = currValue;
					// The group shows only the last '|' segment, e.g. 'R3' from 'G1|E2|R3'. An
					// empty segment ends the loop, so neither this level nor any deeper one is
					// counted or gets a header or footer for this inventory.
					int idx = currValue.lastIndexOf('|');
					if(idx != -1)
						schl = schl.substring(idx+1, schl.length());
					// wenn es keine Merkmalsausprägung gibt, dann gibt es keine neue Gruppe
					if(schl.isEmpty()) break;
					gwMap.put(key.toString(), gw = new GroupWrapper(entry.getValue(), schl, bez));
				}
				// The count and the quantity are added under the inventory's unit, so different
				// units are kept apart.
				gw.addToAttr("Anzahl", "Anzahl", 1);
				gw.addToAttr(currInv.getEinheit(), "Menge ("+currInv.getEinheit()+")", currInv.getMenge());
				// wo beginnt eine neue Gruppe
				if(kopfAusgeloest || !currValue.equals(prevValue)) {
					kopfAusgeloest = true;
					kopf.add(gw);
				}
				// wo endet eine Gruppe
				if(fussAusgeloest || !currValue.equals(nextValue)) {
					fussAusgeloest = true;
					fuss.add(0, gw);
				}
			}
			// und Anzahl und Menge aggregieren
			gwSum.addToAttr("Anzahl", "Anzahl", 1);
			gwSum.addToAttr(currInv.getEinheit(), "Menge ("+currInv.getEinheit()+")", currInv.getMenge());
			try {
				// Free fields come from the service, and the base-data fields are appended to that
				// same list. The photo is loaded only when the inventory is flagged as having one.
				// Any failure is rethrown unchecked, which ends the stream.
				List<Freifeld> ffList = serviceProvider.getInventarService().getFreifelder(user, currInv);
				ffList.addAll(Methods.createGrunddatenFreifelder(currInv, buckr));
				InventarFoto invFoto = Boolean.TRUE.equals(currInv.getWithfoto())
						? serviceProvider.getInventarService().getFoto(user, currInv)
						: null;
				return new InventarWrapper(currInv, invFoto, createRubrikListe(ffList), createHistorieListe(ffList), kopf, fuss);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Keeps only fields that are present in fieldNames and not marked mandatory. The sorted
		 * fields are filed under their rubric, with rubrics in order of first appearance; a later
		 * field with the same name replaces the earlier one.
		 */
		private Map<String, RubrikWrapper> createRubrikListe(List<Freifeld> ffList) {
			Map<String, RubrikWrapper> result = new LinkedHashMap<>();
			Map<String, Rubrik> rubrikMap = (Map<String, Rubrik>) stammdatenMap.get("rubrik");
			ffList.stream()
					// leere Einträge nur mitgeben, wenn nicht nur gefüllte Felder gewünscht sind
					.filter(ff -> {
						if(nurgefuelltefelder && ff.isEmpty())
							return false;
						PrintFieldProperties pfp = fieldNames.get(ff.getName());
						return pfp != null && !Optional.ofNullable(pfp.isMandatory()).orElse(false);
					})
					// die Freifelder sortieren
					.sorted(FreifeldComparator.getInstance())
					// und erzeuge die Rubrikenliste
					.forEach(ff -> {
						RubrikWrapper rubrikWrapper = result.get(ff.getRubrik());
						if(rubrikWrapper == null) {
							result.put(ff.getRubrik(), rubrikWrapper = new RubrikWrapper(rubrikMap.get(ff.getRubrik())));
						}
						rubrikWrapper.add(new FreifeldWrapper(ff.getName(), ff.getBezeichnung(), ff.getValue()));
					});
			return result;
		}

		/**
		 * Loads the history entries and their details for the current inventory. A detail is kept
		 * when its print field has history turned on, or when no print field is found and
		 * mitallghist is set. Before the lookup, field names are upper-cased and a leading '#' is
		 * dropped.
		 */
		private List<HistorieWrapper> createHistorieListe(List<Freifeld> ffList) {
			List<HistorieWrapper> result = new ArrayList<>();
			Map<String, FreifeldDef> ffdMap = (Map<String, FreifeldDef>) stammdatenMap.get("freifelddef");
			try {
				for(Historie h : serviceProvider.getInventarService().getHistorie(user, currInv, null, -1)) {
					List<HisdetailWrapper> hisdetail = new ArrayList<>();
					for(Hisdetail hd : serviceProvider.getInventarService().getHisdetail(user, h, null, -1)) {
						String fn = hd.getFeldname().toUpperCase();
						// wenn das Feld anzuzeigen ist, dann als Hisdetail mitgeben
						if(fn.startsWith("#"))
							fn = fn.substring(1);
						PrintFieldProperties pfp = fieldNames.get(fn);
						// gibt es eine PDF-Caption dazu?
						if(pfp == null) {
							String fn2 = Methods.hisFieldNameMappings2.get(fn);
							if(fn2 != null) {
								// A mapped name may list several print fields separated by "|";
								// the first field that has history switched on is used. A single
								// name is looked up directly.
								String[] ss = fn2.split("\\|", -1);
								if(ss.length > 0) {
									// If no candidate has history turned on, pfp ends as the last
									// candidate looked up. The detail is then dropped when that
									// field exists, and falls to the mitallghist rule when it does
									// not.
									for(String s : ss) {
										pfp = fieldNames.get(s);
										if(pfp != null && Optional.ofNullable(pfp.getMitHistorie()).orElse(false)) {
											break;
										}
									}
								}
							}
						}
						// ... wenn die Caption nicht gefunden wurde, aber alle Felder mitgegeben wurden,
						// dann legen wir das Hisdetail trotzdem rein
						if(pfp != null && Optional.ofNullable(pfp.getMitHistorie()).orElse(false)
								|| (pfp == null && mitallghist)) {
							hisdetail.add(new HisdetailWrapper(hd, currInv, ffdMap));
						}
					}
					// die Historie darf es nur geben, wenn Details anzuzeigen sind
					// ... oder wenn alle Felder mit angezeigt werden sollen
					if(hisdetail.isEmpty() && !mitallghist)
						continue;
					// die Historie mit allen Details hinzufügen
					result.add(new HistorieWrapper(h, hisdetail));
				}
				return result;
			} catch(ServiceException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Builds the value in master-data key form by prefixing the parent levels: raum yields
		 * building|floor|room, etage yields building|floor, untertyp yields type|subtype, bereich
		 * yields unit|area, and other names yield the plain value. E.g. 'G1', 'E2' and 'R3' give
		 * 'G1|E2|R3'; for a null inventory raum gives '||'.
		 */
		private String createStammdatenValue(String name, Inventar inv) {
			StringBuilder result = new StringBuilder();
			if("raum".equalsIgnoreCase(name)) {
				result.insert(0, getStringValue(name, inv)).insert(0, "|");
				name = "etage";
			}
			if("etage".equalsIgnoreCase(name)) {
				result.insert(0, getStringValue(name, inv)).insert(0, "|");
				name = "gebaeude";
			}
			if("untertyp".equalsIgnoreCase(name)) {
				result.insert(0, getStringValue(name, inv)).insert(0, "|");
				name = "haupttyp";
			}
			if("bereich".equalsIgnoreCase(name)) {
				result.insert(0, getStringValue(name, inv)).insert(0, "|");
				name = "orgeinheit";
			}
			result = result.insert(0, getStringValue(name, inv));
			return result.toString();
		}

		private String getStringValue(String name, Inventar inv) {
			if(inv == null)
				return "";
			// Reads the property named by name through B2Utils.getValue; a null inventory and a
			// null value both become an empty string.
			Object o = B2Utils.getValue(inv, name);
			return o == null ? "" : o.toString();
		}
	}
}
