/*
 * Holds application-wide constants in static fields of one abstract class: mode and status codes,
 * German display labels, row limits for query forms, table lists, shared date and number formats,
 * and lookup maps. Most values are plain literals, but several static blocks fill lists and maps.
 * The JVM runs field initializers and static blocks top to bottom when the class is first used, so
 * a field that reads a collection must stay below the block that fills it. The key-converter map
 * links its entries through parent keys into chains such as building, floor and room. Index
 * constants such as the room status codes and the RBK column numbers match positions in arrays
 * defined here.
 */
package de.ixnovo.Kai;

import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.utils.TableKeyKonverterInfo;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static and is reached
 * as Const.NAME.
 */
public abstract class Const
{
	static public final String APPL_ID = "Kai";
	/**
	 * The same version text also appears literally inside HELP_FILE and HELP_DEST_FILE, so
	 * changing this value does not change those paths.
	 */
	static public final String APPL_VERSION = "02.03";

	/**
	 * Edit mode codes run from 1 to 6. As static final ints set from literals they are
	 * compile-time constants, so the compiler inlines them into other classes, and changing a
	 * value requires recompiling the code that uses it.
	 */
	static public final int MODE_NEU = 1;
	static public final int MODE_AEN = 2;
	static public final int MODE_ANZ = 3;
	static public final int MODE_IMP = 4;
	static public final int MODE_EXP = 5;
	static public final int MODE_ZUO = 6;

	// Inventur Modus
	static public final int INVMODE_NORMAL = 1; // normales menü
	static public final int INVMODE_INVENTUR = 2; // Menu in geöffneter Inventur
	static public final int INVMODE_NACHBEARB = 3; // Nachbearbeitung Zählliste
	static public final int INVMODE_SAMMELBEARB = 4; // Sammelbearbeitung Fehlkommunikation
	static public final int INVMODE_ANLQRY = 5; // Query ohne Inventuraufnahme

	// Inventur-Nachbearbeitungsmodus
	static public final String INVNACHMODE_FERTIGE_AUSBLENDEN = "fertige ausblenden";
	/**
	 * All three labels are 18 characters long, with the two shorter ones padded by trailing
	 * spaces, so an equals comparison against these constants must keep those spaces.
	 */
	static public final String INVNACHMODE_NUR_DIFFERENZEN = "nur Differenzen   ";
	static public final String INVNACHMODE_NUR_IGNORIERTEN = "nur Ignorierte    ";

	/**
	 * Each of these arrays is ordered, and code that works with an entry's position rather than
	 * its text depends on that order; inserting an entry in the middle shifts every later
	 * position.
	 */
	public final static String[] fidNumTyp = {"summieren", "berechnen"};
	public final static String[] fidKeyTyp = {"alle Zeichen", "nur Zahlen"};
	public final static String[] fidKeyFormat = {"links", "rechts"};
	/**
	 * The three entries give sample renderings for day.month.year, month.year and year only.
	 */
	public final static String[] fidDateFormat = {"31.12.2004", "12.2004", "2004"};
	public final static String[] fidDataTypes = {"Text", "Datum", "Zahlen", "Schlüssel", "Schalter", "Url", "Multi"};
	/**
	 * These are the same three strings, in the same order, as FID_SORTTYPE further down.
	 */
	public final static String[] fidSortType = {"Name", "Bezeichnung", "Position"};
	public final static String[] pflichtBez = {"Pflichtfeld", "Meldung"};
	public final static String[] fidMusterFlag = {"N", "W", "H"};

	public final static String[] selArt = {"Bestand", "Änderung", "Zugang", "Abgang", "Erfasst", "Letzte Inventur", "Letzte Statusänderung"};
	public final static String[] selStatus = {"alles", "keine A/U/L", "A - abgegangen", "U - ungeklärt", "L - gelöscht"};
	public final static String[] selVon = {"=", "von", "bis"};
	public final static String[] selBis = {"bis"};
	/**
	 * Repeats the first five entries of fidDataTypes in the same order, without "Url" and "Multi".
	 */
	public final static String[] atfDataTypes = {"Text", "Datum", "Zahlen", "Schlüssel", "Schalter"};
	public final static String[] atfViewModes = {"Alle", "A-Felder", "Z-Felder"};

