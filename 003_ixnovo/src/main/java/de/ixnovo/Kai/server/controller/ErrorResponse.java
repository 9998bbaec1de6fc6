package de.ixnovo.Kai.server.controller;

import java.util.Map;

/**
 * Fehlerantwort der REST-Schnittstelle: Meldung, Art des Fehlers (Klassenname) und die
 * Einzelheiten (Attribut -> Meldung) einer ServiceException.
 */
public class ErrorResponse {

    private final String message;
    private final String type;
    private final Map<String, String> details;

    /**
     * The details map is stored as given, not copied. The fields have getters only.
     */
    public ErrorResponse(String message, String type, Map<String, String> details) {
        this.message = message;
        this.type = type;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getDetails() {
        return details;
    }
}
