/*
 * Copies the data of one Mandant into another as a Runnable meant to run on its own thread, with
 * progress, cancellation and errors read back through getters. run always copies the mandanten and
 * meldeclientconfig tables, then one group of tables for each flag set in DtaCopyMandant, each
 * through Application.copyTables, checking for an interrupt and counting step after every table.
 * On success it can clear connection data, cleans up inventur and foto data that were not
 * selected, and bumps the target's cache version. Any exception, a cancel included, fills
 * errorMessage and removes the target Mandant again by running DeleteMandantHaushalt and waiting
 * for it.
 */
package de.ixnovo.Kai.utils;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBewColValue;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaCopyMandant;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFoto;
import de.ixnovo.Kai.data.DtaInvFotoTmp;
import de.ixnovo.Kai.data.DtaInvFremd;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMeldeClientConfig;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaStapel;
import de.ixnovo.Kai.data.DtaSuchFelder;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Komplettes Kopieren von Daten in den ausgewählten Mandanten
 *
 */
public class MandantenCopy implements Runnable {

	/**
	 * Connection shared by all copy, update and delete calls of this run, including the rollback
	 * in the catch block.
	 */
	private AbstractSql sql = null;
	/**
	 * Holds its own DtaCopyMandant, filled through copyFrom in the constructor, instead of the
	 * caller's instance.
	 */
	private DtaCopyMandant dtaCopyMandant;
	/**
	 * Number of tables copied so far; it is raised only after a copy returns and the interrupt
	 * check passes, so a failed or cancelled table is not counted.
	 */
	private int step = 0;
	/**
	 * Fixed total for progress display; it is not worked out from the selected flags, so step can
	 * finish below it.
	 */
	private int maxStep = 0;
	/**
	 * Stays null when run ends without an exception; otherwise holds the copy error, with any
	 * deletion error appended.
	 */
	private String errorMessage = null;
	/**
	 * Thread executing run, set at its start; callers interrupt it to cancel the copy.
	 */
	private Thread currentThread;

	/**
	 * Konstruktor
	 * 
	 * @param sql - Connection
	 * @param dtaCopyMandant - Quell-/Zielmandant und Auswahl der zu kopierenden Daten
	 */
	public MandantenCopy(AbstractSql sql, DtaCopyMandant dtaCopyMandant) {
		// The connection is kept as given and used later on the worker thread.
		this.sql = sql;
		// Constant 44 regardless of which groups are selected.
		this.maxStep = 44;
		this.dtaCopyMandant = new DtaCopyMandant();
		// Source and target Mandant, the new name and all selection flags are read from this local
		// object during run.
		this.dtaCopyMandant.copyFrom(dtaCopyMandant);
	}

