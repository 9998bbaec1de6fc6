/*
 * Handles the Kai server's requests against its database. execute reads a message prefix that
 * names the transaction (TAC), the operation code (OPC) and the user. lesen builds request and
 * response records from MessageFactory templates, then bearbeite runs the handler inside one
 * database transaction, and the reply carries the return code, a message, the cache status and, on
 * success, the response record. Most master-data tables go through the static STAMM registry,
 * whose entries tie a transaction prefix to a table, record class, parent entry, cache name and
 * inventory columns, so stammGet, stammQry and stammPut build their SQL from the record's key and
 * data fields. Inventory items, inventory statistics, metadata, cache versions and maintenance
 * packages have their own handlers; package export and import run on background threads tracked
 * per Mandant in VORGAENGE. Writes raise a static cache version that every reply reports, and
 * after a successful commit the matching Spring cache is cleared.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldExt;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaConnectionData;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemErw;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaResID;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.data.DtaSupportPackageRequest;
import de.ixnovo.Kai.data.DtaSupportFileData;
import de.ixnovo.Kai.data.DtaDownloadSuppRequest;
import de.ixnovo.Kai.data.DtaDownloadSuppResponse;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.server.KaiAppCtx;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.halloServer.messages.MsgPrefix3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Die Anwendung "Kai" des Old-Kai: bearbeitet die Anfragen (TAC/OPC mit Anfragesatz), die über
 * IpLen10Service ankommen, auf den Tabellen der Kai-Datenbank.
 * <p>
 * Die Stammdaten werden allgemein über ihre Satzbeschreibung (Kai.data) und die Nachrichten der
 * MessageFactory bearbeitet: zu jeder Tabelle gibt es die Transaktionen &lt;kurz&gt;QRY (Suche über
 * den Schlüssel der übergeordneten Tabelle), &lt;kurz&gt;GET (Lesen über den Schlüssel) und
 * &lt;kurz&gt;PUT (IWRT anlegen, IUPD ändern, IDEL löschen, ADEL mit allen untergeordneten Sätzen
 * löschen, CHCK nur prüfen). Dazu kommen die Inventargüter (INV*), Inventurstatistik, Metadaten
 * und die Cache-Versionen.
 * <p>
 * Returncodes: 0 in Ordnung, 95 Mandant gesperrt, 96 Satz nicht vorhanden, 97 Satz bereits
 * vorhanden, 98 Satz wird noch verwendet, 90 Prüfung fehlgeschlagen, 99 sonstiger Fehler.
 */
public class Application extends AbstractApplication {

	/**
	 * Return codes are written as decimal text into the prefix's return code field, and only RC_OK
	 * makes execute append the response record after the prefix.
	 */
	public static final int RC_OK = 0;
	/**
	 * Thrown for failed checks such as incomplete keys, missing referenced master data in the item
	 * check, invalid file names and a package without data.
	 */
	public static final int RC_PRUEFUNG = 90;
	public static final int RC_GESPERRT = 95;
	public static final int RC_NICHT_VORHANDEN = 96;
	public static final int RC_VORHANDEN = 97;
	public static final int RC_VERWENDET = 98;
	public static final int RC_FEHLER = 99;

	/**
	 * Cache-Name der Organisationseinheiten.
	 */
	public static final String ORGEINHEITEN_CACHENAME = "ORGEINHEITEN";

	/**
	 * Cache-Namen des Old-Kai und die Namen der Server-Caches, die ihnen entsprechen.
	 */
	public static final Map<String, String> MANDANTEN_CACHE_NAMES = new LinkedHashMap<>();

	/**
	 * Version der Caches; jede Änderung an Stammdaten erhöht sie. Sie geht als Cache-Status mit
	 * jeder Antwort zurück, ein Client frischt seine Caches auf, wenn sie sich ändert.
	 */
	private static final AtomicInteger cacheVersion = new AtomicInteger();

	/**
	 * Cache-Versionen je Mandant und Cache-Name.
	 */
	private static final Map<String, Integer> mandantenCacheVersion = new HashMap<>();

	/**
	 * Registry keyed by transaction prefix (GEB, ETA, ...), in insertion order. A parent must be
	 * registered before its children, because stamm() looks the parent up and appends the child to
	 * its children list. FED is a second key for the FDE entry.
	 */
	private static final Map<String, Stamm> STAMM = new LinkedHashMap<>();

	static {
		// Several client cache names share one server cache name. For example, GEBAEUDE, ETAGEN
		// and RAEUME all map to STANDORTE, so a write to any of those tables clears the same
		// Spring cache. The key set also drives incAllMandantenCacheVersion.
		MANDANTEN_CACHE_NAMES.put("GEBAEUDE", "STANDORTE");
		MANDANTEN_CACHE_NAMES.put("ETAGEN", "STANDORTE");
		MANDANTEN_CACHE_NAMES.put("RAEUME", "STANDORTE");
		MANDANTEN_CACHE_NAMES.put(ORGEINHEITEN_CACHENAME, "ORGEINHEITEN");
		MANDANTEN_CACHE_NAMES.put("BEREICHE", "ORGEINHEITEN");
		MANDANTEN_CACHE_NAMES.put("HAUPTTYPEN", "TYPEN");
		MANDANTEN_CACHE_NAMES.put("UNTERTYPEN", "TYPEN");
		MANDANTEN_CACHE_NAMES.put("MENGENEINHEITEN", "MENGENEINHEITEN");
		MANDANTEN_CACHE_NAMES.put("RUBRIKEN", "RUBRIKEN");
		MANDANTEN_CACHE_NAMES.put("TABELLEN", "TABELLEN");
		MANDANTEN_CACHE_NAMES.put("FREEITEMS", "FREIFELDDEF");
		MANDANTEN_CACHE_NAMES.put("ETITYP", "ETIKETTEN");
		MANDANTEN_CACHE_NAMES.put("ETILAY", "ETIKETTEN");
		MANDANTEN_CACHE_NAMES.put("ETIPOS", "ETIKETTEN");
		MANDANTEN_CACHE_NAMES.put("CONNECTIONS", "CONNECTION");
		MANDANTEN_CACHE_NAMES.put("ANLTAB", "ANLAGENTABLEAU");
		MANDANTEN_CACHE_NAMES.put("ANLTABFIELDS", "ANLAGENTABLEAU");
		MANDANTEN_CACHE_NAMES.put("MANDANTEN", "MANDANTEN");
		MANDANTEN_CACHE_NAMES.put("BERECHTIGUNGEN", "BERECHTIGUNGEN");

		// Stammdaten: Kürzel der Transaktion, Tabelle, Satz, übergeordnete Tabelle, Cache, Spalten
		// im Inventar, über die ein Inventargut den Satz verwendet.
		stamm("GEB", "gebaeude", DtaGebaeude.class, null, "GEBAEUDE", "gebaeude")
				.msg(MessageFactory.getGebReq, MessageFactory.getGebResp, MessageFactory.putGebReq, MessageFactory.putGebResp, MessageFactory.qryGebReq, MessageFactory.qryGebResp);
		// The inventory columns are matched by position from the third key field on, after Mandant
		// and Haushalt. For an Etage key the third field is compared with the inventar column
		// gebaeude and the fourth with etage when pruefeVerwendung checks usage.
		stamm("ETA", "etagen", DtaEtage.class, "GEB", "ETAGEN", "gebaeude", "etage")
				.msg(MessageFactory.getEtaReq, MessageFactory.getEtaResp, MessageFactory.putEtaReq, MessageFactory.putEtaResp, MessageFactory.qryEtaReq, MessageFactory.qryEtaResp);
		stamm("RAU", "raeume", DtaRaum.class, "ETA", "RAEUME", "gebaeude", "etage", "raum")
				.msg(MessageFactory.getRauReq, MessageFactory.getRauResp, MessageFactory.putRauReq, MessageFactory.putRauResp, MessageFactory.qryRauReq, MessageFactory.qryRauResp);
		stamm("ORG", "orgeinheit", DtaOrgEinheit.class, null, ORGEINHEITEN_CACHENAME, "orgeinheit")
				.msg(MessageFactory.getOrgReq, MessageFactory.getOrgResp, MessageFactory.putOrgReq, MessageFactory.putOrgResp, MessageFactory.qryOrgReq, MessageFactory.qryOrgResp);
		stamm("BER", "bereich", DtaBereich.class, "ORG", "BEREICHE", "orgeinheit", "bereich")
				.msg(MessageFactory.getBereichReq, MessageFactory.getBereichResp, MessageFactory.putBereichReq, MessageFactory.putBereichResp, MessageFactory.qryBereichReq, MessageFactory.qryBereichResp);
		stamm("HTY", "haupttypen", DtaHType.class, null, "HAUPTTYPEN", "haupttyp")
				.msg(MessageFactory.getHTypeReq, MessageFactory.getHTypeResp, MessageFactory.putHTypeReq, MessageFactory.putHTypeResp, MessageFactory.qryHTypeReq, MessageFactory.qryHTypeResp);
		stamm("UTY", "untertypen", DtaUType.class, "HTY", "UNTERTYPEN", "haupttyp", "untertyp")
				.msg(MessageFactory.getUTypeReq, MessageFactory.getUTypeResp, MessageFactory.putUTypeReq, MessageFactory.putUTypeResp, MessageFactory.qryUTypeReq, MessageFactory.qryUTypeResp);
		// No inventory columns are given, so inarSpalten is an empty array and pruefeVerwendung
		// returns at once; deleting a free-field definition is never blocked by inventory items.
		stamm("FID", "freeitemsdef", DtaFreeItem.class, null, "FREEITEMS")
				.msg(MessageFactory.getFreeItemReq, MessageFactory.getFreeItemResp, MessageFactory.putFreeItemReq, MessageFactory.putFreeItemResp, MessageFactory.qryFreeItemReq, MessageFactory.qryFreeItemResp);
		// Erweiterte Daten der Freifelder: dieselben Sätze, nur die Bemerkung wird geschrieben.
		stamm("FDE", "freeitemsdef", DtaFreeItemErw.class, null, "FREEITEMS").erweiterung()
				.msg(MessageFactory.getFreeItemErwReq, MessageFactory.getFreeItemErwResp, MessageFactory.putFreeItemErwReq, MessageFactory.putFreeItemErwResp, null, null);
		// FEDGET and FEDPUT resolve to the same Stamm object as FDE; the alias is not added to any
		// children list, so deletes never reach it as a child.
		STAMM.put("FED", STAMM.get("FDE"));
		stamm("MEN", "mengeneinheit", DtaMengenEinheit.class, null, "MENGENEINHEITEN", "einheit")
				.msg(MessageFactory.getMenReq, MessageFactory.getMenResp, MessageFactory.putMenReq, MessageFactory.putMenResp, MessageFactory.qryMenReq, MessageFactory.qryMenResp);
		// With null get messages, stammLesen rejects RBKGET as an unknown transaction; only put
		// and query exist for Rubriken.
		stamm("RBK", "rubrik", DtaRubrik.class, null, "RUBRIKEN")
				.msg(null, null, MessageFactory.putRbkReq, MessageFactory.putRbkResp, MessageFactory.qryRbkReq, MessageFactory.qryRbkResp);
		stamm("TAB", "tabellen", DtaTabellen.class, null, "TABELLEN")
				.msg(null, null, MessageFactory.putTabReq, MessageFactory.putTabResp, MessageFactory.qryTabReq, MessageFactory.qryTabResp);
		stamm("ETT", "etityp", DtaEtiTyp.class, null, "ETITYP")
				.msg(null, null, MessageFactory.putEttReq, MessageFactory.putEttResp, MessageFactory.qryEttReq, MessageFactory.qryEttResp);
		stamm("ETL", "etilay", DtaEtiLay.class, "ETT", "ETILAY")
				.msg(null, null, MessageFactory.putEtlReq, MessageFactory.putEtlResp, MessageFactory.qryEtlReq, MessageFactory.qryEtlResp);
		stamm("ETP", "etipos", DtaEtiPos.class, "ETL", "ETIPOS")
				.msg(null, null, MessageFactory.putEtpReq, MessageFactory.putEtpResp, MessageFactory.qryEtpReq, MessageFactory.qryEtpResp);
		stamm("ATB", "anltab", DtaAnlTab.class, null, "ANLTAB")
				.msg(MessageFactory.getAnlTabReq, MessageFactory.getAnlTabResp, MessageFactory.putAnlTabReq, MessageFactory.putAnlTabResp, MessageFactory.qryAnlTabReq, MessageFactory.qryAnlTabResp);
		stamm("ATF", "anltabfields", DtaAnlTabField.class, "ATB", "ANLTABFIELDS")
				.msg(MessageFactory.getAnlTabFieldsReq, MessageFactory.getAnlTabFieldsResp, MessageFactory.putAnlTabFieldsReq, MessageFactory.putAnlTabFieldsResp, MessageFactory.qryAnlTabFieldsReq, MessageFactory.qryAnlTabFieldsResp);
		// Registered without a parent, so deleting an ANLTAB entry walks only into ATF. As an
		// extension, IWRT needs an existing row and updates it, and IDEL clears its data columns
		// instead of deleting.
		stamm("ATE", "anltabfields", DtaAnlTabFieldExt.class, null, "ANLTABFIELDS").erweiterung()
				.msg(MessageFactory.getAnlTabFieldsErwReq, MessageFactory.getAnlTabFieldsErwResp, MessageFactory.putAnlTabFieldsErwReq, MessageFactory.putAnlTabFieldsErwResp, null, null);
		stamm("CON", "connections", DtaConnection.class, null, "CONNECTIONS")
				.msg(MessageFactory.getConnectionReq, MessageFactory.getConnectionResp, MessageFactory.putConnectionReq, MessageFactory.putConnectionResp, MessageFactory.qryConnectionReq, MessageFactory.qryConnectionResp);
		// A null cache name still raises the global cache version on writes, but adds no
		// per-Mandant version and clears no Spring cache, because MANDANTEN_CACHE_NAMES holds no
		// null key.
		stamm("LAY", "layoutdef", DtaLayoutDef.class, null, null)
				.msg(MessageFactory.getLayoutDefReq, MessageFactory.getLayoutDefResp, MessageFactory.putLayoutDefReq, MessageFactory.putLayoutDefResp, MessageFactory.qryLayoutDefReq, MessageFactory.qryLayoutDefResp);
		stamm("PER", "permissions", DtaPerm.class, null, "BERECHTIGUNGEN")
				.msg(MessageFactory.getPermReq, MessageFactory.getPermResp, MessageFactory.putPermReq, MessageFactory.putPermResp, MessageFactory.qryPermReq, MessageFactory.qryPermResp);
		// ABISTAMM is not a key of MANDANTEN_CACHE_NAMES. A write therefore raises the per-Mandant
		// version under that name, but MANDANTEN_CACHE_NAMES.get yields null and no Spring cache
		// is cleared.
		stamm("ABI", "abistamm", DtaAbiStamm.class, null, "ABISTAMM")
				.msg(MessageFactory.getAbiStammReq, MessageFactory.getAbiStammResp, MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp, MessageFactory.qryAbiStammReq, MessageFactory.qryAbiStammResp);
		stamm("ABB", "abibereich", DtaAbiBereich.class, "ABI", "ABIBEREICH")
				.msg(MessageFactory.getAbiBereichReq, MessageFactory.getAbiBereichResp, MessageFactory.putAbiBereichReq, MessageFactory.putAbiBereichResp, MessageFactory.qryAbiBereichReq, MessageFactory.qryAbiBereichResp);
		// GANG is the parent of RLST and ZLST. The dedicated GANG transaction in bearbeite turns
		// IDEL into ADEL, so both lists are deleted with the Gang.
		stamm("GANG", "gangliste", DtaGang.class, "ABI", "GANG")
				.msg(MessageFactory.getGangReq, MessageFactory.getGangResp, MessageFactory.putGangReq, MessageFactory.putGangResp, MessageFactory.qryGangReq, MessageFactory.qryGangResp);
		stamm("RLST", "raumliste", DtaRaumListe.class, "GANG", "RAUMLISTE")
				.msg(null, null, MessageFactory.putRlstReq, MessageFactory.putRlstResp, MessageFactory.qryRlstReq, MessageFactory.qryRlstResp);
		stamm("ZLST", "zaehlliste", DtaZaehlListe.class, "GANG", "ZAEHLLISTE")
				.msg(null, null, MessageFactory.putZlstReq, MessageFactory.putZlstResp, MessageFactory.qryZlstReq, MessageFactory.qryZlstResp);
		// The result list has a parent but no cache, so its writes only raise the global cache
		// version.
		stamm("ELST", "ergebnisliste", DtaErgListe.class, "ABI", null)
				.msg(null, null, MessageFactory.putElstReq, MessageFactory.putElstResp, MessageFactory.qryElstReq, MessageFactory.qryElstResp);
		// Its parent is GANG, so deleting a Gang with ADEL also deletes that Gang's inventartmp
		// rows found by untersatzWhere.
		stamm("INVTMP", "inventartmp", DtaInvTmp.class, "GANG", null)
				.msg(MessageFactory.getInvTmpReq, MessageFactory.getInvTmpResp, MessageFactory.putInvTmpReq, MessageFactory.putInvTmpResp, MessageFactory.qryInvTmpReq, MessageFactory.qryInvTmpResp);
		// Journal (nur lesen): JOUQRY/IQRY die Einträge des Buchungskreises, JOUQRY/IDET die Feldänderungen eines Eintrags.
		stamm("JOU", "journal", DtaJournal.class, null, null).msg(null, null, null, null, MessageFactory.qryJournalReq, MessageFactory.qryJournalResp);
		// Query-only: every get and put message is null, so stammLesen rejects JODGET and JODPUT.
		stamm("JOD", "journaldetail", DtaJournalDetail.class, null, null).msg(null, null, null, null, MessageFactory.qryJournalDetailReq, MessageFactory.qryJournalDetailResp);
	}

	/**
	 * Created by init from the configured database class and set to null in destroy; every request
	 * uses this one instance for its transaction.
	 */
	private AbstractSql sql;
	/**
	 * Receives one entry per written or rejected row from stammPut and invPut; destroy shuts it
	 * down before the database handle is dropped.
	 */
	private JournalWorker journal;

