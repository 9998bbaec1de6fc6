/*
 * Tasklet that, in one execution, renders the asset list into the PDF file whose name an earlier
 * step stored in the job execution context under exportTempFileName. It takes Buchungskreis, User
 * and guid from the job parameters and unpacks the search criterion from the compressed parameter
 * map. It passes all of them to LayoutAnlagenListe. The layout reports progress through a
 * ProgressListener, which checks for cancellation and forwards the counts to the SSE publisher.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutAnlagenListe;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Tasklet that prints the assets of the accounting system found by the search criterion of the
 * job parameter into the PDF file prepared earlier in the job.
 */
public class AnlagenPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public AnlagenPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        // buckr and user are object-typed job parameters stored as JSON by the converter in
        // KaiBatchConfiguration, so getValue already returns the objects.
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();
        // Relies on an earlier step of the same job having put the temp file name into the job
        // execution context.
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        // The search criterion arrives as a compressed JSON string inside the parameter map, as
        // for the asset import.
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        // Without a criterion the layout gets an empty map; otherwise the string is decompressed
        // with B2Utils and parsed as a JSON object into a LinkedHashMap, which keeps the key
        // order.
        String c_suchkriterium = (String) parameter.get("suchkriterium");
        Map<String, Object> suchkriterium = c_suchkriterium == null ? new LinkedHashMap<>()
                : objectMapper.readValue(B2Utils.decompress(c_suchkriterium), LinkedHashMap.class);

        // PrintJob Processing
        Pdf pdf = new Pdf();
        // The whole print runs within this one call of execute, so a per-chunk check could not
        // stop it midway; the cancellation check therefore sits in the layout's progress callback.
        // The arguments 1, 1 and Integer.MAX_VALUE are passed to Pdf.execute as they stand.
        pdf.execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutAnlagenListe(serviceProvider, user, buckr, suchkriterium, new ProgressListener() {
            @Override
            public void onProgress(String message, int processedRecordCount, int totalRecordCount) {
                // Each progress report asks the batch service again, so a cancellation takes
                // effect at the next report.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }
                if (guid != null) {
                    // Array layout as in ChunkListener: job execution id, processed count, 0,
                    // total, and here the layout's message.
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object []{jeid, processedRecordCount, 0, totalRecordCount, message});
                }
            }
        }));
        // FINISHED ensures that Spring Batch calls this tasklet only once.
        return RepeatStatus.FINISHED;
    }
}
