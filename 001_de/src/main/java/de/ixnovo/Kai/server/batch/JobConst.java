/*
 * Fixed string names that identify batch jobs, plus two lookup tables filled once in a static
 * initializer when the class loads. The first table gives certain job names the prefix used for
 * their result file. The second turns the MIME type of a result into a file extension. Both tables
 * are plain HashMaps keyed by exact strings, so a lookup with a name or type that has no entry
 * returns null.
 */
package de.ixnovo.Kai.server.batch;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static constants and tables, and has no instance state.
 */
public class JobConst {

    /**
     * Where a constant name differs from its string value, trace the job through the value, since
     * that is the string used as the job name.
     */
    public static final String ABGLEICH_JOB = "AnlagenAbgleich";
    public static final String ANLAGEN_PRINT_JOB = "AnlagenPrint";
    public static final String ANLAGEN_IMPORT_JOB = "AnlagenImport";
    public static final String ANLTAB_EXPORT_JOB = "AnlTabExport";
    public static final String ANLTAB_IMPORT_JOB = "AnlTabImport";
    public static final String ANLTAB_PRINT_JOB = "AnlTabPrint";
    public static final String BARCODE_PRINT_JOB = "BarcodePrint";
    public static final String DATEI_UEBERLEITUNG_JOB = "DateiUeberleitung";
    public static final String DIREKT_UEBERLEITUNG_JOB = "DirektUeberleitung";
    public static final String ERGEBNISLISTE_PRINT_JOB = "ErgebnislistePrint";
    public static final String ETIKETTEN_EXPORT_JOB = "EtikettenExport";
    public static final String ETIKETTEN_IMPORT_JOB = "EtikettenImport";
    public static final String FREIFELDDEF_EXPORT_JOB = "FreifelddefExport";
    public static final String FREIFELDDEF_IMPORT_JOB = "FreifelddefImport";
    public static final String FREIFELDDEF_PRINT_JOB = "FreifelddefPrint";
    public static final String IGNNEU_EXPORT_JOB = "IgnNeuExport";
    public static final String INVENTAR_ANLBU_EXPORT_JOB = "InventarAnlbuExport";
    public static final String INVENTAR_EXPORT_JOB = "InventarExport";
    public static final String INVENTAR_PRINT_JOB = "InventarPrint";
    public static final String INVENTAR_REORG_JOB = "InventarReorg";
    public static final String INVENTAR_IMPORT_JOB = "InventarImport";
    public static final String INVENTUR_EXPORT_JOB = "InventurExport";
    public static final String INVENTUR_IMPORT_JOB = "InventurImport";
    public static final String INVENTURSTATUS_CHANGE_JOB = "InventurStatusChange";
    /**
     * This value contains a non-ASCII letter, so the source file must be compiled with its own
     * encoding or the constant changes value and no longer matches.
     */
    public static final String INVENTURUEBERSICHT_PRINT_JOB = "InventurÜbersichtPrint";
    public static final String KONTROLLBLATT_PRINT_JOB = "KontrollblattPrint";
    /**
     * Like every job-name constant, this value is case-sensitive wherever it is compared.
     */
    public static final String LONGPLAYER_JOB = "LongPlayer";
    public static final String MANDANT_COPY_JOB = "MandantCopy";
    public static final String MANDANT_DELETE_JOB = "MandantDelete";
    public static final String MANDANT_EXPORT_JOB = "MandantExport";
    public static final String MANDANT_PRINT_JOB = "MandantPrint";
    public static final String MENGENEINHEIT_EXPORT_JOB = "MengeneinheitExport";
    public static final String MENGENEINHEIT_IMPORT_JOB = "MengeneinheitImport";
    public static final String MENGENEINHEIT_PRINT_JOB = "MengeneinheitPrint";
    public static final String MUSTER_EXPORT_JOB = "MusterExport";
    public static final String MUSTER_REORG_JOB = "MusterReorg";
    public static final String MUSTER_IMPORT_JOB = "MusterImport";
    public static final String ORGEINHEIT_EXPORT_JOB = "OrgeinheitExport";
    public static final String ORGEINHEIT_IMPORT_JOB = "OrgeinheitImport";
    public static final String ORGEINHEIT_PRINT_JOB = "OrgeinheitPrint";
    public static final String PERSONALZEITPLAN_PRINT_JOB = "PersonalZeitPlanPrint";
    public static final String RUBRIK_EXPORT_JOB = "RubrikExport";
    public static final String RUBRIK_IMPORT_JOB = "RubrikImport";
    public static final String RUBRIK_PRINT_JOB = "RubrikPrint";
    public static final String SACHPLAN_PRINT_JOB = "SachplanPrint";
    public static final String SPIEGELDB_EXPORT_JOB = "SpiegelDBExport";
    public static final String SPIEGELDB_IMPORT_JOB = "SpiegelDBImport";
    public static final String STANDORT_EXPORT_JOB = "StandortExport";
    public static final String STANDORT_IMPORT_JOB = "StandortImport";
    public static final String STANDORT_PRINT_JOB = "StandortPrint";
    public static final String REIMPORTIEREN_JOB = "Reimportieren";
    public static final String TABELLE_EXPORT_JOB = "TabelleExport";
    public static final String TABELLE_IMPORT_JOB = "TabelleImport";
    public static final String TABELLE_PRINT_JOB = "TabellePrint";
    public static final String TYP_EXPORT_JOB = "TypExport";
    public static final String TYP_IMPORT_JOB = "TypImport";
    public static final String TYP_PRINT_JOB = "TypPrint";
    /**
     * The constant names from here through USER_PRINT_JOB do not match their string values, so
     * searching for one does not find the other.
     */
    public static final String UEBERPRUEFEN_JOB = "AnlagenUeberpruefen";
    public static final String UEBERBLICK_PRINT_JOB = "AnlagenUeberblickPrint";
    public static final String UMSTELLEN_JOB = "AnlagenUmstellen";
    public static final String USER_EXPORT_JOB = "BenutzerExport";
    public static final String USER_IMPORT_JOB = "BenutzerImport";
    public static final String USER_PRINT_JOB = "BenutzerPrint";
    public static final String VERBINDUNG_IMPORT_JOB = "VerbindungImport";
    public static final String VERBINDUNG_EXPORT_JOB = "VerbindungExport";
    public static final String WARTUNGSPAKET_EXPORT_JOB = "WartungspaketExport";
    public static final String WARTUNGSPAKET_IMPORT_JOB = "WartungspaketImport";
    /**
     * Contains a non-ASCII letter, so it carries the same encoding dependence as the overview
     * value above.
     */
    public static final String ZAEHLLISTE_PRINT_JOB = "ZähllistePrint";
    public static final String ZURUECKSETZEN_JOB = "Zuruecksetzen";