	/**
	 * Each entry joins a name and a code with a semicolon, so splitting at ';' gives exactly two
	 * parts. Every code is one letter followed by six digits.
	 */
	public final static String[] peFactories = {
			"InventarSeite;A000000",
			"AnlageGutAktiv;B010000",
			"Organisation;D010011",
			"BereichOhneOrg;D011100",
			"Gebaeude;E010011",
			"Etage;E011112",
			"Raum;E011200",
			"HauptTyp;F010011",
			"UnterTyp;F011100",
			"InvMuster;G000000",
			"InventarBezeichnung;H000000",
			"InventarNra;Z010000",
			"InventarNrGesamt;Z020000",
			"InventarNrLeer;Z030000"};

	static public final String GLOBAL_MANDANT = "GLOBAL";

	/**
	 * All three values also appear in anlBuConTypes further down.
	 */
	public final static String[] syncConTypes = {"IpLen10", "http", "https"};

	/**
	 * The room status codes 0 to 3 are the positions of the matching labels in raumStatus, so
	 * raumStatus[RAUM_STATUS_FERTIG] yields "fertig"; looking up a code outside 0..3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	final public static int RAUM_STATUS_NICHT_BETRETEN = 0;
	public final static int RAUM_STATUS_AUFNAHME_UNTERBROCHEN = 1;
	final public static int RAUM_STATUS_VERSCHLOSSEN = 2;
	public final static int RAUM_STATUS_FERTIG = 3;
	public final static String[] raumStatus = {"noch nicht betreten", "Aufnahme unterbrochen", "verschlossen", "fertig"};
	/**
	 * mitarbeiterStatus and gangStatus also hold four labels each, but they have no named index
	 * constants here.
	 */
	public final static String[] mitarbeiterStatus = {"noch nicht begonnen", "Aufnahme unterbrochen", "nicht möglich", "fertig"};
	public final static String[] gangStatus = {"nicht begonnen", "in Bearbeitung", "fertig", "abgebrochen"};
	public final static String[] inventarZustand = {"beschädigt", "unbrauchbar", "Etikett beschädigt", "Etikett fehlt", "..."};
	/**
	 * Five labels, so valid positions run from 0 to 4.
	 */
	public final static String[] inventurStatus = {"neu", "eröffnet", "gestartet", "Zählung beendet", "fertig"};
	public final static String UNBEKANNTES_INVENTARGUT = "unbekanntes Inventargut";

	/**
	 * Nineteen table names. The trailing comma after the last entry is legal in a Java array
	 * initializer and adds no element. All seven tables named in TABELLE_KEY1_NAMES appear in this
	 * list.
	 */
	static public final String[] syncTables =
	{
			"abibereich",
			"abistamm",
			"bereich",
			"etagen",
			"freeitemsdef",
			"gangliste",
			"gebaeude",
			"haupttypen",
			"inventar",
			"inventarfoto",
			"inventartmp",
			"inventarfototmp",
			"mengeneinheit",
			"orgeinheit",
			"raeume",
			"raumliste",
			"rubrik",
			"untertypen",
			"zaehlliste",
	};

	public final static String STANDORT3 = "Standort3";
	public final static String STANDORT2 = "Standort2";
	public final static String STANDORT1 = "Standort1";
	public final static String UEINHEIT = "UEinheit";

	/**
	 * Each row lists the levels for one permission area, and position 0 of every row is "keine
	 * Berechtigung". The rows hold 5, 3, 5, 2 and 3 entries, so the highest level differs per row;
	 * for example, PERMTEXT[3] accepts only 0 or 1.
	 */
	public final static String[][] PERMTEXT =
			{
					{"keine Berechtigung", "Anzeigen", "Anlegen und Ändern", "Import/Export, Inventuranmeldung", "Löschen"},
					{"keine Berechtigung", "Erfassen", "Synchronisieren"},
					{"keine Berechtigung", "Anlagegüter anzeigen", "Anlagegüter nicht zuordnen", "Anlagegüter zuordnen", "Anlagegüter verwalten"},
					{"keine Berechtigung", "Kai-Konfiguration ändern"},
					{"keine Berechtigung", "Administrator", "Administrator (mit Journal)"}
			};

	// KAI_RBK.
	final public static Object[][] RUBRIKEN = {
			{
					new Integer(1), "KAUFMDAT",
					"Kaufm. Daten                                     ",
					"", new Integer(10)
			},
			{
					new Integer(2), "TECHDAT ",
					"Techn. Daten                                     ",
					"", new Integer(20)
			},
			{
					new Integer(3), "ZUSATZ  ",
					"Zusatzdaten                                      ",
					"", new Integer(30)
			},
			{
					new Integer(4), "ERSTERF ",
					"Ersterfassung                                    ",
					"", new Integer(40)
			},
			{
					new Integer(9), "NICHTSIB",
					"nicht sichtbar                                   ",
					"\"N\"", new Integer(0)
			}};

