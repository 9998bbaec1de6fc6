package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketSelector;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.dump.ColumnFilterValues;
import de.ixnovo.halloServer.dump.DBDump;
import de.ixnovo.halloServer.dump.DBDumpListener;
import de.ixnovo.halloServer.dump.Selector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * Datenabgleich zwischen zwei Datenbanken (Laptop und Server) über die SQL-Beans der beiden
 * ServiceProvider. Übertragen werden die Sätze des Mandanten des Buchungskreises:
 * "!download" (Quelle -&gt; Ziel) Stammdaten, Inventare, Historie, Inventuren, Benutzer und
 * Berechtigungen, "!upload" die Inventurdaten. Im Ziel werden die Sätze des Mandanten vorher
 * gelöscht (eine Transaktion). Auf Wunsch (backup) wird die lokale Datenbank vorher gesichert.
 */
public abstract class AbstractSync {

	protected final ServiceProvider sourceServiceProvider;
	protected final ServiceProvider targetServiceProvider;
	protected final User user;
	protected final Buchungskreis buckr;
	protected final String resourceid;
	protected final SyncMode mode;
	protected final String actionCode;
	protected final boolean backup;

	private final List<SyncStatusListener> syncStatusListeners = new ArrayList<>();
	private final StringBuilder protokoll = new StringBuilder();

	protected AbstractSync(ServiceProvider sourceServiceProvider, ServiceProvider targetServiceProvider, User user, Buchungskreis buckr,
			String resourceid, SyncMode mode, String actionCode, boolean backup) {
		this.sourceServiceProvider = sourceServiceProvider;
		this.targetServiceProvider = targetServiceProvider;
		this.user = user;
		this.buckr = buckr;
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
		for (SyncStatusListener listener : syncStatusListeners)
			listener.onSyncStatus(message, protokoll.toString());
	}

	/**
	 * Führt den Abgleich aus (actionCode "!download" oder "!upload").
	 */
	public void execute(IB2Thread sender) throws Exception {
		boolean download = "!download".equals(actionCode);
		if (!download && !"!upload".equals(actionCode))
			throw new IllegalArgumentException("Unbekannte Aktion \"" + actionCode + "\".");

		String mandant = buckr.getMandant().trim();
		AbstractSql sourceSql = sourceServiceProvider.getSqlBean().get();
		AbstractSql targetSql = targetServiceProvider.getSqlBean().get();
		writeProtocol((download ? "Download" : "Upload") + " für Mandant " + mandant + (resourceid.isEmpty() ? "" : ", Gerät " + resourceid)
				+ " gestartet.");

		// Sicherung der lokalen Datenbank (beim Download das Ziel, beim Upload die Quelle)
		if (backup) {
			setProgressBar(sender, "Datensicherung", 0, 0);
			String fileName = mandant + "_" + resourceid + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip";
			dumpDatabase(fileName, user.getUserid(), resourceid, mandant, download ? targetSql : sourceSql);
			writeProtocol("Datensicherung " + fileName + " erstellt.");
		}

		Wartungspaket wp = new Wartungspaket();
		wp.setMandant(mandant);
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
				if (sender != null && sender.isCancelled())
					throw new RuntimeException("Vorgang abgebrochen.");
				setProgressBar(sender, message, processedTableCount, totalTableCount);
			}
		};

		Path dir = Files.createTempDirectory("KaiSync");
		try {
			ColumnFilterValues sourceFilter = new ColumnFilterValues();
			for (Selector selector : WartungspaketSelector.createSelectorList(sourceSql, wp, null, null).getAll())
				sourceFilter.add(selector.getTableName(), "mandant", mandant);
			DBDump.executeExport(sourceSql, dir.toString(), WartungspaketSelector.createSelectorList(sourceSql, wp, sourceFilter, null), null,
					true, true, Level.INFO, listener);
			writeProtocol("Daten gelesen.");

			ColumnFilterValues targetFilter = new ColumnFilterValues();
			for (Selector selector : WartungspaketSelector.createSelectorList(targetSql, wp, null, null).getAll())
				targetFilter.add(selector.getTableName(), "mandant", mandant);
			DBDump.executeImport(targetSql, dir.toString(), WartungspaketSelector.createSelectorList(targetSql, wp, targetFilter, null), true,
					true, false, Level.INFO, listener);
			writeProtocol("Daten übertragen.");
		} finally {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
