package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * Diese Klasse bildet die Metadaten zu einem Anlagenbuch ab.
 * <p>
 * Jeder Parameter vom Typ Bool bedeutet:
 * <center> <p>true: wird gebraucht,</p> <p>false - es wird NICHT gebraucht</p> </center>
 */
public class AnlbuMetaData implements Serializable {

    /**
     * anwendungscode
     */
    private String applid;
    /**
     * langname
     */
    private String name;
    /**
     * wird die Mischmaske unterstützt?
     */
    private Boolean canDialogVerbinden;
    /**
     * wird die Neuanlage über den Dialog unterstützt.
     */
    private Boolean canDialogNeuanlage;
    /**
     * wird der Anlagenabgleich unterstützt?
     */
    private Boolean canAnlagenAbgleich;
    /**
     * wird Verschrottung unterstützt?
     */
    private Boolean canVerschrottung;
    /**
     * wird spezielle Übernahme TABA-SAP direkt (Neu-Anlage, Update-Bemerkung, Update OE) unterstützt?
     */
    private Boolean canDirektUeberleitung;
    /**
     * wird spezielle Übernahme TABA-SAP (Neu-Anlage, Update-Bemerkung, Update OE) über Datei unterstützt?
     */
    private Boolean canDateiUeberleitung;
    /**
     * wird die Übernahme von Anlagen über Gdpdu-Schnittstelle und Mapping unterstützt?
     */
    private Boolean canGDPdUImport;
    /**
     * wird der spezielle Übernahmebereich TABA-SAP unterstützt bzw. Übernahme von Anlagen mit ExcelTabelle?
     */
    private Boolean canFileImport;
    /**
     * gibt es eine Kopfzeile im Dateiimport?
     */
    private Boolean doesFileImportWithHeadline;
    /**
     * wird Bemerkungen, R1 für alle Neuanlagen ausgeben?
     */
    private Boolean canExportNeuerfassungen;
    /**
     * wird Bemerkungen, R1 UND ein Exportfeldtableau benutzt?
     */
    private Boolean doesNeuanlageWithExportTableau;
    /**
     * wird eine Nummernkreisvergabe (abhängig von RngKrs) unterstützt?
     */
    private Boolean supportsNummernKreis;
    /**
     * wird die Statistik unterstützt?
     */
    private Boolean canStatistik;
    /**
     * wird der Reimport unterstützt?
     */
    private Boolean canReimport;

    /**
     * The applid is descriptive only. It takes no part in equality, so two entries with different
     * applid but the same name count as equal.
     */
    public String getApplid() {
        return applid;
    }

    public void setApplid(String applid) {
        this.applid = applid;
    }

    /**
     * langtext für die Darstellung
     * @return langtext
     */
    public String getName() {
        return name;
    }

    /**
     * Changing the name changes equals and hashCode. An instance must not be renamed while it sits
     * in a HashSet or is a HashMap key, or it can no longer be found there.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * wird die Mischmaske unterstützt?
     * @return true=ja
     */
    public Boolean getCanDialogVerbinden() {
        // Every capability is a Boolean object, so it can be null. Unboxing it with if
        // (getCan...()) throws a NullPointerException. Boolean.TRUE.equals(...) treats null as
        // "not supported".
        return canDialogVerbinden;
    }

    public void setCanDialogVerbinden(Boolean canDialogVerbinden) {
        this.canDialogVerbinden = canDialogVerbinden;
    }

    /**
     * wird die Neuanlage über den Dialog unterstützt?
     * @return true = ja
     */
    public Boolean getCanDialogNeuanlage() {
        return canDialogNeuanlage;
    }

    public void setCanDialogNeuanlage(Boolean canDialogNeuanlage) {
        this.canDialogNeuanlage = canDialogNeuanlage;
    }

    /**
     * wird der Anlagenabgleich unterstützt?
     * @return true = ja
     */
    public Boolean getCanAnlagenAbgleich() {
        return canAnlagenAbgleich;
    }

    public void setCanAnlagenAbgleich(Boolean canAnlagenAbgleich) {
        this.canAnlagenAbgleich = canAnlagenAbgleich;
    }

    /**
     * wird Verschrottung unterstützt?
     * @return true = ja
     */
    public Boolean getCanVerschrottung() {
        return canVerschrottung;
    }

    public void setCanVerschrottung(Boolean canVerschrottung) {
        this.canVerschrottung = canVerschrottung;
    }

    /**
     * wird spezielle Übernahme TABA-SAP direkt (Neu-Anlage, Update-Bemerkung, Update OE) unterstützt?
     * @return true = ja
     */
    public Boolean getCanDirektUeberleitung() {
        return canDirektUeberleitung;
    }

    public void setCanDirektUeberleitung(Boolean canDirektUeberleitung) {
        this.canDirektUeberleitung = canDirektUeberleitung;
    }

    /**
     * wird spezielle Übernahme TABA-SAP (Neu-Anlage, Update-Bemerkung, Update OE) über Datei unterstützt?
     * @return true = ja
     */
    public Boolean getCanDateiUeberleitung() {
        return canDateiUeberleitung;
    }

