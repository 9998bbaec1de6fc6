/*
 * Hands out client proxies for the remote services over Hessian through one shared instance. Each
 * getter builds its service's proxy on its first call and keeps it in a field, and later calls
 * return that same proxy. createService builds each proxy's address from the current remote
 * connection string. resetInstance clears all the kept proxies, so the next getter calls build new
 * proxies against whatever connection string is set at that time.
 */
package de.ixnovo.Kai.api;

import com.caucho.hessian.client.HessianProxyFactory;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.berichtsDokumentService.BerichtsDokumentService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.rubrikService.RubrikService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;

import java.net.MalformedURLException;

public class RemoteServiceProviderImpl implements ServiceProvider {

    /**
     * Stays null until the first getInstance call. resetInstance keeps this object and clears only
     * its proxy fields.
     */
    private static ServiceProvider instance = null;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public synchronized static ServiceProvider getInstance() {
        if (RemoteServiceProviderImpl.instance == null) {
            RemoteServiceProviderImpl.instance = new RemoteServiceProviderImpl();
        }
        return RemoteServiceProviderImpl.instance;
    }

    /**
     * Does nothing if getInstance has never been called. The cast holds because getInstance is the
     * only code that assigns instance, and it always assigns this class.
     */
    public synchronized static void resetInstance() {
        if (RemoteServiceProviderImpl.instance != null) {
            RemoteServiceProviderImpl i = (RemoteServiceProviderImpl) RemoteServiceProviderImpl.instance;
            i.anlagenTableauService = null;
            i.berechtigungsService = null;
            i.berichtsDokumentService = null;
            i.freifeldDefService = null;
            i.inventarService = null;
            i.ipLen10Service = null;
            i.journalService = null;
            i.lizenzService = null;
            i.mandantenService = null;
            i.mengenEinheitService = null;
            i.orgEinheitService = null;
            i.rubrikService = null;
            i.serverInfoService = null;
            i.standortService = null;
            i.typService = null;
            i.userService = null;
        }
    }

    /**
     * Each proxy field is null until its getter first runs, and is null again after resetInstance.
     */
    private AnlagenTableauService anlagenTableauService;
    private BerechtigungsService berechtigungsService;
    private BerichtsDokumentService berichtsDokumentService;
    private FreifeldDefService freifeldDefService;
    private InventarService inventarService;
    private IpLen10Service ipLen10Service;
    private JournalService journalService;
    private LizenzService lizenzService;
    private MandantenService mandantenService;
    private MengenEinheitService mengenEinheitService;
    private OrgEinheitService orgEinheitService;
    private RubrikService rubrikService;
    private ServerInfoService serverInfoService;
    private StandortService standortService;
    private TypService typService;
    private UserService userService;

    /**
     * Private so that getInstance is the only way to create an instance.
     */
    private RemoteServiceProviderImpl() {
        super();
    }

    /**
     * Uses a new factory and reads the connection string on every call. A changed setting
     * therefore reaches only proxies created after it changed, for example after resetInstance.
     */
    private <T> T createService(Class<T> clazz) {
        HessianProxyFactory factory = new HessianProxyFactory();
        ClassLoader classLoader = getClass().getClassLoader();
        String remoteUrl = Settings.getInstance().getRemoteConnectionString();

        try {
            String serviceName = clazz.getSimpleName();
            // Lower-cases the first letter of the interface's simple name: UserService becomes
            // "userService", so its proxy is bound to remoteUrl + "/userService".
            serviceName = Character.toLowerCase(serviceName.charAt(0)) + serviceName.substring(1);
            // The cast is unchecked, but the factory is handed the same clazz, so the proxy
            // implements T.
            return (T) factory.create(clazz, remoteUrl + "/" + serviceName, classLoader);
        } catch (MalformedURLException e) {
            // A malformed URL is passed to B2Protocol's error handling, and the Throwable it
            // returns becomes the cause of an unchecked exception, so getters declare no checked
            // exceptions.
            throw new RuntimeException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    public AnlagenTableauService getAnlagenTableauService() {
        // Lazy creation: the proxy is built only once and then reused until resetInstance clears
        // the field. Every getter below follows the same pattern.
        if (anlagenTableauService == null) {
            anlagenTableauService = createService(AnlagenTableauService.class);
        }
        return anlagenTableauService;
    }

    @Override
    public BerechtigungsService getBerechtigungsService() {
        if (berechtigungsService == null) {
            berechtigungsService = createService(BerechtigungsService.class);
        }
        return berechtigungsService;
    }

    @Override
    public BerichtsDokumentService getBerichtsDokumentService() {
        if (berichtsDokumentService == null) {
            berichtsDokumentService = createService(BerichtsDokumentService.class);
        }
        return berichtsDokumentService;
    }

    @Override
    public InventarService getInventarService() {
        if (inventarService == null) {
            inventarService = createService(InventarService.class);
        }
        return inventarService;
    }

    @Override
    public FreifeldDefService getFreifeldDefService() {
        if (freifeldDefService == null) {
            freifeldDefService = createService(FreifeldDefService.class);
        }
        return freifeldDefService;
    }

    @Override
    public IpLen10Service getIpLen10Service() {
        // The name is converted letter by letter, with digits untouched: IpLen10Service maps to
        // the path "/ipLen10Service".
        if (ipLen10Service == null) {
            ipLen10Service = createService(IpLen10Service.class);
        }
        return ipLen10Service;
    }

    @Override
    public JournalService getJournalService() {
        if (journalService == null) {
            journalService = createService(JournalService.class);
        }
        return journalService;
    }

    @Override
    public LizenzService getLizenzService() {
        if (lizenzService == null) {
            lizenzService = createService(LizenzService.class);
        }
        return lizenzService;
    }

    @Override
    public MandantenService getMandantenService() {
        // MandantenService maps to the path "/mandantenService".
        if (mandantenService == null) {
            mandantenService = createService(MandantenService.class);
        }
        return mandantenService;
    }

    @Override
    public MengenEinheitService getMengenEinheitService() {
        if (mengenEinheitService == null) {
            mengenEinheitService = createService(MengenEinheitService.class);
        }
        return mengenEinheitService;
    }

    @Override
    public OrgEinheitService getOrgEinheitService() {
        if (orgEinheitService == null) {
            orgEinheitService = createService(OrgEinheitService.class);
        }
        return orgEinheitService;
    }

    @Override
    public RubrikService getRubrikService() {
        if (rubrikService == null) {
            rubrikService = createService(RubrikService.class);
        }
        return rubrikService;
    }

    @Override
    public ServerInfoService getServerInfoService() {
        if (serverInfoService == null) {
            serverInfoService = createService(ServerInfoService.class);
        }
        return serverInfoService;
    }

    @Override
    public StandortService getStandortService() {
        if (standortService == null) {
            standortService = createService(StandortService.class);
        }
        return standortService;
    }

    @Override
    public TypService getTypService() {
        if (typService == null) {
            typService = createService(TypService.class);
        }
        return typService;
    }

    @Override
    public UserService getUserService() {
        // UserService maps to the path "/userService".
        if (userService == null) {
            userService = createService(UserService.class);
        }
        return userService;
    }
}
