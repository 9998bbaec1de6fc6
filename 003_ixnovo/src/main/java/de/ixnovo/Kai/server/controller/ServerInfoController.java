/*
 * Serves the server-info endpoints that need no login under the configured base path, and opens a
 * web client's server-sent-event stream. Each handler delegates straight to an injected bean. The
 * info calls go through the service provider's server-info service and the stream through the SSE
 * publisher, so the controller keeps no state of its own.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.KaiSSE;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

/**
 * Serverinformationen ohne Anmeldung und der SSE-Kanal der Web-Clients.
 */
@RestController
@RequestMapping("${api.base.path}/serverinfo")
public class ServerInfoController extends AbstractKaiControllerImpl {

    @Autowired
    private ServiceProvider serviceProvider;

    @Autowired
    private KaiSSEPublisher kaiSSEPublisher;

    /** Serverinformationen für nicht angemeldete Benutzer */
    @GetMapping("/getAnonymous")
    public InstanceInfo getAnonymous() throws ServiceException {
        // Passes null for both arguments; a ServiceException from the service propagates to the
        // caller unchanged.
        return serviceProvider.getServerInfoService().getServerInfo3(null, null);
    }

    /** Infotext für die Anmeldung */
    @GetMapping("/getInfoText")
    public String getInfoText() {
        return serviceProvider.getServerInfoService().getInfoText();
    }

    /**
     * SSE-Kanal eines Clients. Ohne guid wird eine vergeben; der Client erhält sie als erste
     * Nachricht (MESSAGE/GUID).
     */
    @GetMapping(value = "/sse", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<ServerSentEvent<KaiSSE>> sse(String guid) {
        // A null, empty or whitespace-only guid counts as absent and is replaced by a random UUID
        // string; any other value is passed on unchanged, e.g. "abc" stays "abc" while "  " yields
        // a fresh UUID.
        return kaiSSEPublisher.generate(guid == null || guid.isBlank() ? UUID.randomUUID().toString() : guid);
    }
}
