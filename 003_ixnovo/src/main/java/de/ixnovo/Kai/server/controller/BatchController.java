/*
 * Exposes the batch-job REST endpoints under the configured base path: listing jobs, downloading
 * results and their size, deleting, cancelling and purging jobs, and starting report, export,
 * reorg, maintenance-package, import and print jobs. Each handler prepares its request parameters
 * and hands the work to the batch service from ServiceProvider, usually returning the created
 * BatchJob. Preparation means resolving a Buchungskreis from a bid through the Mandanten service,
 * binding a Suchkriterium to the current user, or converting a Wartungspaket string. Purge
 * settings are shared state in B2Parameter: setJobSettings writes them in milliseconds, and
 * getJobSettings reads them back in days, falling back to the injected properties. Result
 * downloads stream the service output straight into the HTTP response, under a file name built
 * from the job's fields.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.JobConst;
import de.ixnovo.Kai.server.converter.StringToWartungspaketConverter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("${api.base.path}/batch")
public class BatchController extends AbstractKaiControllerImpl {
  /**
   * Handlers fetch the batch or Mandanten service from this provider on every call instead of
   * holding the services themselves.
   */
  @Autowired private ServiceProvider serviceProvider;
  /**
   * Turns the Wartungspaket string parameter into the object the batch service expects for
   * maintenance-package jobs.
   */
  @Autowired private StringToWartungspaketConverter converter;

  /**
   * The default 604800000 ms equals 7 days (7 × 86400000), matching the default of "7" in
   * setJobSettings; getJobSettings uses it only when B2Parameter holds no value.
   */
  @Value("${batchjob.purge.maxage:604800000}")
  private long batchJobPurgeMaxAge;

  @Value("${batchjob.purge.schedule:@daily}")
  private String batchJobPurgeSchedule;

  /**
   * The Buchungskreis for bid is resolved in the user's context first, and the job list is
   * requested for that Buchungskreis.
   */
  @GetMapping(value = "/getBatchJobList")
  public List<BatchJob> getBatchJobList(@AuthenticationPrincipal User user, Long bid)
      throws ServiceException {
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    return serviceProvider.getBatchService().getBatchJobList(user, buckr);
  }

  /**
   * The BatchJob is bound from request parameters. Its end time is dereferenced when building the
   * file name, so it must be set.
   */
  @GetMapping(value = "/getBatchJobResult")
  public ResponseEntity<StreamingResponseBody> getBatchJobResult(
      @AuthenticationPrincipal User user, BatchJob batchJob) throws ServiceException {

    // Without a result type there is no media type to send, so the handler returns null instead of
    // a response entity.
    if (batchJob.getResulttype() == null || batchJob.getResulttype().isBlank()) {
      return null;
    }

    // parseMediaType throws on a malformed type string before any file name is built.
    MediaType mediaType = MediaType.parseMediaType(batchJob.getResulttype());
    // Known job names map to a file-name prefix; unknown names are used unchanged.
    String prefix =
        JobConst.JOBNAME_PREFIX_MAPPING.getOrDefault(batchJob.getJobname(), batchJob.getJobname());
    // Result types without a mapping get no file extension.
    String suffix = JobConst.RESULTTYPE_SUFFIX_MAPPING.getOrDefault(batchJob.getResulttype(), "");

    StringBuilder filename = new StringBuilder();
    // Produces prefix-mandant-buckr-userid-yyyyMMdd-HHmmss followed by the suffix. The timestamp
    // comes from the job's end time, formatted in the server's default time zone.
    filename
        .append(prefix)
        .append("-")
        .append(batchJob.getMandant())
        .append("-")
        .append(batchJob.getBuckr())
        .append("-")
        .append(user.getUserid())
        .append("-")
        .append(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(batchJob.getEndtime().getTime())))
        .append(suffix);

    // Because the body is a StreamingResponseBody, the batch service writes to the output stream
    // after the handler returns, when headers are already fixed.
    return ResponseEntity.ok()
        .contentType(mediaType)
        .header("Content-Disposition", "attachment; filename=" + filename)
        .body(
            out -> {
              try {
                serviceProvider.getBatchService().streamBatchJobResult(user, batchJob, out);
              } catch (Exception e) {
                // The streaming callback may only throw IOException, so any other failure, such as
                // a ServiceException, is wrapped in an unchecked exception built from the
                // B2Protocol error(e) result.
                throw new RuntimeException(B2Protocol.getInstance().error(e));
              }
            });
  }

  /**
   * Overloads the name of the download handler. It loads the job by bjid before asking for its
   * size, while the download binds the job from request parameters.
   */
  @GetMapping(value = "/getBatchJobResultSize")
  public Integer getBatchJobResult(@AuthenticationPrincipal User user, Long bjid)
      throws ServiceException {
    BatchJob batchJob = serviceProvider.getBatchService().getBatchJobById(user, bjid);
    return serviceProvider.getBatchService().getBatchJobResultSize(user, batchJob);
  }

  /**
   * The job to delete is bound from request parameters, not read from a body.
   */
  @DeleteMapping(value = "/deleteBatchJob")
  public void deleteBatchJob(@AuthenticationPrincipal User user, BatchJob batchJob)
      throws ServiceException {
    serviceProvider.getBatchService().deleteBatchJob(user, batchJob);
  }

  /**
   * The job is read from the JSON body, and the service's Boolean result is returned unchanged.
   */
  @PostMapping(value = "/cancelBatchJob")
  public Boolean cancelBatchJob(@AuthenticationPrincipal User user, @RequestBody BatchJob batchJob)
      throws ServiceException {
    return serviceProvider.getBatchService().cancelBatchJob(user, batchJob);
  }

  @GetMapping(value = "/getJobSettings")
  public Map<String, Object> getJobSettings() throws ServiceException {
    // Stored values are in milliseconds and reported in whole days. For example, 1209600000 /
    // 86400000 gives 14, and integer division drops remainders, so 100000000 ms reports as 1. A
    // non-numeric stored value makes parseLong throw.
    Map<String, Object> result = new HashMap<>();
    // setJobSettings legt die Werte in B2Parameter ab; ohne sie gelten die Properties
    result.put("maxAge", Long.parseLong(B2Parameter.getInstance().get("batchjob.purge.maxage", Long.toString(batchJobPurgeMaxAge))) / (24 * 60 * 60 * 1000));
    result.put("schedule", B2Parameter.getInstance().get("batchjob.purge.schedule", batchJobPurgeSchedule));
    return result;
  }

  /**
   * The authenticated user is not consulted; both values go straight into B2Parameter.
   */
  @PostMapping(value = "/setJobSettings")
  public void setJobSettings(
      @AuthenticationPrincipal User user, @RequestBody Map<String, String> params)
      throws ServiceException {
    // Missing keys fall back to 7 days and "@daily", the same defaults as the properties.
    String maxAge = params.getOrDefault("maxAge", "7");
    String schedule = params.getOrDefault("schedule", "@daily");
    // Days become milliseconds, so "14" is stored as 1209600000. A non-numeric maxAge throws
    // NumberFormatException here, before the schedule line runs, so neither setting changes.
    B2Parameter.getInstance().setProperty("batchjob.purge.maxage", Long.valueOf(maxAge) * (24 * 60 * 60 * 1000));
    B2Parameter.getInstance().setProperty("batchjob.purge.schedule", schedule);
  }

  /** Löscht alle Jobs, die älter als maxAge Tage sind */
  @GetMapping(value = "/purgeOldJobs")
  public Integer purgeOldJobs(@AuthenticationPrincipal User user, Integer maxage)
      throws ServiceException {
    // The cutoff is now minus maxage days. 24L forces long arithmetic: 30 days is 2592000000 ms,
    // which exceeds the int range. Returns the count reported by the service.
    return serviceProvider
        .getBatchService()
        .deleteAllBatchJobs(new Date(System.currentTimeMillis() - maxage * (24L * 60 * 60 * 1000)));
  }

  // ------------------- Reports

  @GetMapping(value = "/startInventarPrintJob")
  public BatchJob startInventarPrintJob(
      @AuthenticationPrincipal User user,
      String guid,
      Suchkriterium suchkriterium,
      String[] rubriken,
      String[] order)
      throws ServiceException {
    // The owner comes from the authenticated user, overriding any userid sent by the client.
    // Clearing sqlWhere keeps a WHERE clause from the request from reaching the service.
    suchkriterium.setUserid(user.getUserid());
    suchkriterium.setSqlWhere(null);
    return serviceProvider
        .getBatchService()
        .createInventarPrintJob(user, guid, suchkriterium, rubriken, order);
  }

  // ------------------- Exports

  @GetMapping(value = "/startInventarExportJob")
  public BatchJob startInventarExportJob(
      @AuthenticationPrincipal User user,
      String guid,
      Suchkriterium suchkriterium,
      String[] rubriken,
      String[] order)
      throws ServiceException {
    // Same normalization of the search criteria as for the print job.
    suchkriterium.setUserid(user.getUserid());
    suchkriterium.setSqlWhere(null);
    return serviceProvider
        .getBatchService()
        .createInventarExportJob(user, guid, suchkriterium, rubriken, order);
  }

  @GetMapping(value = "/startMusterExportJob")
  public BatchJob startMusterExportJob(
      @AuthenticationPrincipal User user,
      String guid,
      Suchkriterium suchkriterium,
      String[] rubriken,
      String[] order)
      throws ServiceException {
    // Same normalization of the search criteria as for the print job.
    suchkriterium.setUserid(user.getUserid());
    suchkriterium.setSqlWhere(null);
    return serviceProvider
        .getBatchService()
        .createMusterExportJob(user, guid, suchkriterium, rubriken, order);
  }

  /**
   * Here the search criterion is a plain string passed through unchanged, without the userid and
   * sqlWhere normalization of the other export jobs.
   */
  @GetMapping(value = "/startSpiegelDBExportJob")
  public BatchJob startSpiegelDBExportJob(
      @AuthenticationPrincipal User user, String guid, Long bid, String suchkriterium, String[] order)
      throws ServiceException {
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    return serviceProvider
        .getBatchService()
        .createSpiegelDBExportJob(user, guid, buckr, suchkriterium, order);
  }

  // ------------------- Reorgs

  @GetMapping(value = "/startInventarReorgJob")
  public BatchJob startInventarReorgJob(
      @AuthenticationPrincipal User user, String guid, Suchkriterium suchkriterium)
      throws ServiceException {
    // Reorg jobs are always ordered by "nummer"; the client cannot choose the order.
    suchkriterium.setUserid(user.getUserid());
    suchkriterium.setSqlWhere(null);
    return serviceProvider
        .getBatchService()
        .createInventarReorgJob(user, guid, suchkriterium, new String[] {"nummer"});
  }

  @GetMapping(value = "/startMusterReorgJob")
  public BatchJob startMusterReorgJob(
      @AuthenticationPrincipal User user, String guid, Suchkriterium suchkriterium)
      throws ServiceException {
    // Same normalization and fixed "nummer" order as the Inventar reorg.
    suchkriterium.setUserid(user.getUserid());
    suchkriterium.setSqlWhere(null);
    return serviceProvider
        .getBatchService()
        .createMusterReorgJob(user, guid, suchkriterium, new String[] {"nummer"});
  }

  // ------------------- Wartungspakete

  @GetMapping(value = "/startWartungspaketExportJob")
  public BatchJob startWartungspaketExportJob(
      @AuthenticationPrincipal User user, String guid, String wartungspaket)
      throws ServiceException {
    // The converter turns the request string into the object the service takes; export and import
    // differ only in the service method called.
    return serviceProvider
        .getBatchService()
        .createWartungspaketExportJob(user, guid, converter.convert(wartungspaket));
  }

  @GetMapping(value = "/startWartungspaketImportJob")
  public BatchJob startWartungspaketImportJob(
      @AuthenticationPrincipal User user, String guid, String wartungspaket)
      throws ServiceException {
    return serviceProvider
        .getBatchService()
        .createWartungspaketImportJob(user, guid, converter.convert(wartungspaket));
  }

  // ------------------- Import & Export

  @GetMapping(value = "/startExportJob")
  public BatchJob startExportJob(
      @AuthenticationPrincipal User user, String jobname, String guid, Long bid, Long[] svid)
      throws ServiceException {
    // A missing svid becomes {0L}, so the service always receives a non-empty array.
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    return serviceProvider
        .getBatchService()
        .createExportJob(user, jobname, guid, buckr, svid == null ? new Long[] {0L} : svid);
  }

  /**
   * Multipart upload: the scalar fields arrive as request parts, and svid is an optional ordinary
   * parameter.
   */
  @PostMapping(value = "/startImportJob")
  public BatchJob startImportJob(
      @AuthenticationPrincipal User user,
      @RequestPart(value = "jobname") String jobname,
      @RequestPart(value = "guid") String guid,
      @RequestPart(value = "itemtype") String c_itemtype,
      @RequestPart(value = "mode") String c_mode,
      @RequestPart(value = "bid") String bid,
      @RequestPart(value = "file") MultipartFile file,
      @RequestParam(value = "svid", required = false) Long[] svid)
      throws NumberFormatException, ServiceException, IOException {

    Buchungskreis buckr =
        serviceProvider.getMandantenService().getBuchungskreisById(user, Long.valueOf(bid));
    // The upload is copied into a temporary file with prefix "KAI" and the default ".tmp" suffix.
    // Only the path string is passed to the job, and this handler does not delete the file.
    Path importTempFile = Files.createTempFile("KAI", null);
    file.transferTo(importTempFile);

    // itemtype and mode are ordinals that index values(), so "0" selects the first constant. An
    // out-of-range number throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
    // NumberFormatException.
    return serviceProvider
        .getBatchService()
        .createImportJob(
            user,
            jobname,
            guid,
            buckr,
            ImportItemType.values()[Integer.valueOf(c_itemtype)],
            ImportMode.values()[Integer.valueOf(c_mode)],
            importTempFile.toString(),
            svid);
  }

  // ------------------- Druckjobs

  @GetMapping(value = "/startPrintJob")
  public BatchJob startPrintJob(
      @AuthenticationPrincipal User user,
      String jobname,
      String guid,
      Long bid,
      Long[] svid,
      Boolean extended,
      Boolean mitInfo)
      throws ServiceException {
    // Same svid default as the export job; extended and mitInfo are passed on even when absent
    // (null).
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    return serviceProvider
        .getBatchService()
        .createPrintJob(user, jobname, guid, buckr, svid == null ? new Long[] {0L} : svid, extended, mitInfo);
  }

  @GetMapping(value = "/startPrintJob2")
  public BatchJob startPrintJob2(
      @AuthenticationPrincipal User user,
      String jobname,
      String guid,
      Long bid,
      String params)
      throws ServiceException, JsonMappingException, JsonProcessingException {
    // params is a raw JSON string handed to the service unparsed, which is why Jackson exceptions
    // are declared.
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    return serviceProvider.getBatchService().createPrintJob2(user, jobname, guid, buckr, params);
  }
}
