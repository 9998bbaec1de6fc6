/*
 * Checks the inventory records assigned to assets of the Buchungskreis's dialog table and, if
 * asked, clears assignments whose key matches no existing asset. The stages must run in order.
 * First it counts the candidate inventories. Next it evaluates the table's key and query fields
 * through FormelParser to build the asset search, and pages through all matching assets to collect
 * their keys. Last it streams the inventories sorted by number and compares each anlkey with that
 * collection. A text protocol of the result is put into the job execution context under
 * "protocol".
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.exception.NoDataException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;

import java.util.ArrayList;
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

public class UeberpruefenProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public UeberpruefenProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        // Read from the JSON "parameter" job parameter; when the key is absent, mismatches are
        // only reported and nothing is saved.
        Boolean delInvalidEntries = (Boolean) parameter.getOrDefault("delInvalidEntries", Boolean.FALSE);
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();
        // The check needs the table named by buckr.getDialogtab(); a null result skips all work
        // and ends in the ServiceException of the else branch.
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        if (anlTab != null) {

            //----------
            // count
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, 0, 0, 0, "Anzahl Inventare ermitteln."});
            Suchkriterium skInv = new Suchkriterium();
            skInv.setMandant(buckr.getMandant());
            skInv.setBuckr(buckr.getBuckr());
            // Restricts the count, and later the iteration, to inventories of this table's applid
            // with a non-blank, non-null anlkey, plus the noaanlbu and iskoppelnummer filters.
            // Single quotes in the applid are doubled so it stays one SQL string literal.
            skInv.setSqlWhere(" and i.noaanlbu=' ' and i.aapplid='" + String.valueOf(anlTab.getApplid()).replace("'", "''") + "' and i.anlkey<>' ' and not i.anlkey is null and i.iskoppelnummer=' '");
            int totalInvCount = serviceProvider.getInventarService().getInventarCount(user, buckr, skInv);
            // An empty selection aborts the step with NoDataException before any asset is loaded.
            if (totalInvCount == 0) {
                throw new NoDataException("Keine Daten vorhanden.");
            }

            //----------
            // FreeItems init und anl Nummer Bildung
            List<AnlTabFeldDef> atfdList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isQueryDisplay='X']", false);
            // A TreeMap keyed by field name gives alphabetical iteration, and a duplicate name
            // keeps the first definition. Checked exceptions from the AnlTabField constructor are
            // rethrown unchecked because the lambda cannot throw them.
            Map<String, AnlTabField> atfMap = atfdList.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, v -> {
                try {
                    return new AnlTabField(v);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, (k1, k2) -> k1, TreeMap::new ));
            FormelParser fp = new FormelParser();
            FormelFunctions ff = new FormelFunctions(serviceProvider, user, buckr);
            try {
                fp.init(atfMap, ff);
                // Fills the field values from their formulas; a FreeItemException is rewrapped as
                // ServiceException so the job fails with the service error type.
                fp.computeAllFormeln(false);
            } catch (FreeItemException e) {
                throw new ServiceException(e);
            }

            //----------
            // anlagen laden
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, 0, 0, 0, "Anlagen laden."});
            // Maps each field name to its current string value; the LinkedHashMap keeps atfMap's
            // alphabetical order.
            final Map<String, Object> suchkriterium = atfMap.values().stream().collect(Collectors.toMap(k -> k.getName(), v -> v.getStringValue(), (k1, k2) -> k1, LinkedHashMap::new));
            List<Map<String, Object>> anlagenList = null;
            String token = null;
            List<String> anlagenNummern = new ArrayList<>();
            // Pages of 40 assets are fetched, each continuing from the "__TOKEN" of the previous
            // page's last row. The loop stops on an empty page or when that token is "__EOL". The
            // cancel check and progress event run only after pages that have a successor.
            do {
                anlagenList = serviceProvider.getAnlagenService().getAnlagen(user, buckr, suchkriterium, null, token, 40);
                if (anlagenList.isEmpty()) break;
                for (Map<String, Object> anlage : anlagenList) {
                    // The key joins the primary-key field values in atfdList order, so values
                    // "100" and "2" give "1002". A missing value appends the text "null", as
                    // StringBuilder does for a null object.
                    StringBuilder anlkey = new StringBuilder();
                    for (AnlTabFeldDef atfd : atfdList) {
                        Object value = anlage.get(atfd.getFieldname());
                        if (Boolean.TRUE.equals(atfd.getIspkey())) {
                            anlkey.append(value);
                        }
                    }
                    // The inventory anlkey below goes through the same
                    // B2Convert.withoutTrailingBlanks call, so both sides are compared in one
                    // form.
                    anlagenNummern.add(B2Convert.withoutTrailingBlanks(anlkey.toString()));
                }
                token = (String) anlagenList.getLast().get("__TOKEN");
                if ("__EOL".equals(token)) break;
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }
                // While loading, processed and total both equal the keys collected so far, because
                // the asset total is not known in advance.
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, anlagenNummern.size(), 0, anlagenNummern.size(), "Anlagen lesen."});
            } while (true);

            //----------
            // execute
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, 0, 0, totalInvCount, "Inventare lesen."});
            int invCount = 0;
            List<Inventar> delList = new ArrayList<>();
            // Uses the same skInv as the count, sorted by "nummer", so totalInvCount is the
            // expected length of this iteration.
            Iterator<Inventar> invReader = new InventarIterator(serviceProvider, user, buckr, skInv, Arrays.asList("nummer"), 100);
            while(invReader.hasNext()) {
                Inventar inv = invReader.next();
                invCount++;
                String anlkey = B2Convert.withoutTrailingBlanks(inv.getAnlkey());
                // Matching is exact String equality through List.contains; each inventory whose
                // key is absent is queued for reporting or clearing.
                if(!anlagenNummern.contains(anlkey)) {
                    delList.add(inv);
                }
                // Cancellation and progress are checked at records 100, 200, 300 and so on; a
                // final remainder below 100 sends no event.
                if(invCount % 100 == 0) {
                    if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                        throw new JobCancelledException("Vorgang abgebrochen.");
                    }
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, invCount, 0, totalInvCount, "Inventare lesen."});
                }
            }
            List<String> protocol = new ArrayList<>();
            // Reports totalInvCount from the count query, not invCount from the iteration.
            protocol.add(totalInvCount + " Inventare gelesen.");
            if (!delList.isEmpty()) {
                if (!delInvalidEntries) {
                    protocol.add(delList.size() + " ungültige Zuordnungen vorhanden.");
                } else {
                    int delInvCount = 0;
                    for (Inventar inv : delList) {
                        // Nulling anlkey and saving removes the assignment. Each save stands
                        // alone, so a failing record adds its message to the protocol and the loop
                        // goes on.
                        inv.setAnlkey(null);
                        try {
                            serviceProvider.getInventarService().saveInventar(user, inv, null, null, false);
                            delInvCount++;
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, delInvCount, 0, delList.size(), "Zuordnung entfernen."});
                        } catch (ServiceException e) {
                            protocol.add(e.getMessage());
                        }
                    }
                    // Reports delList.size(), the number of records attempted, while delInvCount
                    // and its progress events count only successful saves.
                    protocol.add(delList.size() + " Zuordnungen entfernt.");
                }
            } else {
                protocol.add("Alle Zuordnungen gültig.");
            }
            // Kept in the job execution context so the protocol outlives this step and stays
            // readable for the rest of the job execution.
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("protocol", protocol);
        } else {
            throw new ServiceException("Zur Überprüfung ist ein Dialog-Tableau erforderlich.");
        }
        // A null RepeatStatus is treated as FINISHED, so the whole check runs in one execute call.
        return null;
    }
}
