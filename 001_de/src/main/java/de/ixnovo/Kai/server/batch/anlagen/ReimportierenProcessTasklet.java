/*
 * Links inventory records to assets through a coupling number and then writes the asset
 * assignment, all in a single execute call. It first counts the candidate inventories and reads
 * the coupling field name from the connection properties or the dialog XML. It then pages through
 * all assets 40 at a time into a map keyed by trimmed coupling number. Next it streams the
 * inventories into the matching map entries and finally calls setAnlbuZuo for each entry unless in
 * test mode. Progress goes out as SSE events under the guid, cancellation is checked periodically,
 * and all messages collect into a protocol list stored in the job execution context.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.XML;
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
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ReimportierenProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    private final ObjectMapper objectMapper;

    public ReimportierenProcessTasklet(ServiceProvider serviceProvider,
                                       KaiSSEPublisher kaiSSEPublisher,
                                       ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    /**
     * One entry per coupling number: the asset row, its key built from the primary-key fields, and
     * the inventories collected for it.
     */
    private record R(Map<String, Object> anlage, String anlkey, List<Inventar> invList) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public RepeatStatus execute(StepContribution contribution, @NonNull ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // "test" defaults to false when absent. In test mode nothing is written and only "(Test)"
        // protocol lines are produced.
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        Boolean test = (Boolean) parameter.getOrDefault("test", Boolean.FALSE);
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        // wir benötigen ein Dialog-Tableau
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        if (anlTab == null)
            throw new ServiceException("Zum Reimportieren ist ein Dialog-Tableau erforderlich.");

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, 0, 0, 0, "Anzahl Inventare ermitteln."});

        // erst einmal die Menge Inventare ermitteln
        Suchkriterium skInv = new Suchkriterium();
        skInv.setMandant(buckr.getMandant());
        skInv.setBuckr(buckr.getBuckr());
        // Candidate inventories have a blank noaanlbu, the dialog table's application id, a
        // non-blank non-null anlkey and iskoppelnummer 'X'. The iterator below uses the same
        // criteria, so the count and the iteration cover the same set.
        skInv.setSqlWhere(" and i.noaanlbu=' '" +
                " and i.aapplid='" + anlTab.getApplid() + "'" +
                " and i.anlkey<>' '" +
                " and not i.anlkey is null" +
                " and i.iskoppelnummer='X'"
        );

        int totalInvCount = serviceProvider.getInventarService().getInventarCount(user, buckr, skInv);
        // With zero candidates the step aborts with NoDataException before any asset is loaded.
        if (totalInvCount == 0)
            throw new NoDataException("Keine Daten vorhanden.");

        Mandant mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

        // Connection-Properties laden
        Properties properties = new Properties();
        // The config params are stored compressed and are decompressed before being parsed as
        // properties text. Without params the properties stay empty, so the XML default below
        // applies.
        if (con.getConfigparams() != null) {
            try {
                properties.load(new StringReader(B2Utils.decompress(con.getConfigparams())));
            } catch (IOException e) {
                throw new ServiceException(e);
            }
        }
        // The property "dialogKoppelnummerFeld" overrides the field name; otherwise the name comes
        // from the field marked isKoppelNummer in the connection application's dialog XML.
        String dialogKoppelNummerFieldName = properties.getProperty("dialogKoppelnummerFeld",
                XML.getValueFromDocument(con.getApplid(), "Dialog", "//feld[@isKoppelNummer='X']", "./@name"));

        // alle Anlagen laden, Koppelnummer parsen und merken, dabei eindeutig machen
        List<AnlTabFeldDef> atfdList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab,
                "//feld[@isPKey='X'] | //feld[@name='" + dialogKoppelNummerFieldName + "']",
                false);
        // Duplicate field names keep the first definition; the TreeMap orders the fields by name.
        Map<String, AnlTabField> atfMap = atfdList.stream()
                .collect(Collectors.toMap(AnlTabFeldDef::getFieldname, v -> {
                    try {
                        return new AnlTabField(v);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, (k1, k2) -> k1, TreeMap::new));

        // eventuelle Formeln auswerten
        FormelParser fp = new FormelParser();
        // The formulas are computed without any asset or inventory data group. Their resulting
        // string values become the asset search criteria below.
        FormelFunctions ff = new FormelFunctions(serviceProvider, user, buckr);

        try {
            fp.init(atfMap, ff);
            fp.computeAllFormeln(false);
        } catch (FreeItemException e) {
            throw new ServiceException(e);
        }

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, 0, 0, 0, "Anlagen laden."});

        // Anlagen laden
        List<String> protocol = new ArrayList<>();

        // The LinkedHashMap keeps atfMap's name order; for duplicate names the first value is
        // kept.
        Map<String, Object> suchkriterium = atfMap.values().stream()
                .collect(Collectors.toMap(FreeItem::getName, FreeItem::getStringValue, (k1, k2) -> k1, LinkedHashMap::new));

        Map<String, R> koppelNummern = new TreeMap<>();
        // A null token requests the first page, with 40 rows per page.
        List<Map<String, Object>> anlagenList = serviceProvider.getAnlagenService().getAnlagen(user, buckr,
                suchkriterium, null, null, 40);
        String token;
        while (!anlagenList.isEmpty()) {
            for (Map<String, Object> anlage : anlagenList) {
                String koppelnummer = (String) anlage.get(dialogKoppelNummerFieldName);
                // Assets without a coupling number cannot be matched and are skipped.
                if (koppelnummer == null || koppelnummer.isBlank())
                    continue;

                // anlkey aufbauen
                StringBuilder anlkey = new StringBuilder();
                // anlkey is the concatenation of the primary-key field values in definition order,
                // with no separator. For example, values "100" and "0" give "1000", and a null
                // value appends "null".
                for (AnlTabFeldDef atfd : atfdList) {
                    Object value = anlage.get(atfd.getFieldname());
                    if (Boolean.TRUE.equals(atfd.getIspkey())) {
                        anlkey.append(value);
                    }
                }

                // mehrfache Koppelnummern?
                if (koppelNummern.put(koppelnummer.trim(), new R(anlage, anlkey.toString(), new ArrayList<>())) != null)
                    protocol.add(anlkey.toString().trim() + ": Koppelnummer " + koppelnummer.trim() + " mehrfach vergeben.");
            }

            // nächste Anlagen laden
            token = (String) anlagenList.getLast().get("__TOKEN");
            if ("__EOL".equals(token)) {
                break;
            } else {
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                    throw new JobCancelledException("Vorgang abgebrochen.");
            }
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, 0, 0, anlagenList.size(), "Anlagen lesen."});
            anlagenList = serviceProvider.getAnlagenService().getAnlagen(user, buckr,
                    suchkriterium, null, token, 40);
        }

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                new Object[]{jeid, 0, 0, totalInvCount, "Inventare lesen."});

        // Inventare laden und die dazugehörige Anlage suchen
        int invCount = 0;
        Iterator<Inventar> invReader = new InventarIterator(serviceProvider, user, buckr, skInv, List.of("nummer"), 100);
        while (invReader.hasNext()) {
            Inventar inv = invReader.next();
            invCount++;

            // Here the inventory's anlkey holds the coupling number. It is trimmed to match the
            // trimmed map keys, and an unknown number is only logged.
            String koppelnummer = inv.getAnlkey().trim();
            R r = koppelNummern.get(koppelnummer);
            if (r == null)
                protocol.add(inv.getNummer().trim() + ": Koppelnummer " + koppelnummer.trim() + " ungültig.");
            else
                r.invList.add(inv);

            // Every 100 inventories the step checks for cancellation and reports progress. For
            // example, 250 inventories trigger checks at 100 and 200 only.
            if (invCount % 100 == 0) {
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                    throw new JobCancelledException("Vorgang abgebrochen.");
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                        new Object[]{jeid, invCount, 0, totalInvCount, "Inventare lesen."});
            }
        }

        // Inventare setzen
        int zuoCount = 0;
        for (Map.Entry<String, R> entry : koppelNummern.entrySet()) {
            R r = entry.getValue();
            if (r.anlage != null) {
                try {
                    // Entries without any collected inventories still reach setAnlbuZuo, with an
                    // empty id list.
                    if (!test) {
                        serviceProvider.getInventarService().setAnlbuZuo(user,
                                mandant,
                                false,
                                anlTab.getApplid(),
                                r.anlage,
                                r.invList.stream().map(Inventar::getId).toList(),
                                null,
                                null);
                        r.invList.forEach(inv -> protocol.add(inv.getNummer().trim() + ": Anlagennummer reimportiert: " + r.anlkey.trim()));
                    }
                    else
                        r.invList.forEach(inv -> protocol.add(inv.getNummer().trim() + ": Anlagennummer reimportiert (Test): " + r.anlkey.trim()));
                    if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                        throw new JobCancelledException("Vorgang abgebrochen.");
                } catch (ServiceException e) {
                    protocol.add(e.getMessage());
                }
            }
            else {
                protocol.add("Keine Anlage zu Koppelnummer " + entry.getKey().trim() + " gefunden.");
            }

            zuoCount++;

            // Every 10 map entries the step checks for cancellation and reports progress against
            // the number of coupling numbers.
            if (zuoCount % 10 == 0) {
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                    throw new JobCancelledException("Vorgang abgebrochen.");
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                        new Object[]{jeid, zuoCount, 0, koppelNummern.size(), "Inventare lesen."});
            }
        }

        // Protokoll
        if (!protocol.isEmpty())
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("protocol", protocol);

        // Spring Batch treats a null status as FINISHED, so execute runs exactly once.
        return null;
    }
}
