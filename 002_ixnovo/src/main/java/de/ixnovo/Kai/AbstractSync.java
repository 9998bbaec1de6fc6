/*
 * Copies one mandant's records from a source database to a target database, reporting progress
 * through setProgressBar and through a text log whose listeners receive the whole log after each
 * line. execute uses sqlOf to find out whether each side is local (it has an SQL bean) or remote.
 * With two local sides it exports and imports the tables through DBDump in a temporary directory.
 * With a remote source it fetches and unpacks a package built by the server, then imports it
 * locally. With a remote target it builds a package locally, sends it and has the server import
 * it. Remote steps go through anfrage and suppGet, and the temporary directory is deleted in a
 * finally block once the transfer ends or fails.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.Kai.data.DtaDownloadSuppRequest;
import de.ixnovo.Kai.data.DtaDownloadSuppResponse;
import de.ixnovo.Kai.data.DtaSupportFileData;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketSelector;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.dump.ColumnFilterValues;
import de.ixnovo.halloServer.dump.DBDump;
import de.ixnovo.halloServer.dump.DBDumpListener;
import de.ixnovo.halloServer.dump.Selector;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Datenabgleich zwischen zwei Datenbanken (Laptop und Server). Übertragen werden die Sätze des
 * Mandanten des Buchungskreises: "!download" (Quelle -&gt; Ziel) Stammdaten, Inventare, Historie,
 * Inventuren, Benutzer und Berechtigungen, "!upload" die Inventurdaten. Im Ziel werden die Sätze
 * des Mandanten vorher gelöscht (eine Transaktion). Auf Wunsch (backup) wird die lokale Datenbank
 * vorher gesichert. Eine Seite im eigenen Prozess wird über ihr SQL-Bean gelesen bzw. geschrieben;
 * ein entfernter Server (ServiceProvider ohne SQL-Bean) über seinen IpLen10Service mit einem
 * Wartungspaket: beim Download erstellt er es (SUPPGET/EXPO) und es wird geholt (SUPPGET/DWGT), beim
 * Upload wird es gesendet (SUPPPUT/UPLD) und eingespielt (SUPPGET/IMPO); danach wird es gelöscht.
 */
public abstract class AbstractSync {

	protected final ServiceProvider sourceServiceProvider;
	protected final ServiceProvider targetServiceProvider;
	protected final User user;
	protected final Buchungskreis buckr;
	protected final String resourceid;
	protected final SyncMode mode;
	protected final String actionCode;
	/**
	 * When true, execute dumps the local side before anything is read or written.
	 */
	protected final boolean backup;

	/**
	 * Listeners are called synchronously in the order they were added, each with the new line and
	 * the complete log so far.
	 */
	private final List<SyncStatusListener> syncStatusListeners = new ArrayList<>();
	private final StringBuilder protokoll = new StringBuilder();

	protected AbstractSync(ServiceProvider sourceServiceProvider, ServiceProvider targetServiceProvider, User user, Buchungskreis buckr,
			String resourceid, SyncMode mode, String actionCode, boolean backup) {
		this.sourceServiceProvider = sourceServiceProvider;
		this.targetServiceProvider = targetServiceProvider;
		this.user = user;
		this.buckr = buckr;
		// Trimmed and never null, so it can be concatenated into file names and log lines without
		// checks.
		this.resourceid = resourceid == null ? "" : resourceid.trim();
		this.mode = mode;
		this.actionCode = actionCode;
		this.backup = backup;
	}

	/**
	 * Fortschrittsanzeige (sender kann null sein).
	 */
	protected abstract void setProgressBar(IB2Thread sender, String text, int value, int maxValue);

	/**
	 * Sichert die Daten des Mandanten der (lokalen) Datenbank in die Datei fileName.
	 */
	protected abstract void dumpDatabase(String fileName, String userID, String resourceID, String mandant, AbstractSql sql);

	/**
	 * null listeners are dropped here, so writeProtocol can call every entry without checking.
	 */
	public void addSyncStatusListener(SyncStatusListener syncStatusListener) {
		if (syncStatusListener != null)
			syncStatusListeners.add(syncStatusListener);
	}

	/**
	 * Neue Zeile im Protokoll; die Listener werden informiert.
	 */
	public void writeProtocol(String message) {
		B2Protocol.getInstance().info("Sync: " + message);
		protokoll.append(message).append("\n");
		// An exception thrown by a listener propagates out of writeProtocol and so out of the sync
		// step that was logging.
		for (SyncStatusListener listener : syncStatusListeners)
			listener.onSyncStatus(message, protokoll.toString());
	}