	/**
	 * These hold the same strings as fidSortType.
	 */
	public final static String FID_SORTTYPE_NAME = "Name";
	public final static String FID_SORTTYPE_BEZEICHNUNG = "Bezeichnung";
	public final static String FID_SORTTYPE_POSITION = "Position";

	public final static String[] FID_SORTTYPE =
			{ FID_SORTTYPE_NAME, FID_SORTTYPE_BEZEICHNUNG, FID_SORTTYPE_POSITION };

	/**
	 * The Bezeichnung and Position values equal the FID ones, so a plain string comparison cannot
	 * tell which list a value came from.
	 */
	public final static String RBK_SORTTYPE_RUBRIK = "Rubrik";
	public final static String RBK_SORTTYPE_BEZEICHNUNG = "Bezeichnung";
	public final static String RBK_SORTTYPE_POSITION = "Position";

	public final static String[] RBK_SORTTYPE =
			{ RBK_SORTTYPE_RUBRIK, RBK_SORTTYPE_BEZEICHNUNG, RBK_SORTTYPE_POSITION };

	// KAI_RBK.
	final public static int RBK_ALTER_SCHLUESSEL  = 0;
	/**
	 * Column positions inside each RUBRIKEN row, starting with RBK_ALTER_SCHLUESSEL at 0. Column 0
	 * is an Integer, 1 an eight-character string padded with spaces, 2 a text padded with trailing
	 * spaces, 3 a visibility string and 4 an Integer. For example,
	 * RUBRIKEN[1][RBK_NEUER_SCHLUESSEL] is "TECHDAT " with a trailing space and
	 * RUBRIKEN[1][RBK_POS] is 20. The elements are typed Object, so reads must be cast. Only the
	 * last row sets column 3, to the three characters N in double quotes, and it has position 0.
	 */
	final public static int RBK_NEUER_SCHLUESSEL  = 1;
	final public static int RBK_BEMERKUNG         = 2;
	final public static int RBK_SICHTBAR          = 3;
	final public static int RBK_POS               = 4;

	// Anzahl Datensätze je Form
	public final static int MAX_MANQRY = 1000;
	/**
	 * Most limits are 1000; only MAX_INVQRY at 100 and MAX_ANLQRY at 40 are lower.
	 */
	public final static int MAX_INVQRY = 100;
	public final static int MAX_ANLQRY = 40;
	public final static int MAX_ABIQRY = 1000;
	public final static int MAX_GANGQRY = 1000;
	public final static int MAX_RLSTQRY = 1000;
	public final static int MAX_ZLSTQRY = 1000;
	public final static int MAX_ELSTQRY = 1000;
	public final static int MAX_HELSTQRY = 1000;
	public final static int MAX_GEBQRY = 1000;
	public final static int MAX_ETAQRY = 1000;
	public final static int MAX_RAUQRY = 1000;
	public final static int MAX_HTYQRY = 1000;
	public final static int MAX_UTYQRY = 1000;
	public final static int MAX_FIDQRY = 1000;
	public final static int MAX_MENQRY = 1000;
	public final static int MAX_RBKQRY = 1000;
	public final static int MAX_USRQRY = 1000;
	public final static int MAX_HISQRY = 1000;
	public final static int MAX_ORGQRY = 1000;
	public final static int MAX_ETTQRY = 1000;
	public final static int MAX_ETLQRY = 1000;
	public final static int MAX_ETPQRY = 1000;
	public final static int MAX_BERQRY = 1000;
	public final static int MAX_LAYQRY = 1000;
	public final static int MAX_CONQRY = 1000;
	public final static int MAX_PERQRY = 1000;
	public final static int MAX_PARQRY = 1000;
	public final static int MAX_ATBQRY = 1000;
	public final static int MAX_ATFQRY = 1000;
	public final static int MAX_TABQRY = 1000;
	public final static int MAX_SUPQRY = 1000;
	public final static int MAX_STAPELQRY = 1000;
	public final static int MAX_INVNUMQRY = 1000;
	public final static int MAX_SKRQRY = 1000;
	public final static int MAX_BEWQRY = 1000;
	public final static int MAX_CBXQRY = 1000;
	public final static int MAX_JOUQRY = 1000;
	public final static int MAX_ISTQRY = 1000;

	public final static int ORIGIN_SKEY = 1;
	public final static int ORIGIN_PKEYZUO = 2;
	public final static int ORIGIN_PKEYINV = 3;
	public final static int ORIGIN_PKEYANL = 4;

