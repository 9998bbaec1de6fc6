/*
 * Declares the contract for batch jobs: looking them up, storing them with their results, deleting
 * and cancelling them, reading their result output, and creating jobs for printing, export, import
 * and reorganisation. Almost every method takes the logged-in user first and declares
 * ServiceException. deleteAllBatchJobs and isBatchJobCancelled take no user, and only
 * isBatchJobCancelled declares no checked exception. The search criterion reaches the create
 * methods either as a Suchkriterium object or as a String.
 */
package de.ixnovo.Kai.server.services.batchService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public interface BatchService {
    /**
     * The job is looked up from a BatchJob passed as a prototype, while getBatchJobById takes the
     * Long id directly.
     */
    BatchJob getBatchJob(User loggedInUser, BatchJob prototype) throws ServiceException;

    BatchJob getBatchJobById(User loggedInUser, Long id) throws ServiceException;

    /**
     * The list is requested for one Buchungskreis, passed as mandant.
     */
    List<BatchJob> getBatchJobList(User loggedInUser, Buchungskreis mandant) throws ServiceException;

    /**
     * This three-argument overload passes a single untyped Object and carries no protocol or
     * error, unlike the five-argument form below.
     */
    BatchJob saveBatchJob(User loggedInUser, BatchJob job, Object o) throws ServiceException;

    /**
     * Speichert den Job mit seinem Ergebnis (Datei oder null), dem Protokoll des Laufs und einem
     * Fehler. Ohne Ergebnisdatei wird das Protokoll als Text das Ergebnis, sonst die Meldung des Jobs.
     */
    BatchJob saveBatchJob(User loggedInUser, BatchJob job, Object result, List<String> protocol, Throwable error) throws ServiceException;

    Boolean deleteBatchJob(User loggedInUser, BatchJob batchJob) throws ServiceException;

    /**
     * Only a cutoff Date is passed, so the call is not scoped to a user or a mandant.
     */
    Integer deleteAllBatchJobs(Date deleteJobsBefore) throws ServiceException;

    Boolean cancelBatchJob(User loggedInUser, BatchJob batchJob) throws ServiceException;

    /**
     * Writes into an OutputStream supplied by the caller instead of returning the result.
     */
    void streamBatchJobResult(User loggedInUser, BatchJob batchJob, OutputStream out) throws ServiceException;

    Integer getBatchJobResultSize(User loggedInUser, BatchJob batchJob) throws ServiceException;

    /**
     * Checked by id alone, with no user and no checked exception, so it can be called where no
     * User is at hand.
     */
    Boolean isBatchJobCancelled(Long id);

    /**
     * The inventory print, export and reorg variants take the search as a Suchkriterium object
     * plus column names. Only the reorg variant omits headers.
     */
    BatchJob createInventarPrintJob(User loggedInUser, String name, Suchkriterium suchkriterium2, String[] cols, String[] headers) throws ServiceException;

    BatchJob createInventarExportJob(User loggedInUser, String description, Suchkriterium suchkriterium2, String[] cols, String[] headers) throws ServiceException;

    BatchJob createInventarReorgJob(User loggedInUser, String description, Suchkriterium suchkriterium2, String[] cols) throws ServiceException;

    BatchJob createMusterExportJob(User loggedInUser, String description, Suchkriterium suchkriterium2, String[] rubriken, String[] order) throws ServiceException;

    BatchJob createMusterReorgJob(User loggedInUser, String description, Suchkriterium suchkriterium2, String[] order) throws ServiceException;

    /**
     * The search criterion stays the compressed JSON of the asset search (AnlagenController.getAnlagen).
     */
    BatchJob createSpiegelDBExportJob(User loggedInUser, String description, Buchungskreis mandant, String suchkriterium, String[] order) throws ServiceException;

    BatchJob createWartungspaketExportJob(User loggedInUser, String description, Wartungspaket wp) throws ServiceException;

    BatchJob createWartungspaketImportJob(User loggedInUser, String description, Wartungspaket wp) throws ServiceException;

    BatchJob createExportJob(final User loggedInUser, String name, String description, Buchungskreis mandant, Long[] ids) throws ServiceException;

    BatchJob createImportJob(final User loggedInUser, final String name, String description, Buchungskreis mandant, ImportItemType itemType, ImportMode mode, String fileName) throws ServiceException;

    /**
     * Import for the selected records svid (e.g. the target Anlagen-Tableau); null means none.
     */
    BatchJob createImportJob(final User loggedInUser, final String name, String description, Buchungskreis mandant, ImportItemType itemType, ImportMode mode, String fileName, Long[] svid) throws ServiceException;

    BatchJob createPrintJob(User loggedInUser, String name, String description, Buchungskreis mandant, Long[] items, Boolean printHeader, Boolean landscape) throws ServiceException;

    /**
     * Unlike createPrintJob, the search arrives as a String, and no item array, header flag or
     * landscape flag is passed.
     */
    BatchJob createPrintJob2(User loggedInUser, String name, String description, Buchungskreis mandant, String suchkriterium2) throws ServiceException;
}
