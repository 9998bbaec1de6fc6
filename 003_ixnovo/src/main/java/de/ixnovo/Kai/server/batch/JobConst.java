/*
 * Fixed job-name strings for the batch jobs, plus two lookup tables keyed by them: job name to the
 * file-name prefix of its result, and MIME type to file extension. Both tables are filled once in
 * the static initializer when the class loads.
 */
package de.ixnovo.Kai.server.batch;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains some constants.
 */
public class JobConst {
	/**
	 * Print jobs appear in neither lookup table, so a prefix lookup for any of them returns null.
	 */
	public static final String ANLTAB_PRINT_JOB = "AnlTabPrint";
	public static final String BARCODE_PRINT_JOB = "BarcodePrint";

	/**
	 * Export and import jobs of one entity share a stem and differ only in the Export/Import
	 * suffix.
	 */
	public static final String ETIKETTEN_EXPORT_JOB = "EtikettenExport";
	public static final String ETIKETTEN_IMPORT_JOB = "EtikettenImport";

	public static final String FREIFELDDEF_EXPORT_JOB = "FreifelddefExport";
	public static final String FREIFELDDEF_IMPORT_JOB = "FreifelddefImport";
	public static final String FREIFELDDEF_PRINT_JOB = "FreifelddefPrint";

	public static final String INVENTAR_PRINT_JOB = "InventarPrint";
	public static final String INVENTAR_EXPORT_JOB = "InventarExport";
	public static final String INVENTAR_REORG_JOB = "InventarReorg";
	public static final String INVENTAR_IMPORT_JOB = "InventarImport";
	/**
	 * The value contains the non-ASCII character Ü, so it depends on the source being compiled
	 * with the right encoding.
	 */
	public static final String INVENTURUEBERSICHT_PRINT_JOB = "InventurÜbersichtPrint";

	public static final String MANDANT_EXPORT_JOB = "MandantExport";
	public static final String MANDANT_PRINT_JOB = "MandantPrint";

	public static final String MENGENEINHEIT_EXPORT_JOB = "MengeneinheitExport";
	public static final String MENGENEINHEIT_IMPORT_JOB = "MengeneinheitImport";
	public static final String MENGENEINHEIT_PRINT_JOB = "MengeneinheitPrint";

	public static final String ORGEINHEIT_EXPORT_JOB = "OrgeinheitExport";
	public static final String ORGEINHEIT_IMPORT_JOB = "OrgeinheitImport";
	public static final String ORGEINHEIT_PRINT_JOB = "OrgeinheitPrint";

	public static final String RUBRIK_EXPORT_JOB = "RubrikExport";
	public static final String RUBRIK_IMPORT_JOB = "RubrikImport";
	public static final String RUBRIK_PRINT_JOB = "RubrikPrint";

	public static final String STANDORT_EXPORT_JOB = "StandortExport";
	public static final String STANDORT_IMPORT_JOB = "StandortImport";
	public static final String STANDORT_PRINT_JOB = "StandortPrint";

	public static final String TABELLE_EXPORT_JOB = "TabelleExport";
	public static final String TABELLE_IMPORT_JOB = "TabelleImport";
	public static final String TABELLE_PRINT_JOB = "TabellePrint";

	public static final String SACHPLAN_PRINT_JOB = "SachplanPrint";

	public static final String TYP_EXPORT_JOB = "TypExport";
	public static final String TYP_IMPORT_JOB = "TypImport";
	public static final String TYP_PRINT_JOB = "TypPrint";

	public static final String USER_EXPORT_JOB = "BenutzerExport";
	public static final String USER_IMPORT_JOB = "BenutzerImport";
	public static final String USER_PRINT_JOB = "BenutzerPrint";

	public static final String VERBINDUNG_IMPORT_JOB = "VerbindungImport";
	public static final String VERBINDUNG_EXPORT_JOB = "VerbindungExport";

	/**
	 * Neither Wartungspaket job has an entry in JOBNAME_PREFIX_MAPPING, so a lookup for them
	 * returns null.
	 */
	public static final String WARTUNGSPAKET_EXPORT_JOB = "WartungspaketExport";
	public static final String WARTUNGSPAKET_IMPORT_JOB = "WartungspaketImport";

