/*
 * Declares the lookups that formula functions rely on, each scoped by a DtaMandantPKey: table
 * values and table maps, descriptions for types, subtypes, buildings, floors, rooms,
 * organisational units, areas and units of measure, lists of inventories, and the sum or count of
 * movements for an inventory number. Every method may throw Exception, so callers must handle
 * failures.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.data.DtaMandantPKey;

import java.math.BigDecimal;
import java.util.Map;

public interface ILookupFuntionsProxy {
    /**
     * The four val parameters and the column argument select the table entry; their meaning lies
     * with the implementing class.
     */
    public abstract String getTabellenValue(DtaMandantPKey manHH, String code, String colLeft, String val1, String val2, String val3, String val4) 
        throws Exception; 
    public abstract Map<String, String> getTabellenMap(DtaMandantPKey manHH, String code, String val1, String val2, String val3, String val4) 
        throws Exception; 
    public abstract String getTypBezeichnung(DtaMandantPKey manHH, String typ) throws Exception; 
    public abstract String getUTypBezeichnug(DtaMandantPKey manHH, String typ, String untertyp) throws Exception; 
    public abstract String getGebaeudeBezeichnug(DtaMandantPKey manHH, String gebaeude) throws Exception; 
    public abstract String getEtageBezeichnug(DtaMandantPKey manHH, String gebaeude, String etage) throws Exception; 
    public abstract String getRaumBezeichnug(DtaMandantPKey manHH, String gebaeude, String etage, String raum) throws Exception; 
    public abstract String getOrgeinheitBezeichnung(DtaMandantPKey manHH, String orgeinheit) throws Exception; 
    public abstract String getBereichBezeichnung(DtaMandantPKey manHH, String orgeinheit, String bereich) throws Exception; 
    public abstract Map<String, String> getInventare(DtaMandantPKey manHH, String typ, String untertyp) throws Exception;
    public abstract String getMengeneinheitBezeichnung(DtaMandantPKey manHH, String einheit) throws Exception;

    /**
     * The date range is passed as two strings, so their format must match what the implementation
     * expects.
     */
    public abstract BigDecimal getBewegSum(DtaMandantPKey manHH, String nummer,
            String vonDatum, String bisDatum) throws Exception;

    public abstract Integer getBewegCount(DtaMandantPKey manHH, String nummer,
            String vonDatum, String bisDatum) throws Exception;
}