	public static final String INVENTUR_FILTER_MIT_INVENTUREN = "mit Inventuren";
	public static final String INVENTUR_FILTER_MIT_LAUFENDEN_INVENTUREN = "mit laufenden Inventuren";
	public static final String INVENTUR_FILTER_MIT_FERTIGEN_INVENTUREN = "mit fertigen Inventuren";
	public static final String INVENTUR_FILTER_OHNE_INVENTUREN = "ohne Inventuren";

	/**
	 * Being final fixes only the reference: the list itself stays modifiable and is filled by the
	 * static block directly below.
	 */
	public static final List<String> INVENTUR_FILTER_STATI_LIST = new ArrayList<>();
	static
	{
		INVENTUR_FILTER_STATI_LIST.add(INVENTUR_FILTER_MIT_INVENTUREN);
		INVENTUR_FILTER_STATI_LIST.add(INVENTUR_FILTER_MIT_LAUFENDEN_INVENTUREN);
		INVENTUR_FILTER_STATI_LIST.add(INVENTUR_FILTER_MIT_FERTIGEN_INVENTUREN);
		INVENTUR_FILTER_STATI_LIST.add(INVENTUR_FILTER_OHNE_INVENTUREN);
	}

	/**
	 * Computed once at class initialization from the list above; they come out as 0, 1, 2 and 3,
	 * in the order of the add calls. Static initializers run in text order, so moving these lines
	 * above the filling block would make indexOf search an empty list and return -1 for all four.
	 */
	public static int INVENTUR_FILTER_STATI_MIT_INVENTUREN = INVENTUR_FILTER_STATI_LIST.indexOf(INVENTUR_FILTER_MIT_INVENTUREN);
	public static int INVENTUR_FILTER_STATI_MIT_LAUFENDEN_INVENTUREN = INVENTUR_FILTER_STATI_LIST.indexOf(INVENTUR_FILTER_MIT_LAUFENDEN_INVENTUREN);
	public static int INVENTUR_FILTER_STATI_MIT_FERTIGEN_INVENTUREN = INVENTUR_FILTER_STATI_LIST.indexOf(INVENTUR_FILTER_MIT_FERTIGEN_INVENTUREN);
	public static int INVENTUR_FILTER_STATI_OHNE_INVENTUREN = INVENTUR_FILTER_STATI_LIST.indexOf(INVENTUR_FILTER_OHNE_INVENTUREN);

	public static final String INVENTUR_ZAEHLERGEBNIS_NICHT_EINDEUTIG = "Zählergebnis nicht eindeutig";

	public static final String INVENTUR_INPUTMODE_INVENTARNR = "InventarNr.";
	public static final String INVENTUR_INPUTMODE_FREMDSCHLUESSEL = "Fremdschlüssel";
	public static final String INVENTUR_INPUTMODE_MIXED = "InvNr & FS";

	/**
	 * Maps the seven key prefixes, which are also declared below as TABELLE_KEY1_* constants, to
	 * converter settings. Hashtable rejects null keys and null values.
	 */
	public static final Map<String, TableKeyKonverterInfo> TABELLE_KEY1_NAMES = new Hashtable<>();

