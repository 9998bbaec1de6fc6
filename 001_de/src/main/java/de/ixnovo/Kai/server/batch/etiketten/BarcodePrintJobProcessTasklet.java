/*
 * Runs one barcode label job in a single tasklet call. It reads user, buckr and a JSON parameter
 * map from the job parameters and loads the label layout. It then either writes the barcodes as a
 * plain file or renders them as a PDF, in both cases into the temp file named in the job execution
 * context. Progress callbacks from either generator check for cancellation and forward counts as
 * server-sent events keyed by the job's guid.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutBarcode3;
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

public class BarcodePrintJobProcessTasklet implements Tasklet
{
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public BarcodePrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper)
    {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception
    {
        // user and buckr are stored as object-valued job parameters and cast back here; every
        // other setting travels as one JSON string under "parameter".
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();

        Buchungskreis buckr = (Buchungskreis)jobParameters.getParameter("buckr").getValue();
        User user = (User)jobParameters.getParameter("user").getValue();
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        // etiLayId must be present and arrives from the parsed map as an Integer; it is widened to
        // the Long the layout lookup takes.
        Long etiLayId = ((Integer)parameter.get("etiLayId")).longValue();
        String startNum = (String)parameter.get("startNum");
        // getOrDefault only applies when a key is absent, not when it maps to null; the defaults
        // are countNum 0, column 1, row 1, onlyNotUsedNums true and every other flag false.
        Integer countNum = (Integer)parameter.getOrDefault("countNum", 0);
        Integer fromCol = (Integer)parameter.getOrDefault("fromCol", 1);
        Integer fromRow = (Integer)parameter.getOrDefault("fromRow", 1);
        Boolean withDuplicates = (Boolean)parameter.getOrDefault("withDuplicates", false);
        Boolean withGleicheEtikettenNummer = (Boolean)parameter.getOrDefault("withGleicheEtikettenNummer", false);
        Boolean sorted = (Boolean)parameter.getOrDefault("sorted", false);
        Boolean pagebreak = (Boolean)parameter.getOrDefault("pagebreak", false);
        Boolean onlyNotUsedNums = (Boolean)parameter.getOrDefault("onlyNotUsedNums", true);
        Boolean etiTest = (Boolean)parameter.getOrDefault("etiTest", false);
        // The search criterion is read under its class-name key and cast directly, so that entry
        // must be a Suchkriterium or absent.
        Suchkriterium suchkriterium = (Suchkriterium)parameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        String l_abigang = (String)parameter.get("abigang");
        AbiGang abiGang = null;
        // abigang is a numeric string parsed with Long.valueOf; the AbiGang is only loaded when
        // the key is given, otherwise null is passed on to the generators.
        if (l_abigang != null)
            abiGang = serviceProvider.getInventurService().getInventurGangById(user, Long.valueOf(l_abigang));
        String abiGangMode = (String)parameter.get("abigangMode");

        // Both are final so the anonymous progress listeners below can capture them; when guid is
        // null no progress events are published, but cancellation is still checked.
        final String guid = jobParameters.getString("guid");
        final Long jeid = contribution.getStepExecution().getJobExecutionId();

        EtikettenLayout etiLay = serviceProvider.getEtikettenService().getEtikettenLayoutById(user, etiLayId);

        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // The layout's type picks the output: "@Datei" in any letter case means a plain file
        // export, anything else a PDF. resulttype records the content type written, in the job
        // execution context where later steps of the job can read it.
        if("@Datei".equalsIgnoreCase(etiLay.getEtityp())) {
            // Datei exportieren, keinen Druckjob erzeugen.
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "text/plain");
            FileBarcodeCreator creator = new FileBarcodeCreator(serviceProvider, user, buckr, etiLay, suchkriterium, abiGang, abiGangMode, startNum, countNum, onlyNotUsedNums, new ProgressListener()
            {
                @Override
                public void onProgress(String message, int currentCount, int totalCount)
                {
                    // Checked on every progress callback; throwing JobCancelledException aborts
                    // the creator mid-run, so a cancel request takes effect at the next reported
                    // progress.
                    if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                        throw new JobCancelledException("Vorgang abgebrochen.");
                    // The event payload is job execution id, current count, a fixed 0, total count
                    // and message.
                    if (guid != null)
                        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, currentCount, 0, totalCount, message});
                }
            });
            creator.create(exportTempFileName);
        } else {
            // PDF erzeugen.
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "application/pdf");

            Pdf generator = new Pdf();
            LayoutBarcode3 layout = new LayoutBarcode3(
                serviceProvider,
                user,
                buckr,
                etiLay,
                suchkriterium,
                abiGang,
                abiGangMode,
                startNum,
                countNum,
                fromCol,
                fromRow,
                withDuplicates,
                withGleicheEtikettenNummer,
                sorted,
                pagebreak,
                etiTest,
                onlyNotUsedNums,
                new ProgressListener()
                {
                    @Override
                    public void onProgress(String message, int currentCount, int totalCount)
                    {
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        if (guid != null)
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, currentCount, 0, totalCount, message});
                    }
                });
            // The PDF is rendered into the same temp file name the file branch would use.
            generator.execute(
                exportTempFileName,
                null,
                1,
                1,
                Integer.MAX_VALUE,
                layout);
        }

        // Spring Batch treats a null RepeatStatus as FINISHED, so the tasklet body runs exactly
        // once.
        return null;
    }
}
