/*
 * Compares each inventory item selected by a search criterion with its linked fixed asset, records
 * differing fields and disposal status as change sets, optionally writes changes back to the
 * asset, and renders the results into a PDF list. execute reads the job parameters and loads the
 * dialog tableau's key and data field definitions once. It then iterates the inventories and calls
 * applyChanges for each, keeping only non-empty change sets in read order. The AnlTabField objects
 * in the field map are shared across all calls and are overwritten with each asset's values, so
 * every call refills them before reading them. Cancellation is polled both while reading and
 * during PDF output.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.anl.AnlChangeItem;
import de.ixnovo.Kai.client.anl.AnlChangeSet;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.exception.NoDataException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutAbgleichListe;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;
import de.ixnovo.javaPrint.output.Pdf;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * @noinspection rawtypes, unchecked
 */
public class AbgleichProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public AbgleichProcessTasklet(ServiceProvider serviceProvider,
                                  KaiSSEPublisher kaiSSEPublisher,
                                  ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // The "parameter" job parameter is a serialized map. The search criterion is stored under
        // its class-name key, and "update" defaults to false, which makes the run report-only.
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        Suchkriterium skInv = (Suchkriterium) parameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        Boolean update = (Boolean) parameter.getOrDefault("update", Boolean.FALSE);
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        // The company code's dialog tableau decides which fields are compared; without it the step
        // fails at once.
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        if (anlTab == null) throw new ServiceException("Zum Abgleich ist ein Dialog-Tableau erforderlich.");

        // getAbgangText is looked up by reflection on the application class for the tableau's
        // application id and is later invoked as a static method. When either the class or the
        // method is absent, applyChanges uses "?" as the asset's disposal text.
        Method methodGetAbgangText = null;
        try {
            Class<?> cl = Class.forName("de.ixnovo." + anlTab.getApplid() + ".Application");
            methodGetAbgangText = cl.getMethod("getAbgangText", Map.class);
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            // methodGetAbgangText bleibt null
        }

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                new Object[]{jeid, 0, 0, 0, "Anzahl Inventare ermitteln."});

        // The XPath selects fields marked as primary key or as data. The TreeMap keyed by field
        // name fixes the iteration order that applyChanges uses to cut the asset key into parts.
        // On a duplicate field name the first definition wins.
        List<AnlTabFeldDef> atfdList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab,
                "//feld[@isPKey='X'] | //feld[@isData='X']", true);
        Map<String, AnlTabField> atfMap = atfdList
                .stream()
                .collect(Collectors.toMap(AnlTabFeldDef::getFieldname, v -> {
                    try {
                        return new AnlTabField(v);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, (k1, k2) -> k1, TreeMap::new));


        Map<Inventar, AnlChangeSet> changes = new LinkedHashMap<>();
        // An empty selection is rejected before any reading starts, so no PDF is produced for zero
        // inventories.
        int totalInvCount = serviceProvider.getInventarService().getInventarCount(user, buckr, skInv);
        if (totalInvCount == 0) {
            throw new NoDataException("Keine Daten vorhanden.");
        }

        int invCount = 0;
        // Inventories are read ordered by number, and the LinkedHashMap above keeps that order for
        // the PDF.
        Iterator<Inventar> invReader = new InventarIterator(serviceProvider, user, buckr, skInv, Arrays.asList("nummer"), 100);

        while (invReader.hasNext()) {
            Inventar inv = invReader.next();

            invCount++;
            // Every 100th inventory checks for cancellation and publishes progress. For example,
            // 250 inventories give checks at 100 and 200, while fewer than 100 report nothing
            // after the initial event.
            if (invCount % 100 == 0) {
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) throw new JobCancelledException("Vorgang abgebrochen.");
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                        new Object[]{jeid, invCount, 0, totalInvCount, "Inventare lesen."});
            }

            AnlChangeSet anlChangeSet = applyChanges(user, buckr, inv, atfMap, methodGetAbgangText, update);
            if (!anlChangeSet.isEmpty()) changes.put(inv, anlChangeSet);
        }

        // If no inventory produced a non-empty change set, the step fails instead of writing an
        // empty list.
        if (changes.isEmpty()) throw new NoDataException("Keine Daten vorhanden.");

        /*
         * Druckausgabe generieren
         */
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        // The target file name is read from the job execution context, so that context must
        // already hold exportTempFileName when this step runs.
        new Pdf().execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE,
                new LayoutAbgleichListe(serviceProvider, user, buckr, changes, update, null, new ProgressListener() {
                    @Override
                    public void onProgress(String message, int processedRecordCount, int totalRecordCount) {
                        // The layout calls this listener during rendering. Throwing here aborts
                        // PDF output on cancellation, and progress events are sent only when a
                        // guid was given.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) throw new JobCancelledException("Vorgang abgebrochen.");
                        if (guid != null)
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                                    new Object[]{jeid, processedRecordCount, 0, totalRecordCount, message});
                    }
                }));

        // Spring Batch treats a null RepeatStatus as FINISHED, so the whole step runs in this
        // single call.
        return null;
    }

    /**
     * Builds the change set for one inventory. Any Exception is caught at the end and recorded in
     * the set, so a failing inventory does not abort the loop in execute.
     */
    private AnlChangeSet applyChanges(User user, Buchungskreis buckr, Inventar inv,
                                      Map<String, AnlTabField> atfMap, Method methodGetAbgangText, boolean update) {
        AnlChangeSet result = new AnlChangeSet();

        try {
            /*
             * Anlage zum Inventar ermitteln
             */
            Map<String, Object> pkMap = new LinkedHashMap<>();
            String anlkey = inv.getAnlkey();
            // The inventory's asset key is cut into consecutive pieces, one per key field in
            // field-name order, each as long as the field's external length or as what remains.
            // For example, lengths 4 and 6 split "1000ABC123" into "1000" and "ABC123", and a
            // shorter key leaves later fields empty.
            for (AnlTabField atfd : atfMap.values()) {
                if (atfd.isPKey()) {
                    int atfKeyLen = Math.min(anlkey.length(), atfd.getDataItem().extLen());
                    pkMap.put(atfd.getName(), anlkey.substring(0, atfKeyLen));
                    anlkey = anlkey.substring(atfKeyLen);
                }
            }
            Map<String, Object> anlage = serviceProvider.getAnlagenService().getAnlage(user, buckr, pkMap);
            if (anlage == null) throw new Exception("Anlage " + inv.getAnlkey() + " nicht gefunden.");

            StringBuilder _anlkey = new StringBuilder();
            StringBuilder _anlbez = new StringBuilder();
            // Each shared field object is loaded with this asset's value, or empty when the value
            // is absent, before the disposal text and the formulas read them.
            for (AnlTabField atfd : atfMap.values()) {
                Object value = anlage.get(atfd.getName());
                atfd.setStringValue(value != null ? value.toString() : "");

                if (atfd.isPKey()) {
                    // Key fields whose getMode(3) is "A" are left out of the displayed key.
                    // Non-key fields flagged for query display form the description, separated by
                    // spaces.
                    if (!"A".equals(atfd.getMode(3))) {
                        _anlkey.append(value);
                    }

                } else {
                    if (atfd.isQueryDisplay()) {
                        _anlbez.append(value).append(" ");
                    }
                }
            }
            result.setAnlkey(_anlkey.toString().trim());
            result.setAnlbez(_anlbez.toString().trim());

            /*
             * Weicht der Abgangsstatus des Inventars von dem der Anlage ab?
             */
            String anlAbgang = methodGetAbgangText != null ? (String) methodGetAbgangText.invoke(null, atfMap) : "?";
            String invAbgang = inv.getKzabgang();
            // Inventory disposal codes are mapped to comparable texts: blank or "U" becomes empty,
            // "A" or "L" becomes "abgegangen", and other codes are kept as is. A mismatch yields a
            // STATUS item with mode "M", which the update below never writes.
            if (invAbgang.equals(" ") || invAbgang.equals("U")) {
                invAbgang = "";
            } else if (invAbgang.equals("A") || invAbgang.equals("L")) {
                invAbgang = "abgegangen";
            }
            if (!invAbgang.equals(anlAbgang)) {
                result.add(new AnlChangeItem("STATUS", null, "Status Zugang/Abgang", "M", anlAbgang, invAbgang));
            }

            /*
             * Freifelder des Inventars zu den Anlagenfeldern hinzunehmen
             */
            Map<String, FreeItem> fiMap = new TreeMap<>(atfMap);
            // Inventory free fields are added to a sorted copy of the field map. A free field
            // whose name equals an asset field replaces that field in the copy only.
            serviceProvider.getInventarService().getFreifelder(user, inv, false, false).forEach(ff -> {
                try {
                    FreeItem fi = new FreeItem(ff);
                    fi.setStringValue(ff.getStringValue());
                    fiMap.put(fi.getName(), fi);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            /*
             * Werte und Werte2 mit definierter Quelle übernehmen den Wert der Quelle.
             */
            for (FreeItem fi : fiMap.values()) {
                // Werte and Werte2 fields that have a source take the source's value, which may
                // come from an inventory free field. If the source is not found, the asset value
                // stays.
                if (fi instanceof AnlTabField
                        && (fi.getKategorie().equals("Werte") || fi.getKategorie().equals("Werte2"))
                        && !((AnlTabField) fi).getSource().isEmpty()) {
                    FreeItem sourceFi = fiMap.get(((AnlTabField) fi).getSource());
                    if (sourceFi != null) fi.setStringValue(sourceFi.getStringValue());
                }
            }

            /*
             * Die Werte2 und Folgeformeln müssen neu berechnet werden
             */
            FormelParser fp = new FormelParser();
            FormelFunctions ff = new FormelFunctions(serviceProvider, user, buckr, PojoConverter.convertToDataGroup(inv, DtaInv.class));
            try {
                // A FreeItemException from the formula computation becomes a ServiceException,
                // which the outer catch records as an error of this inventory.
                fp.init(fiMap, ff);
                fp.computeAllFormeln(false);
            } catch (FreeItemException e) {
                throw new ServiceException(e);
            }

            /*
             * Zuletzt die Veränderungen
             */
            for (FreeItem fi : fiMap.values()) {
                // Only asset fields with a non-blank update mode are compared. Both sides are
                // trimmed, so "100 " against "100" is no change, and a field missing from the
                // asset compares as empty.
                if (fi instanceof AnlTabField) {
                    AnlTabField atf = (AnlTabField) fi;

                    String updateMode = atf.getUpdateMode();
                    if (updateMode != null && !updateMode.isBlank()) {
                        String originValue = anlage.getOrDefault(atf.getName(), "").toString();
                        String calcedValue = atf.getStringValue();
                        if (!originValue.trim().equals(calcedValue.trim())) {
                            result.add(new AnlChangeItem(atf.getName(), atf.getDataItem().getFieldName(),
                                    atf.getBezeichnung(), atf.getUpdateMode(), originValue, calcedValue));
                        }
                    }
                }
            }

            /*
             * Im Änderungsmodus die Änderungen mit Modus "A" in die Anlage schreiben.
             */
            if (update) {
                // The update map starts from the key fields so the service can identify the asset,
                // then adds the computed values of items with mode "A". When key fields exist the
                // map is never empty, so updateAnlage is called even if no item has mode "A".
                Map<String, Object> updMap = new TreeMap<>(pkMap);
                for (AnlChangeItem aci : result) {
                    if (aci.getUpdateMode().equals("A")) {
                        updMap.put(aci.getName(), aci.getCalcedValue());
                    }
                }
                if (!updMap.isEmpty()) {
                    serviceProvider.getAnlagenService().updateAnlage(user, buckr, updMap);
                }
            }

        } catch (Exception e) {
            // On error the change set keeps the asset key built so far, or falls back to the
            // inventory's raw key, and carries the exception message.
            if (result.getAnlkey() == null || result.getAnlkey().isEmpty()) result.setAnlkey(inv.getAnlkey());
            result.setErrorOccured(true);
            result.setMessage(e.getMessage());
        }

        return result;
    }
}