	/**
	 * Keyed by the job-name constants above and holding a result file prefix. It has 23 entries:
	 * 12 export jobs and 11 import jobs.
	 */
	public static final Map<String, String> JOBNAME_PREFIX_MAPPING = new HashMap<>();
	/**
	 * Keyed by MIME type and holding the file extension with its leading dot. Only three types are
	 * present; any other type returns null.
	 */
	public static final Map<String, String> RESULTTYPE_SUFFIX_MAPPING = new HashMap<>();

	static {
		// An export job maps to the plain entity name, and its import job maps to the same name
		// plus "-Fehler". For example, EtikettenImport gives "Etiketten-Fehler".
		JOBNAME_PREFIX_MAPPING.put(ETIKETTEN_EXPORT_JOB, "Etiketten");
		JOBNAME_PREFIX_MAPPING.put(ETIKETTEN_IMPORT_JOB, "Etiketten-Fehler");
		JOBNAME_PREFIX_MAPPING.put(FREIFELDDEF_EXPORT_JOB, "Freifelder");
		JOBNAME_PREFIX_MAPPING.put(FREIFELDDEF_IMPORT_JOB, "Freifelder-Fehler");
		JOBNAME_PREFIX_MAPPING.put(INVENTAR_EXPORT_JOB, "Inventare");
		JOBNAME_PREFIX_MAPPING.put(INVENTAR_IMPORT_JOB, "Inventare-Fehler");
		// Mandant has an export entry only, because no Mandant import job is defined.
		JOBNAME_PREFIX_MAPPING.put(MANDANT_EXPORT_JOB, "Mandant");
		JOBNAME_PREFIX_MAPPING.put(MENGENEINHEIT_EXPORT_JOB, "Mengeneinheiten");
		JOBNAME_PREFIX_MAPPING.put(MENGENEINHEIT_IMPORT_JOB, "Mengeneinheiten-Fehler");
		JOBNAME_PREFIX_MAPPING.put(ORGEINHEIT_EXPORT_JOB, "OrgEinheiten");
		JOBNAME_PREFIX_MAPPING.put(ORGEINHEIT_IMPORT_JOB, "OrgEinheiten-Fehler");
		JOBNAME_PREFIX_MAPPING.put(RUBRIK_EXPORT_JOB, "Rubriken");
		JOBNAME_PREFIX_MAPPING.put(RUBRIK_IMPORT_JOB, "Rubriken-Fehler");
		JOBNAME_PREFIX_MAPPING.put(STANDORT_EXPORT_JOB, "Standorte");
		JOBNAME_PREFIX_MAPPING.put(STANDORT_IMPORT_JOB, "Standorte-Fehler");
		JOBNAME_PREFIX_MAPPING.put(TABELLE_EXPORT_JOB, "Tabellen");
		JOBNAME_PREFIX_MAPPING.put(TABELLE_IMPORT_JOB, "Tabellen-Fehler");
		JOBNAME_PREFIX_MAPPING.put(TYP_EXPORT_JOB, "Typen");
		JOBNAME_PREFIX_MAPPING.put(TYP_IMPORT_JOB, "Typen-Fehler");
		JOBNAME_PREFIX_MAPPING.put(USER_EXPORT_JOB, "Benutzer");
		JOBNAME_PREFIX_MAPPING.put(USER_IMPORT_JOB, "Benutzer-Fehler");
		JOBNAME_PREFIX_MAPPING.put(VERBINDUNG_EXPORT_JOB, "Verbindungen");
		JOBNAME_PREFIX_MAPPING.put(VERBINDUNG_IMPORT_JOB, "Verbindungen-Fehler");

		// An xlsx resulttype gives ".xlsx", so a result file could be named from the prefix plus
		// this suffix.
		RESULTTYPE_SUFFIX_MAPPING.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
		RESULTTYPE_SUFFIX_MAPPING.put("application/pdf", ".pdf");
		RESULTTYPE_SUFFIX_MAPPING.put("text/plain", ".txt");
	}

}
