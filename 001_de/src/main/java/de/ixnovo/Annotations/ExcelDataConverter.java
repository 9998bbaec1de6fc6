package de.ixnovo.Annotations;

/**
 * Umsetzung eines Feldwertes zwischen Java und einer Excel-Zelle (@Excel(converter=...)).
 * ExcelDataConverter selbst steht in @Excel fuer "keine Umsetzung".
 */
public abstract class ExcelDataConverter {

    /**
     * Import direction: the cell value should be of type getExcelClass().
     */
    public abstract Object convert2Java(Object excelObject);

    /**
     * Export direction: the result should be of type getExcelClass().
     */
    public abstract Object convert2Excel(Object javaObject);

    /** Typ des Wertes im Pojo */
    public abstract Class<?> getJavaClass();

    /** Typ des Wertes in der Excel-Zelle */
    public abstract Class<?> getExcelClass();

}