	/**
	 * Beschreibung einer Stammdatentabelle: der Satz (mit pKey und data) und die Nachrichten, mit
	 * denen die Clients ihn lesen und schreiben.
	 */
	private static class Stamm {
		final String kurz;
		final String table;
		final Class<? extends B3DataGroupItem> satz;
		/**
		 * Prefix of the parent entry in STAMM, or null; pruefeParent reads it to look for the
		 * parent row before an insert.
		 */
		final String parent;
		final String cacheName;
		/**
		 * Empty array when stamm() received no varargs; pruefeVerwendung then skips the inventory
		 * check.
		 */
		final String[] inventarSpalten;
		/**
		 * Filled by stamm() as child entries are registered; loesche and loescheUntersaetze walk
		 * it depth-first.
		 */
		final List<Stamm> children = new ArrayList<>();
		boolean erweiterung;
		/**
		 * Message templates that MessageFactory copies per request; a null request template means
		 * the operation is not offered, and stammLesen reports the transaction as unknown.
		 */
		B3MessageGetRequest getReq;
		B3MessageGetResponse getResp;
		B3MessagePutRequest putReq;
		B3MessagePutResponse putResp;
		B3MessageQryRequest qryReq;
		B3MessageQryResponse qryResp;

		Stamm(String kurz, String table, Class<? extends B3DataGroupItem> satz, String parent, String cacheName, String[] inventarSpalten) {
			this.kurz = kurz;
			this.table = table;
			this.satz = satz;
			this.parent = parent;
			this.cacheName = cacheName;
			this.inventarSpalten = inventarSpalten;
		}

		/**
		 * Sets all six templates at once and returns this, so the static initializer can chain it
		 * after stamm() or erweiterung().
		 */
		Stamm msg(B3MessageGetRequest getReq, B3MessageGetResponse getResp, B3MessagePutRequest putReq, B3MessagePutResponse putResp,
				B3MessageQryRequest qryReq, B3MessageQryResponse qryResp) {
			this.getReq = getReq;
			this.getResp = getResp;
			this.putReq = putReq;
			this.putResp = putResp;
			this.qryReq = qryReq;
			this.qryResp = qryResp;
			return this;
		}

		/**
		 * Der Satz ist eine Erweiterung eines anderen Satzes derselben Tabelle: geschrieben wird
		 * nur per Update.
		 */
		Stamm erweiterung() {
			erweiterung = true;
			return this;
		}

		/**
		 * Each call yields a fresh record through the no-argument constructor. A reflective
		 * failure becomes an unchecked RuntimeException, which execute reports as RC_FEHLER.
		 */
		B3DataGroupItem newSatz() {
			try {
				return satz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The parent's prefix must already be in STAMM; otherwise STAMM.get(parent) is null and the
	 * static initializer fails with a NullPointerException.
	 */
	private static Stamm stamm(String kurz, String table, Class<? extends B3DataGroupItem> satz, String parent, String cacheName, String... inventarSpalten) {
		Stamm s = new Stamm(kurz, table, satz, parent, cacheName, inventarSpalten);
		STAMM.put(kurz, s);
		if (parent != null)
			STAMM.get(parent).children.add(s);
		return s;
	}

	/**
	 * Fehler mit Returncode, der als Antwort an den Client geht.
	 */
	private static class KaiException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * The return code that execute copies into the reply prefix; the exception message becomes
		 * the reply's error text.
		 */
		final int rc;

		KaiException(int rc, String message) {
			super(message);
			this.rc = rc;
		}
	}

	/**
	 * Eine Anfrage: Transaktion, Operation, Benutzer, Anfrage- und Antwortsatz.
	 */
	private static class Anfrage {
		/**
		 * tac, opc and userid hold trimmed prefix fields. bearbeite may replace opc, as it does
		 * for GANG with IDEL.
		 */
		String tac;
		String opc;
		String userid;
		B2DataGroupItem req;
		B2DataGroupItem resp;
		/**
		 * Starts as an empty string, so invPut can tell by isEmpty whether a mass delete has
		 * already set a message.
		 */
		String message = "";
		/** Spring-Cache der geschriebenen Stammdaten, nach dem Festschreiben zu leeren */
		String serverCache;
	}

	// --- Lebenszyklus ---------------------------------------------------------------------

	@Override
	public void init(Properties properties) throws Exception {
		// The database class is loaded by name from the halloServer package, "Derby" by default.
		// Its static getInstance(name, schema, user, password) is invoked reflectively, so the
		// class must offer that exact signature.
		super.init(properties);
		String dbClass = properties.getProperty("Kai_dbClass", "Derby").trim();
		String dbName = properties.getProperty("Kai_dbName");
		// Only the database name is required; schema, user and password may be null and are passed
		// on as they are.
		if (dbName == null)
			throw new Exception("Datenbank-Konfiguration fehlerhaft (Kai_dbName fehlt).");
		Class<?> cl = Class.forName("de.ixnovo.halloServer." + dbClass);
		Method m = cl.getMethod("getInstance", String.class, String.class, String.class, String.class);
		sql = (AbstractSql) m.invoke(null, dbName, properties.getProperty("Kai_dbSchema"), properties.getProperty("Kai_dbUser"),
				properties.getProperty("Kai_dbPassword"));
		journal = new JournalWorker(sql);
		B2Protocol.getInstance().info("Kai-Application auf " + sql.getUrl() + " gestartet.");
	}

	@Override
	public void destroy() {
		// The journal worker is shut down before the SQL handle is released, so its pending
		// entries can still use the handle.
		if (journal != null) {
			journal.shutdown();
			journal = null;
		}
		sql = null;
		super.destroy();
	}

	@Override
	public void execute(B2ByteBuffer rq, B2ByteBuffer rs) throws Exception {
		// Order of work: parse the prefix and request, run the handler inside one transaction,
		// clear the server cache, then write prefix and response.
		MsgPrefix3 prefix = new MsgPrefix3();
		prefix.liesDich(rq);
		Anfrage a = new Anfrage();
		a.tac = prefix.tranZustand.getContent().trim();
		a.opc = prefix.opeCode.getContent().trim();
		a.userid = prefix.userID.getContent().trim();
		int rc;
		try {
			// The request is parsed before the transaction starts, so an unknown transaction or a
			// short record fails without opening one.
			lesen(a, rq);
			sql.beginTransaction();
			// Any exception from the handler, KaiException included, rolls back every row already
			// written for this request and is then passed on to the outer catch.
			try {
				rc = bearbeite(a);
				sql.commit();
			} catch (Exception e) {
				sql.rollback();
				throw e;
			}
			// Reached only after a successful commit, because an exception skips it; the Spring
			// cache is therefore cleared only when the change is stored.
			evictServerCache(a.serverCache);
		} catch (KaiException e) {
			rc = e.rc;
			a.message = e.getMessage();
		} catch (Exception e) {
			B2Protocol.getInstance().error(e);
			rc = RC_FEHLER;
			Throwable cause = B2Utils.getCause(e);
			a.message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
		}
		if (B2Protocol.getInstance().showLevel(Level.FINE))
			B2Protocol.getInstance().fine(a.userid + " " + a.tac + "/" + a.opc + " rc=" + rc + " " + a.message);

		// The prefix is always written, even on failure, and carries the cache status as well, so
		// clients learn of cache changes from every reply.
		prefix.returnCode.setContent(String.valueOf(rc));
		prefix.fehlermeldung.setContent(a.message == null ? "" : a.message);
		prefix.status.setContent(getCacheStatus());
		prefix.schreibDich(rs);
		// The response body follows only on success; on failure the client receives the prefix
		// alone.
		if (rc == RC_OK && a.resp != null)
			a.resp.schreibDich(rs);
	}

	/**
	 * Cache-Status für die Antwort: die Cache-Version in zwei Zeichen.
	 */
	private static String getCacheStatus() {
		// Reduces the version modulo 1296, which is 36 squared, so it always fits in two base-36
		// characters. For example, version 37 gives "11", version 5 gives "5", padded to "05", and
		// version 1300 wraps to 4 and gives "04".
		String s = Integer.toString(cacheVersion.get() % 1296, 36).toUpperCase();
		return s.length() < 2 ? "0" + s : s;
	}

	// --- Anfragesätze ---------------------------------------------------------------------

	/**
	 * Legt Anfrage- und Antwortsatz der Transaktion nach den Vorlagen der MessageFactory an und
	 * liest die Anfrage.
	 */
	private void lesen(Anfrage a, B2ByteBuffer rq) throws KaiException {
		// Each special TAC gets fixed templates; everything else is split into a STAMM prefix and
		// a three-letter suffix by stammLesen.
		String tac = a.tac;
		String opc = a.opc;
		switch (tac) {
		case "INVGET":
			a.req = MessageFactory.newGetReq(MessageFactory.getInvReq);
			a.resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
			break;
		case "INVTMPGET":
			a.req = MessageFactory.newGetReq(MessageFactory.getInvTmpReq);
			a.resp = MessageFactory.newGetResp(MessageFactory.getInvTmpResp);
			break;
		case "INVQRY":
		case "REORG":
			// The stack operations STQ* and STA* send a Mandant key instead of the search key, so
			// they use a different request template; invQry tells the two apart by the key's
			// class.
			if (opc.startsWith("STQ") || opc.startsWith("STA"))
				a.req = MessageFactory.newQryReq(MessageFactory.qryInvStapelReq);
			else
				a.req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
			// Counting (CNT) and every REORG step answer with the count record instead of
			// inventory rows.
			a.resp = opc.equals("CNT") || tac.equals("REORG") ? MessageFactory.newQryResp(MessageFactory.qryCountResp)
					: MessageFactory.newQryResp(MessageFactory.qryInvResp);
			break;
		case "INVPUT":
			a.req = MessageFactory.newPutReq(MessageFactory.putInvReq);
			a.resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
			break;
		case "INVNUMQRY":
			a.req = MessageFactory.newQryReq(MessageFactory.qryInvNumReq);
			a.resp = MessageFactory.newQryResp(MessageFactory.qryInvNumResp);
			break;
		case "STATQRY":
			a.req = MessageFactory.newQryReq(MessageFactory.qryInvStatistikReq);
			a.resp = MessageFactory.newQryResp(MessageFactory.getInvStatistikResp);
			break;
		case "PERGET":
			a.req = MessageFactory.newGetReq(MessageFactory.getPermReq);
			a.resp = MessageFactory.newGetResp(MessageFactory.getPermResp);
			break;
		case "GANGQRY":
			// IQID asks for resource IDs; every other GANGQRY operation is an ordinary Gang query.
			if (opc.equals("IQID")) {
				a.req = MessageFactory.newQryReq(MessageFactory.qryResIDReq);
				a.resp = MessageFactory.newQryResp(MessageFactory.qryResIDResp);
			} else {
				stammLesen(a, STAMM.get("GANG"), "QRY");
			}
			break;
		// The bare GANG transaction has no suffix and is always a put; bearbeite sends it to
		// stammPut.
		case "GANG":
			a.req = MessageFactory.newPutReq(MessageFactory.putGangReq);
			a.resp = MessageFactory.newPutResp(MessageFactory.putGangResp);
			break;
		case "META":
			a.req = MessageFactory.newGetReq(MessageFactory.getMetaReq);
			a.resp = MessageFactory.newGetResp(MessageFactory.getMetaResp);
			break;
		case "JOUQRY":
			// IDET selects the journal detail entry, and any other operation the journal entry
			// itself; bearbeite makes the same choice, so both use matching templates.
			stammLesen(a, STAMM.get(opc.equals("IDET") ? "JOD" : "JOU"), "QRY");
			break;
		case "SUPPQRY":
			a.req = MessageFactory.newQryReq(MessageFactory.qrySupportPackagesReq);
			a.resp = MessageFactory.newQryResp(MessageFactory.qrySupportPackagesResp);
			break;
		case "SUPPGET":
			if (opc.equals("DWGT")) {
				a.req = MessageFactory.newGetReq(MessageFactory.getDownloadSuppReq);
				a.resp = MessageFactory.newGetResp(MessageFactory.getDownloadSuppResp);
			} else {
				a.req = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
				a.resp = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);
			}
			break;
		case "SUPPPUT":
			a.req = MessageFactory.newPutReq(MessageFactory.putSupportPackageUploadReq);
			a.resp = MessageFactory.newPutResp(MessageFactory.putSupportPackageUploadResp);
			break;
		case "CACHE":
			a.req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
			// The cache name field is registered on the key at runtime, so the request is read
			// with it and cache() can fetch it by the field name CACHENAME.
			B2DataElementStringItem cacheNameItem = new B2DataElementStringItem(255);
			((B3MessageGetRequest) a.req).pKey.registerItem("CACHENAME", cacheNameItem);
			a.resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
			break;
		default:
			// Splits the TAC into prefix and suffix. For example, "ETAPUT" gives "ETA" and "PUT";
			// a TAC of three characters or fewer, or an unregistered prefix, is rejected as
			// unknown.
			Stamm s = tac.length() > 3 ? STAMM.get(tac.substring(0, tac.length() - 3)) : null;
			if (s == null)
				throw new KaiException(RC_FEHLER, "Transaktion " + tac + " ist unbekannt.");
			stammLesen(a, s, tac.substring(tac.length() - 3));
		}
		// The request is read only if bytes remain after the prefix; a request without a body
		// keeps the template's defaults.
		if (a.req != null && rq.position < rq.len)
			a.req.liesDich(rq);
	}

	/**
	 * Chooses templates by suffix; a null template, or a suffix other than GET, PUT or QRY, falls
	 * through to the single "unknown transaction" error at the end.
	 */
	private void stammLesen(Anfrage a, Stamm s, String art) throws KaiException {
		switch (art) {
		case "GET":
			if (s.getReq == null)
				break;
			a.req = MessageFactory.newGetReq(s.getReq);
			a.resp = MessageFactory.newGetResp(s.getResp);
			return;
		case "PUT":
			if (s.putReq == null)
				break;
			a.req = MessageFactory.newPutReq(s.putReq);
			a.resp = MessageFactory.newPutResp(s.putResp);
			return;
		case "QRY":
			if (s.qryReq == null)
				break;
			a.req = MessageFactory.newQryReq(s.qryReq);
			// CNT keeps the table's query request but answers with the shared count record, which
			// stammQry fills in its first row.
			a.resp = a.opc.equals("CNT") ? MessageFactory.newQryResp(MessageFactory.qryCountResp) : MessageFactory.newQryResp(s.qryResp);
			return;
		default:
		}
		throw new KaiException(RC_FEHLER, "Transaktion " + a.tac + " ist unbekannt.");
	}

	// --- Verteilung -----------------------------------------------------------------------

	private int bearbeite(Anfrage a) throws Exception {
		// Mirrors the cases of lesen, so each handler finds request and response records of the
		// types it casts to.
		switch (a.tac) {
		case "INVGET":
			return invGet(a);
		case "INVTMPGET":
			return stammGet(a, STAMM.get("INVTMP"));
		case "INVQRY":
			return invQry(a);
		case "INVPUT":
			return invPut(a);
		case "INVNUMQRY":
			return invNumQry(a);
		case "REORG":
			return reorg(a);
		case "STATQRY":
			return statistik(a);
		case "PERGET":
			return stammGet(a, STAMM.get("PER"));
		case "GANGQRY":
			return a.opc.equals("IQID") ? resourceIds(a) : stammQry(a, STAMM.get("GANG"));
		case "GANG":
			// Ein Gang wird mit seiner Raum- und Zählliste gelöscht.
			if (a.opc.equals("IDEL"))
				a.opc = "ADEL";
			return stammPut(a, STAMM.get("GANG"));
		case "META":
			return meta(a);
		case "CACHE":
			return cache(a);
		case "JOUQRY":
			return stammQry(a, STAMM.get(a.opc.equals("IDET") ? "JOD" : "JOU"));
		case "SUPPQRY":
			return wartungspakete(a);
		case "SUPPGET":
			return wartungspaket(a);
		case "SUPPPUT":
			return hochladen(a);
		default:
			// lesen has already rejected unknown prefixes and suffixes, so s is never null here,
			// and any suffix other than GET and PUT is QRY.
			Stamm s = STAMM.get(a.tac.substring(0, a.tac.length() - 3));
			switch (a.tac.substring(a.tac.length() - 3)) {
			case "GET":
				return stammGet(a, s);
			case "PUT":
				return stammPut(a, s);
			default:
				return stammQry(a, s);
			}
		}
	}

	// --- Satzzugriffe -------------------------------------------------------------------

	private static B3DataGroupItem pKeyOf(B3DataGroupItem satz) {
		// Records expose their key and data parts as fields named pKey and data; antwort and its
		// callers rely on these names.
		return (B3DataGroupItem) satz.getItemByFieldName("pKey");
	}

	private static B3DataGroupItem dataOf(B3DataGroupItem satz) {
		return (B3DataGroupItem) satz.getItemByFieldName("data");
	}

	/**
	 * Mandant und Haushalt eines Schlüssels: die ersten beiden elementaren Felder.
	 */
	private static String[] manHH(B3DataGroupItem key) {
		// Returns the first two column-bearing fields, trimmed, as Mandant and Haushalt. For
		// example, a key 001/0100/A gives {"001", "0100"}; missing fields become "".
		List<B2DataElementItem> leaves = leaves(key);
		return new String[] {leaves.size() > 0 ? leaves.get(0).toString().trim() : "", leaves.size() > 1 ? leaves.get(1).toString().trim() : ""};
	}

	/**
	 * Die elementaren Felder einer Gruppe mit DB-Spalte, Untergruppen aufgelöst.
	 */
	private static List<B2DataElementItem> leaves(B2DataGroupItem grp) {
		// Walks the group depth-first in field order and keeps only elements with a DB column. The
		// list order is therefore the column order that where clauses, orderBy and the index-based
		// comparisons in schreibeHistorie rely on.
		List<B2DataElementItem> result = new ArrayList<>();
		for (B2DataItem item : grp.getFields()) {
			if (item instanceof B2DataGroupItem)
				result.addAll(leaves((B2DataGroupItem) item));
			else if (item instanceof B2DataElementItem && ((B2DataElementItem) item).getDbFieldName() != null)
				result.add((B2DataElementItem) item);
		}
		return result;
	}

	/**
	 * Lists the key's columns in key order. For example, a Raum key yields the sort order over
	 * mandant, haushalt and then its building, floor and room columns.
	 */
	private static String orderBy(B3DataGroupItem key) {
		StringBuilder sb = new StringBuilder();
		for (B2DataElementItem item : leaves(key)) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(item.getDbFieldName());
		}
		return sb.toString();
	}