	static
	{
		/*
		 * TABELLEN FÜR DEN KONVERTER
		 */
		Map<String, String> converterRulesMap = new HashMap<>();
		// Every entry's map lists mandant and haushalt, then key2 up to keyN, and the number
		// passed to the constructor equals that N: 2 for GEB, which has only key2, and 4 for RAU,
		// which has key2, key3 and key4. The values stored under keyN are the same strings as the
		// SAG_* constants at the end of the class.
		converterRulesMap.put("mandant", "mandant");
		converterRulesMap.put("haushalt", "haushalt");
		converterRulesMap.put("key2", "gebaeude");

		// Entries at the top of a chain (GEB, TYP and ORGEINH) pass null as the parent key.
		TABELLE_KEY1_NAMES.put("GEB",
		                       new TableKeyKonverterInfo("gebaeude", "GEB", 2, null,
		                                                 DtaGebaeudePKey.class, converterRulesMap,
		                                                 true));

		// A new map is created before each entry, so the put calls that follow never touch a map
		// already passed to an earlier TableKeyKonverterInfo.
		converterRulesMap = new HashMap<>();
		converterRulesMap.put("mandant", "mandant");
		converterRulesMap.put("haushalt", "haushalt");
		converterRulesMap.put("key2", "gebaeude");
		converterRulesMap.put("key3", "etage");

		// ETA names GEB as its parent, and its map is the GEB map plus key3. RAU in turn names ETA
		// and adds key4, giving the chain GEB, ETA, RAU.
		TABELLE_KEY1_NAMES.put("ETA",
		                       new TableKeyKonverterInfo("etagen", "ETA", 3, "GEB",
		                                                 DtaEtagePKey.class, converterRulesMap, true));

		converterRulesMap = new HashMap<>();
		converterRulesMap.put("mandant", "mandant");
		converterRulesMap.put("haushalt", "haushalt");
		converterRulesMap.put("key2", "gebaeude");
		converterRulesMap.put("key3", "etage");
		converterRulesMap.put("key4", "raum");

		TABELLE_KEY1_NAMES.put("RAU",
		                       new TableKeyKonverterInfo("raeume", "RAU", 4, "ETA",
		                                                 DtaRaumPKey.class, converterRulesMap, true));

		converterRulesMap = new HashMap<>();
		converterRulesMap.put("mandant", "mandant");
		converterRulesMap.put("haushalt", "haushalt");
		converterRulesMap.put("key2", "haupttyp");

		TABELLE_KEY1_NAMES.put("TYP",
		                       new TableKeyKonverterInfo("haupttypen", "TYP", 2, null,
		                                                 DtaHTypePKey.class, converterRulesMap,
		                                                 true));

		converterRulesMap = new HashMap<>();
		converterRulesMap.put("mandant", "mandant");
		converterRulesMap.put("haushalt", "haushalt");
		converterRulesMap.put("key2", "haupttyp");
		converterRulesMap.put("key3", "untertyp");

		// UTYP hangs below TYP in the same way, and UEINH hangs below ORGEINH further down.
		TABELLE_KEY1_NAMES.put("UTYP",
		                       new TableKeyKonverterInfo("untertypen", "UTYP", 3, "TYP",
		                                                 DtaUTypePKey.class, converterRulesMap,
		                                                 true));

		converterRulesMap = new HashMap<>();
		converterRulesMap.put("mandant", "mandant");
		converterRulesMap.put("haushalt", "haushalt");
		converterRulesMap.put("key2", "orgeinheit");

		TABELLE_KEY1_NAMES.put("ORGEINH", new TableKeyKonverterInfo("orgeinheit", "ORGEINH", 2,
		                                                             null, DtaOrgEinheitPKey.class,
		                                                             converterRulesMap, true));

		converterRulesMap = new HashMap<>();
		converterRulesMap.put("mandant", "mandant");
		converterRulesMap.put("haushalt", "haushalt");
		converterRulesMap.put("key2", "orgeinheit");
		converterRulesMap.put("key3", "bereich");

		TABELLE_KEY1_NAMES.put("UEINH", new TableKeyKonverterInfo("bereich", "UEINH", 3,
		                                                           "ORGEINH", DtaBereichPKey.class,
		                                                           converterRulesMap, true));
	}

	/**
	 * These are the same strings as the keys of TABELLE_KEY1_NAMES above, so
	 * TABELLE_KEY1_NAMES.get(TABELLE_KEY1_RAUM) returns the room entry.
	 */
	public static final String TABELLE_KEY1_GEBAEUDE = "GEB";
	public static final String TABELLE_KEY1_ETAGE = "ETA";
	public static final String TABELLE_KEY1_RAUM = "RAU";

	public static final String TABELLE_KEY1_TYP = "TYP";
	public static final String TABELLE_KEY1_UTYP = "UTYP";

	public static final String TABELLE_KEY1_ORGEINHEIT = "ORGEINH";
	public static final String TABELLE_KEY1_BEREICH = "UEINH";

	public static final String TABELLE_STAMM_FELD = "FELD";
	public static final String TABELLE_STAMM_WERT = "WERT";

	public static final String TABELLE_DEFAULT_VALUE_TAB_KZ = "-X";

	/**
	 * Varianten des Etiketten-Typs
	 */
	public static final String SPEZIELLE_ETITYP_DATEI = "@Datei";
	/**
	 * Both variants begin with "@".
	 */
	public static final String SPEZIELLE_ETITYP_ZEBRA = "@Zebra";

	// tac: Suchmaske pro Modul
	public final static int MAX_SUCHFELD = 30;

	// anlbuSchnittstelle: Anlagenbuch-History
	public static final String anlbuHisBarrier = "Abgleich mit Anlagenbuch erfolgt.";
	/**
	 * The block below fills this list with six entries in a fixed order; "IpLen10", "http" and
	 * "https" are also the three entries of syncConTypes.
	 */
	public static final List<String> anlBuConTypes = new ArrayList<>();

