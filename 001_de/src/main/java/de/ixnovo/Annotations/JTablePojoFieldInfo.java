/*
 * Mutable holder for one table column's settings: a Java field name plus six strings that match
 * the elements of @JTableCell. Every property starts as null, and the setters store values
 * unchanged without checks. JTablePojoFieldInfoComparator sorts instances by spaltenKey and then
 * by pojoFieldName.
 */
package de.ixnovo.Annotations;

/**
 * Spalteninformation einer JTable aus einer @JTableCell-Annotation.
 */
public class JTablePojoFieldInfo {

    /**
     * Name of the Java field the column shows; it is the second sort key in the comparator.
     */
    private String pojoFieldName;
    /**
     * First sort key in the comparator; a null value sorts like an empty string.
     */
    private String spaltenKey;
    private String caption;
    private String font;
    private String format;
    private String foregroundColor;
    private String horizontalAlignment;

    public String getPojoFieldName() {
        return pojoFieldName;
    }

    public void setPojoFieldName(String pojoFieldName) {
        this.pojoFieldName = pojoFieldName;
    }

    public String getSpaltenKey() {
        return spaltenKey;
    }

    public void setSpaltenKey(String spaltenKey) {
        this.spaltenKey = spaltenKey;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(String horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    @Override
    public String toString() {
        // Lists only pojoFieldName, spaltenKey and caption; the display settings are left out.
        return "JTablePojoFieldInfo [pojoFieldName=" + pojoFieldName + ", spaltenKey=" + spaltenKey + ", caption=" + caption + "]";
    }

}
