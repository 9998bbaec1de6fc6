package de.ixnovo.Kai.server.controller;

/**
 * Gemeinsame Basis der REST-Controller des Servers (alle unter ${api.base.path}).
 * Fehler beantwortet der {@link CustomExceptionHandler} mit einer {@link ErrorResponse}.
 */
public abstract class AbstractKaiControllerImpl {
}