	/**
	 * Ausführen
	 */
	public void run() {
        // Both ids are read before the try block so the catch block can name them in errorMessage.
        String sourceMandant = dtaCopyMandant.sourceMandant.toString();
        String targetMandant = dtaCopyMandant.targetMandant.toString();

        try {

	        // Stored first so getThread returns the worker thread once run has started; before
	        // that it returns null.
	        currentThread = Thread.currentThread();

            // Mandant kopieren
            Application.copyTables(sql, sourceMandant, targetMandant, "mandanten", new DtaMandant());
            // Only the row whose haushalt is four spaces gets the new bezeichnung; the other
            // haushalt rows of the target keep the copied value.
            sql.executeUpdate("update mandanten set bezeichnung=? where mandant=? and haushalt='    '", 
            	new Object[] {dtaCopyMandant.bezeichnung.toString(), targetMandant});

            // Cancellation is only seen between tables: an interrupt during copyTables takes
            // effect after that table finishes, and the thrown Exception leads into the rollback
            // below.
            if (currentThread.isInterrupted()) throw new Exception("Abbruch");
            // After this line step is 1, the mandanten table being done.
            step++;

            // Meldeconfig kopieren
            Application.copyTables(sql, sourceMandant, targetMandant, "meldeclientconfig", new DtaMeldeClientConfig());

            if (currentThread.isInterrupted()) throw new Exception("Abbruch");
            step++;

            // Tabellen, die nur bei Inventuren kopiert werden
            if (!dtaCopyMandant.flagInventuren.isContentEmpty()) {

                // Inventurbereiche kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "abibereich", new DtaAbiBereich());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Inventurstamm kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "abistamm", new DtaAbiStamm());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Ergebnislisten kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "ergebnisliste", new DtaErgListe());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Ganglisten kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "gangliste", new DtaGang());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Inventartemp kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "inventartmp", new DtaInvTmp());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Inventarfotostemp kopieren
                if (!dtaCopyMandant.flagFotos.isContentEmpty()) {
	                // inventarfototmp is copied only when both the Inventuren and the Fotos flags
	                // are set, as this check sits inside the Inventuren block.
	                Application.copyTables(sql, sourceMandant, targetMandant, "inventarfototmp", new DtaInvFotoTmp());

	                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
	                // step rises here only for this nested case, so the total reached depends on
	                // the flag combination.
	                step++;
                }

                // Raumlisten kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "raumliste", new DtaRaumListe());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Zaehllisten kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "zaehlliste", new DtaZaehlListe());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

            }

            // Tabellen, die nur bei Stammdaten kopiert werden
            if (!dtaCopyMandant.flagStammdaten.isContentEmpty()) {

                // Anlagentabellen kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "anltab", new DtaAnlTab());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;
                // anltabfields is copied right after anltab, keeping the two tables in this order.
                Application.copyTables(sql, sourceMandant, targetMandant, "anltabfields", new DtaAnlTabField());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Bereiche kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "bereich", new DtaBereich());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Connections kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "connections", new DtaConnection());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Etagen kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "etagen", new DtaEtage());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // EtiLay kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "etilay", new DtaEtiLay());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // ETiPos kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "etipos", new DtaEtiPos());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // EtiTyp kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "etityp", new DtaEtiTyp());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Freiitems kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "freeitemsdef", new DtaFreeItem());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Gebäude kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "gebaeude", new DtaGebaeude());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Haupttypen kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "haupttypen", new DtaHType());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Layoutdefinitionen kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "layoutdef", new DtaLayoutDef());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Mengeneinheiten kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "mengeneinheit", new DtaMengenEinheit());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Orgehinheiten kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "orgeinheit", new DtaOrgEinheit());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Räume kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "raeume", new DtaRaum());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Rubriken kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "rubrik", new DtaRubrik());

                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Tabellen kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "tabellen", new DtaTabellen());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Untertypen kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "untertypen", new DtaUType());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

            }

            // Tabellen, die nur bei Inventaren kopiert werden
            if (!dtaCopyMandant.flagInventare.isContentEmpty()) {

                // Copy bewcolvalue
                Application.copyTables(sql, sourceMandant, targetMandant, "bewcolvalue", new DtaBewColValue());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Copy bewegungen
                Application.copyTables(sql, sourceMandant, targetMandant, "bewegungen", new DtaBewegungen());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Copy Inventar
                DtaInv dtaInv = new DtaInv();
                // The change is made on a fresh DtaInv just before it is handed to copyTables for
                // the inventar table.
                dtaInv.data.fremdschluessel.setDbFieldName(null); // Fremdschlüssel ohne DB-Feldnamen
                Application.copyTables(sql, sourceMandant, targetMandant, "inventar", dtaInv);
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Copy InventurFremd
                Application.copyTables(sql, sourceMandant, targetMandant, "inventarfremd", new DtaInvFremd());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Copy stapel
                Application.copyTables(sql, sourceMandant, targetMandant, "stapel", new DtaStapel());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Copy Suchfelder
                Application.copyTables(sql, sourceMandant, targetMandant, "suchfelder", new DtaSuchFelder());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

            }

            // Tabellen, die nur bei der Historie kopiert werden

            if (!dtaCopyMandant.flagHistorie.isContentEmpty()) {

                // Copy hisdetail
                Application.copyTables(sql, sourceMandant, targetMandant, "hisdetail", new DtaHisDetail());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Copy historie
                Application.copyTables(sql, sourceMandant, targetMandant, "historie", new DtaHis());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

            }

            // Tabellen, die nur bei den Fotos kopiert werden
            if (!dtaCopyMandant.flagFotos.isContentEmpty()) {

                // Foto kopieren
                Application.copyTables(sql, sourceMandant, targetMandant, "inventarfoto", new DtaInvFoto());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

            }

            // Tabellen, die nur bei Benutzer kopiert werden
            if (!dtaCopyMandant.flagBenutzer.isContentEmpty()) {

            	// Copy user
            	Application.copyTables(sql, sourceMandant, targetMandant, "benutzer", new DtaUser());
            	if (currentThread.isInterrupted()) throw new Exception("Abbruch");
            	step++;

            	// Copy permission
            	Application.copyTables(sql, sourceMandant, targetMandant, "permissions", new DtaPerm());
            	if (currentThread.isInterrupted()) throw new Exception("Abbruch");
            	step++;

            }

            // Tabellen, die nur bei Ereignisprotokoll
            if (!dtaCopyMandant.flagEreignisprotokoll.isContentEmpty()) {

                // Copy journal
                Application.copyTables(sql, sourceMandant, targetMandant, "journal", new DtaJournal());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

                // Copy journaldetal
                Application.copyTables(sql, sourceMandant, targetMandant, "journaldetail", new DtaJournalDetail());
                if (currentThread.isInterrupted()) throw new Exception("Abbruch");
                step++;

            }

            // Verbindungsdaten bei den Haushalten des Mandanten leeren
            if (!dtaCopyMandant.deleteAnlbuVerbindung.isContentEmpty())
                sql.executeUpdate("update mandanten" +  
                	" set conname = ' ', dialogtab=' ', exporttab=' ', importtab=' ' where mandant=? and haushalt<>'    '", 
                	new Object[] {targetMandant});

            // Inventurdaten bereinigen
            if (dtaCopyMandant.flagInventuren.isContentEmpty()) {
                // die Inventuren wurden nicht ausgewählt
                Application.cleanUpInventuren(sql, targetMandant);
            }

            // Fotos löschen
            if (dtaCopyMandant.flagFotos.isContentEmpty()) {
                // Fotos wurden nicht gewünscht
                Application.cleanUpFotos(sql, targetMandant);
            }

           	// Reached only when every previous step succeeded, since any exception jumps to the
           	// catch block before this call.
           	Application.incAllMandantenCacheVersion(targetMandant);

        } catch (Exception e) {
            // Mandant wieder löschen
        	errorMessage = "Fehler beim Kopieren des Mandanten "+sourceMandant+" nach "
            		+"Mandant "+targetMandant+": "+e.getMessage();
        	// The exception is logged before the rollback starts, so it is recorded even if the
        	// deletion also fails.
        	B2Protocol.getInstance().error(e);
        	try {
	            // Removes the target Mandant with every haushalt, as the haushalt arguments are
	            // null; this undoes whatever part of the copy had already been written.
	            DeleteMandantHaushalt deleteMandantHaushalt = new DeleteMandantHaushalt(sql, targetMandant, null, null, null);
	            Thread t = new Thread (deleteMandantHaushalt);
	            // Deletion runs on its own thread but is joined right away, so run returns only
	            // after the rollback ends.
	            t.start();
	            // A pending interrupt (the cancel) is cleared before join() so the wait is not cut
	            // short, and it is set again afterwards. A new interrupt during join() still throws
	            // InterruptedException, handled by the inner catch.
	            boolean interrupted = Thread.interrupted();
	            t.join();
	            if (interrupted) Thread.currentThread().interrupt();
	            // A deletion failure does not replace the copy error: both messages end up in
	            // errorMessage, the copy error first.
	            if (deleteMandantHaushalt.getErrorMessage() != null) {
		        	errorMessage += " Fehler beim L\u00f6schen des Mandanten "+targetMandant+": "
		        			+deleteMandantHaushalt.getErrorMessage();
	            }
        	} catch (Exception ex) {
	        	// Also handles an InterruptedException from join; the deletion thread is then no
	        	// longer waited for and the message tells only that waiting was broken off.
	        	errorMessage += " Fehler beim L\u00f6schen des Mandanten "+targetMandant+": "
	        			+ex.getMessage();
	        	// The second exception is logged separately from the first one.
	        	B2Protocol.getInstance().error(ex);
        	}
        }
	}

	/**
	 * Read by other threads to show progress while run is still working.
	 */
	public int getStep() {
		return step;
	}

	/**
	 * Returns the fixed total set in the constructor.
	 */
	public int getMaxStep() {
		return maxStep;
	}

	/**
	 * Returns null until run has started; interrupting the returned thread cancels the copy at the
	 * next table boundary.
	 */
	public Thread getThread() {
		return currentThread;
	}

	/**
	 * Check after the worker thread has ended: null means the copy succeeded, otherwise the target
	 * Mandant was deleted again.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

}