	/**
	 * Liest den Satz der Tabelle über seinen Schlüssel; null, wenn es ihn nicht gibt.
	 */
	private B3DataGroupItem lese(Stamm s, B3DataGroupItem pKey) throws SQLException, ParseException {
		// Selects the record's columns by the key's where string with the key bound as parameters,
		// and copies only the first row into the fresh record; the result set is closed even when
		// copying fails.
		B3DataGroupItem satz = s.newSatz();
		ResultSet rs = sql.executeQuery("select " + satz.getSelectString() + "from " + s.table + " where " + pKey.getWhereString(), pKey);
		try {
			if (!rs.next())
				return null;
			satz.setContent(rs);
		} finally {
			sql.close(rs);
		}
		// A connection's configuration is held in one column, so it is spread across the record's
		// pieces after reading.
		if (satz instanceof DtaConnection)
			leseConfigparams((DtaConnection) satz);
		return satz;
	}

	/**
	 * Die Konfigurationsparameter einer Verbindung stehen in der Tabelle in einer Spalte, im Satz
	 * in Stücken.
	 */
	private static void leseConfigparams(DtaConnection con) {
		// Cuts the column text into consecutive slices of each piece's length, and the last piece
		// takes the rest. For example, three pieces of 10 and a text of 25 give [0,10), [10,20),
		// [20,25); a text of 5 leaves pieces two and three empty because von and bis are clamped
		// to its length.
		String text = con.configparams.toString().trim();
		B2DataElementStringItem[] teile = con.data.configparams;
		for (int i = 0; i < teile.length; i++) {
			int von = Math.min(i * teile[i].extLen(), text.length());
			int bis = i == teile.length - 1 ? text.length() : Math.min(von + teile[i].extLen(), text.length());
			teile[i].setContent(text.substring(von, bis));
		}
	}

	/**
	 * Joins the trimmed pieces into the single column and writes one space when all pieces are
	 * empty, so the column never receives an empty string.
	 */
	private void schreibeConfigparams(B3DataGroupItem pKey, DtaConnectionData data) throws SQLException, ParseException {
		StringBuilder sb = new StringBuilder();
		for (B2DataElementStringItem teil : data.configparams)
			sb.append(teil.toString().trim());
		sql.executeUpdate("update connections set configparams=? where " + pKey.getWhereString(), sb.length() == 0 ? " " : sb.toString(), pKey);
	}

	/**
	 * Schreibt den Satz in die Antwort: den ganzen Satz oder nur seinen Datenteil, je nachdem,
	 * welche Klasse die Antwort erwartet.
	 */
	private static void antwort(B3DataGroupItem respData, B3DataGroupItem satz) {
		// Tries in order: copy the whole record when the response has the same class or has its
		// own pKey, then the data part, then the key part when either matches the response class,
		// and finally data or the whole record.
		if (respData == null || satz == null)
			return;
		if (respData.getClass().isInstance(satz) || pKeyOf(respData) != null)
			respData.copyFrom(satz);
		else if (dataOf(satz) != null && respData.getClass() == dataOf(satz).getClass())
			respData.copyFrom(dataOf(satz));
		else if (pKeyOf(satz) != null && respData.getClass() == pKeyOf(satz).getClass())
			respData.copyFrom(pKeyOf(satz));
		else
			respData.copyFrom(dataOf(satz) != null ? dataOf(satz) : satz);
	}

	// --- Sperre ---------------------------------------------------------------------------

	/**
	 * Prüft, ob der Mandant gesperrt ist; der sperrende Benutzer selbst darf schreiben.
	 */
	private void pruefeSperre(String mandant, String userid) throws SQLException, ParseException, KaiException {
		// A blank Mandant is never checked. A row counts as locked when sperrtext is not blank and
		// the locking user differs, ignoring case, from the requester; a null sperruser exempts
		// nobody.
		if (mandant == null || mandant.isBlank())
			return;
		ResultSet rs = sql.executeQuery("select sperruser, sperrtext from mandanten where mandant=?", mandant);
		try {
			if (rs.next()) {
				String sperrUser = rs.getString(1);
				String sperrText = rs.getString(2);
				if (sperrText != null && !sperrText.isBlank() && (sperrUser == null || !sperrUser.trim().equalsIgnoreCase(userid)))
					throw new KaiException(RC_GESPERRT, sperrText.trim());
			}
		} finally {
			sql.close(rs);
		}
	}

	// --- Stammdaten -----------------------------------------------------------------------

	private int stammGet(Anfrage a, Stamm s) throws Exception {
		// Reads by the client's key and copies the hit into the response's data record; a missing
		// row is answered with 96 and the key text.
		B3DataGroupItem pKey = ((B3MessageGetRequest) a.req).pKey;
		B3DataGroupItem satz = lese(s, pKey);
		if (satz == null)
			throw new KaiException(RC_NICHT_VORHANDEN, "Satz " + pKey.toString().trim() + " nicht vorhanden.");
		antwort(((B3MessageGetResponse) a.resp).data, satz);
		return RC_OK;
	}

	/**
	 * Suche über den Suchschlüssel: alle Sätze, deren führende Schlüsselfelder dem Suchschlüssel
	 * entsprechen, seitenweise. IQRX nimmt die Sätze des Haushalts "0000" dazu, CNT zählt nur.
	 */
	private int stammQry(Anfrage a, Stamm s) throws Exception {
		// Builds the where clause from the search key. IQRX adds rows of Haushalt "0000", and for
		// TAB empty key levels are skipped.
		B3MessageQryRequest req = (B3MessageQryRequest) a.req;
		B3MessageQryResponse resp = (B3MessageQryResponse) a.resp;
		List<Object> params = new ArrayList<>();
		String where = suchWhere(req.sKey, a.opc.equals("IQRX"), s.kurz.equals("TAB"), params);
		// CNT fills a single count row and reports one returned row; no paging token is set.
		if (a.opc.equals("CNT")) {
			ResultSet rs = sql.executeQuery("select count(*) from " + s.table + (where.isEmpty() ? "" : " where " + where), params.toArray());
			try {
				((DtaCountData) resp.getZeile(0)).count.setContent(rs.next() ? rs.getInt(1) : 0);
			} finally {
				sql.close(rs);
			}
			resp.count.setContent(1);
			return RC_OK;
		}
		// One record instance is reused by seite for every row, so each row is copied out before
		// the next one is read. The rows are ordered by the key columns, or by all columns when
		// there is no pKey part.
		B3DataGroupItem satz = s.newSatz();
		String select = "select " + satz.getSelectString() + "from " + s.table + (where.isEmpty() ? "" : " where " + where) + " order by "
				+ orderBy(pKeyOf(satz) != null ? pKeyOf(satz) : satz);
		seite(a, select, params, satz, s);
		return RC_OK;
	}

	/**
	 * Where-Klausel über die Felder des Suchschlüssels; mit extended auch Haushalt "0000", mit
	 * nurGesetzte ohne die leeren Schlüsselebenen einer Tabelle.
	 */
	private static String suchWhere(B3DataGroupItem sKey, boolean extended, boolean nurGesetzte, List<Object> params) {
		// Each column-bearing field adds an equality condition, with the field object itself as
		// parameter. For example, mandant "001" and haushalt "0100" with extended give "mandant=?
		// and (haushalt=? or haushalt=?)" with the parameters field, field, "0000".
		StringBuilder sb = new StringBuilder();
		for (B2DataElementItem item : leaves(sKey)) {
			// Tabellen werden über die gesetzten Schlüsselebenen gesucht.
			if (nurGesetzte && item.isContentEmpty() && item.getDbFieldName().startsWith("key"))
				continue;
			if (sb.length() > 0)
				sb.append(" and ");
			if (extended && item.getDbFieldName().equalsIgnoreCase("haushalt")) {
				sb.append("(haushalt=? or haushalt=?)");
				params.add(item);
				params.add("0000");
			} else {
				sb.append(item.getDbFieldName()).append("=?");
				params.add(item);
			}
		}
		return sb.toString();
	}

	/**
	 * Füllt die Antwort mit der nächsten Seite der Abfrage. Die Fortsetzungsmarke ist die Zahl
	 * der schon gelieferten Sätze.
	 */
	private void seite(Anfrage a, String select, List<Object> params, B3DataGroupItem satz, Stamm s) throws Exception {
		// The token is the number of rows already delivered. For example, a 50-row response with
		// token "100" skips 100 rows, returns rows 101 to 150 and sends back token "150"; an empty
		// token starts at 0.
		B3MessageQryRequest req = (B3MessageQryRequest) a.req;
		B3MessageQryResponse resp = (B3MessageQryResponse) a.resp;
		int start = 0;
		String token = req.token.getContent().trim();
		if (!token.isEmpty())
			start = Integer.parseInt(token);
		int n = 0;
		ResultSet rs = sql.executeQuery(select, params.toArray());
		try {
			// Skipping stops early if the result has fewer rows than the token; the page is then
			// empty and the returned token is the old offset.
			for (int i = 0; i < start && rs.next(); i++) {
				// bereits geliefert
			}
			while (n < resp.zeile.length && rs.next()) {
				satz.setContent(rs);
				if (satz instanceof DtaConnection)
					leseConfigparams((DtaConnection) satz);
				B3DataGroupItem zeile = resp.getZeile(n);
				// Rows of the same class are copied whole; other row types go through antwort,
				// which picks the matching part.
				if (zeile.getClass() == satz.getClass())
					zeile.copyFrom(satz);
				else
					antwort(zeile, satz);
				n++;
			}
		} finally {
			sql.close(rs);
		}
		resp.count.setContent(n);
		resp.token.setContent(String.valueOf(start + n));
	}

	/**
	 * Schreibt die Zeilen einer Put-Anfrage.
	 */
	private int stammPut(Anfrage a, Stamm s) throws Exception {
		// A negative count is treated as 0. Each row is checked and written in turn, and the first
		// KaiException ends the request, rolling back the rows written before it.
		B3MessagePutRequest req = (B3MessagePutRequest) a.req;
		B3MessagePutResponse resp = (B3MessagePutResponse) a.resp;
		int count = Math.max(req.count.getContent(), 0);
		int geschrieben = 0;
		for (int i = 0; i < count; i++) {
			B3DataGroupItem pKey = req.getPKeyZeile(i);
			B3DataGroupItem data = req.getDataZeile(i);
			// einen neuen Inventurbereich nummeriert der Server
			if (a.opc.equals("IWRT") && pKey instanceof de.ixnovo.Kai.data.DtaAbiBereichPKey ab && ab.bernummer.isContentEmpty())
				ab.bernummer.fromExternalString(naechsteBernummer(ab));
			// The lock check runs per row on that row's Mandant.
			String[] mh = manHH(pKey);
			pruefeSperre(mh[0], a.userid);
			// The current row is read before any change; it decides existence and is journaled as
			// the old state.
			B3DataGroupItem alt = lese(s, pKey);
			// The new record joins the client's key and data; it is used for the insert and is
			// echoed back for CHCK.
			B3DataGroupItem neu = s.newSatz();
			pKeyOf(neu).copyFrom(pKey);
			dataOf(neu).copyFrom(data);
			int rc = RC_OK;
			try {
				// Writing and updating need the record's own key field, checked only for keys that
				// start with a Mandant group.
				if ((a.opc.equals("IWRT") || a.opc.equals("IUPD")) && schluesselLeer(pKey))
					throw new KaiException(RC_PRUEFUNG, "Schlüssel unvollständig.");
				switch (a.opc) {
				case "CHCK":
					// CHCK fails only when a key field is empty and no row exists under that key;
					// otherwise it passes without writing.
					if (leaves(pKey).stream().anyMatch(B2DataElementItem::isContentEmpty) && alt == null)
						throw new KaiException(RC_PRUEFUNG, "Schlüssel unvollständig.");
					break;
				case "IWRT":
					// Extension records only update an existing row; they never insert.
					if (s.erweiterung) {
						if (alt == null)
							throw new KaiException(RC_NICHT_VORHANDEN, "Satz " + pKey.toString().trim() + " nicht vorhanden.");
						aendere(s, pKey, data);
					} else {
						if (alt != null)
							throw new KaiException(RC_VORHANDEN, "Satz " + pKey.toString().trim() + " bereits vorhanden.");
						// The parent row must exist, in the record's own Haushalt or in "0000",
						// before the insert.
						pruefeParent(s, pKey);
						sql.executeUpdate("insert into " + s.table + " " + neu.getInsertString(), neu);
						// The insert leaves configparams to this extra update, which joins the
						// pieces into the one column.
						if (data instanceof DtaConnectionData)
							schreibeConfigparams(pKey, (DtaConnectionData) data);
					}
					break;
				case "IUPD":
					if (alt == null)
						throw new KaiException(RC_NICHT_VORHANDEN, "Satz " + pKey.toString().trim() + " nicht vorhanden.");
					aendere(s, pKey, data);
					break;
				case "IDEL":
				case "ADEL":
					if (alt == null)
						throw new KaiException(RC_NICHT_VORHANDEN, "Satz " + pKey.toString().trim() + " nicht vorhanden.");
					if (s.erweiterung) {
						// nur die erweiterten Daten leeren
						B3DataGroupItem leer = dataOf(s.newSatz());
						aendere(s, pKey, leer);
					} else {
						// ADEL deletes child rows; IDEL fails with 98 when child rows exist,
						// except label positions.
						loesche(s, pKey, a.opc.equals("ADEL"));
					}
					break;
				default:
					throw new KaiException(RC_FEHLER, "Operation " + a.opc + " ist für " + a.tac + " unbekannt.");
				}
			} catch (KaiException e) {
				rc = e.rc;
				journal(a, mh, pKey, alt, null, rc, e.getMessage());
				throw e;
			}
			if (!a.opc.equals("CHCK")) {
				// After a delete the old row is what the client gets back; after a write the row
				// is read again, so defaults set by the database appear in the reply.
				B3DataGroupItem gelesen = a.opc.equals("IDEL") || a.opc.equals("ADEL") ? alt : lese(s, pKey);
				journal(a, mh, pKey, alt == null ? null : dataOf(alt), a.opc.startsWith("I") && !a.opc.equals("IDEL") ? dataOf(gelesen) : null, rc, "");
				antwort(resp.data, gelesen);
				// Each written row raises the cache version of its Mandant. serverCache keeps the
				// last row's server cache name, which execute clears after the commit.
				incCacheVersion(mh[0], s.cacheName);
				a.serverCache = MANDANTEN_CACHE_NAMES.get(s.cacheName);
				geschrieben++;
			} else {
				antwort(resp.data, neu);
			}
		}
		// CHCK and requests without written rows return the text for zero rows, or "" for CHCK.
		a.message = meldung(a.opc, geschrieben);
		return RC_OK;
	}

	/**
	 * Der eigene Schlüssel eines Satzes des Mandanten, das Schlüsselfeld hinter Mandant und
	 * Buchungskreis (z.B. Mengeneinheit, Gebäude, Haupttyp, key1 der Tabellen), ist leer.
	 */
	private static boolean schluesselLeer(B3DataGroupItem pKey) {
		// True when the key starts with a Mandant group followed by an empty key element. Keys
		// with fewer than two fields, or that do not start with a Mandant group, are never
		// reported as empty.
		List<B2DataItem> felder = pKey.getFields();
		return felder.size() > 1 && felder.get(0) instanceof DtaMandantPKey && felder.get(1) instanceof B2DataElementKeyItem k && k.isContentEmpty();
	}

	/**
	 * Leert den Spring-Cache der Services (wie ihr @CacheEvict), damit REST, Batch und andere
	 * Clients die Änderung sehen.
	 */
	private static void evictServerCache(String name) {
		// Runs only when a name is given, the application context is a
		// ConfigurableApplicationContext and still active, and a CacheManager bean exists; the
		// whole named cache is cleared, not single entries.
		if (name != null && KaiAppCtx.get() instanceof ConfigurableApplicationContext ctx && ctx.isActive())
			ctx.getBeanProvider(CacheManager.class).ifAvailable(cm -> {
				if (cm.getCache(name) != null)
					cm.getCache(name).clear();
			});
	}

	/**
	 * Nächste Bereichsnummer einer Inventur (0001, 0002, ...).
	 */
	private String naechsteBernummer(de.ixnovo.Kai.data.DtaAbiBereichPKey pKey) throws SQLException, ParseException {
		// Takes the highest numeric area number of the inventory and adds one; non-numeric numbers
		// are ignored. For example, "0001", "0003" and "X" give "0004"; no rows give "0001"; after
		// 9999 the format yields "10000".
		int max = 0;
		ResultSet rs = sql.executeQuery("select bernummer from abibereich where " + pKey.abistammPKey.getWhereString(), pKey.abistammPKey);
		try {
			while (rs.next()) {
				String nummer = rs.getString(1).trim();
				if (nummer.matches("\\d+"))
					max = Math.max(max, Integer.parseInt(nummer));
			}
		} finally {
			sql.close(rs);
		}
		return String.format("%04d", max + 1);
	}

	/**
	 * Builds the confirmation text. For example, IUPD with 1 gives "Satz geändert.", with 3 gives
	 * "3 Sätze geändert."; other operations get an empty text.
	 */
	private static String meldung(String opc, int anzahl) {
		switch (opc) {
		case "IWRT":
			return anzahl == 1 ? "Satz angelegt." : anzahl + " Sätze angelegt.";
		case "IUPD":
			return anzahl == 1 ? "Satz geändert." : anzahl + " Sätze geändert.";
		case "IDEL":
		case "ADEL":
			return anzahl == 1 ? "Satz gelöscht." : anzahl + " Sätze gelöscht.";
		default:
			return "";
		}
	}

	/**
	 * The update is skipped when the data part has no updatable columns, but a connection's
	 * configparams is still written.
	 */
	private void aendere(Stamm s, B3DataGroupItem pKey, B3DataGroupItem data) throws SQLException, ParseException {
		if (!data.getUpdateString().isEmpty())
			sql.executeUpdate("update " + s.table + " set " + data.getUpdateString() + " where " + pKey.getWhereString(), data, pKey);
		if (data instanceof DtaConnectionData)
			schreibeConfigparams(pKey, (DtaConnectionData) data);
	}