	static
	{
		anlBuConTypes.add("Client");
		anlBuConTypes.add("IpLen5");
		anlBuConTypes.add("IpLen10");
		anlBuConTypes.add("http");
		anlBuConTypes.add("https");
		anlBuConTypes.add("Local");
	}

	/**
	 * LinkedHashMap keeps insertion order, so iterating yields the fifteen short keys and their
	 * display names in the order of the put calls below.
	 */
	public static Map<String, String> anlBuNames = new LinkedHashMap<>();

	static
	{
		anlBuNames.put("dava", "DATEV");
		anlBuNames.put("dav2", "DATEV (Kanzlei-Rechnungswesen pro 1.4)");
		anlBuNames.put("dia3", "Diamant/3");
		anlBuNames.put("entr", "WILKEN ENTIRE");
		anlBuNames.put("huh", "H+H");
		anlBuNames.put("info", "INFOMA");
		anlBuNames.put("kirp", "KIRP");
		anlBuNames.put("mach", "MACH");
		anlBuNames.put("navi", "Navision");
		anlBuNames.put("sage", "Sage");
		anlBuNames.put("sapa", "SAP");
		anlBuNames.put("sap3", "SAP (JCO 3)");
		anlBuNames.put("sapb", "SAP (Demo)");
		anlBuNames.put("sask", "SASKIA");
		anlBuNames.put("wip5", "WILKEN P/5");
	}

	/**
	 * A plain HashMap, so iteration order is not defined. Several codes share one text; for
	 * example, "ANMELD" and "USRGET" both map to "Anmeldung". A get call on a code not listed
	 * returns null.
	 */
	public static Map<String, String> tacTextMapping = new HashMap<>();

	static
	{
		tacTextMapping.put("ANMELD", "Anmeldung");
		tacTextMapping.put("USRGET", "Anmeldung");
		tacTextMapping.put("USRPUT", "Benutzer");
		tacTextMapping.put("MANPUT", "Mandant");
		tacTextMapping.put("MANCPY", "Mandant");
		tacTextMapping.put("MANSPR", "Mandant");
		tacTextMapping.put("FIDPUT", "Freifeld");
		tacTextMapping.put("INVPUT", "Inventar");
		tacTextMapping.put("REORG", "Reorganisation");
		tacTextMapping.put("ABISTAT", "Inventur");
		tacTextMapping.put("GANGPUT", "Inventur");
		tacTextMapping.put("ABIPUT", "Inventur");
		tacTextMapping.put("ABBPUT", "Inventur");
		tacTextMapping.put("HTYPUT", "Inventar-Typ");
		tacTextMapping.put("UTYPUT", "Inventar-Typ");
		tacTextMapping.put("MENPUT", "Mengeneinheit");
		tacTextMapping.put("RBKPUT", "Rubrik");
		tacTextMapping.put("GEBPUT", "Standort");
		tacTextMapping.put("ETAPUT", "Standort");
		tacTextMapping.put("RAUPUT", "Standort");
		tacTextMapping.put("ORGPUT", "Org.-Einheit");
		tacTextMapping.put("BERPUT", "Org.-Einheit");
		tacTextMapping.put("PERPUT", "Benutzer");
		tacTextMapping.put("CONPUT", "Verbindungen");
		tacTextMapping.put("ATBPUT", "Anlagen-Tableau");
		tacTextMapping.put("ATFPUT", "Anlagen-Tableau");
		tacTextMapping.put("TABPUT", "Tabellen");
		tacTextMapping.put("SUPPGET", "Wartung");
		tacTextMapping.put("SUPPPUT", "Wartung");
		tacTextMapping.put("LOGL", "Protokollierung");
		tacTextMapping.put("LAYPUT", "Listen");
		tacTextMapping.put("ETTPUT", "Etiketten");
		tacTextMapping.put("ETLPUT", "Etiketten");
		tacTextMapping.put("ETPPUT", "Etiketten");
	}

	/**
	 * Unterstützungsarchive.
	 */
	public final static int MAX_INV_PER_LOOP = 100;
	/**
	 * Reading the regex left to right: any prefix, "Kai-", two digits, a dot and two digits, "-",
	 * any text, "_", one or more word characters, "_", eight digits, "-", six digits, "_", at
	 * least one character, then "_SS" with 1, 2 or 3, and ".zip" in any letter case. For example,
	 * "Kai-12.34-x_abc_12345678-123456_y_SS2.ZIP" fits, while the same name ending in "_SS4.zip"
	 * does not.
	 */
	public static final String SUPPORTFILENAMEPATTERN = ".*Kai-[0-9]{2}\\.[0-9]{2}-.{0,}_\\w{1,}_[0-9]{8}-[0-9]{6}_.{1,}_SS[1-3]\\.[zZ][iI][pP]";

