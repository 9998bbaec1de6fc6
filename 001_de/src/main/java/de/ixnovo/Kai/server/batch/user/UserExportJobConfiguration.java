/*
 * Defines the Spring Batch job that exports users and their permissions to Excel, optionally
 * narrowed by the svid job parameter. svid[0] selects a mandant through getSelectedMandant, and
 * svid[1] selects one user. Each job- or step-scoped bean works both out again from the job
 * parameters instead of sharing state. The job runs a prepare step that reports the expected
 * record count, then a user step and a permission step, each pairing a sorted PojoReader with an
 * Excel writer on the same temp file name, and it ends in the cleanup step.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.BenutzerComparator;
import de.ixnovo.Kai.shared.comparator.BenutzerMandantComparator;
import de.ixnovo.Kai.shared.comparator.PermissionComparator;

import java.util.Iterator;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.function.ThrowingSupplier;

@Configuration
public class UserExportJobConfiguration extends JobConfiguration {

    private static final String JOB = "BenutzerExport";

    public UserExportJobConfiguration() {
        super();
    }

    /**
     * The steps arrive as bean parameters. on("*") matches whatever exit status the flow ends
     * with, so cleanUpExportStep runs after a completed flow and after a failed one alike.
     */
    @Bean
    public Job userExportJob(
            Step userExportPrepareStep,
            Step userExportStep,
            Step permExportStep,
            Step cleanUpExportStep) {
        // All user rows are written before any permission rows, because the flow runs the steps
        // strictly in this order.
        Flow flow = new FlowBuilder<Flow>(JOB + "Flow")
                .start(userExportPrepareStep)
                .next(userExportStep)
                .next(permExportStep)
                .build();

        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(flow)
                    .on("*")
                    .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step userExportPrepareStep(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['svid']}") Long[] svid
    ) throws ServiceException {
        Mandant selectedMandant = getSelectedMandant(user, svid);

        // svid[1] is read only when the array has at least two entries, so a one-element svid
        // filters by mandant alone.
        User selectedUser = svid != null && svid.length > 1
                ? serviceProvider.getUserService().getUserById(user, svid[1]) : null;

        return new StepBuilder("BenutzerExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, jobParameters -> {
                    return serviceProvider.getUserService().getUserPermissionCount(user, selectedMandant, selectedUser);
                }), kaiTransactionManager)
                .build();
    }

    /**
     * With a chunk size of 1, each user is read and written in its own transaction, and the chunk
     * listener fires once per item.
     */
    @Bean
    @JobScope
    public Step userExportStep(ItemReader<User> userExportReader, ItemWriter<User> userExportWriter) {
        return new StepBuilder("BenutzerExportStep", jobRepository)
                .<User, User>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(userExportReader)
                .writer(userExportWriter)
                .build();
    }

    @Bean
    @JobScope
    public Step permExportStep(ItemReader<Permission> permExportReader, ItemWriter<Permission> permExportWriter) {
        return new StepBuilder("BenutzerExportStep", jobRepository)
                .<Permission, Permission>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(permExportReader)
                .writer(permExportWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<User> userExportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['svid']}") Long[] svid) throws ServiceException {
        Mandant selectedMandant = getSelectedMandant(user, svid);

        User selectedUser = svid != null && svid.length > 1
                ? serviceProvider.getUserService().getUserById(user, svid[1]) : null;

        if(selectedMandant != null) {
            return new PojoReader<>(
                    "BenutzerExportUserReader",
                    serviceProvider,
                    user,
                    null,
                    () -> serviceProvider.getUserService().getAllUserPerMandant(user, selectedMandant, false).stream()
                            .filter(m -> (selectedUser == null || m.getId().equals(selectedUser.getId())))
                            .sorted(BenutzerComparator.getInstance())
                            .iterator()
            );
        }

        return new PojoReader<>(
                "BenutzerExportUserReader",
                serviceProvider,
                user,
                null,
                () -> serviceProvider.getUserService().getAllUser(user).stream()
                        .filter(m -> (selectedUser == null || m.getId().equals(selectedUser.getId())))
                        .sorted(BenutzerMandantComparator.getInstance())
                        .iterator()
        );
    }

    /**
     * withMandant is true only when no mandant was selected, so the mandant column appears only in
     * an export across all mandants. The temp file name is taken from the job execution context
     * when this step starts.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<User> userExportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName,
            @Value("#{jobParameters['svid']}") Long[] svid) throws ServiceException {
        Mandant selectedMandant = getSelectedMandant(user, svid);

        return new UserExcelWriter(
                "BenutzerExportUserWriter",
                tempFileName,
                selectedMandant == null
        );
    }

    /**
     * Chooses the permission source: a mandant selection uses the per-mandant query, with
     * selectedUser possibly null. A user without a mandant uses the per-user query, and with
     * neither all permissions are read. Every source is sorted with PermissionComparator.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Permission> permExportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['svid']}") Long[] svid) throws ServiceException {

        Mandant selectedMandant = getSelectedMandant(user, svid);

        User selectedUser = svid != null && svid.length > 1
                ? serviceProvider.getUserService().getUserById(user, svid[1]) : null;

        ThrowingSupplier<Iterator<Permission>> iteratorCreator;
        if (selectedMandant != null) {
            iteratorCreator = () -> serviceProvider.getUserService().getAllPermissionsPerMandant(user, selectedMandant, selectedUser).stream()
                    .sorted(PermissionComparator.getInstance())
                    .iterator();
        } else if (selectedUser != null) {
            iteratorCreator = () -> serviceProvider.getUserService().getAllPermissionsPerUser(user, selectedUser).stream()
                    .sorted(PermissionComparator.getInstance())
                    .iterator();
        } else {
            iteratorCreator = () -> serviceProvider.getUserService().getAllPermissions(user).stream()
                    .sorted(PermissionComparator.getInstance())
                    .iterator();
        }

        return new PojoReader<>("BenutzerExportPermReader", serviceProvider, user, null, iteratorCreator);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Permission> permExportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName,
            @Value("#{jobParameters['svid']}") Long[] svid) throws ServiceException {

        Mandant selectedMandant = getSelectedMandant(user, svid);

        // Unlike the user writer, this writer also keeps the mandant column for the in-memory
        // mandant with an empty code. Example: svid={Const.BASE_TEMPID} makes the user writer get
        // false, while this writer gets true.
        return new PermissionExcelWriter(
                "BenutzerExportPermWriter",
                tempFileName,
                selectedMandant == null || selectedMandant.getMandant().isBlank()
        );
    }

    /**
     * Returns null when svid is null or empty. Ids below Const.BASE_TEMPID are loaded through the
     * mandant service. Any other id gets a new Mandant carrying that id and an empty code, with no
     * service lookup.
     */
    private Mandant getSelectedMandant(User user, Long[] svid) throws ServiceException {
        Mandant selectedMandant = null;
        if(svid != null && svid.length > 0) {
            if(svid[0] < Const.BASE_TEMPID) {
                selectedMandant = serviceProvider.getMandantenService().getMandantById(user, svid[0]);
            } else {
                selectedMandant = new Mandant();
                selectedMandant.setId(svid[0]);
                selectedMandant.setMandant("");
            }
        }
        return selectedMandant;
    }

}
