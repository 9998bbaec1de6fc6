/*
 * Global Spring advice that turns exceptions escaping any controller into an ErrorResponse body.
 * Both handlers first unwrap the exception with B2Utils.getCause and then build the body in one
 * shared method. An authentication failure whose cause is a ServiceException yields 401. Every
 * other case yields 500.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;

@RestControllerAdvice
public class CustomExceptionHandler {

  /**
   * Spring prefers this more specific handler over the Exception handler below for authentication
   * failures.
   */
  @ExceptionHandler(AuthenticationException.class)
  public final ResponseEntity<ErrorResponse> handleAuthenticationException(
      AuthenticationException ex, WebRequest request) {
    Throwable cause = B2Utils.getCause(ex);
    return new ResponseEntity<>(
        createErrorResponse(cause),
        (cause instanceof ServiceException) ? HttpStatus.UNAUTHORIZED : HttpStatus.INTERNAL_SERVER_ERROR);
  }

  @ExceptionHandler(value = Exception.class)
  public ResponseEntity<ErrorResponse> handleAllUncaughtException(
      Exception ex, WebRequest request) {
    return new ResponseEntity<>(createErrorResponse(B2Utils.getCause(ex)), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  private ErrorResponse createErrorResponse(Throwable t) {

    // The error is logged only when the protocol shows INFO level or finer.
    if (B2Protocol.getInstance().showLevel(Level.INFO)) {
      B2Protocol.getInstance().error(t);
    }

    Map<String, String> details = new LinkedHashMap<>();
    // Only ServiceException carries per-field data. Each entry is keyed by its source, or by its
    // own message when it has no source, so later entries with the same key replace earlier ones.
    if (t instanceof ServiceException se) {
      se.getExceptionData()
          .forEach(
              ed -> {
                if (ed.getSource() == null) {
                  details.put(ed.getMessage(), t.getMessage());
                } else {
                  details.put(ed.getSource().toString(), ed.getMessage());
                }
              });
    }

    // A NullPointerException, a null message or a blank message falls through to the fallback,
    // because those messages tell the client nothing.
    if (!(t instanceof NullPointerException) && t.getMessage() != null && !(t.getMessage().trim().length() == 0)) {
      return new ErrorResponse(t.getMessage(), t.getClass().getSimpleName(), details);
    }

    // The fallback text joins toString with the top stack frame so the response still names where
    // the failure happened.
    return new ErrorResponse(t.toString() + " at " + t.getStackTrace()[0].toString(), t.getClass().getSimpleName(), details);
  }
}