	/**
	 * Zugangscode.
	 */
	public static final String LOGIN_CODE_SEPARATOR = "-";
	public static final String LOGIN_CODE_KEY_SEPARATOR = ".";
	/**
	 * An ordinary Java string literal; Java substitutes nothing in "${...}", so the text stays
	 * exactly as written.
	 */
	public static final String LOGIN_CODE_KEY = "${LOGIN_CODE}";
	public static final String LOGIN_CODE_TABLE_GEB_PREFIX = "GEB";
	public static final String LOGIN_CODE_TABLE_ETA_PREFIX = "ETA";
	public static final String LOGIN_CODE_TABLE_RAU_PREFIX = "RAU";
	public static final String LOGIN_CODE_TABLE_KEY_POSTFIX_EMAIL_ADRESSE = "EMAIL_ADRESSE";

	public static final String MELDE_CLIENT_LOGGING_EMAIL_SEPARATOR = "|";
	/**
	 * The text contains a "\n" line break and ends with "vom " including a trailing space, so
	 * whatever is appended follows directly after that space.
	 */
	public static final String LOGIN_CODE_LOGGING_EMAIL_MESSAGE = "Dies ist eine automatisch generierte Email. Bitte antworten Sie nicht auf diese.\nDieser Email angehängt ist das Logging-Protokoll des Zugangscode-Versands der Inventur vom ";

	/**
	 * Konstanten: Systeminfo.
	 */
	public final static String SP_VERSION = "Version";
	public final static String SP_MANDANT = "Mandant";
	public final static String SP_BUCKR = "Buchungskreis";
	public final static String SP_ERSTELLER = "Ersteller";
	public final static String SP_RESOURCEID = "ResourceID";
	public final static String SP_DATUM = "Datum";
	public final static String SP_UHRZEIT = "Uhrzeit";
	public final static String SP_KOMMENTAR = "Kommentar";
	public final static String SP_FLAG_CONFIG = "Konfiguration";
	public final static String SP_FLAG_LOGFILES = "Logdateien";
	public final static String SP_FLAG_STAMMDATEN = "Stammdaten";
	public final static String SP_FLAG_INVENTARE = "Inventare";
	public final static String SP_FLAG_FOTOS = "Fotos";
	public final static String SP_FLAG_HISTORIE = "Historie";
	public final static String SP_FLAG_INVENTUREN = "Inventuren";
	public final static String SP_FLAG_JOURNAL = "Journal";
	public final static String SP_FLAG_BENUTZER = "Benutzer";
	public final static String SP_FLAG_BERECHTIGUNGEN = "Berechtigungen";

	/**
	 * The MAN_FLAG values are a subset of the SP_FLAG values, without Konfiguration, Logdateien
	 * and Fotos.
	 */
	public final static String MAN_FLAG_STAMMDATEN = "Stammdaten";
	public final static String MAN_FLAG_INVENTARE = "Inventare";
	public final static String MAN_FLAG_HISTORIE = "Historie";
	public final static String MAN_FLAG_INVENTUREN = "Inventuren";
	public final static String MAN_FLAG_JOURNAL = "Journal";
	public final static String MAN_FLAG_BENUTZER = "Benutzer";
	public final static String MAN_FLAG_BERECHTIGUNGEN = "Berechtigungen";

	/**
	 * formate.
	 */
	public static SimpleDateFormat SDF_ddMMyyHHmm = new SimpleDateFormat("dd.MM.yy HH:mm");
	/**
	 * SimpleDateFormat fields are shared instances that format with the default locale and time
	 * zone in place when the class is initialized.
	 */
	public static SimpleDateFormat SDF_ddMMyyyyHHmmss = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static SimpleDateFormat SDF_HHmmss = new SimpleDateFormat("HH:mm:ss");
	/**
	 * In this pattern, hh is the hour on a 1 to 12 clock, and SSSS pads milliseconds to four
	 * digits.
	 */
	public static SimpleDateFormat SDF_yyyyMMddhhmmssSSSS = new SimpleDateFormat("yyyyMMddhhmmssSSSS");
	public static SimpleDateFormat SDF_ddMMyyyy = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * The pattern contains a dash, so the output has the shape of eight digits, a dash and six
	 * digits, which is the shape SUPPORTFILENAMEPATTERN requires in the middle of a support
	 * archive name.
	 */
	public static SimpleDateFormat SDF_yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMdd-HHmmss");
	public static SimpleDateFormat SDF_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");