	/**
	 * Ein untergeordneter Satz braucht seinen übergeordneten Satz, z.B. eine Etage ihr Gebäude.
	 * Gesucht wird im Haushalt des Satzes und im Haushalt "0000".
	 */
	private void pruefeParent(Stamm s, B3DataGroupItem pKey) throws SQLException, ParseException, KaiException {
		// Fills a parent key from the child key and looks it up. If that fails and the second key
		// field is the Haushalt, it tries again with "0000"; the error text then shows the "0000"
		// key.
		if (s.parent == null)
			return;
		Stamm p = STAMM.get(s.parent);
		B3DataGroupItem parentKey = pKeyOf(p.newSatz());
		parentKey.copyFrom(pKey);
		if (lese(p, parentKey) != null)
			return;
		List<B2DataElementItem> leaves = leaves(parentKey);
		if (leaves.size() > 1 && leaves.get(1).getDbFieldName().equalsIgnoreCase("haushalt")) {
			leaves.get(1).fromExternalString("0000");
			if (lese(p, parentKey) != null)
				return;
		}
		throw new KaiException(RC_NICHT_VORHANDEN, "Übergeordneter Satz " + parentKey.toString().trim() + " nicht vorhanden.");
	}

	/**
	 * Löscht den Satz; untergeordnete Sätze werden mit ADEL mitgelöscht, sonst verhindern sie das
	 * Löschen, ebenso Inventargüter, die den Satz verwenden.
	 */
	private void loesche(Stamm s, B3DataGroupItem pKey, boolean mitUntersaetzen) throws SQLException, ParseException, KaiException {
		// Each child table with rows under this key either blocks the delete, as in IDEL, or is
		// deleted recursively, as in ADEL. Label positions of a layout are always deleted with it.
		for (Stamm child : s.children) {
			if (zaehleUntersaetze(child, pKey) > 0) {
				// die Positionen eines Etikettenlayouts sind Teil des Layouts und gehen mit ihm
				if (!mitUntersaetzen && !child.kurz.equals("ETP"))
					throw new KaiException(RC_VERWENDET, "Satz " + pKey.toString().trim() + " hat noch untergeordnete Sätze (" + child.table + ").");
				loescheUntersaetze(child, pKey);
			}
		}
		// Usage by inventory items is checked after the children are gone; a failure rolls back
		// the child deletes as well.
		pruefeVerwendung(s, pKey);
		sql.executeUpdate("delete from " + s.table + " where " + pKey.getWhereString(), pKey);
	}

	/**
	 * Deletes depth-first: grandchildren first, then the inventory check and the delete of this
	 * table's rows under the parent key. For example, ADEL on a building checks the floor table
	 * with the building key, so inventar is matched on mandant, haushalt and gebaeude.
	 */
	private void loescheUntersaetze(Stamm s, B3DataGroupItem parentKey) throws SQLException, ParseException, KaiException {
		for (Stamm child : s.children)
			if (zaehleUntersaetze(child, parentKey) > 0)
				loescheUntersaetze(child, parentKey);
		pruefeVerwendung(s, parentKey);
		List<Object> params = new ArrayList<>();
		sql.executeUpdate("delete from " + s.table + " where " + untersatzWhere(parentKey, params), params.toArray());
	}

	/**
	 * Counts the child table's rows whose leading columns equal the parent key, with the same
	 * Haushalt rule as untersatzWhere.
	 */
	private int zaehleUntersaetze(Stamm child, B3DataGroupItem parentKey) throws SQLException, ParseException {
		List<Object> params = new ArrayList<>();
		ResultSet rs = sql.executeQuery("select count(*) from " + child.table + " where " + untersatzWhere(parentKey, params), params.toArray());
		try {
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			sql.close(rs);
		}
	}

	/**
	 * Die untergeordneten Sätze haben die Schlüsselfelder des übergeordneten Satzes; unter einem
	 * Satz des Buchungskreises "0000" stehen sie in allen Buchungskreisen des Mandanten.
	 */
	private static String untersatzWhere(B3DataGroupItem parentKey, List<Object> params) {
		// Every key field becomes an equality, except the Haushalt when it is "0000". For example,
		// 001/0000/A gives "mandant=? and gebaeude=?", which matches children in every Haushalt,
		// while 001/0100/A keeps all three conditions.
		StringBuilder sb = new StringBuilder();
		List<B2DataElementItem> leaves = leaves(parentKey);
		for (int i = 0; i < leaves.size(); i++) {
			B2DataElementItem item = leaves.get(i);
			if (i == 1 && item.getDbFieldName().equalsIgnoreCase("haushalt") && item.toString().trim().equals("0000"))
				continue;
			if (sb.length() > 0)
				sb.append(" and ");
			sb.append(item.getDbFieldName()).append("=?");
			params.add(item);
		}
		return sb.toString();
	}

	/**
	 * Prüft, ob Inventargüter den Satz (oder einen Satz darunter) verwenden; Sätze des Haushalts
	 * "0000" gelten für alle Haushalte des Mandanten.
	 */
	private void pruefeVerwendung(Stamm s, B3DataGroupItem key) throws SQLException, ParseException, KaiException {
		// Requires at least two key fields. Mandant always applies, Haushalt only when it is not
		// "0000", then the further key fields in order against the inventory columns. For example,
		// a Raum key gives five conditions: mandant, haushalt, gebaeude, etage, raum.
		if (s.inventarSpalten == null || s.inventarSpalten.length == 0)
			return;
		List<B2DataElementItem> leaves = leaves(key);
		StringBuilder where = new StringBuilder("mandant=?");
		List<Object> params = new ArrayList<>();
		params.add(leaves.get(0));
		if (!leaves.get(1).toString().trim().equals("0000")) {
			where.append(" and haushalt=?");
			params.add(leaves.get(1));
		}
		for (int i = 2; i < leaves.size() && i - 2 < s.inventarSpalten.length; i++) {
			where.append(" and ").append(s.inventarSpalten[i - 2]).append("=?");
			params.add(leaves.get(i));
		}
		ResultSet rs = sql.executeQuery("select count(*) from inventar where " + where, params.toArray());
		try {
			if (rs.next() && rs.getInt(1) > 0)
				throw new KaiException(RC_VERWENDET, "Satz " + key.toString().trim() + " wird von " + rs.getInt(1) + " Inventargütern verwendet.");
		} finally {
			sql.close(rs);
		}
	}

	/**
	 * Only writing transactions are journaled; GET and QRY transactions, such as JOUQRY, never
	 * are.
	 */
	private void journal(Anfrage a, String[] mh, B3DataGroupItem key, B3DataGroupItem alt, B3DataGroupItem neu, int rc, String message) {
		if (journal != null && !a.tac.endsWith("GET") && !a.tac.endsWith("QRY"))
			journal.add(a.tac, a.opc, mh[0], mh[1], a.userid, key, alt, neu, rc, message);
	}

	// --- Cache-Versionen ------------------------------------------------------------------

	private static synchronized void incCacheVersion(String mandant, String cacheName) {
		// Static and synchronized on the class, so parallel requests raise both counters
		// consistently. The per-Mandant key is "mandant|cacheName", and the global version grows
		// by one even when the cache name is null.
		if (cacheName != null) {
			String key = mandant + "|" + cacheName;
			mandantenCacheVersion.put(key, mandantenCacheVersion.getOrDefault(key, 0) + 1);
		}
		cacheVersion.incrementAndGet();
	}

	/**
	 * Erhöht die Versionen aller Caches des Mandanten, z.B. nach dem Kopieren eines Mandanten.
	 */
	public static synchronized void incAllMandantenCacheVersion(String mandant) {
		// Runs incCacheVersion once per key of MANDANTEN_CACHE_NAMES, 19 in all, so the global
		// version grows by 19. The nested call takes the same class lock again, which Java
		// permits.
		for (String cacheName : MANDANTEN_CACHE_NAMES.keySet())
			incCacheVersion(mandant, cacheName);
	}

	/**
	 * CACHE/INC und CACHE/INCO: die Version des Caches (CACHENAME) des Mandanten erhöhen. Die
	 * Antwort ist leer.
	 */
	private int cache(Anfrage a) {
		// The key of the cache template must be a DtaMandantPKey. Only INC and INCO change
		// anything; other operations still answer RC_OK with an empty response.
		B3DataGroupItem pKey = ((B3MessageGetRequest) a.req).pKey;
		String mandant = ((DtaMandantPKey) pKey).mandant.toString().trim();
		String cacheName = pKey.getItemByFieldName("CACHENAME").toString().trim();
		if (a.opc.equals("INC") || a.opc.equals("INCO"))
			incCacheVersion(mandant, cacheName);
		return RC_OK;
	}

	// --- Inventargüter --------------------------------------------------------------------

	private B3DataGroupItem leseInventar(B3DataGroupItem pKey) throws SQLException, ParseException {
		// The foreign key has no column in inventar, so it is dropped from the select and read
		// from inventarfremd by Mandant and number (first and third key field), without the
		// Haushalt.
		DtaInv inv = new DtaInv();
		inv.data.fremdschluessel.setDbFieldName(null);
		ResultSet rs = sql.executeQuery("select " + inv.getSelectString() + "from inventar where " + pKey.getWhereString(), pKey);
		try {
			if (!rs.next())
				return null;
			inv.setContent(rs);
		} finally {
			sql.close(rs);
		}
		List<B2DataElementItem> k = leaves(pKey);
		rs = sql.executeQuery("select fremdschluessel from inventarfremd where mandant=? and nummer=?", k.get(0), k.get(2));
		try {
			if (rs.next())
				inv.data.fremdschluessel.fromInternalString(rs.getString(1) == null ? "" : rs.getString(1));
		} finally {
			sql.close(rs);
		}
		return inv;
	}

	/**
	 * INVGET: IANZ (anzeigen), IAEN (zum Ändern lesen: nicht während einer laufenden Inventur),
	 * IRFR (Suchfelder nachziehen und neu lesen).
	 */
	private int invGet(Anfrage a) throws Exception {
		// A missing item gives 96. IRFR rebuilds the search fields and reads the item again, so
		// the reply matches the stored state.
		B3DataGroupItem pKey = ((B3MessageGetRequest) a.req).pKey;
		DtaInv inv = (DtaInv) leseInventar(pKey);
		if (inv == null)
			throw new KaiException(RC_NICHT_VORHANDEN, "Inventargut " + ((DtaInvPKey) pKey).nummer.toString().trim() + " nicht vorhanden.");
		if (a.opc.equals("IRFR")) {
			schreibeSuchfelder(inv);
			inv = (DtaInv) leseInventar(pKey);
		}
		((B3MessageGetResponse) a.resp).data.copyFrom(inv);
		return RC_OK;
	}

	/**
	 * INVPUT: CHCK prüfen, IWRT anlegen, IUPD ändern, IDEL löschen. IDEL ohne Nummer löscht alle
	 * abgegangenen (A) und gelöschten (L) Inventargüter des Typs, die bis zum Abgangsdatum
	 * abgegangen sind.
	 */
	private int invPut(Anfrage a) throws Exception {
		// Works row by row like stammPut, with inventory-specific checks, foreign key, search
		// fields and history; a KaiException on any row rolls back the whole request.
		B3MessagePutRequest req = (B3MessagePutRequest) a.req;
		B3MessagePutResponse resp = (B3MessagePutResponse) a.resp;
		int count = Math.max(req.count.getContent(), 0);
		int geschrieben = 0;
		for (int i = 0; i < count; i++) {
			DtaInvPKey pKey = (DtaInvPKey) req.getPKeyZeile(i);
			DtaInvData data = (DtaInvData) req.getDataZeile(i);
			String[] mh = manHH(pKey);
			pruefeSperre(mh[0], a.userid);
			// A delete without a number removes every disposed or deleted item that matches the
			// filters. The message is set directly, which also keeps the summary at the end from
			// being written.
			if (a.opc.equals("IDEL") && pKey.nummer.isContentEmpty()) {
				geschrieben += loescheAbgaenge(pKey, data);
				a.message = geschrieben + " Inventargüter gelöscht.";
				continue;
			}
			DtaInv alt = (DtaInv) leseInventar(pKey);
			DtaInv neu = new DtaInv();
			neu.pKey.copyFrom(pKey);
			neu.data.copyFrom(data);
			switch (a.opc) {
			case "CHCK":
				// CHCK runs the checks with check=true, so the inventory lock is not enforced, and
				// writes nothing.
				pruefeInventar(neu, alt, true);
				break;
			case "IWRT":
				if (alt != null)
					throw new KaiException(RC_VORHANDEN, "Inventargut " + pKey.nummer.toString().trim() + " bereits vorhanden.");
				pruefeInventar(neu, null, false);
				// An empty capture date defaults to today as yyyyMMdd; on update it is taken from
				// the old row instead.
				if (neu.data.datumErfassung.isContentEmpty())
					neu.data.datumErfassung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
				// The foreign key column is removed from the insert and written separately to
				// inventarfremd.
				neu.data.fremdschluessel.setDbFieldName(null);
				sql.executeUpdate("insert into inventar " + neu.getInsertString(), neu);
				schreibeFremdschluessel(neu);
				schreibeSuchfelder(neu);
				schreibeHistorie(a, neu, alt);
				break;
			case "IUPD":
				if (alt == null)
					throw new KaiException(RC_NICHT_VORHANDEN, "Inventargut " + pKey.nummer.toString().trim() + " nicht vorhanden.");
				pruefeInventar(neu, alt, false);
				if (neu.data.datumErfassung.isContentEmpty())
					neu.data.datumErfassung.copyFrom(alt.data.datumErfassung);
				// A change of the disposal flag stamps today's date and the requesting user as the
				// status change.
				if (!neu.data.kzAbgang.isContentEqual(alt.data.kzAbgang)) {
					neu.data.datumStatusAenderung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
					neu.data.useridStatusAenderung.fromExternalString(a.userid);
				}
				neu.data.fremdschluessel.setDbFieldName(null);
				sql.executeUpdate("update inventar set " + neu.data.getUpdateString() + " where " + pKey.getWhereString(), neu.data, pKey);
				schreibeFremdschluessel(neu);
				schreibeSuchfelder(neu);
				schreibeHistorie(a, neu, alt);
				break;
			case "IDEL":
				if (alt == null)
					throw new KaiException(RC_NICHT_VORHANDEN, "Inventargut " + pKey.nummer.toString().trim() + " nicht vorhanden.");
				loescheInventar(pKey);
				break;
			default:
				throw new KaiException(RC_FEHLER, "Operation " + a.opc + " ist für INVPUT unbekannt.");
			}
			if (!a.opc.equals("CHCK")) {
				// After a write the item is read again; for IDEL the old row is returned and
				// journaled as the old state only.
				DtaInv gelesen = a.opc.equals("IDEL") ? alt : (DtaInv) leseInventar(pKey);
				if (journal != null)
					journal.add(a.tac, a.opc, mh[0], mh[1], a.userid, pKey, alt == null ? null : alt.data, a.opc.equals("IDEL") ? null : gelesen.data, RC_OK,
							"Inventargut " + pKey.nummer.toString().trim());
				resp.data.copyFrom(gelesen);
				geschrieben++;
			} else {
				resp.data.copyFrom(neu);
			}
		}
		// Reuses the master-data texts with the item nouns. For example, "3 Sätze geändert."
		// becomes "3 Inventargüter geändert."; CHCK keeps an empty message.
		if (a.message.isEmpty())
			a.message = a.opc.equals("CHCK") ? "" : meldung(a.opc, geschrieben).replace("Satz", "Inventargut").replace("Sätze", "Inventargüter");
		return RC_OK;
	}

	/**
	 * Prüft ein Inventargut: Nummer und Bezeichnung sind Pflicht, verwendete Stammdaten müssen im
	 * Haushalt oder im Haushalt "0000" vorhanden sein, und während einer Inventur darf es nicht
	 * geändert werden.
	 */
	private void pruefeInventar(DtaInv neu, DtaInv alt, boolean check) throws SQLException, ParseException, KaiException {
		// Number and description are required first. Then each referenced master record is checked
		// in its own Haushalt or in "0000", the lower levels only when the higher level is set.
		if (neu.pKey.nummer.isContentEmpty())
			throw new KaiException(RC_PRUEFUNG, "Inventarnummer erforderlich.");
		if (neu.data.bez.isContentEmpty())
			throw new KaiException(RC_PRUEFUNG, "Bezeichnung erforderlich.");
		// An item whose inventory number is set and unchanged cannot be written; a request that
		// changes or clears the inventory number passes, and CHCK skips this check.
		if (alt != null && !check && !alt.data.abinummer.isContentEmpty() && neu.data.abinummer.isContentEqual(alt.data.abinummer))
			throw new KaiException(RC_PRUEFUNG, "Inventargut kann wegen laufender Inventur " + alt.data.abinummer.toString().trim() + " nicht geändert werden.");
		DtaMandantPKey manHH = neu.pKey.manHH;
		if (!neu.data.hauptTyp.isContentEmpty()) {
			DtaHTypePKey ht = new DtaHTypePKey();
			ht.manHH.copyFrom(manHH);
			ht.haupttyp.copyFrom(neu.data.hauptTyp);
			pruefeVorhanden(STAMM.get("HTY"), ht, "Typ " + neu.data.hauptTyp.toString().trim());
			if (!neu.data.unterTyp.isContentEmpty()) {
				DtaUTypePKey ut = new DtaUTypePKey();
				ut.hauptTypeKey.copyFrom(ht);
				// The subtype key receives Mandant and Haushalt again after the main type key has
				// been copied in.
				ut.hauptTypeKey.manHH.copyFrom(manHH);
				ut.untertyp.copyFrom(neu.data.unterTyp);
				pruefeVorhanden(STAMM.get("UTY"), ut, "Untertyp " + neu.data.hauptTyp.toString().trim() + "-" + neu.data.unterTyp.toString().trim());
			}
		}
		if (!neu.data.gebaeude.isContentEmpty()) {
			DtaGebaeudePKey geb = new DtaGebaeudePKey();
			geb.manHH.copyFrom(manHH);
			geb.gebaeude.copyFrom(neu.data.gebaeude);
			pruefeVorhanden(STAMM.get("GEB"), geb, "Standort " + neu.data.gebaeude.toString().trim());
			if (!neu.data.etage.isContentEmpty()) {
				DtaEtagePKey eta = new DtaEtagePKey();
				// Floor and room keys are built from the already filled building key, so they
				// inherit Mandant, Haushalt and the higher levels.
				eta.gebaeudeKey.copyFrom(geb);
				eta.etage.copyFrom(neu.data.etage);
				pruefeVorhanden(STAMM.get("ETA"), eta, "Standort " + neu.data.gebaeude.toString().trim() + "-" + neu.data.etage.toString().trim());
				if (!neu.data.raum.isContentEmpty()) {
					DtaRaumPKey rau = new DtaRaumPKey();
					rau.etageKey.copyFrom(eta);
					rau.raum.copyFrom(neu.data.raum);
					pruefeVorhanden(STAMM.get("RAU"), rau,
							"Standort " + neu.data.gebaeude.toString().trim() + "-" + neu.data.etage.toString().trim() + "-" + neu.data.raum.toString().trim());
				}
			}
		}
		if (!neu.data.orgEinheit.isContentEmpty()) {
			DtaOrgEinheitPKey org = new DtaOrgEinheitPKey();
			org.manHH.copyFrom(manHH);
			org.orgeinheit.copyFrom(neu.data.orgEinheit);
			pruefeVorhanden(STAMM.get("ORG"), org, "Organisationseinheit " + neu.data.orgEinheit.toString().trim());
			if (!neu.data.bereich.isContentEmpty()) {
				DtaBereichPKey ber = new DtaBereichPKey();
				ber.orgEinheitKey.copyFrom(org);
				ber.bereich.copyFrom(neu.data.bereich);
				pruefeVorhanden(STAMM.get("BER"), ber, "Bereich " + neu.data.orgEinheit.toString().trim() + "-" + neu.data.bereich.toString().trim());
			}
		}
		if (!neu.data.einheit.isContentEmpty()) {
			DtaMengenEinheitPKey men = new DtaMengenEinheitPKey();
			men.manHH.copyFrom(manHH);
			men.einheit.copyFrom(neu.data.einheit);
			pruefeVorhanden(STAMM.get("MEN"), men, "Mengeneinheit " + neu.data.einheit.toString().trim());
		}
	}

