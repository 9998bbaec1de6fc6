/*
 * Acts as the primary Spring implementation of ServiceProvider. Spring injects the application
 * context, the SQL bean and each service bean into fields, and plain getters hand them out, so
 * callers reach every service through one object. Once injection is done, postProcessing registers
 * the instance in the global B2Parameter store and runs a fixed sequence of startup tasks on a
 * background thread. If that sequence fails, the failure is logged. Depending on the kind of
 * application context, it is then either rethrown or turned into a full Spring shutdown and
 * process exit.
 */
package de.ixnovo.Kai.server.services;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
import de.ixnovo.Kai.server.services.documentTemplateService.DocumentTemplateService;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.inventurService.InventurService;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.rubrikService.RubrikService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.serverInfoService.StartupLogger;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.GenericWebApplicationContext;

@Primary
@Component
public class ServiceProviderImpl implements ServiceProvider {

    /**
     * Used only on the failure path of postProcessing: its runtime type decides between rethrowing
     * and shutting down, and it is the context passed to SpringApplication.exit.
     */
    @Autowired
    private ApplicationContext appCtx;
    /**
     * Returned by getSqlBean; the startup thread passes the result of its get() to the anltab
     * column update.
     */
    @Autowired
    private KaiSQLBean sqlBean;
    @Autowired
    private AnlagenService anlagenService;
    @Autowired
    private AnlagenTableauService anlagenTableauService;
    @Autowired
    private BatchService batchService;
    @Autowired
    private BerechtigungsService berechtigungsService;
    @Autowired
    private DocumentTemplateService documentTemplateService;
    @Autowired
    private ConnectionService connectionService;
    @Autowired
    private EtikettenService etikettenService;
    @Autowired
    private FreifeldDefService freifeldDefService;
    @Autowired
    private InventarService inventarService;
    @Autowired
    private InventurService inventurService;
    @Autowired
    private IpLen10Service ipLen10Service;
    @Autowired
    private JournalService journalService;
    @Autowired
    private LizenzService lizenzService;
    @Autowired
    private MandantenService mandantenService;
    @Autowired
    private MengenEinheitService mengenEinheitService;
    @Autowired
    private OrgEinheitService orgEinheitService;
    @Autowired
    private RubrikService rubrikService;
    @Autowired
    private ServerInfoService serverInfoService;
    @Autowired
    private StandortService standortService;
    @Autowired
    private TypService typService;
    @Autowired
    private TabellenService tabellenService;
    @Autowired
    private UserService userService;
    @Autowired
    private WartungspaketService wartungspaketService;

    @Override
    public KaiSQLBean getSqlBean() {
        return sqlBean;
    }

    // //////////////////////////////////////////////////////////////////////////
    // individual services
    //
    @Override
    public AnlagenService getAnlagenService() {
        return anlagenService;
    }

    @Override
    public AnlagenTableauService getAnlagenTableauService() {
        return anlagenTableauService;
    }

    @Override
    public BatchService getBatchService() {
        return batchService;
    }

    @Override
    public BerechtigungsService getBerechtigungsService() {
        return berechtigungsService;
    }

    @Override
    public DocumentTemplateService getDocumentTemplateService() {
        return documentTemplateService;
    }

    @Override
    public ConnectionService getConnectionService() {
        return connectionService;
    }

    @Override
    public EtikettenService getEtikettenService() {
        return etikettenService;
    }

    @Override
    public FreifeldDefService getFreifeldDefService() {
        return freifeldDefService;
    }

    @Override
    public InventarService getInventarService() {
        return inventarService;
    }

    @Override
    public InventurService getInventurService() {
        return inventurService;
    }

    @Override
    public IpLen10Service getIpLen10Service() {
        return ipLen10Service;
    }

    @Override
    public JournalService getJournalService() {
        return journalService;
    }

    @Override
    public LizenzService getLizenzService() {
        return lizenzService;
    }

    @Override
    public MandantenService getMandantenService() {
        return mandantenService;
    }

    @Override
    public MengenEinheitService getMengenEinheitService() {
        return mengenEinheitService;
    }

    @Override
    public OrgEinheitService getOrgEinheitService() {
        return orgEinheitService;
    }

    @Override
    public RubrikService getRubrikService() {
        return rubrikService;
    }

    @Override
    public ServerInfoService getServerInfoService() {
        return serverInfoService;
    }

    @Override
    public StandortService getStandortService() {
        return standortService;
    }

    @Override
    public TabellenService getTabellenService() {
        return tabellenService;
    }

    @Override
    public TypService getTypService() {
        return typService;
    }

    @Override
    public UserService getUserService() {
        return userService;
    }

    @Override
    public WartungspaketService getWartungspaketService() {
        return wartungspaketService;
    }

    /**
     * Runs once, after all fields are injected. The global "serviceProvider" registration happens
     * synchronously, so it is already visible while the tasks run. The tasks themselves go to a
     * new thread, so postProcessing returns without waiting for the database and template work.
     */
    @PostConstruct
    public void postProcessing() {
        // global available service provider
        B2Parameter.getInstance().setProperty("serviceProvider", this);

        // start the post processing thread
        new Thread(() -> {
            // The three steps run in this fixed order, and each runs only if the one before it
            // returned normally. The first Throwable skips the remaining steps and the start
            // message. The finally block stops the StartupLogger on both paths.
            try {
                // update anltab columns
                Application.updateAnlTab(getSqlBean().get(), null);

                // update standard document templates
                getDocumentTemplateService().updateStandardDocumentTemplates();

                // convert global parameters
                serverInfoService.convertGlobalParameters();

                // Reached only when all three steps succeeded; the message is written through
                // severe().
                B2Protocol.getInstance().severe("Server ist gestartet.");
            } catch (Throwable t) {
                // Catching Throwable also covers Errors. For a GenericWebApplicationContext, the
                // new RuntimeException does not reach the caller of postProcessing, which has
                // already returned. It leaves this background thread and goes to that thread's
                // uncaught-exception handler. Otherwise, a separate thread closes Spring and ends
                // the process.
                B2Protocol.getInstance().error(t);

                // RUN FROM TOMCAT
                if (appCtx instanceof GenericWebApplicationContext) {
                    // if deployed to tomcat, we can only throw a ...
                    throw new RuntimeException(t);
                } else {
                    // ... otherwise we shutdown spring as well and terminate server
                    new Thread(() -> {
                        // SpringApplication.exit closes the context and returns the exit code
                        // built from the given generator, 99 here, which System.exit then uses as
                        // the process status.
                        System.exit(SpringApplication.exit(appCtx, () -> 99));
                   }).start();
                }
            } finally {
                // stop the startup logger
                StartupLogger.getInstance().stop();
            }
        }).start();
    }
}
