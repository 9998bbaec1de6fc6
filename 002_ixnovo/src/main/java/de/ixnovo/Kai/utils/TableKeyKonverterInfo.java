package de.ixnovo.Kai.utils;

import java.util.Map;

/**
 * Beschreibung einer Stammdatentabelle für den Schlüssel-Konverter der freien Tabellen
 * (Const.TABELLE_KEY1_NAMES): Tabelle, Schlüssel key1, Anzahl der Schlüsselfelder, übergeordneter
 * Eintrag, PKey-Klasse und die Zuordnung der Tabellenschlüssel (mandant, haushalt, key2..keyN) zu
 * den Spalten der Tabelle.
 */
public record TableKeyKonverterInfo(String tableName, String key1, int keyCount, String parentKey1,
		Class<?> pKeyClass, Map<String, String> converterRules, boolean aktiv) {
}
