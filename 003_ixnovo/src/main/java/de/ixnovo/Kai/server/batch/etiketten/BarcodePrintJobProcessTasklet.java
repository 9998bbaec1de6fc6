/*
 * Renders barcode labels as a PDF into the temporary export file named in the job execution
 * context. Most options arrive as one serialized "parameter" string, which
 * JobConfiguration.convertBatchParameter turns into a map using the injected ObjectMapper. The
 * label layout is loaded by id from the EtikettenService and passed to LayoutBarcode3 together
 * with the search criteria and options. A listener checks for cancellation and publishes progress
 * to the client.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutBarcode3;
import de.ixnovo.Kai.print.layouts.LayoutListener;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class BarcodePrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    /**
     * The ObjectMapper is used only to decode the "parameter" job parameter.
     */
    private final ObjectMapper objectMapper;

    public BarcodePrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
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
        // etiLayId is mandatory. If the key is missing, the cast yields null and longValue throws
        // NullPointerException.
        Long etiLayId = ((Integer) parameter.get("etiLayId")).longValue();
        String startNum = (String) parameter.get("startNum");
        // A default applies only when the key is absent. A key that is present with a null value
        // yields null because of getOrDefault semantics, and the unboxing inside the layout call
        // may then fail.
        Integer countNum = (Integer) parameter.getOrDefault("countNum", 0);
        Integer fromCol = (Integer) parameter.getOrDefault("fromCol", 1);
        Integer fromRow = (Integer) parameter.getOrDefault("fromRow", 1);
        Boolean withDuplicates = (Boolean) parameter.getOrDefault("withDuplicates", false);
        Boolean withGleicheEtikettenNummer = (Boolean) parameter.getOrDefault("withGleicheEtikettenNummer", false);
        Boolean sorted = (Boolean) parameter.getOrDefault("sorted", false);
        Boolean pagebreak = (Boolean) parameter.getOrDefault("pagebreak", false);

        // The value stored under this class-name key must already be a Suchkriterium object, or
        // the cast throws ClassCastException. A missing entry passes null.
        Suchkriterium suchkriterium = (Suchkriterium) parameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // The label layout is fetched with the same user before rendering starts. The literal
        // false before the listener is passed through as it stands.
        new Pdf().execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutBarcode3(serviceProvider, user, buckr,
                serviceProvider.getEtikettenService().getEtikettenLayoutById(user, etiLayId),
                        suchkriterium,
                        startNum,
                        countNum, fromCol, fromRow,
                        withDuplicates, withGleicheEtikettenNummer, sorted, pagebreak, false,
            new LayoutListener() {
                @Override
                public void onProgress(String message, int processedRecordCount, int totalRecordCount) {
                    // Throwing here unwinds through LayoutBarcode3 and Pdf, so the step ends at
                    // the next progress callback after a cancellation.
                    if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                        throw new JobCancelledException("Vorgang abgebrochen.");

                    // The payload is the job execution id, the processed count, a fixed 0, the
                    // total count and the message.
                    if (guid != null) // Nachrichten für Frontend senden
                        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, processedRecordCount, 0, totalRecordCount, message});
                }
            }));


        // A null return counts as FINISHED, so the step executes once.
        return null;
    }
}
