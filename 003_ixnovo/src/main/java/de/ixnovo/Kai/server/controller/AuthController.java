/*
 * Exposes login and token-refresh endpoints under the configured API base path. Each endpoint
 * builds an authentication request and hands it to the injected AuthenticationManager. It then
 * stores the resulting Authentication in the current SecurityContext and returns that object's
 * credentials as the response body.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.security.LoginRequest;
import de.ixnovo.Kai.server.security.RefreshRequest;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${api.base.path}/auth")
public class AuthController extends AbstractKaiControllerImpl {

  /**
   * Spring injects the manager; which providers accept a LoginRequest or a RefreshRequest is
   * decided by its configuration, not here.
   */
  @Autowired
  private AuthenticationManager authenticationManager;

  @PostMapping("/login")
  public ResponseEntity<?> login(@RequestBody LoginRequest loginRequest)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
          InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
          ServiceException {

    // On rejected input authenticate throws an AuthenticationException instead of returning, so
    // the next two lines run only after success; CustomExceptionHandler turns the exception into a
    // 401 or 500 response.
    Authentication authentication = authenticationManager.authenticate(loginRequest);
    // Setting the result on the context makes the rest of this request see the new authentication
    // rather than the unauthenticated request object.
    SecurityContextHolder.getContext().setAuthentication(authentication);
    // The body is whatever the provider placed in the credentials of the authenticated object, not
    // the submitted login data.
    return ResponseEntity.ok(authentication.getCredentials());
  }

  @PostMapping("/refresh")
  public ResponseEntity<?> refresh(@AuthenticationPrincipal User user)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
          InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
          ServiceException {

    // Refresh starts from the already authenticated principal injected by Spring and
    // re-authenticates it through the same manager and path as login.
    Authentication authentication = authenticationManager.authenticate(new RefreshRequest(user));
    SecurityContextHolder.getContext().setAuthentication(authentication);
    return ResponseEntity.ok(authentication.getCredentials());
  }
}
