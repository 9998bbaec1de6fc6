/*
 * Serves REST endpoints to list, save, delete and create blank Connection records for the
 * logged-in user, delegating each operation to the connection service reached through
 * ServiceProvider. Passwords are translated at this boundary. Passwords leaving the service are
 * turned into the web form, and passwords arriving from a client are turned into the Kai form
 * before saving.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${api.base.path}/connections")
public class ConnectionController extends AbstractKaiControllerImpl {
  @Autowired private ServiceProvider serviceProvider;

  /**
   * bid has no annotation, so Spring binds it as an optional request parameter and passes null
   * when it is absent.
   */
  @GetMapping(value = "/getAllConnections")
  public List<Connection> getAllConnections(@AuthenticationPrincipal User user, Long bid)
      throws ServiceException {
    // The id is first resolved to a Buchungskreis for this user, and the lookup object, not the
    // raw id, is what the connection query receives.
    Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
    return serviceProvider
        .getConnectionService()
        .getAllConnections(user, buckr, true)
        .stream()
        .map(
            v -> {
              // The password is overwritten on the very objects the service returned, so callers
              // of this endpoint never see the Kai form.
              v.setPasswd(Methods.convertKai2WebPassword(v.getPasswd()));
              return v;
            })
        .toList();
  }

  @PostMapping(value = "/saveConnection")
  public Connection saveConnection(
      @AuthenticationPrincipal User user, @RequestBody Connection connection)
      throws ServiceException {
    // The incoming password is expected in web form and converted before the service sees it;
    // skipping this would store the web form as is.
    connection.setPasswd(Methods.convertWeb2KaiPassword(connection.getPasswd()));
    Connection result =
        serviceProvider.getConnectionService().saveConnection(user, connection);
    // The saved result is converted back so the client receives the same password form it sent.
    result.setPasswd(Methods.convertKai2WebPassword(result.getPasswd()));
    return result;
  }

  @DeleteMapping(value = "/deleteConnection")
  public void deleteConnection(@AuthenticationPrincipal User user, Long cid)
      throws ServiceException {
    // The connection is loaded by id for this user first, because the delete call takes the entity
    // rather than the id.
    Connection connection = serviceProvider.getConnectionService().getConnectionById(user, cid);
    serviceProvider.getConnectionService().deleteConnection(user, connection);
  }

  /**
   * Without a method attribute this mapping accepts any HTTP method.
   */
  @RequestMapping(value = "/createConnectionInstance")
  public Connection createConnectionInstance() {
    // Returns a template with id 0, zero port and timeout, and empty strings instead of nulls, so
    // a client can fill it in and post it to saveConnection.
    Connection result = new Connection();
    result.setId(0L);
    result.setMandant("");
    result.setBuckr("");
    result.setName("");
    result.setBezeichnung("");
    result.setApplid("");
    result.setType("");
    result.setUrl("");
    result.setPort(0);
    result.setTimeout(0);
    result.setConfigparams("");
    result.setProxyserver("");
    result.setClientcertificate("");
    result.setClientcertificatepassphrase("");
    result.setServercertificate("");
    result.setServercertificatepassphrase("");
    result.setUserid("");
    result.setPasswd("");
    return result;
  }
}