    /**
     * Only the reference is final: the entries come from the static block below, and any code can
     * still add or replace entries at run time.
     */
    public static final Map<String, String> JOBNAME_PREFIX_MAPPING = new HashMap<>();
    /**
     * Keys are MIME type strings, and each value carries its leading dot.
     */
    public static final Map<String, String> RESULTTYPE_SUFFIX_MAPPING = new HashMap<>();

    static {
        // Ergebnis-Datei: Prefix mapping
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.ETIKETTEN_EXPORT_JOB, "Etiketten");
        // Each import job maps to its export prefix with "-Fehler" appended, so a pair shares its
        // base prefix.
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.ETIKETTEN_IMPORT_JOB, "Etiketten-Fehler");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.FREIFELDDEF_EXPORT_JOB, "Freifelder");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.FREIFELDDEF_IMPORT_JOB, "Freifelder-Fehler");
        // Two different export jobs share the prefix "Inventare", so the prefix alone cannot tell
        // them apart.
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.IGNNEU_EXPORT_JOB, "Inventare");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.INVENTAR_EXPORT_JOB, "Inventare");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.INVENTAR_IMPORT_JOB, "Inventare-Fehler");
        // This prefix has no counterpart for INVENTUR_IMPORT_JOB, which has no entry in this
        // table.
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.INVENTUR_EXPORT_JOB, "Client2Laptop");
        // MANDANT_EXPORT_JOB has no import partner here; no MANDANT import constant exists in this
        // class.
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.MANDANT_EXPORT_JOB, "Mandant");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.MENGENEINHEIT_EXPORT_JOB, "Mengeneinheiten");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.MENGENEINHEIT_IMPORT_JOB, "Mengeneinheiten-Fehler");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.MUSTER_EXPORT_JOB, "Muster");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.MUSTER_IMPORT_JOB, "Muster-Fehler");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.ORGEINHEIT_EXPORT_JOB, "OrgEinheiten");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.ORGEINHEIT_IMPORT_JOB, "OrgEinheiten-Fehler");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.RUBRIK_EXPORT_JOB, "Rubriken");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.RUBRIK_IMPORT_JOB, "Rubriken-Fehler");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.STANDORT_EXPORT_JOB, "Standorte");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.STANDORT_IMPORT_JOB, "Standorte-Fehler");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.TABELLE_EXPORT_JOB, "Tabellen");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.TABELLE_IMPORT_JOB, "Tabellen-Fehler");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.TYP_EXPORT_JOB, "Typen");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.TYP_IMPORT_JOB, "Typen-Fehler");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.USER_EXPORT_JOB, "Benutzer");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.USER_IMPORT_JOB, "Benutzer-Fehler");
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.VERBINDUNG_EXPORT_JOB, "Verbindungen");
        // No print job has an entry, so a prefix lookup for any *_PRINT_JOB name returns null.
        JobConst.JOBNAME_PREFIX_MAPPING.put(JobConst.VERBINDUNG_IMPORT_JOB, "Verbindungen-Fehler");

        // MIME-TYPE Datei-Ergebnis
        JobConst.RESULTTYPE_SUFFIX_MAPPING.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
        // The MIME keys are full type strings without parameters, so a value such as "text/plain;
        // charset=UTF-8" would find no extension.
        JobConst.RESULTTYPE_SUFFIX_MAPPING.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
        JobConst.RESULTTYPE_SUFFIX_MAPPING.put("application/pdf", ".pdf");
        JobConst.RESULTTYPE_SUFFIX_MAPPING.put("text/plain", ".txt");
        JobConst.RESULTTYPE_SUFFIX_MAPPING.put("text/csv", ".csv");
        // Six MIME types are mapped in all.
        JobConst.RESULTTYPE_SUFFIX_MAPPING.put("application/zip", ".zip");
    }
}