	/**
	 * Führt den Abgleich aus (actionCode "!download" oder "!upload").
	 */
	public void execute(IB2Thread sender) throws Exception {
		// Any actionCode other than these two literals is rejected before either side is touched.
		boolean download = "!download".equals(actionCode);
		if (!download && !"!upload".equals(actionCode))
			throw new IllegalArgumentException("Unbekannte Aktion \"" + actionCode + "\".");

		String mandant = buckr.getMandant().trim();
		// A null result from sqlOf marks that side as remote and decides which of the branches
		// below runs.
		AbstractSql sourceSql = sqlOf(sourceServiceProvider);
		AbstractSql targetSql = sqlOf(targetServiceProvider);
		writeProtocol((download ? "Download" : "Upload") + " für Mandant " + mandant + (resourceid.isEmpty() ? "" : ", Gerät " + resourceid)
				+ " gestartet.");

		// Sicherung der lokalen Datenbank (beim Download das Ziel, beim Upload die Quelle)
		if (backup) {
			setProgressBar(sender, "Datensicherung", 0, 0);
			// For example, mandant 01 with resourceid L7 gives 01_L7_<yyyyMMdd-HHmmss>.zip; an
			// empty resourceid leaves two underscores in a row.
			String fileName = mandant + "_" + resourceid + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip";
			dumpDatabase(fileName, user.getUserid(), resourceid, mandant, download ? targetSql : sourceSql);
			writeProtocol("Datensicherung " + fileName + " erstellt.");
		}

		Wartungspaket wp = new Wartungspaket();
		wp.setMandant(mandant);
		// Inventories go both ways; only the download adds master data, inventory records,
		// history, users and permissions.
		wp.setFlagInventuren(true);
		if (download) {
			wp.setFlagStammdaten(true);
			wp.setFlagInventare(true);
			wp.setFlagHistorie(true);
			wp.setFlagBenutzer(true);
			wp.setFlagBerechtigungen(true);
		}

		DBDumpListener listener = new DBDumpListener() {
			@Override
			public void onProgress(String message, int processedTableCount, int totalTableCount, int processedRecordCount,
					int totalRecordCount) {
				// Cancellation is checked on every DBDump progress callback and surfaces as a
				// RuntimeException, which aborts the dump and leaves through the finally below.
				if (sender != null && sender.isCancelled())
					throw new RuntimeException("Vorgang abgebrochen.");
				setProgressBar(sender, message, processedTableCount, totalTableCount);
			}
		};

		// This directory is the hand-off point: exported or unpacked table files land here and the
		// import reads them from here.
		Path dir = Files.createTempDirectory("KaiSync");
		try {
			// Remote target: the package is built from sourceSql inside dir, sent and imported on
			// the server, so no local import follows and the method returns early.
			if (targetSql == null) {
				DtaSupportPackage p = paket(wp, dir, sourceSql, sender);
				// The file sent is the one SupportPackager wrote under the package's dateiname
				// inside dir.
				sendePaket(verbinde(targetServiceProvider), p, dir.resolve(p.dateiname.toString().trim()).toFile(), sender);
				writeProtocol("Daten übertragen.");
				return;
			}
			if (sourceSql == null) {
				// Remote source: paket gets no SQL, so it only describes the package; holePaket
				// has the server export it and unpacks its db files into dir for the import below.
				holePaket(verbinde(sourceServiceProvider), paket(wp, dir, null, sender), dir, sender);
			} else {
				ColumnFilterValues sourceFilter = new ColumnFilterValues();
				// The first selector list serves only to learn the table names for the mandant
				// filter; the second list, built with that filter, drives the export.
				for (Selector selector : WartungspaketSelector.createSelectorList(sourceSql, wp, null, null).getAll())
					sourceFilter.add(selector.getTableName(), "mandant", mandant);
				DBDump.executeExport(sourceSql, dir.toString(), WartungspaketSelector.createSelectorList(sourceSql, wp, sourceFilter, null), null,
						true, true, Level.INFO, listener);
			}
			writeProtocol("Daten gelesen.");

			ColumnFilterValues targetFilter = new ColumnFilterValues();
			// Built like the source filter, but from the target's own table list, so each target
			// table is restricted to the same mandant.
			for (Selector selector : WartungspaketSelector.createSelectorList(targetSql, wp, null, null).getAll())
				targetFilter.add(selector.getTableName(), "mandant", mandant);
			DBDump.executeImport(targetSql, dir.toString(), WartungspaketSelector.createSelectorList(targetSql, wp, targetFilter, null), true,
					true, false, Level.INFO, listener);
			writeProtocol("Daten übertragen.");
		} finally {
			try (Stream<Path> files = Files.walk(dir)) {
				// Paths are sorted in reverse so that files come before the directories containing
				// them, leaving each directory empty when it is deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/** Das SQL-Bean einer Seite im eigenen Prozess; null für einen entfernten Server (kein SQL-Bean). */
	private static AbstractSql sqlOf(ServiceProvider serviceProvider) throws Exception {
		KaiSQLBean sqlBean;
		try {
			// Any RuntimeException from getSqlBean is read as "no SQL bean", meaning a remote
			// server; checked exceptions from get() still propagate to execute.
			sqlBean = serviceProvider.getSqlBean();
		} catch (RuntimeException e) {
			return null;
		}
		return sqlBean.get();
	}

	/** Verbindung zum Old-Kai des entfernten Servers über dessen IpLen10Service. */
	private B2Connection verbinde(ServiceProvider serviceProvider) {
		Properties properties = new Properties();
		properties.setProperty("Connection", "http");
		// The transport is set to http and then routed through the provider's IpLen10Service;
		// setUser below passes an empty password.
		B2Connection con = new B2Connection(properties, "Kai", "02.03");
		((RmiDispatcher) con.getConnectionClient()).setService(serviceProvider.getIpLen10Service());
		con.setUser(user.getUserid(), "");
		return con;
	}

	/**
	 * Beschreibung des Wartungspakets; mit sql (lokale Quelle) wird es dort als Datei im
	 * Verzeichnis dir erstellt (SupportPackager).
	 */
	private DtaSupportPackage paket(Wartungspaket wp, Path dir, AbstractSql sql, IB2Thread sender) {
		DtaSupportPackage p = new DtaSupportPackage();
		p.manHH.mandant.fromExternalString(wp.getMandant());
		// The mandant is set as both source and target key, so the server exports or imports
		// within the same mandant.
		p.targetManHH.mandant.fromExternalString(wp.getMandant());
		p.userPKey.userid.fromExternalString(user.getUserid());
		p.resourceid.fromExternalString(resourceid);
		p.version.fromExternalString("02.03" + Methods.getImplVersion());
		p.kommentar.fromExternalString("Datenabgleich " + resourceid);
		// For example, mandant 01 and resourceid L7 give Sync_01_L7_<yyyyMMdd-HHmmss>.zip; execute
		// and holePaket locate the file in dir by this name.
		p.dateiname.fromExternalString("Sync_" + wp.getMandant() + "_" + resourceid + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip");
		p.flagStammdaten.setContent(wp.isFlagStammdaten());
		p.flagInventare.setContent(wp.isFlagInventare());
		p.flagHistorie.setContent(wp.isFlagHistorie());
		p.flagInventuren.setContent(wp.isFlagInventuren());
		p.flagBenutzer.setContent(wp.isFlagBenutzer());
		p.flagBerechtigungen.setContent(wp.isFlagBerechtigungen());
		// Only with a local SQL does SupportPackager build the zip in dir, and run() is called
		// directly, so the build happens on the calling thread.
		if (sql != null) {
			setProgressBar(sender, "Wartungspaket wird erstellt", 0, 0);
			new SupportPackager(p, dir.toString(), "", "", sql, sender, null).run();
		}
		return p;
	}

	private static void anfrage(B2Connection con, String tac, String opc, B2DataGroupItem req, B2DataGroupItem resp) {
		// Any non-zero return code becomes a RuntimeException carrying the connection's message.
		if (con.anfragen3(tac, opc, req, resp) != 0)
			throw new RuntimeException(con.getMessage());
	}

	/** SUPPGET mit dem Paket; bei EXPO/IMPO wird gewartet, bis der Server fertig ist (STAT). */
	private void suppGet(B2Connection con, String opc, DtaSupportPackage p, IB2Thread sender) throws InterruptedException {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq);
		// The package description is copied into the request key; each SUPPGET step identifies the
		// package through it.
		req.pKey.copyFrom(p);
		anfrage(con, "SUPPGET", opc, req, MessageFactory.newGetResp(MessageFactory.getSupportPackageResp));
		if (!opc.equals("EXPO") && !opc.equals("IMPO"))
			return;
		int rc;
		// STAT is polled every 500 ms while it returns 0; the loop stops at the first non-zero
		// code, and only 2 is accepted as success.
		while ((rc = con.anfragen3("SUPPGET", "STAT", req, MessageFactory.newGetResp(MessageFactory.getSupportPackageResp))) == 0) {
			setProgressBar(sender, con.getMessage(), 0, 0);
			if (sender != null && sender.isCancelled()) {
				// On cancel the server is asked to stop the running step (EXPC for EXPO, IMPC for
				// IMPO) before the abort is thrown; the return code of that call is not checked.
				con.anfragen3("SUPPGET", opc.equals("EXPO") ? "EXPC" : "IMPC", req, MessageFactory.newGetResp(MessageFactory.getSupportPackageResp));
				throw new RuntimeException("Vorgang abgebrochen.");
			}
			Thread.sleep(500);
		}
		if (rc != 2)
			throw new RuntimeException(con.getMessage());
		writeProtocol(con.getMessage());
	}

	/** Download: der Server erstellt das Paket, es wird geholt und seine Tabellen nach dir entpackt. */
	private void holePaket(B2Connection con, DtaSupportPackage p, Path dir, IB2Thread sender) throws Exception {
		// EXPO returns only after the server has finished building the package, so the download
		// below reads a complete file.
		suppGet(con, "EXPO", p, sender);
		try {
			B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getDownloadSuppReq);
			B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getDownloadSuppResp);
			DtaDownloadSuppRequest rq = (DtaDownloadSuppRequest) req.pKey;
			DtaDownloadSuppResponse rs = (DtaDownloadSuppResponse) resp.data;
			rq.dtaSupportPackage.copyFrom(p);
			Path zip = dir.resolve(p.dateiname.toString().trim());
			try (OutputStream out = Files.newOutputStream(zip)) {
				// Each request asks for bytes starting at pos, pos then grows by the chunk just
				// received, and an empty chunk ends the loop; chunks of 32767 and 100 bytes lead
				// to requests at 0, 32767 and 32867.
				for (long pos = 0;; pos += rs.daten.getByteContent().length) {
					rq.pos.fromExternalString(String.valueOf(pos));
					anfrage(con, "SUPPGET", "DWGT", req, resp);
					if (rs.daten.getByteContent().length == 0)
						break;
					out.write(rs.daten.getByteContent());
					// Progress is shown in KiB against the total size the server reports in each
					// response.
					setProgressBar(sender, "Daten werden geholt", (int) (pos / 1024), (int) (Long.parseLong(rs.size.toString().trim()) / 1024));
				}
			}
			try (ZipFile zipFile = new ZipFile(zip.toFile())) {
				for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					// Only entries whose path contains /db/ are extracted, flattened to their bare
					// file name, so the import below finds them directly in dir.
					if (!entry.isDirectory() && entry.getName().contains("/db/"))
						try (InputStream in = zipFile.getInputStream(entry)) {
							Files.copy(in, dir.resolve(entry.getName().substring(entry.getName().lastIndexOf('/') + 1)));
						}
				}
			}
		} finally {
			// IDEL sits in finally, so the server-side package is deleted even when the download
			// or the extraction fails.
			suppGet(con, "IDEL", p, sender);
		}
	}

	/** Upload: das Paket (file) wird gesendet und auf dem Server eingespielt. */
	private void sendePaket(B2Connection con, DtaSupportPackage p, File file, IB2Thread sender) throws Exception {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			// Each UPLD request carries at most 32767 bytes.
			byte[] daten = new byte[32767];
			// die erste Anfrage ohne Daten legt die Datei an
			for (int len = 0, pos = 0; len != -1; pos += len, len = in.read(daten)) {
				B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putSupportPackageUploadReq);
				req.getPKeyZeile(0).copyFrom(p);
				((DtaSupportFileData) req.getDataZeile(0)).daten.setByteContent(daten, len);
				anfrage(con, "SUPPPUT", "UPLD", req, MessageFactory.newPutResp(MessageFactory.putSupportPackageUploadResp));
				setProgressBar(sender, "Daten werden gesendet", pos / 1024, (int) (file.length() / 1024));
			}
		}
		try {
			// IMPO blocks until the server has imported the package; IDEL follows in finally so
			// the uploaded file is removed either way.
			suppGet(con, "IMPO", p, sender);
		} finally {
			suppGet(con, "IDEL", p, sender);
		}
	}
}