	/**
	 * getCurrencyInstance uses the JVM default locale at class initialization, so the currency
	 * symbol and the separators follow that locale.
	 */
	public static NumberFormat DF_BETRAG = NumberFormat.getCurrencyInstance();
	/**
	 * DecimalFormat(String) takes its symbols from the default locale, so 1234.5 formats as
	 * "1,234.50" with English symbols or as "1.234,50" in a German locale.
	 */
	public static DecimalFormat DF_MENGE = new DecimalFormat("#,##0.00");
	/**
	 * DF_00 pads to at least two digits, so 7 becomes "07" while 123 stays "123"; DF_000 pads to
	 * three, so 7 becomes "007".
	 */
	public static DecimalFormat DF_00 = new DecimalFormat("00");
	public static DecimalFormat DF_000 = new DecimalFormat("000");

	/**
	 * These formats only append the unit and do no scaling: formatting 2048 with DF_KILOBYTE gives
	 * "2,048 KB", so the caller must divide the value first.
	 */
	public static DecimalFormat DF_KILOBYTE = new DecimalFormat("#,##0 KB");
	public static DecimalFormat DF_MEGABYTE = new DecimalFormat("#,##0 MB");
	public static DecimalFormat DF_GIGABYTE = new DecimalFormat("#,##0 GB");

	/**
	 * Konstanten: Filenames.
	 */
	public final static String BENUTZER_SHEET = "Benutzer";
	public final static String RECHTE_SHEET = "Zugriffsrechte";

	/**
	 * Konstanten: Datenbank.
	 */
	public final static int CONMAXLEN = 32767;
	/**
	 * Größte ganze Zahl, die ein Web-Client (JavaScript) genau darstellt (2^53 - 1); steht in Auswahlen
	 * für "neu, noch nicht gespeichert".
	 */
	public final static Long MAX_SAFE_INTEGER = 9007199254740991L;
	/**
	 * Ab hier sind Nummern (ids, laufende Nummern) vorläufig von einem Client vergeben und noch nicht
	 * gespeichert.
	 */
	public final static long BASE_TEMPID = 9000000000000000L;
	/**
	 * DATE_0 is zero milliseconds, and dates before it have negative values. DATE_MAX holds the
	 * largest millisecond value a Date can carry. BASE_TEMPID lies below MAX_SAFE_INTEGER, leaving
	 * 7,199,254,740,991 values from BASE_TEMPID up to one less than MAX_SAFE_INTEGER.
	 */
	public final static Date DATE_0 = new Date(0);
	public final static Date DATE_MAX = new Date(Long.MAX_VALUE);

	/**
	 * Konstanten: Dokumentenvorlagen.
	 */
	public static final String DOCUMENTTEMPLATES_BASEDIR = "/documenttemplates/";
	public static final String DOCUMENTTEMPLATES_FILELIST = "doctemplates.lst";

	/**
	 * The property is read once, at class initialization, inside doPrivileged, so under a security
	 * manager the read is checked against this class's permissions rather than those of its
	 * callers. Later changes to java.io.tmpdir do not affect this field.
	 */
	public static final File TMPDIR = new File(AccessController.doPrivileged(
			new PrivilegedAction<String>()
			{
				public String run()
				{
					return System.getProperty("java.io.tmpdir");
				}
			}));
	/**
	 * HELP_FILE and HELP_DEST_FILE are relative paths that differ only in their extension.
	 */
	public static final String HELP_FILE = "help/Kai-02.03-Handbuch.pdf";
	public static final String HELP_DEST_FILE = "help/Kai-02.03-Handbuch.txt";
	public static final int MAX_FIDLEN = 64000;
	public static final String NO_MANDANT_URL = "NO_MANDANT_URL";

	/**
	 * generische Satzarten.
	 */
	public static final String SAG_ANL = "anlkey";
	/**
	 * These values match the strings stored under keyN in the converter maps above: SAG_S1, SAG_S2
	 * and SAG_S3 match the building, floor and room chain, SAG_HT and SAG_UT match TYP and UTYP,
	 * and SAG_OE and SAG_UE match ORGEINH and UEINH.
	 */
	public static final String SAG_BEZ = "bezeichnung";
	public static final String SAG_S1 = "gebaeude";
	public static final String SAG_S2 = "etage";
	public static final String SAG_S3 = "raum";
	public static final String SAG_HT = "haupttyp";
	public static final String SAG_UT = "untertyp";
	public static final String SAG_OE = "orgeinheit";
	public static final String SAG_UE = "bereich";
	public static final String SAG_MUS = "invMuster";
}