	/**
	 * Der Satz muss im Haushalt des Schlüssels oder im Haushalt "0000" vorhanden sein.
	 */
	private void pruefeVorhanden(Stamm s, B3DataGroupItem key, String text) throws SQLException, ParseException, KaiException {
		// The Haushalt field of the caller's key is set to "0000" only for the second lookup and
		// restored in finally, so the key is unchanged afterwards even on error.
		if (lese(s, key) != null)
			return;
		B2DataElementItem haushalt = leaves(key).get(1);
		String alt = haushalt.toInternalString();
		haushalt.fromExternalString("0000");
		try {
			if (lese(s, key) != null)
				return;
		} finally {
			haushalt.fromInternalString(alt);
		}
		throw new KaiException(RC_PRUEFUNG, text + " nicht vorhanden.");
	}

	/**
	 * Fremdschlüssel und Suchfelder eines Inventargutes stehen unter Mandant und Nummer.
	 */
	private void schreibeFremdschluessel(DtaInv inv) throws SQLException, ParseException {
		// Always deletes the old entry by Mandant and number, and inserts only when a foreign key
		// is set; the key parameter supplies mandant, haushalt and nummer for the first three
		// placeholders.
		sql.executeUpdate("delete from inventarfremd where mandant=? and nummer=?", inv.pKey.manHH.mandant, inv.pKey.nummer);
		if (!inv.data.fremdschluessel.isContentEmpty())
			sql.executeUpdate("insert into inventarfremd (mandant, haushalt, nummer, fremdschluessel) values(?, ?, ?, ?)", inv.pKey,
					inv.data.fremdschluessel.toString().trim());
	}

	/**
	 * Überträgt die Werte der Freifelder mit Suchfeldnummer in die Tabelle suchfelder.
	 */
	private void schreibeSuchfelder(DtaInv inv) throws SQLException, ParseException {
		// Rebuilds the item's search field row from scratch. A free-field XML not starting with
		// "<" is decompressed first. Definitions of the item's Haushalt or "0000" apply, with the
		// item's type and subtype or blank, and suchfeldnr above 0.
		sql.executeUpdate("delete from suchfelder where mandant=? and nummer=?", inv.pKey.manHH.mandant, inv.pKey.nummer);
		String xml = inv.data.freeItemsData.toString().trim();
		if (xml.isEmpty())
			return;
		if (!xml.startsWith("<"))
			xml = B2Utils.decompress(xml);
		Map<Integer, String> werte = new HashMap<>();
		ResultSet rs = sql.executeQuery("select name, suchfeldnr from freeitemsdef where mandant=? and (haushalt=? or haushalt=?)"
				+ " and (haupttyp=? or haupttyp=?) and (untertyp=? or untertyp=?) and suchfeldnr>0", inv.pKey.manHH.mandant, inv.pKey.manHH.haushalt,
				"0000", inv.data.hauptTyp, " ", inv.data.unterTyp, " ");
		try {
			while (rs.next()) {
				// Each defined name is looked up as an XML tag. Values are cut to 255 characters,
				// and a later definition with the same search field number replaces the earlier
				// value.
				String wert = extrahiere(rs.getString(1).trim(), xml);
				if (wert != null)
					werte.put(rs.getInt(2), wert.length() > 255 ? wert.substring(0, 255) : wert);
			}
		} finally {
			sql.close(rs);
		}
		if (werte.isEmpty())
			return;
		// Columns and placeholders grow in the same loop, so they stay aligned although HashMap
		// order is not fixed. For example, values for fields 1 and 3 give columns suchfeld1 and
		// suchfeld3 after mandant, haushalt, nummer.
		StringBuilder spalten = new StringBuilder("mandant, haushalt, nummer");
		StringBuilder fragen = new StringBuilder("?, ?, ?");
		List<Object> params = new ArrayList<>();
		params.add(inv.pKey);
		for (Map.Entry<Integer, String> e : werte.entrySet()) {
			spalten.append(", suchfeld").append(e.getKey());
			fragen.append(", ?");
			params.add(e.getValue());
		}
		sql.executeUpdate("insert into suchfelder (" + spalten + ") values(" + fragen + ")", params.toArray());
	}

	/**
	 * Returns the text between the first opening and the first closing tag. For example, "Farbe"
	 * in "<Farbe>rot</Farbe>" gives "rot"; if either tag is missing, or the closing tag comes
	 * first, it returns null.
	 */
	private static String extrahiere(String name, String xml) {
		String start = "<" + name + ">";
		int s = xml.indexOf(start);
		int e = xml.indexOf("</" + name + ">");
		if (s < 0 || e < s)
			return null;
		return xml.substring(s + start.length(), e);
	}

	/**
	 * Schreibt einen Historieneintrag mit den geänderten Feldern.
	 */
	private void schreibeHistorie(Anfrage a, DtaInv neu, DtaInv alt) throws SQLException, ParseException {
		// The headline depends on whether the item is new and on how the disposal flag (A, L, U)
		// changed. For example, old flag U and new flag blank give "Status Inventargut geklärt".
		String text1;
		String kz = neu.data.kzAbgang.toString().trim();
		if (alt == null) {
			text1 = "Inventargut angelegt";
			if (kz.equals("A"))
				text1 += " (Abgang)";
			else if (kz.equals("L"))
				text1 += " (gelöscht)";
			else if (kz.equals("U"))
				text1 += " (Status ungeklärt)";
		} else {
			String altKz = alt.data.kzAbgang.toString().trim();
			if (kz.equals(altKz))
				text1 = "Inventargut geändert";
			else if (kz.equals("A"))
				text1 = "Inventargut abgegangen";
			else if (kz.equals("L"))
				text1 = "Inventargut gelöscht";
			else if (kz.equals("U"))
				text1 = "Status Inventargut ungeklärt";
			else if (altKz.equals("U"))
				text1 = "Status Inventargut geklärt";
			else
				text1 = "Inventargut zugegangen";
		}
		List<String[]> diffs = new ArrayList<>();
		if (alt != null) {
			List<B2DataElementItem> n = leaves(neu.data);
			List<B2DataElementItem> o = leaves(alt.data);
			// Fields are compared by position in leaf order. The free-field XML is never listed as
			// a difference, but it still counts when deciding whether anything changed.
			for (int i = 0; i < n.size() && i < o.size(); i++) {
				if (n.get(i) == neu.data.freeItemsData || n.get(i).isContentEqual(o.get(i)))
					continue;
				diffs.add(new String[] {n.get(i).getDbFieldName(), o.get(i).toString().trim(), n.get(i).toString().trim()});
			}
			// An update that changes no field and no free-field data writes no history.
			if (diffs.isEmpty() && neu.data.freeItemsData.isContentEqual(alt.data.freeItemsData))
				return;
		}
		// The timestamp to the millisecond joins the history header and its detail rows.
		String zeitstempel = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		sql.executeUpdate("insert into historie (mandant, haushalt, nummer, zeitstempel, userid, text1, text2) values(?, ?, ?, ?, ?, ?, ?)", neu.pKey,
				zeitstempel, a.userid, text1, " ");
		int lfdnr = 0;
		// Detail rows are numbered from 0; the field name is cut to 15 characters and the values
		// to 50.
		for (String[] d : diffs)
			sql.executeUpdate("insert into hisdetail (mandant, haushalt, nummer, zeitstempel, lfdnr, feldname, oldvalue, newvalue) values(?, ?, ?, ?, ?, ?, ?, ?)",
					neu.pKey, zeitstempel, lfdnr++, cut(d[0], 15), cut(d[1], 50), cut(d[2], 50));
	}

	/**
	 * Null or empty becomes a single space, and longer text is cut. For example, cut("Standort",
	 * 5) gives "Stand".
	 */
	private static String cut(String s, int len) {
		s = s == null || s.isEmpty() ? " " : s;
		return s.length() > len ? s.substring(0, len) : s;
	}

	/**
	 * Dependent rows are deleted before the inventar row. Foreign key and search fields are
	 * matched by Mandant and number only; the other tables are matched by the full key.
	 */
	private void loescheInventar(B3DataGroupItem pKey) throws SQLException, ParseException {
		String where = " where " + pKey.getWhereString();
		List<B2DataElementItem> k = leaves(pKey);
		for (String table : new String[] {"inventarfremd", "suchfelder"})
			sql.executeUpdate("delete from " + table + " where mandant=? and nummer=?", k.get(0), k.get(2));
		for (String table : new String[] {"bewcolvalue", "bewegungen", "hisdetail", "historie", "inventarfoto", "stapel"})
			sql.executeUpdate("delete from " + table + where, pKey);
		sql.executeUpdate("delete from inventar" + where, pKey);
	}

	/**
	 * Matching keys are collected and the result set is closed before any delete starts. Type,
	 * subtype and a disposal date bound the selection only when given; for example, a date
	 * 20231231 removes items disposed on or before that date.
	 */
	private int loescheAbgaenge(DtaInvPKey pKey, DtaInvData data) throws SQLException, ParseException {
		StringBuilder where = new StringBuilder("mandant=? and haushalt=? and kzabgang in ('A', 'L')");
		List<Object> params = new ArrayList<>();
		params.add(pKey.manHH);
		if (!data.hauptTyp.isContentEmpty()) {
			where.append(" and haupttyp=?");
			params.add(data.hauptTyp);
		}
		if (!data.unterTyp.isContentEmpty()) {
			where.append(" and untertyp=?");
			params.add(data.unterTyp);
		}
		if (!data.datumAbgang.isContentEmpty()) {
			where.append(" and datumabgang<=?");
			params.add(data.datumAbgang.toInternalString());
		}
		List<DtaInvPKey> keys = new ArrayList<>();
		ResultSet rs = sql.executeQuery("select mandant, haushalt, nummer from inventar where " + where, params.toArray());
		try {
			while (rs.next()) {
				DtaInvPKey k = new DtaInvPKey();
				k.setContent(rs);
				keys.add(k);
			}
		} finally {
			sql.close(rs);
		}
		for (DtaInvPKey k : keys)
			loescheInventar(k);
		return keys.size();
	}

	/**
	 * INVQRY: IQRY sucht Inventargüter über die Where-Klausel des Clients und die Kennzeichen der
	 * Suche, CNT zählt sie, STQY/STQM/STQA liefern den Stapel des Benutzers (alle, Muster,
	 * Anlagen), STA&lt;Zuordnung&gt; den Stapel mit der Zuordnung zur Anlagenbuchhaltung.
	 */
	private int invQry(Anfrage a) throws Exception {
		// A DtaInvSKey01 key means a normal search with the client's where clause and optional
		// join. Any other key is a Mandant key for the user's stack, narrowed to mode M for STQM
		// and mode A for STQA.
		B3MessageQryRequest req = (B3MessageQryRequest) a.req;
		B3MessageQryResponse resp = (B3MessageQryResponse) a.resp;
		List<Object> params = new ArrayList<>();
		String from = "inventar i left join inventarfremd f on f.mandant=i.mandant and f.nummer=i.nummer"
				+ " left join suchfelder s on s.mandant=i.mandant and s.nummer=i.nummer";
		String where;
		if (req.sKey instanceof DtaInvSKey01) {
			DtaInvSKey01 sKey = (DtaInvSKey01) req.sKey;
			where = invWhere(sKey, params);
			String join = sKey.joinKlausel.toString().trim();
			if (!join.isEmpty())
				from += " " + join;
		} else {
			// Stapel des Benutzers
			DtaMandantPKey manHH = (DtaMandantPKey) req.sKey;
			where = "i.mandant=? and i.haushalt=? and exists (select 1 from stapel st where st.mandant=i.mandant and st.haushalt=i.haushalt"
					+ " and st.nummer=i.nummer and st.userid=?" + (a.opc.equals("STQM") ? " and st.modus='M'" : a.opc.equals("STQA") ? " and st.modus='A'" : "")
					+ ")";
			params.add(manHH);
			params.add(a.userid);
		}
		// STA followed by a code appends the allocation condition. For example, STAO limits the
		// result to items without an allocation.
		if (a.opc.startsWith("STA") && a.opc.length() > 3)
			where += zuordnungWhere(a.opc.substring(3));
		if (a.opc.equals("CNT")) {
			ResultSet rs = sql.executeQuery("select count(*) from " + from + " where " + where, params.toArray());
			try {
				((DtaCountData) resp.getZeile(0)).count.setContent(rs.next() ? rs.getInt(1) : 0);
			} finally {
				sql.close(rs);
			}
			resp.count.setContent(1);
			return RC_OK;
		}
		DtaInv inv = new DtaInv();
		StringBuilder select = new StringBuilder("select ");
		// The column list is built from the record's leaves with the inventar alias, except the
		// foreign key, which comes from the joined inventarfremd table.
		for (B2DataElementItem item : leaves(inv)) {
			if (item == inv.data.fremdschluessel)
				select.append("f.fremdschluessel, ");
			else
				select.append("i.").append(item.getDbFieldName()).append(", ");
		}
		// Removes the trailing ", " left by the loop.
		select.setLength(select.length() - 2);
		select.append(" from ").append(from).append(" where ").append(where).append(" order by i.nummer, i.haushalt");
		seite(a, select.toString(), params, inv, null);
		return RC_OK;
	}

	/**
	 * Where-Klausel der Inventarsuche: Mandant und Haushalt, die Klausel des Clients, Art der
	 * Liste mit Datumsbereich und der heutige Status.
	 */
	private static String invWhere(DtaInvSKey01 sKey, List<Object> params) {
		// Mandant is always bound, Haushalt only when set. The client's clause is added in
		// parentheses, with a leading "and " or "AND " removed, and its values follow as
		// parameters.
		StringBuilder where = new StringBuilder("i.mandant=?");
		params.add(sKey.manHH.mandant);
		if (!sKey.manHH.haushalt.isContentEmpty()) {
			where.append(" and i.haushalt=?");
			params.add(sKey.manHH.haushalt);
		}
		String klausel = sKey.whereKlausel.toString().trim();
		if (!klausel.isEmpty()) {
			if (klausel.startsWith("and ") || klausel.startsWith("AND "))
				where.append(" and (").append(klausel.substring(4)).append(")");
			else
				where.append(" and (").append(klausel).append(")");
			params.addAll(sKey.getWerte());
		}
		// The list type picks the date column by prefix; an unknown type adds no date condition.
		String art = sKey.listArt.toString().trim().toUpperCase();
		String spalte = null;
		if (art.startsWith("ZUGANG"))
			spalte = "i.datumzugang";
		else if (art.startsWith("ABGANG"))
			spalte = "i.datumabgang";
		else if (art.startsWith("ERFASS"))
			spalte = "i.datumerfassung";
		else if (art.startsWith("LETZTE"))
			spalte = "i.datumletzteinvent";
		else if (art.startsWith("AENDER") || art.startsWith("ÄNDER"))
			spalte = "i.datumstatusaenderung";
		if (spalte != null) {
			String von = sKey.kennzDatumVon.toString().trim();
			String bis = sKey.kennzDatumBis.toString().trim();
			// The "from" marker selects the comparison. For example, "=" with 20240101 gives
			// equality, "bis" gives <=, and anything else gives >=; the upper date applies only
			// when its marker is "bis".
			if (!sKey.datumVon.isContentEmpty()) {
				if (von.equals("="))
					where.append(" and ").append(spalte).append("=?");
				else if (von.equals("bis"))
					where.append(" and ").append(spalte).append("<=?");
				else
					where.append(" and ").append(spalte).append(">=?");
				params.add(sKey.datumVon.toInternalString());
			}
			if (bis.equals("bis") && !sKey.datumBis.isContentEmpty()) {
				where.append(" and ").append(spalte).append("<=?");
				params.add(sKey.datumBis.toInternalString());
			}
			if (art.startsWith("ABGANG"))
				where.append(" and i.kzabgang='A'");
		}
		// The status word or letter adds a flag condition; BESTAND or AKTIV matches a null, blank
		// or empty flag.
		String status = sKey.status.toString().trim().toUpperCase();
		if (status.startsWith("ABGANG") || status.equals("A"))
			where.append(" and i.kzabgang='A'");
		else if (status.startsWith("GELÖSCHT") || status.startsWith("GELOESCHT") || status.equals("L"))
			where.append(" and i.kzabgang='L'");
		else if (status.startsWith("UNGEKL") || status.equals("U"))
			where.append(" and i.kzabgang='U'");
		else if (status.startsWith("BESTAND") || status.startsWith("AKTIV"))
			where.append(" and (i.kzabgang is null or i.kzabgang=' ' or i.kzabgang='')");
		return where.toString();
	}

	/**
	 * Die Anwendung der Anlagenbuchhaltung im Buchungskreis des Inventarguts: die applid der
	 * Verbindung, die der Buchungskreis nennt (nennt er keine, die des Buchungskreises 0000), wie
	 * sie der Client (AnlBuProxy) wählt.
	 */
	private static final String ANWENDUNG = "(select c.applid from connections c where c.mandant=i.mandant and c.haushalt=i.haushalt and c.name=coalesce("
			+ "(select b.conname from buchungskreise b where b.mandant=i.mandant and b.buckr=i.haushalt and b.conname>' '),"
			+ " (select b.conname from buchungskreise b where b.mandant=i.mandant and b.buckr='0000')))";

