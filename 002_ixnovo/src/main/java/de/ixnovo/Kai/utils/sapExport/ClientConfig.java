package de.ixnovo.Kai.utils.sapExport;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

/**
 * Active only in the "client" profile: the SAP export reaches the server's services through the
 * same Hessian service provider as the Kai client.
 */
@Configuration
@Profile("client")
@Import(de.ixnovo.Kai.client.ClientConfig.class)
public class ClientConfig {
}
