package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Inventar;

import java.util.List;

/**
 * Hilfsklasse, die ein Inventar mit seinen Bewegungen bündelt
 * @param inv das Inventar
 * @param beweg die Bewegungen
 */
record InvBeweg(Inventar inv, List<BewColValue> beweg) {
}