	/**
	 * Bedingung der Zuordnung zur Anlagenbuchhaltung nach dem Namen in Zuordnung: O ohne
	 * Zuordnung, A fremde Zuordnung, N nicht zuzuordnen, X Einzelzuordnung, K Koppelzuordnung, F
	 * der Anwendung zugeordnet, ohne Anlagegut; für den Stapel (STA) und die Suche des Clients.
	 */
	public static String zuordnungWhere(String zuordnung) {
		// Returns an SQL fragment beginning with " and ", or "" for an unknown code, so callers
		// can append it directly. The A, X and F cases compare aapplid with the ANWENDUNG
		// subquery.
		switch (zuordnung.trim()) {
		case "O":
			return " and (i.anlkey=' ' or i.anlkey is null) and (i.noaanlbu is null or i.noaanlbu<>'X')";
		case "A":
			return " and i.anlkey<>' ' and i.aapplid<>" + ANWENDUNG;
		case "N":
			return " and i.noaanlbu='X'";
		case "X":
			return " and i.anlkey<>' ' and i.aapplid=" + ANWENDUNG + " and (i.iskoppelnummer is null or i.iskoppelnummer<>'X')";
		case "K":
			return " and i.iskoppelnummer='X'";
		case "F":
			return " and (i.anlkey=' ' or i.anlkey is null) and i.aapplid=" + ANWENDUNG;
		default:
			return "";
		}
	}

	/**
	 * INVNUMQRY: die Muster (Inventargüter im Musterbereich) eines Typs mit Nummer und
	 * Bezeichnung.
	 */
	private int invNumQry(Anfrage a) throws Exception {
		// Binds Mandant and Haushalt through the Mandant key and then the main type; the subtype
		// and the sample number range apply only when present.
		DtaUTypePKey sKey = (DtaUTypePKey) ((B3MessageQryRequest) a.req).sKey;
		List<Object> params = new ArrayList<>();
		params.add(sKey.hauptTypeKey.manHH);
		params.add(sKey.hauptTypeKey.haupttyp);
		StringBuilder where = new StringBuilder("mandant=? and haushalt=? and haupttyp=?");
		if (!sKey.untertyp.isContentEmpty()) {
			where.append(" and untertyp=?");
			params.add(sKey.untertyp);
		}
		String[] range = Methods.getTemplateRange();
		if (range != null && range.length == 2) {
			where.append(" and nummer>=? and nummer<=?");
			params.add(range[0]);
			params.add(range[1]);
		}
		DtaInvNum num = new DtaInvNum();
		// The description field gets a DB column name here, so seite copies it from the result
		// row.
		num.data.bezeichnung.setDbFieldName("bezeichnung");
		seite(a, "select mandant, haushalt, nummer, bezeichnung from inventar where " + where + " order by nummer", params, num, null);
		return RC_OK;
	}

	/**
	 * REORG: RINV zählt die Inventargüter der Suche und zieht ihre Suchfelder nach (Rückgabe der
	 * Anzahl), REND beendet die Reorganisation, RCNC bricht sie ab.
	 */
	private int reorg(Anfrage a) throws Exception {
		// Works in batches. RINV processes up to 100 items per call from the token offset, and the
		// returned token is the next offset; when no items are left, the response has no rows,
		// which ends the run. Other operations just return a message.
		B3MessageQryResponse resp = (B3MessageQryResponse) a.resp;
		if (!a.opc.equals("RINV")) {
			resp.count.setContent(0);
			a.message = a.opc.equals("RCNC") ? "Reorganisation abgebrochen." : "Reorganisation beendet.";
			return RC_OK;
		}
		B3MessageQryRequest req = (B3MessageQryRequest) a.req;
		List<Object> params = new ArrayList<>();
		String where = invWhere((DtaInvSKey01) req.sKey, params);
		// For example, token "200" skips 200 items and processes items 201 to 300.
		int start = req.token.getContent().trim().isEmpty() ? 0 : Integer.parseInt(req.token.getContent().trim());
		List<DtaInv> invs = new ArrayList<>();
		DtaInv inv = new DtaInv();
		inv.data.fremdschluessel.setDbFieldName(null);
		StringBuilder select = new StringBuilder("select ");
		for (B2DataElementItem item : leaves(inv))
			select.append("i.").append(item.getDbFieldName()).append(", ");
		select.setLength(select.length() - 2);
		ResultSet rs = sql.executeQuery(select + " from inventar i where " + where + " order by i.nummer", params.toArray());
		try {
			for (int i = 0; i < start && rs.next(); i++) {
				// bereits reorganisiert
			}
			// Rows are read into separate records first and processed after the result set is
			// closed.
			while (invs.size() < 100 && rs.next()) {
				DtaInv d = new DtaInv();
				d.data.fremdschluessel.setDbFieldName(null);
				d.setContent(rs);
				invs.add(d);
			}
		} finally {
			sql.close(rs);
		}
		for (DtaInv d : invs)
			schreibeSuchfelder(d);
		((DtaCountData) resp.getZeile(0)).count.setContent(invs.size());
		resp.count.setContent(invs.isEmpty() ? 0 : 1);
		resp.token.setContent(String.valueOf(start + invs.size()));
		return RC_OK;
	}

	// --- Inventur -------------------------------------------------------------------------

	/**
	 * STATQRY: Zählerstände einer Inventur je Gang und gesamt (Gang "999").
	 */
	private int statistik(Anfrage a) throws Exception {
		// Counts per Gang in nine slots: 0 items, 1 counted, 2 not counted, 3 unknown, 4 new, 5
		// disposed, 6 ignored, 7 ignored new, 8 unexplained.
		B3MessageQryRequest req = (B3MessageQryRequest) a.req;
		B3MessageQryResponse resp = (B3MessageQryResponse) a.resp;
		B3DataGroupItem sKey = req.sKey;
		List<B2DataElementItem> k = leaves(sKey);
		// The first three key fields are passed as parameters for Mandant, Haushalt and inventory
		// number.
		Object[] abi = {k.get(0), k.get(1), k.get(2)};
		Map<String, int[]> werte = new LinkedHashMap<>();
		// Every Gang of the inventory gets a zero row first, in Gang order, so Gangs without
		// entries still appear.
		ResultSet rs = sql.executeQuery("select gangnr from gangliste where mandant=? and haushalt=? and abinummer=? order by gangnr", abi);
		try {
			while (rs.next())
				werte.put(rs.getString(1).trim(), new int[9]);
		} finally {
			sql.close(rs);
		}
		int[] gesamt = new int[9];
		// Soll: Zählliste je Gang
		rs = sql.executeQuery("select gangnr, neu, istmenge, istgebaeude from zaehlliste where mandant=? and haushalt=? and abinummer=?", abi);
		try {
			while (rs.next()) {
				int[] w = werte.computeIfAbsent(rs.getString(1).trim(), x -> new int[9]);
				boolean neu = "X".equals(rs.getString(2) == null ? "" : rs.getString(2).trim());
				// An entry counts as counted when a building was recorded or the counted quantity
				// is not zero.
				boolean gezaehlt = rs.getString(4) != null && !rs.getString(4).trim().isEmpty() || rs.getDouble(3) != 0;
				if (neu) {
					w[4]++;
				} else {
					w[0]++;
					if (gezaehlt)
						w[1]++;
					else
						w[2]++;
				}
			}
		} finally {
			sql.close(rs);
		}
		// Ergebnisse: unbekannt, abgegangen, ignoriert, ungeklärt
		rs = sql.executeQuery("select gangnr, neu, chkabgang, chkignore, chkfertig, fremdschluessel from ergebnisliste where mandant=? and haushalt=? and abinummer=?",
				abi);
		try {
			while (rs.next()) {
				// Gang numbers missing from the Gang list still get their own row through
				// computeIfAbsent.
				int[] w = werte.computeIfAbsent(rs.getString(1).trim(), x -> new int[9]);
				boolean neu = istX(rs.getString(2));
				if (istX(rs.getString(3)))
					w[5]++;
				if (istX(rs.getString(4))) {
					if (neu)
						w[7]++;
					else
						w[6]++;
				}
				if (neu && !istX(rs.getString(5)) && !istX(rs.getString(4)))
					w[3]++;
				if (!neu && !istX(rs.getString(5)) && !istX(rs.getString(3)) && !istX(rs.getString(4)))
					w[8]++;
			}
		} finally {
			sql.close(rs);
		}
		// The total row "999" is added last and skipped by identity while summing, so it is not
		// added to itself.
		werte.put("999", gesamt);
		for (Map.Entry<String, int[]> e : werte.entrySet())
			if (e.getValue() != gesamt)
				for (int i = 0; i < 9; i++)
					gesamt[i] += e.getValue()[i];
		int n = 0;
		for (Map.Entry<String, int[]> e : werte.entrySet()) {
			// Rows beyond the response's capacity are dropped, and the total row is among the
			// first to go because it is last.
			if (n >= resp.zeile.length)
				break;
			DtaInvStatistik z = (DtaInvStatistik) resp.getZeile(n++);
			z.pKey.copyFrom(sKey);
			z.pKey.gangnr.fromExternalString(e.getKey());
			int[] w = e.getValue();
			z.data.anzIG.setContent(w[0]);
			z.data.anzCounted.setContent(w[1]);
			z.data.anzNotCounted.setContent(w[2]);
			z.data.anzUnknown.setContent(w[3]);
			z.data.anzNew.setContent(w[4]);
			z.data.anzEx.setContent(w[5]);
			z.data.anzIgnored.setContent(w[6]);
			z.data.anzIgnoredNew.setContent(w[7]);
			z.data.anzUnexplained.setContent(w[8]);
		}
		resp.count.setContent(n);
		resp.token.setContent(String.valueOf(n));
		return RC_OK;
	}

	/**
	 * Accepts "X", "true" (ignoring case) or "1", with blanks trimmed; null is false.
	 */
	private static boolean istX(String s) {
		return s != null && (s.trim().equalsIgnoreCase("X") || s.trim().equalsIgnoreCase("true") || s.trim().equals("1"));
	}

	/**
	 * GANGQRY/IQID: die Ressourcen-IDs (Erfassungsgeräte), die in den Gängen des Haushalts
	 * verwendet werden.
	 */
	private int resourceIds(Anfrage a) throws Exception {
		// The search key is the only parameter and supplies both mandant and haushalt.
		B3DataGroupItem sKey = ((B3MessageQryRequest) a.req).sKey;
		DtaResID res = new DtaResID();
		seite(a, "select distinct resourceid from gangliste where mandant=? and haushalt=? and resourceid<>' ' order by resourceid",
				new ArrayList<>(List.of(sKey)), res, null);
		return RC_OK;
	}

	// --- Metadaten ------------------------------------------------------------------------

	/**
	 * META: LOGL liefert bzw. setzt die Protokollstufe des Servers (Properties "LogLevel"), MSCL
	 * leert die Caches (neue Cache-Version), RELI lädt die Lizenz neu (neue Cache-Version).
	 */
	private int meta(Anfrage a) throws Exception {
		// LOGL applies a Kai_LogLevel value, when one is sent, and always returns the current
		// level, as compressed properties text.
		DtaServerMetaData req = (DtaServerMetaData) ((B3MessageGetRequest) a.req).pKey;
		DtaServerMetaData resp = (DtaServerMetaData) ((B3MessageGetResponse) a.resp).data;
		switch (a.opc) {
		case "LOGL":
			Properties p = new Properties();
			// die Properties (Kai_LogLevel) kommen komprimiert (B2Utils.compress), wie der Client sie schickt
			String text = B2Utils.decompress(req.properties.toString().trim());
			if (!text.isEmpty())
				p.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
			String level = p.getProperty("Kai_LogLevel");
			if (level != null && !level.isBlank())
				B2Protocol.setLogLevel(Integer.valueOf(level.trim()));
			Properties result = new Properties();
			result.setProperty("Kai_LogLevel", String.valueOf(B2Protocol.getLogLevel()));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			result.store(bos, null);
			resp.properties.setContent(B2Utils.compress(bos.toString(StandardCharsets.ISO_8859_1)));
			return RC_OK;
		case "MSCL":
		case "RELI":
			// MSCL and RELI only raise the global cache version, so clients reload their caches on
			// the next reply.
			cacheVersion.incrementAndGet();
			a.message = a.opc.equals("MSCL") ? "Caches geleert." : "Lizenz neu geladen.";
			return RC_OK;
		default:
			throw new KaiException(RC_FEHLER, "Operation " + a.opc + " ist für META unbekannt.");
		}
	}

	// --- Wartungspakete -------------------------------------------------------------------

	/**
	 * Laufende Erstellung oder laufendes Einspielen eines Wartungspakets, je Mandant.
	 */
	private static class Vorgang {
		/**
		 * The fields are volatile because a background thread writes them while request threads
		 * read them for STAT and cancellation.
		 */
		volatile String meldung = "";
		volatile String fehler;
		volatile boolean fertig;
		volatile boolean abgebrochen;
	}

	/**
	 * Holds at most one job per Mandant; every access in wartungspaket is synchronized on this
	 * map.
	 */
	private static final Map<String, Vorgang> VORGAENGE = new HashMap<>();

	/**
	 * Verzeichnis der Wartungspakete des Mandanten (DumpDir/&lt;Mandant&gt;).
	 */
	private java.nio.file.Path dumpDir(String mandant) {
		// The dump directory defaults to "../dump"; the trimmed Mandant is a subdirectory of it.
		return java.nio.file.Paths.get(properties.getProperty("DumpDir", "../dump"), mandant.trim());
	}

	/**
	 * Die Datei im Verzeichnis; Namen, die aus dem Verzeichnis hinausführen, werden abgelehnt.
	 */
	private static java.nio.file.Path imVerzeichnis(java.nio.file.Path dir, String name) throws KaiException {
		// Resolves and normalizes the name within the directory. For example, "a.zip" passes,
		// while "../x.zip", an empty name and "." are rejected with 90.
		java.nio.file.Path result = dir.resolve(name.trim()).normalize();
		if (name.trim().isEmpty() || !result.startsWith(dir.normalize()) || result.equals(dir.normalize()))
			throw new KaiException(RC_PRUEFUNG, "Ungültiger Dateiname \"" + name.trim() + "\".");
		return result;
	}

	/**
	 * A package belongs to its target Mandant when one is set, otherwise to its source Mandant.
	 */
	private static String mandantDesPakets(DtaSupportPackage p) {
		String target = p.targetManHH.mandant.toString().trim();
		return target.isEmpty() ? p.manHH.mandant.toString().trim() : target;
	}

	/**
	 * SUPPQRY/IQRY: die Wartungspakete des Mandanten mit ihrer Beschreibung (inhalt.properties).
	 */
	private int wartungspakete(Anfrage a) throws Exception {
		// Lists the .zip files of the directory, sorted by path, and pages them with the token as
		// an offset; a missing directory gives an empty page.
		B3MessageQryRequest req = (B3MessageQryRequest) a.req;
		B3MessageQryResponse resp = (B3MessageQryResponse) a.resp;
		String mandant = ((DtaSupportPackageRequest) req.sKey).mandant.toString().trim();
		List<java.nio.file.Path> dateien = new ArrayList<>();
		java.nio.file.Path dir = dumpDir(mandant);
		if (java.nio.file.Files.isDirectory(dir)) {
			try (java.util.stream.Stream<java.nio.file.Path> stream = java.nio.file.Files.list(dir)) {
				stream.filter(f -> f.getFileName().toString().toLowerCase().endsWith(".zip")).sorted().forEach(dateien::add);
			}
		}
		int start = req.token.getContent().trim().isEmpty() ? 0 : Integer.parseInt(req.token.getContent().trim());
		int n = 0;
		for (int i = start; i < dateien.size() && n < resp.zeile.length; i++)
			beschreibe(dateien.get(i), mandant, (DtaSupportPackage) resp.getZeile(n++));
		resp.count.setContent(n);
		resp.token.setContent(String.valueOf(start + n));
		return RC_OK;
	}

