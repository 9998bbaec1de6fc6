/*
 * Collects the application's service beans and the SQL bean behind the ServiceProvider interface
 * and hands each one out unchanged through a getter. Spring injects all fields first and then
 * calls postProcessing, which registers this provider in B2Parameter and starts a background
 * startup thread. That thread runs the startup steps against the SQL bean, optionally refreshes
 * standard report documents, and publishes instance settings to ServerInfoService. If any step
 * throws, the error is logged. Outside a web context the whole application is then shut down with
 * exit code 99. In every case the StartupLogger is stopped at the end.
 */
package de.ixnovo.Kai.server.services;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.berichtsDokumentService.BerichtsDokumentService;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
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
import de.ixnovo.spring.SQLHelper;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Marks this bean as the preferred one when more than one ServiceProvider bean exists, so plain
 * injection of the interface resolves to it.
 */
@Primary
@Component
public class ServiceProviderImpl implements ServiceProvider {
    // =========================================================================
    // Ressourcen
    // =========================================================================
    @Autowired
    private ApplicationContext appCtx;
    /**
     * Source for the value passed to the startup steps and to SQLHelper in postProcessing, read
     * through sqlBean.get().
     */
    @Autowired
    private KaiSQLBean sqlBean;

    /**
     * Each service field below is injected by Spring by type, never created or replaced here, and
     * returned as is by its matching getter.
     */
    @Autowired
    private AnlagenService anlagenService;
    @Autowired
    private AnlagenTableauService anlagenTableauService;
    @Autowired
    private BatchService batchService;
    @Autowired
    private BerechtigungsService berechtigungsService;
    @Autowired
    private BerichtsDokumentService berichtsDokumentService;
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
    public BerichtsDokumentService getBerichtsDokumentService() {
        return berichtsDokumentService;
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


    // =========================================================================
    // Initialisierungen
    // =========================================================================
    @PostConstruct
    public void postProcessing() {
        // Registered synchronously, before the thread starts, so code reading the
        // "serviceProvider" property can reach this instance as soon as bean setup finishes.
        B2Parameter.getInstance().setProperty("serviceProvider", this);
        // Runs the startup work off the Spring init thread so postProcessing returns at once.
        // Getters may therefore be called while these steps are still in progress.
        Thread thr = new Thread(() -> {
            try {
                // Anlagen-Tableau pflegen
                Application.updateAnlTab(getSqlBean().get(), null);

                // Only an exact, case-insensitive "true" enables the refresh. A missing key
                // defaults to "false", so a normal start skips the database read below.
                if(B2Parameter.getInstance().get("NeuDruck", "false").equalsIgnoreCase("true")) {

                    // standard Berichtsdokumente aktualisieren
                    List<Buchungskreis> listBuckr = SQLHelper.selectAll(sqlBean.get(), Buchungskreis.class);
                    // Reads every Buchungskreis row but updates templates only for the one whose
                    // code equals "0000". A null code would throw here and take the failure path.
                    for (Buchungskreis buckr : listBuckr) {
                        if(buckr.getBuckr().equals("0000")){
                            getBerichtsDokumentService().updateStandardDocumentTemplates(buckr);
                        }
                    }
                }

                // The settings object is filled completely before being handed to
                // ServerInfoService in one call.
                InstanceInfo instanceInfo = new InstanceInfo();
                // Photos stay enabled unless the value is set to something other than "true"
                // (case-insensitive), for example "no" disables them.
                instanceInfo.setFotos(B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true"));
                // The default is "100". A non-numeric value such as "10MB" makes Long.valueOf
                // throw NumberFormatException, which lands in the catch block and, outside a web
                // context, stops the application.
                instanceInfo.setFotoMaxSize(Long.valueOf(B2Parameter.getInstance().get("fotos.max-size", "100")));
                instanceInfo.setHideTimes(B2Parameter.getInstance().get("hideTimes", "false").equalsIgnoreCase("true"));
                serverInfoService.updateGlobalParameters(instanceInfo);

                // Reached only when every step above completed without throwing, so this message
                // confirms a full startup.
                B2Protocol.getInstance().severe("Server ist gestartet.");
            } catch (Throwable t){
                // Catches Throwable, including Errors, so any startup failure is at least logged
                // before deciding whether to stop.
                B2Protocol.getInstance().error(t);
                // im Web-Container nicht beenden
                if(appCtx instanceof GenericWebApplicationContext){
                    // In a web application context the failure is rethrown instead. This ends only
                    // this startup thread, leaving the container and other threads running.
                    throw new RuntimeException(t);
                }
                // Shutdown runs on its own thread, so this thread still reaches the finally block
                // and stops the StartupLogger.
                Thread thr2 = new Thread(() -> {
                    // The lambda supplies 99 as the exit code. SpringApplication.exit closes the
                    // context and returns the resulting code, which System.exit then uses to end
                    // the JVM.
                    System.exit(SpringApplication.exit(appCtx, () -> 99));
                });
                thr2.start();
            } finally {
                // Runs on success, on the shutdown path and on the rethrow path alike.
                StartupLogger.getInstance().stop();
            }
        });
        // Started once per postProcessing call. Nothing joins it, so its outcome is visible only
        // through the log and the shutdown behaviour.
        thr.start();
    }
}