    public void setCanDateiUeberleitung(Boolean canDateiUeberleitung) {
        this.canDateiUeberleitung = canDateiUeberleitung;
    }

    /**
     * wird die Übernahme von Anlagen über Gdpdu-Schnittstelle und Mapping unterstützt?
     *
     * @return true = ja
     */
    public Boolean getCanGDPdUImport() {
        return canGDPdUImport;
    }

    public void setCanGDPdUImport(Boolean canGDPdUImport) {
        this.canGDPdUImport = canGDPdUImport;
    }

    /**
     * wird der spezielle Übernahmebereich TABA-SAP unterstützt bzw. Übernahme von Anlagen mit ExcelTabelle?
     * @return true = ja
     */
    public Boolean getCanFileImport() {
        return canFileImport;
    }

    public void setCanFileImport(Boolean canFileImport) {
        this.canFileImport = canFileImport;
    }

    /**
     * gibt es eine Kopfzeile im Dateiimport?
     * @return true = ja
     */
    public Boolean getDoesFileImportWithHeadline() {
        // This flag applies to the file import (canFileImport). It says whether the first line is
        // a header rather than data.
        return doesFileImportWithHeadline;
    }

    public void setDoesFileImportWithHeadline(Boolean doesFileImportWithHeadline) {
        this.doesFileImportWithHeadline = doesFileImportWithHeadline;
    }

    /**
     * wird Bemerkungen, R1 für alle Neuanlagen ausgeben?
     *
     * @return true = ja
     */
    public Boolean getCanExportNeuerfassungen() {
        return canExportNeuerfassungen;
    }

    public void setCanExportNeuerfassungen(Boolean canExportNeuerfassungen) {
        this.canExportNeuerfassungen = canExportNeuerfassungen;
    }

    /**
     * wird Bemerkungen, R1 UND ein Exportfeldtableau benutzt?
     *
     * @return true = ja
     */
    public Boolean getDoesNeuanlageWithExportTableau() {
        // This flag extends canExportNeuerfassungen by also using an export field tableau.
        return doesNeuanlageWithExportTableau;
    }

    public void setDoesNeuanlageWithExportTableau(Boolean doesNeuanlageWithExportTableau) {
        this.doesNeuanlageWithExportTableau = doesNeuanlageWithExportTableau;
    }

    /**
     * wird eine Nummernkreisvergabe (abhängig von RngKrs) unterstützt?
     *
     * @return true = ja
     */
    public Boolean getSupportsNummernKreis() {
        // Number-range assignment depends on RngKrs. This flag only reports whether that is
        // supported.
        return supportsNummernKreis;
    }

    public void setSupportsNummernKreis(Boolean supportsNummernKreis) {
        this.supportsNummernKreis = supportsNummernKreis;
    }

    /**
     * wird die Statistik unterstützt?
     *
     * @return true = ja
     */
    public Boolean getCanStatistik() {
        return canStatistik;
    }

    public void setCanStatistik(Boolean canStatistik) {
        this.canStatistik = canStatistik;
    }

    /**
     * wird der Reimport unterstützt?
     *
     * @return true = ja
     */
    public Boolean getCanReimport() {
        return canReimport;
    }

    public void setCanReimport(Boolean canReimport) {
        this.canReimport = canReimport;
    }

    /**
     * Gleichheit wird allein über den Namen bestimmt.
     *
     * @param o Objekt
     * @return true, wenn o ein {@link AnlbuMetaData} mit gleichem Namen ist
     */
    @Override
    public boolean equals(Object o) {

        // The pattern match also accepts subclasses and returns false for null. So equals is true
        // only between instances whose names are equal, including two null names.
        if (o instanceof AnlbuMetaData that) {

            return Objects.equals(name, that.name);
        }

        return false;
    }

    /**
     * @return Hashcode auf Basis des Objekt-Namens.
     */
    @Override
    public int hashCode() {
        // The hash uses only the name. It returns 0 for a null name and stays consistent with
        // equals.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "AnlbuMetaData{" +
                "applid='" + applid +
                ", name='" + name +
                ", canDialogVerbinden=" + canDialogVerbinden +
                ", canDialogNeuanlage=" + canDialogNeuanlage +
                ", canAnlagenAbgleich=" + canAnlagenAbgleich +
                ", canVerschrottung=" + canVerschrottung +
                ", canDirektUeberleitung=" + canDirektUeberleitung +
                ", canDateiUeberleitung=" + canDateiUeberleitung +
                ", canGDPdUImport=" + canGDPdUImport +
                ", canFileImport=" + canFileImport +
                ", doesFileImportWithHeadline=" + doesFileImportWithHeadline +
                ", canExportNeuerfassungen=" + canExportNeuerfassungen +
                ", doesNeuanlageWithExportTableau=" + doesNeuanlageWithExportTableau +
                ", supportsNummernKreis=" + supportsNummernKreis +
                ", canStatistik=" + canStatistik +
                ", canReimport=" + canReimport +
                '}';
    }
}