	/**
	 * The size is reported in KB rounded up; for example, 1025 bytes gives 2. The last
	 * inhalt.properties entry in the archive is used.
	 */
	private static void beschreibe(java.nio.file.Path datei, String mandant, DtaSupportPackage p) {
		p.targetManHH.mandant.fromExternalString(mandant);
		p.dateiname.fromExternalString(datei.getFileName().toString());
		p.dateigroesse.setContent((int) Math.min(Integer.MAX_VALUE, (datei.toFile().length() + 1023) / 1024));
		Properties inhalt = null;
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(datei.toFile())) {
			java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				java.util.zip.ZipEntry entry = entries.nextElement();
				if (entry.getName().endsWith("inhalt.properties")) {
					inhalt = new Properties();
					try (java.io.InputStream is = zip.getInputStream(entry)) {
						inhalt.load(is);
					}
				}
			}
		} catch (java.io.IOException e) {
			B2Protocol.getInstance().warning(datei + ": " + e.getMessage());
		}
		// Without a readable inhalt.properties the package is flagged invalid, and date and time
		// come from the file's modification time.
		if (inhalt == null) {
			p.isInvalid.setTrue();
			p.kommentar.fromExternalString("Ungültige Datei");
			p.datum.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date(datei.toFile().lastModified())));
			p.uhrzeit.fromExternalString(new SimpleDateFormat("HH:mm:ss").format(new Date(datei.toFile().lastModified())));
			return;
		}
		p.manHH.mandant.fromExternalString(inhalt.getProperty("Mandant", ""));
		p.manHH.haushalt.fromExternalString(inhalt.getProperty("Buchungskreis", ""));
		p.version.fromExternalString(inhalt.getProperty("Version", ""));
		p.userPKey.mandant.fromExternalString(inhalt.getProperty("Mandant", ""));
		p.userPKey.userid.fromExternalString(inhalt.getProperty("Ersteller", ""));
		p.kommentar.fromExternalString(inhalt.getProperty("Kommentar", ""));
		p.datum.fromExternalString(inhalt.getProperty("Datum", ""));
		p.uhrzeit.fromExternalString(inhalt.getProperty("Uhrzeit", ""));
		p.flagConfig.setContent(Boolean.parseBoolean(inhalt.getProperty("Konfiguration")));
		p.flagLogfiles.setContent(Boolean.parseBoolean(inhalt.getProperty("Logdateien")));
		p.flagStammdaten.setContent(Boolean.parseBoolean(inhalt.getProperty("Stammdaten")));
		p.flagInventare.setContent(Boolean.parseBoolean(inhalt.getProperty("Inventare")));
		p.flagFotos.setContent(Boolean.parseBoolean(inhalt.getProperty("Fotos")));
		p.flagHistorie.setContent(Boolean.parseBoolean(inhalt.getProperty("Historie")));
		p.flagInventuren.setContent(Boolean.parseBoolean(inhalt.getProperty("Inventuren")));
		p.flagJournal.setContent(Boolean.parseBoolean(inhalt.getProperty("Ereignisprotokoll")));
		p.flagBenutzer.setContent(Boolean.parseBoolean(inhalt.getProperty("Benutzer")));
		p.flagBerechtigungen.setContent(Boolean.parseBoolean(inhalt.getProperty("Berechtigungen")));
	}

	/**
	 * SUPPGET: EXPO erstellt ein Wartungspaket des Mandanten, IMPO spielt eines ein (beides im
	 * Hintergrund), STAT meldet den Stand (rc 0: läuft, 2: fertig, 1: Fehler), EXPC/IMPC brechen ab,
	 * IDEL löscht ein Paket, DWGT liefert ein Stück der Datei ab Position pos.
	 */
	private int wartungspaket(Anfrage a) throws Exception {
		// Downloads bypass the job map. For every other operation the request key is echoed into
		// the response.
		if (a.opc.equals("DWGT"))
			return herunterladen(a);
		DtaSupportPackage p = (DtaSupportPackage) ((B3MessageGetRequest) a.req).pKey;
		((B3MessageGetResponse) a.resp).data.copyFrom(p);
		String mandant = mandantDesPakets(p);
		synchronized (VORGAENGE) {
			Vorgang v = VORGAENGE.get(mandant);
			switch (a.opc) {
			case "STAT":
				// STAT returns RC_OK with the progress text while the job runs. A finished job is
				// removed and reported through the return code: 1 with its error, or 2 with its
				// final message. Without a job it also answers 2.
				if (v == null)
					throw new KaiException(2, "Kein Vorgang.");
				if (!v.fertig) {
					a.message = v.meldung;
					return RC_OK;
				}
				VORGAENGE.remove(mandant);
				if (v.fehler != null)
					throw new KaiException(1, v.fehler);
				throw new KaiException(2, v.meldung);
			case "EXPC":
			case "IMPC":
				// Cancellation only sets a flag; the job stops at its next progress callback,
				// where listener throws.
				if (v != null)
					v.abgebrochen = true;
				a.message = "Vorgang abgebrochen.";
				return RC_OK;
			case "IDEL":
				java.nio.file.Files.deleteIfExists(imVerzeichnis(dumpDir(mandant), p.dateiname.toString()));
				a.message = "Wartungspaket gelöscht.";
				return RC_OK;
			case "EXPO":
			case "IMPO":
				// A new job is refused with 98 while the Mandant's previous job is unfinished; a
				// finished one is replaced.
				if (v != null && !v.fertig)
					throw new KaiException(RC_VERWENDET, "Für den Mandanten läuft bereits ein Vorgang.");
				Vorgang neu = new Vorgang();
				VORGAENGE.put(mandant, neu);
				// The thread works on a clone, so it does not depend on the request record after
				// the reply is sent.
				DtaSupportPackage paket = (DtaSupportPackage) p.clone();
				String userid = a.userid;
				Thread t = new Thread(() -> {
					try {
						if (a.opc.equals("EXPO"))
							erstelle(paket, userid, neu);
						else
							spieleEin(paket, neu);
					} catch (Exception e) {
						B2Protocol.getInstance().error(e);
						neu.fehler = e.getMessage() != null ? e.getMessage() : e.toString();
					} finally {
						neu.fertig = true;
					}
				}, "Wartungspaket " + mandant);
				// A daemon thread does not keep the JVM alive at shutdown. fertig is set in
				// finally, so STAT eventually reports success or failure.
				t.setDaemon(true);
				t.start();
				a.message = a.opc.equals("EXPO") ? "Wartungspaket wird erstellt." : "Wartungspaket wird eingespielt.";
				return RC_OK;
			default:
				throw new KaiException(RC_FEHLER, "Operation " + a.opc + " ist für SUPPGET unbekannt.");
			}
		}
	}

	/**
	 * Copies the source Mandant, the target Mandant and the data flags; the configuration and log
	 * flags are used separately by erstelle.
	 */
	private static de.ixnovo.Kai.pojo.Wartungspaket wartungspaketAus(DtaSupportPackage p) {
		de.ixnovo.Kai.pojo.Wartungspaket wp = new de.ixnovo.Kai.pojo.Wartungspaket();
		wp.setMandant(p.manHH.mandant.toString().trim());
		wp.setTargetMandant(mandantDesPakets(p));
		wp.setFlagStammdaten(p.flagStammdaten.isTrue());
		wp.setFlagInventare(p.flagInventare.isTrue());
		wp.setFlagFotos(p.flagFotos.isTrue());
		wp.setFlagHistorie(p.flagHistorie.isTrue());
		wp.setFlagInventuren(p.flagInventuren.isTrue());
		wp.setFlagEreignisprotokoll(p.flagJournal.isTrue());
		wp.setFlagBenutzer(p.flagBenutzer.isTrue());
		wp.setFlagBerechtigungen(p.flagBerechtigungen.isTrue());
		return wp;
	}

	private de.ixnovo.halloServer.dump.DBDumpListener listener(Vorgang v) {
		// Each progress call checks the cancel flag and, when it is set, throws to abort the
		// running dump; otherwise the message becomes the job's progress text.
		return (message, processedTableCount, totalTableCount, processedRecordCount, totalRecordCount) -> {
			if (v.abgebrochen)
				throw new RuntimeException("Vorgang abgebrochen.");
			v.meldung = message;
		};
	}

	/**
	 * Schreibt die Daten des Mandanten in ein Wartungspaket DumpDir/&lt;Mandant&gt;/Kai-..._SPS.zip:
	 * inhalt.properties, die Tabellen und create.sql unter db, auf Wunsch Log- und Konfigurationsdateien.
	 */
	private void erstelle(DtaSupportPackage p, String userid, Vorgang v) throws Exception {
		// Exports into a temporary folder, zips it, then moves the zip into the Mandant's dump
		// directory; the temporary folder is removed in every case.
		String mandant = p.manHH.mandant.toString().trim();
		de.ixnovo.Kai.pojo.Wartungspaket wp = wartungspaketAus(p);
		// Milliseconds are cut off, so the folder name and the stored time agree to the second.
		Date jetzt = new Date(System.currentTimeMillis() / 1000L * 1000L);
		String version = Application.class.getPackage().getImplementationVersion();
		if (version == null || version.length() < 5)
			version = "03.00.00";
		// For example, version "03.01.02", user "abc" and Mandant "001" give
		// "Kai-03.01_abc_20240102-130405_001_SPS".
		String folder = "Kai-" + version.substring(0, 5) + "_" + userid + "_" + new SimpleDateFormat("yyyyMMdd'-'HHmmss").format(jetzt) + "_" + mandant + "_SPS";
		java.nio.file.Path tmpDir = java.nio.file.Files.createTempDirectory("kai-wartung");
		try {
			java.nio.file.Path dbDir = java.nio.file.Files.createDirectories(tmpDir.resolve(folder).resolve("db"));
			String createSql = properties.getProperty("Kai_dbScriptDir", "/db") + "/create.sql";
			// create.sql is read from the file system when it exists there, otherwise from the
			// classpath; without either the export fails.
			try (java.io.InputStream is = java.nio.file.Files.exists(java.nio.file.Paths.get(createSql)) ? java.nio.file.Files.newInputStream(java.nio.file.Paths.get(createSql))
					: Application.class.getResourceAsStream(createSql)) {
				if (is == null)
					throw new java.io.IOException("Datei " + createSql + " existiert nicht.");
				java.nio.file.Files.copy(is, dbDir.resolve("create.sql"));
			}
			v.meldung = "Tabellen werden geschrieben.";
			de.ixnovo.halloServer.dump.ColumnFilterValues cfv = new de.ixnovo.halloServer.dump.ColumnFilterValues();
			// Every selected table gets a mandant filter, so only this Mandant's rows are
			// exported.
			for (de.ixnovo.halloServer.dump.Selector selector : de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketSelector.createSelectorList(sql, wp, null, null).getAll())
				cfv.add(selector.getTableName(), "mandant", mandant);
			de.ixnovo.halloServer.dump.DBDump.executeExport(sql, dbDir.toString(),
					de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketSelector.createSelectorList(sql, wp, cfv, null), null, true, true, Level.WARNING, listener(v));
			v.meldung = "Wartungspaket wird gepackt.";
			java.nio.file.Path zip = tmpDir.resolve(folder + ".zip");
			try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(zip))) {
				Properties inhalt = new Properties();
				inhalt.setProperty("Mandant", mandant);
				inhalt.setProperty("Buchungskreis", p.manHH.haushalt.toString().trim());
				inhalt.setProperty("Version", version);
				inhalt.setProperty("Ersteller", userid);
				inhalt.setProperty("Kommentar", p.kommentar.toString().trim());
				inhalt.setProperty("Datum", new SimpleDateFormat("dd.MM.yyyy").format(jetzt));
				inhalt.setProperty("Uhrzeit", new SimpleDateFormat("HH:mm:ss").format(jetzt));
				inhalt.setProperty("Konfiguration", Boolean.toString(p.flagConfig.isTrue()));
				inhalt.setProperty("Logdateien", Boolean.toString(p.flagLogfiles.isTrue()));
				inhalt.setProperty("Stammdaten", Boolean.toString(wp.isFlagStammdaten()));
				inhalt.setProperty("Inventare", Boolean.toString(wp.isFlagInventare()));
				inhalt.setProperty("Fotos", Boolean.toString(wp.isFlagFotos()));
				inhalt.setProperty("Historie", Boolean.toString(wp.isFlagHistorie()));
				inhalt.setProperty("Inventuren", Boolean.toString(wp.isFlagInventuren()));
				inhalt.setProperty("Ereignisprotokoll", Boolean.toString(wp.isFlagEreignisprotokoll()));
				inhalt.setProperty("Benutzer", Boolean.toString(wp.isFlagBenutzer()));
				inhalt.setProperty("Berechtigungen", Boolean.toString(wp.isFlagBerechtigungen()));
				zos.putNextEntry(new java.util.zip.ZipEntry(folder + "/inhalt.properties"));
				inhalt.store(zos, "Wartungspaket");
				zos.closeEntry();
				packe(zos, dbDir, folder + "/db/", false);
				if (p.flagLogfiles.isTrue())
					packe(zos, java.nio.file.Paths.get(properties.getProperty("LogDir", "../logs")), folder + "/logs/", true);
				if (p.flagConfig.isTrue())
					packe(zos, java.nio.file.Paths.get(properties.getProperty("IniDir", "../ini")), folder + "/ini/", true);
			}
			java.nio.file.Path target = java.nio.file.Files.createDirectories(dumpDir(mandant));
			// ein vorgegebener Dateiname (z. B. vom Datenabgleich) gilt, sonst der des Ordners
			java.nio.file.Path datei = target.resolve(p.dateiname.toString().trim().isEmpty() ? zip.getFileName().toString() : p.dateiname.toString().trim());
			java.nio.file.Files.move(zip, datei);
			v.meldung = "Wartungspaket " + datei.getFileName() + " erstellt.";
		} finally {
			loescheVerzeichnis(tmpDir);
		}
	}

	/**
	 * Adds only the regular files directly in the directory, sorted, without subdirectories; with
	 * ohneDump, files ending in .xml, .sql or .dat are skipped. A missing directory adds nothing.
	 */
	private static void packe(java.util.zip.ZipOutputStream zos, java.nio.file.Path dir, String prefix, boolean ohneDump) throws java.io.IOException {
		if (!java.nio.file.Files.isDirectory(dir))
			return;
		List<java.nio.file.Path> dateien;
		try (java.util.stream.Stream<java.nio.file.Path> stream = java.nio.file.Files.list(dir)) {
			dateien = stream.filter(java.nio.file.Files::isRegularFile).filter(f -> !ohneDump || !f.toString().matches(".*\\.(xml|sql|dat)")).sorted().toList();
		}
		for (java.nio.file.Path datei : dateien) {
			zos.putNextEntry(new java.util.zip.ZipEntry(prefix + datei.getFileName()));
			java.nio.file.Files.copy(datei, zos);
			zos.closeEntry();
		}
	}

	/**
	 * Deletes in reverse path order, so files go before their directories; failures are only
	 * logged.
	 */
	private static void loescheVerzeichnis(java.nio.file.Path dir) {
		try (java.util.stream.Stream<java.nio.file.Path> stream = java.nio.file.Files.walk(dir)) {
			stream.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (java.io.IOException e) {
			B2Protocol.getInstance().warning(dir + ": " + e.getMessage());
		}
	}

	/**
	 * Spielt ein Wartungspaket in den Mandanten ein, dem es zugeordnet ist; dessen Sätze in den
	 * Tabellen des Pakets werden vorher gelöscht. Hat das Paket eine andere Datenbankversion, werden seine
	 * Tabellen zuerst in einer temporären Datenbank auf den aktuellen Stand gebracht.
	 */
	private void spieleEin(DtaSupportPackage p, Vorgang v) throws Exception {
		// Unpacks the db entries, brings their schema up to the current version if needed,
		// replaces the target Mandant's rows in the package tables, then tidies up related data
		// and raises all its cache versions.
		de.ixnovo.Kai.pojo.Wartungspaket wp = wartungspaketAus(p);
		java.nio.file.Path datei = imVerzeichnis(dumpDir(wp.getTargetMandant()), p.dateiname.toString());
		if (!java.nio.file.Files.exists(datei))
			throw new KaiException(RC_NICHT_VORHANDEN, "Datei " + datei + " existiert nicht.");
		java.nio.file.Path tmpDir = java.nio.file.Files.createTempDirectory("kai-wartung");
		try {
			v.meldung = "Wartungspaket wird entpackt.";
			java.nio.file.Path dbDir = null;
			try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(datei.toFile())) {
				java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					java.util.zip.ZipEntry entry = entries.nextElement();
					// Only file entries under a "/db/" path are extracted, each checked with
					// imVerzeichnis so it stays inside the temporary folder.
					if (entry.isDirectory() || !entry.getName().contains("/db/"))
						continue;
					java.nio.file.Path ziel = imVerzeichnis(tmpDir, entry.getName());
					java.nio.file.Files.createDirectories(ziel.getParent());
					try (java.io.InputStream is = zip.getInputStream(entry)) {
						java.nio.file.Files.copy(is, ziel);
					}
					// The data directory is the parent of the last extracted entry; the export
					// writes all db files into one folder.
					dbDir = ziel.getParent();
				}
			}
			if (dbDir == null)
				throw new KaiException(RC_PRUEFUNG, "Das Wartungspaket enthält keine Daten.");
			List<String> tabellen = new ArrayList<>();
			for (de.ixnovo.halloServer.dump.Selector selector : de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketSelector.createSelectorList(sql, wp, null, null).getAll())
				tabellen.add(selector.getTableName());
			// The package's version is the version of its create.sql, compared with dbversion in
			// btfsystem; a missing script counts as 0.
			int paketVersion = scriptVersion(dbDir.resolve("create.sql"));
			int dbVersion = 0;
			ResultSet rs = sql.executeQuery("select dbversion from btfsystem");
			try {
				if (rs.next())
					dbVersion = rs.getInt(1);
			} finally {
				sql.close(rs);
			}
			// On a version difference, the package tables are imported into a temporary Derby
			// database built from the package script, upgraded with the current script, and
			// exported back over the extracted files.
			if (paketVersion != dbVersion) {
				v.meldung = "Datenbankversion " + paketVersion + " wird angeglichen.";
				java.nio.file.Path tmpDb = dbDir.resolve("Kai");
				AbstractSql tmp = de.ixnovo.halloServer.Derby.getInstance(tmpDb.toString(), null, null, null);
				try {
					tmp.checkDBVersion(dbDir.resolve("create.sql").toString(), "btfsystem", "dbversion", false);
					de.ixnovo.halloServer.dump.DBDump.executeImport(tmp, dbDir.toString(), de.ixnovo.halloServer.dump.DBDump.createSelectorList(tmp, null, null, tabellen),
							true, true, false, Level.WARNING, listener(v));
					tmp.checkDBVersion(properties.getProperty("Kai_dbScriptDir", "/db") + "/create.sql", "btfsystem", "dbversion", false);
					de.ixnovo.halloServer.dump.DBDump.executeExport(tmp, dbDir.toString(), de.ixnovo.halloServer.dump.DBDump.createSelectorList(tmp, null, null, tabellen),
							null, true, true, Level.WARNING, listener(v));
				} finally {
					de.ixnovo.halloServer.Derby.shutdown(tmpDb.toString());
				}
			}
			de.ixnovo.halloServer.dump.ColumnChangeValues ccv = null;
			// When source and target Mandant differ, the mandant column is rewritten on import for
			// every package table.
			if (!wp.getMandant().isEmpty() && !wp.getMandant().equals(wp.getTargetMandant())) {
				ccv = new de.ixnovo.halloServer.dump.ColumnChangeValues();
				for (String tabelle : tabellen)
					ccv.add(tabelle, "mandant", wp.getMandant(), wp.getTargetMandant());
			}
			v.meldung = "Tabellen werden eingespielt.";
			// die Sätze des Zielmandanten in den Tabellen des Pakets werden ersetzt
			for (String tabelle : tabellen)
				sql.executeUpdate("delete from " + tabelle + " where mandant=?", wp.getTargetMandant());
			de.ixnovo.halloServer.dump.DBDump.executeImport(sql, dbDir.toString(),
					de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketSelector.createSelectorList(sql, wp, null, ccv), true, false, false, Level.INFO, listener(v));
			// After the import, tableau fields are aligned with their definitions, permissions
			// without a user are deleted, and inventories and photo flags are cleaned when the
			// package does not include them.
			updateAnlTab(sql, wp.getTargetMandant());
			cleanUpPermissions(sql);
			if (!wp.isFlagInventuren())
				cleanUpInventuren(sql, wp.getTargetMandant());
			if (!wp.isFlagFotos())
				cleanUpFotos(sql, wp.getTargetMandant());
			incAllMandantenCacheVersion(wp.getTargetMandant());
			v.meldung = "Wartungspaket " + datei.getFileName() + " eingespielt.";
		} finally {
			loescheVerzeichnis(tmpDir);
		}
	}

	/**
	 * Takes the number before the colon of the last non-blank line that does not start with "#".
	 * For example, a last line "12: alter table ..." gives 12; a missing file gives 0.
	 */
	private static int scriptVersion(java.nio.file.Path script) throws java.io.IOException {
		int version = 0;
		if (!java.nio.file.Files.exists(script))
			return version;
		for (String line : java.nio.file.Files.readAllLines(script, StandardCharsets.UTF_8)) {
			int idx = line.indexOf(':');
			if (!line.trim().isEmpty() && !line.startsWith("#") && idx > 0)
				version = Integer.parseInt(line.substring(0, idx).trim());
		}
		return version;
	}

	/**
	 * SUPPGET/DWGT: ein Stück (bis 32767 Bytes) des Wartungspakets ab Position pos, mit Prüfziffer
	 * und Größe der Datei.
	 */
	private int herunterladen(Anfrage a) throws Exception {
		// The chunk is at most the response field's length and never reaches past the end of the
		// file. A position at or beyond the end gives an empty chunk, and the check digit is
		// computed only for position 0.
		DtaDownloadSuppRequest req = (DtaDownloadSuppRequest) ((B3MessageGetRequest) a.req).pKey;
		DtaDownloadSuppResponse resp = (DtaDownloadSuppResponse) ((B3MessageGetResponse) a.resp).data;
		java.io.File datei = imVerzeichnis(dumpDir(mandantDesPakets(req.dtaSupportPackage)), req.dtaSupportPackage.dateiname.toString()).toFile();
		if (!datei.isFile())
			throw new KaiException(RC_NICHT_VORHANDEN, "Datei " + datei.getName() + " existiert nicht.");
		long pos = req.pos.getContent();
		byte[] daten = new byte[(int) Math.max(0, Math.min(resp.daten.extLen(), datei.length() - pos))];
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(datei, "r")) {
			raf.seek(Math.min(pos, datei.length()));
			raf.readFully(daten);
		}
		resp.daten.setByteContent(daten, daten.length);
		resp.size.fromExternalString(String.valueOf(datei.length()));
		if (pos == 0)
			resp.pruefziffer.fromExternalString(Methods.getPruefzifferFromFile(datei));
		return RC_OK;
	}

	/**
	 * SUPPPUT/UPLD: legt das Wartungspaket an (Anfrage ohne Daten) oder hängt das Stück an.
	 */
	private int hochladen(Anfrage a) throws Exception {
		// The client must first send an empty chunk, which creates or truncates the file, and then
		// the chunks in order, each appended.
		B3MessagePutRequest req = (B3MessagePutRequest) a.req;
		DtaSupportPackage p = (DtaSupportPackage) req.getPKeyZeile(0);
		byte[] daten = ((DtaSupportFileData) req.getDataZeile(0)).daten.getByteContent();
		java.nio.file.Path datei = imVerzeichnis(java.nio.file.Files.createDirectories(dumpDir(mandantDesPakets(p))), p.dateiname.toString());
		if (daten.length == 0)
			java.nio.file.Files.write(datei, new byte[0]);
		else
			java.nio.file.Files.write(datei, daten, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		return RC_OK;
	}

	// --- Statische Hilfen für den Server -----------------------------------------------------

	/**
	 * Kopiert die Sätze der Tabelle vom Quell- zum Zielmandanten; der Satz gibt die Spalten an.
	 */
	public static void copyTables(AbstractSql sql, String sourceMandant, String targetMandant, String tableName, B3DataGroupItem grp)
			throws SQLException, ParseException {
		// Removes mandant from the record's column list, then copies all rows of the source
		// Mandant with the target Mandant in front. For example, the result is "insert into t
		// (mandant, a, b) select ?, a, b from t where mandant=?". The record's mandant field loses
		// its DB column name.
		B2DataElementItem item = grp.deepSearchItemByName("mandant");
		if (item == null)
			return;
		item.setDbFieldName(null);
		String values = grp.getInsertString().toString();
		values = "(mandant, " + values.substring(1, values.indexOf(" values("));
		sql.executeUpdate("insert into " + tableName + " " + values + " select ?," + grp.getSelectString() + " from " + tableName + " where mandant=?",
				targetMandant, sourceMandant);
	}

	/**
	 * Gibt Inventargüter frei, deren Inventur es im Mandanten nicht gibt.
	 */
	public static void cleanUpInventuren(AbstractSql sql, String mandant) throws SQLException, ParseException {
		// Clears the inventory number of items whose inventory no longer exists in their Mandant
		// and Haushalt, and logs the count when any were freed.
		int count = sql.executeUpdate("update inventar set abinummer=' ' where mandant=? and abinummer<>' ' and not exists (select 1 from abistamm a"
				+ " where a.mandant=inventar.mandant and a.haushalt=inventar.haushalt and a.abinummer=inventar.abinummer)", mandant);
		if (count > 0)
			B2Protocol.getInstance().severe(count + " Inventare freigegeben");
	}

	/**
	 * Setzt die Foto-Kennzeichen zurück, zu denen es kein Foto gibt.
	 */
	public static void cleanUpFotos(AbstractSql sql, String mandant) throws SQLException, ParseException {
		// Resets the photo flag of items, temporary items and count-list entries that have no
		// matching photo row.
		sql.executeUpdate("update inventar set withfoto=' ' where mandant=? and not exists (select 1 from inventarfoto f where f.mandant=inventar.mandant"
				+ " and f.haushalt=inventar.haushalt and f.nummer=inventar.nummer)", mandant);
		sql.executeUpdate("update inventartmp set withfoto=' ' where mandant=? and not exists (select 1 from inventarfototmp f where f.mandant=inventartmp.mandant"
				+ " and f.haushalt=inventartmp.haushalt and f.nummer=inventartmp.nummer)", mandant);
		sql.executeUpdate("update zaehlliste set withfoto=' ' where mandant=? and not exists (select 1 from inventarfototmp f where f.mandant=zaehlliste.mandant"
				+ " and f.haushalt=zaehlliste.haushalt and f.nummer=zaehlliste.nummer)", mandant);
	}

	/**
	 * Löscht Berechtigungen, zu denen es keinen Benutzer gibt.
	 */
	public static void cleanUpPermissions(AbstractSql sql) throws SQLException, ParseException {
		// Acts on all Mandanten, not just one.
		int count = sql.executeUpdate("delete from permissions where not exists (select 1 from benutzer b where b.mandant=permissions.mandant"
				+ " and b.userid=permissions.userid)");
		if (count > 0)
			B2Protocol.getInstance().severe(count + " Berechtigungen ohne Benutzer gelöscht");
	}

	/**
	 * Gleicht die Felder der Anlagen-Tableaus (alle oder die des Mandanten) mit den
	 * Tableau-Definitionen ihrer Anwendung ab: Bezeichnung, Datentyp und Format der Felder kommen
	 * aus der Definition, Felder, die die Definition nicht mehr kennt, werden gelöscht.
	 */
	public static void updateAnlTab(AbstractSql sql, String mandant) throws SQLException, ParseException {
		// With a null Mandant every tableau is processed. Tableaus without an application or mode,
		// or whose definition cannot be read or is empty, are skipped.
		List<DtaAnlTab> tabs = new ArrayList<>();
		DtaAnlTab tab = new DtaAnlTab();
		ResultSet rs = mandant == null ? sql.executeQuery("select " + tab.getSelectString() + "from anltab")
				: sql.executeQuery("select " + tab.getSelectString() + "from anltab where mandant=?", mandant);
		try {
			while (rs.next()) {
				DtaAnlTab t = new DtaAnlTab();
				t.setContent(rs);
				tabs.add(t);
			}
		} finally {
			sql.close(rs);
		}
		for (DtaAnlTab t : tabs) {
			String applid = t.data.applid.toString().trim();
			String mode = t.data.applmode.toString().trim();
			if (applid.isEmpty() || mode.isEmpty())
				continue;
			List<org.jdom2.Element> felder;
			try {
				felder = XML.getResultList(applid, mode, "//feld");
			} catch (Exception e) {
				B2Protocol.getInstance().warning("Tableau " + t.pKey.tabname.toString().trim() + ": Definition " + applid + "/" + mode + " nicht lesbar: "
						+ e.getMessage());
				continue;
			}
			if (felder == null || felder.isEmpty())
				continue;
			Map<String, org.jdom2.Element> definition = new HashMap<>();
			for (org.jdom2.Element feld : felder)
				definition.put(feld.getAttributeValue("name", "").trim(), feld);
			List<DtaAnlTabField> vorhandene = new ArrayList<>();
			DtaAnlTabField f = new DtaAnlTabField();
			rs = sql.executeQuery("select " + f.getSelectString() + "from anltabfields where " + t.pKey.getWhereString(), t.pKey);
			try {
				while (rs.next()) {
					DtaAnlTabField atf = new DtaAnlTabField();
					atf.setContent(rs);
					vorhandene.add(atf);
				}
			} finally {
				sql.close(rs);
			}
			// Fields missing from the definition are deleted unless their category is "Formel".
			// Known fields are rebuilt from the definition, keep the user's settings, and are
			// written only when something differs.
			for (DtaAnlTabField atf : vorhandene) {
				org.jdom2.Element feld = definition.get(atf.pKey.fieldName.toString().trim());
				if (feld == null) {
					// Felder aus Formeln bleiben, nur Felder der Anwendung werden abgeglichen.
					if (atf.data.kategorie.toString().trim().equals("Formel"))
						continue;
					sql.executeUpdate("delete from anltabfields where " + atf.pKey.getWhereString(), atf.pKey);
					continue;
				}
				DtaAnlTabField neu = XML.createDtaAnlTabFieldFromXml(t.pKey, feld, Collections.emptySet());
				if (neu == null)
					continue;
				// Die Einstellungen des Benutzers bleiben erhalten.
				neu.data.modus.copyFrom(atf.data.modus);
				neu.data.kategorie.copyFrom(atf.data.kategorie);
				neu.data.formel.copyFrom(atf.data.formel);
				neu.data.werte.copyFrom(atf.data.werte);
				neu.data.source.copyFrom(atf.data.source);
				neu.data.updatemode.copyFrom(atf.data.updatemode);
				if (!neu.data.isContentEqual(atf.data))
					sql.executeUpdate("update anltabfields set " + neu.data.getUpdateString() + " where " + atf.pKey.getWhereString(), neu.data, atf.pKey);
			}
		}
	}

	// --- Nachschlagen für die Formeln ----------------------------------------------------

	private <T extends B3DataGroupItem> T lookup(String kurz, B3DataGroupItem pKey) {
		// Looks the row up under the given key; if nothing is found and the Haushalt is not
		// "0000", it tries a copy of the key with "0000", leaving the caller's key unchanged.
		// Checked exceptions become RuntimeException.
		try {
			Stamm s = STAMM.get(kurz);
			@SuppressWarnings("unchecked")
			T result = (T) lese(s, pKey);
			if (result == null) {
				List<B2DataElementItem> leaves = leaves(pKey);
				if (leaves.size() > 1 && !leaves.get(1).toString().trim().equals("0000")) {
					B3DataGroupItem k = (B3DataGroupItem) pKey.clone();
					leaves(k).get(1).fromExternalString("0000");
					@SuppressWarnings("unchecked")
					T global = (T) lese(s, k);
					result = global;
				}
			}
			return result;
		} catch (SQLException | ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike stammGet, a miss returns null instead of an error.
	 */
	public DtaHType getHauptType(DtaHTypePKey pKey) {
		return lookup("HTY", pKey);
	}

	public DtaUType getUnterType(DtaUTypePKey pKey) {
		return lookup("UTY", pKey);
	}

	public DtaGebaeude getGebaeude(DtaGebaeudePKey pKey) {
		return lookup("GEB", pKey);
	}

	public DtaEtage getEtage(DtaEtagePKey pKey) {
		return lookup("ETA", pKey);
	}

	public DtaRaum getRaum(DtaRaumPKey pKey) {
		return lookup("RAU", pKey);
	}

	public DtaOrgEinheit getOrgeinheit(DtaOrgEinheitPKey pKey) {
		return lookup("ORG", pKey);
	}

	public DtaBereich getBereich(DtaBereichPKey pKey) {
		return lookup("BER", pKey);
	}

	public DtaMengenEinheit getMengeneinheit(DtaMengenEinheitPKey pKey) {
		return lookup("MEN", pKey);
	}

	/**
	 * Der Tabelleneintrag über alle sechs Schlüssel; null, wenn es ihn nicht gibt.
	 */
	public DtaTabellen getTabelle(String mandant, String buckr, String key1, String key2, String key3, String key4, String key5, String key6) {
		// All six key levels are set from the arguments, so this finds only an exact entry, in the
		// given Haushalt or in "0000".
		DtaTabellenPKey pKey = new DtaTabellenPKey();
		pKey.manHH.mandant.fromExternalString(mandant);
		pKey.manHH.haushalt.fromExternalString(buckr);
		String[] keys = {key1, key2, key3, key4, key5, key6};
		for (int i = 0; i < keys.length; i++)
			pKey.keys[i].fromExternalString(keys[i]);
		return lookup("TAB", pKey);
	}

	/**
	 * Die Tabelleneinträge unter dem Schlüssel: die gesetzten Schlüsselebenen müssen passen,
	 * geliefert werden die Einträge der nächsten Ebene (die folgenden Ebenen leer). Mit all
	 * werden auch tiefere Ebenen geliefert; level &gt; 0 begrenzt auf diese Ebene.
	 */
	public List<DtaTabellen> getTabellen(DtaTabellenPKey pKey, String filter, boolean all, int level) {
		// The set levels are the leading non-empty keys. For example, keys "A", "B" with all=false
		// and level 0 give level 3: key1 and key2 must match, key3 must not be blank, and key4 to
		// key6 must be blank or null.
		List<DtaTabellen> result = new ArrayList<>();
		int gesetzt = 0;
		while (gesetzt < pKey.keys.length && !pKey.keys[gesetzt].isContentEmpty())
			gesetzt++;
		int ebene = level > 0 ? level : gesetzt + 1;
		StringBuilder where = new StringBuilder("mandant=? and (haushalt=? or haushalt=?)");
		List<Object> params = new ArrayList<>();
		params.add(pKey.manHH.mandant);
		params.add(pKey.manHH.haushalt);
		params.add("0000");
		for (int i = 0; i < pKey.keys.length; i++) {
			if (i < gesetzt) {
				where.append(" and key").append(i + 1).append("=?");
				params.add(pKey.keys[i]);
			} else if (!all && i >= ebene) {
				where.append(" and (key").append(i + 1).append("=' ' or key").append(i + 1).append(" is null)");
			}
		}
		// With all, neither the deeper-level blanks nor the non-blank level condition apply; a
		// level beyond six adds no non-blank condition.
		if (!all && ebene <= pKey.keys.length)
			where.append(" and key").append(ebene).append("<>' '");
		// The filter matches any part of the data column, ignoring case; for example, "mai" also
		// finds "Main".
		if (filter != null && !filter.isBlank()) {
			where.append(" and upper(daten) like ?");
			params.add("%" + filter.trim().toUpperCase() + "%");
		}
		DtaTabellen t = new DtaTabellen();
		try {
			ResultSet rs = sql.executeQuery("select " + t.getSelectString() + "from tabellen where " + where + " order by " + orderBy(t.pKey) , params.toArray());
			try {
				Map<String, DtaTabellen> m = new LinkedHashMap<>();
				while (rs.next()) {
					DtaTabellen d = new DtaTabellen();
					d.setContent(rs);
					StringBuilder k = new StringBuilder();
					for (B2DataElementItem key : d.pKey.keys)
						k.append(key.toString());
					// Einträge des Haushalts überdecken die des Haushalts "0000"
					if (!m.containsKey(k.toString()) || !d.pKey.manHH.haushalt.toString().trim().equals("0000"))
						m.put(k.toString(), d);
				}
				result.addAll(m.values());
			} finally {
				sql.close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Die Inventargüter eines Typs (Untertyp optional) mit Nummer und Bezeichnung.
	 */
	public Map<String, String> getInventare(DtaMandantPKey manHH, String typ, String uTyp) {
		// Items of one main type, optionally one subtype, in the given Mandant and Haushalt, as an
		// ordered map from number to description; a null description becomes "".
		Map<String, String> result = new LinkedHashMap<>();
		StringBuilder where = new StringBuilder("mandant=? and haushalt=? and haupttyp=?");
		List<Object> params = new ArrayList<>();
		params.add(manHH);
		params.add(typ);
		if (uTyp != null && !uTyp.isBlank()) {
			where.append(" and untertyp=?");
			params.add(uTyp);
		}
		try {
			ResultSet rs = sql.executeQuery("select nummer, bezeichnung from inventar where " + where + " order by nummer", params.toArray());
			try {
				while (rs.next())
					result.put(rs.getString(1).trim(), rs.getString(2) == null ? "" : rs.getString(2).trim());
			} finally {
				sql.close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Summe der Werte eines Freifeldes über die Bewegungen eines Inventargutes in der Rubrik.
	 */
	public java.math.BigDecimal getBewegSum(DtaMandantPKey manHH, String invnum, String rubrik, String fiName) {
		// Adds the non-empty values, with a decimal comma read as a point; for example, "1,5" and
		// "2" give 3.5. A non-numeric value throws a RuntimeException.
		java.math.BigDecimal result = java.math.BigDecimal.ZERO;
		try {
			ResultSet rs = sql.executeQuery("select value from bewcolvalue where mandant=? and haushalt=? and nummer=? and rubrik=? and name=?", manHH, invnum,
					rubrik, fiName);
			try {
				while (rs.next()) {
					String v = rs.getString(1) == null ? "" : rs.getString(1).trim();
					if (!v.isEmpty())
						result = result.add(new java.math.BigDecimal(v.replace(',', '.')));
				}
			} finally {
				sql.close(rs);
			}
		} catch (SQLException | ParseException | NumberFormatException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Anzahl der Bewegungen eines Inventargutes in der Rubrik, in denen das Freifeld gefüllt ist.
	 */
	public Integer getBewegCount(DtaMandantPKey manHH, String invnum, String rubrik, String fiName) {
		// Counts only rows whose value is not a single blank; an empty result gives 0.
		try {
			ResultSet rs = sql.executeQuery("select count(*) from bewcolvalue where mandant=? and haushalt=? and nummer=? and rubrik=? and name=? and value<>' '",
					manHH, invnum, rubrik, fiName);
			try {
				return rs.next() ? rs.getInt(1) : 0;
			} finally {
				sql.close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new RuntimeException(e);
		}
	}
}
