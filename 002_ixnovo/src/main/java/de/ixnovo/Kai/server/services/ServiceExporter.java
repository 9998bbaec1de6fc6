/*
 * Publishes each remote service interface over HTTP using Hessian. Every bean method below passes
 * an interface class to newRemoteExporterInstance. That method builds a HessianServiceExporter. It
 * looks up the matching implementation on the injected ServiceProvider by reflection. Adding a
 * service therefore needs three things: a bean method here, a getter named "get" plus the
 * interface's simple name on ServiceProvider, and an implementation that overrides that getter.
 */
package de.ixnovo.Kai.server.services;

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
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;

import java.lang.reflect.InvocationTargetException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.remoting.caucho.HessianServiceExporter;
import org.springframework.remoting.support.RemoteExporter;
import org.springframework.stereotype.Component;

/**
 * These exporters are only created when the "server" Spring profile is active. In other profiles,
 * none of the services are exposed.
 */
@Component
@Profile("server")
public class ServiceExporter {

    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * The getter name is derived from the class. For example, AnlagenTableauService.class becomes
     * "getAnlagenTableauService", which is invoked on the provider. getMethod only finds public
     * methods, which includes the interface defaults. If the provider does not override a getter,
     * the default's null is handed to the exporter as the service.
     */
    private RemoteExporter newRemoteExporterInstance(Class<?> clazz) {
        RemoteExporter exporter = new HessianServiceExporter();
        try {
            exporter.setService(serviceProvider.getClass().getMethod("get" + clazz.getSimpleName()).invoke(serviceProvider));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            // Reflection failures, such as a missing getter after renaming an interface, are
            // rethrown unchecked. This makes the bean method fail during context startup instead
            // of leaving the service unexported.
            throw new RuntimeException(e);
        }
        // Only the methods of this interface are callable remotely, even if the implementation
        // object has more.
        exporter.setServiceInterface(clazz);
        return exporter;
    }

    /**
     * A bean name starting with "/" is what Spring's bean-name URL handler mapping uses as the
     * request path. So this name is the URL clients call, and it must stay in sync with the client
     * side.
     */
    @Bean(name = "/anlagenTableauService")
    public RemoteExporter anlagenTableauService() {
        return newRemoteExporterInstance(AnlagenTableauService.class);
    }

    @Bean(name = "/berechtigungsService")
    public RemoteExporter berechtigungsService() {
        return newRemoteExporterInstance(BerechtigungsService.class);
    }

    @Bean(name = "/berichtsDokumentService")
    public RemoteExporter berichtsDokumentService() {
        return newRemoteExporterInstance(BerichtsDokumentService.class);
    }

    @Bean(name = "/freifeldDefService")
    public RemoteExporter freifeldDefService() {
        return newRemoteExporterInstance(FreifeldDefService.class);
    }

    @Bean(name = "/inventarService")
    public RemoteExporter inventarService() {
        return newRemoteExporterInstance(InventarService.class);
    }

    @Bean(name = "/ipLen10Service")
    public RemoteExporter ipLen10Service() {
        return newRemoteExporterInstance(IpLen10Service.class);
    }

    @Bean(name = "/journalService")
    public RemoteExporter journalService() {
        return newRemoteExporterInstance(JournalService.class);
    }

    @Bean(name = "/lizenzService")
    public RemoteExporter lizenzService() {
        return newRemoteExporterInstance(LizenzService.class);
    }

    @Bean(name = "/mandantenService")
    public RemoteExporter mandantenService() {
        return newRemoteExporterInstance(MandantenService.class);
    }

    @Bean(name = "/mengenEinheitService")
    public RemoteExporter mengenEinheitService() {
        return newRemoteExporterInstance(MengenEinheitService.class);
    }

    @Bean(name = "/orgEinheitService")
    public RemoteExporter orgEinheitService() {
        return newRemoteExporterInstance(OrgEinheitService.class);
    }

    @Bean(name = "/rubrikService")
    public RemoteExporter rubrikService() {
        return newRemoteExporterInstance(RubrikService.class);
    }

    @Bean(name = "/serverInfoService")
    public RemoteExporter serverInfoService() {
        return newRemoteExporterInstance(ServerInfoService.class);
    }

    @Bean(name = "/standortService")
    public RemoteExporter standortService() {
        return newRemoteExporterInstance(StandortService.class);
    }

    @Bean(name = "/typService")
    public RemoteExporter typService() {
        return newRemoteExporterInstance(TypService.class);
    }

    /**
     * The order of bean methods does not matter. Each exporter is independent and resolves its own
     * getter.
     */
    @Bean(name = "/tabellenService")
    public RemoteExporter tabellenService() {
        return newRemoteExporterInstance(TabellenService.class);
    }

    /**
     * Same pattern as above. The path, the bean method and the ServiceProvider getter all have to
     * be kept in step.
     */
    @Bean(name = "/userService")
    public RemoteExporter userService() {
        return newRemoteExporterInstance(UserService.class);
    }

}
