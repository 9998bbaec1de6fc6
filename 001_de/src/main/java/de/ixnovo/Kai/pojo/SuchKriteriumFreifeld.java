/*
 * Holds one condition of a search criterion as a bean that a caller fills field by field. Equality
 * uses index, rubrik, key and both operator and value pairs. caption and the comparison-form
 * values cv1 and cv2 are ignored. So two criteria that differ only in cv1 or cv2 count as the
 * same.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Bedingung eines Suchkriteriums auf ein Freifeld bzw. eine Bewegungsspalte: bis zu zwei Vergleiche
 * (op1/v1, op2/v2) mit den Vergleichswerten in Vergleichsform (cv1, cv2).
 */
@AutoProperty
public class SuchKriteriumFreifeld implements Serializable {
    /**
     * A primitive int, so an unset index is 0 rather than null. It is boxed for Objects.hash and
     * Objects.equals.
     */
    private int index;

    private String rubrik;

    private String key;

    private String caption;

    /**
     * op2 and v2 may stay null when only one comparison is used. Objects.equals treats two nulls
     * as equal.
     */
    private String op1;

    private String op2;

    private String v1;

    private String v2;

    /**
     * Nothing in this class derives cv1 and cv2 from v1 and v2. Keeping them in step is left to
     * the caller.
     */
    private String cv1;

    private String cv2;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getRubrik() {
        return rubrik;
    }

    public void setRubrik(String rubrik) {
        this.rubrik = rubrik;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getOp1() {
        return op1;
    }

    public void setOp1(String op1) {
        this.op1 = op1;
    }

    public String getOp2() {
        return op2;
    }

    public void setOp2(String op2) {
        this.op2 = op2;
    }

    public String getV1() {
        return v1;
    }

    public void setV1(String v1) {
        this.v1 = v1;
    }

    public String getV2() {
        return v2;
    }

    public void setV2(String v2) {
        this.v2 = v2;
    }

    public String getCv1() {
        return cv1;
    }

    public void setCv1(String cv1) {
        this.cv1 = cv1;
    }

    public String getCv2() {
        return cv2;
    }

    public void setCv2(String cv2) {
        this.cv2 = cv2;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares.
        return Objects.hash(index, rubrik, key, op1, op2, v1, v2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SuchKriteriumFreifeld other = (SuchKriteriumFreifeld) obj;
        return Objects.equals(index, other.index) && Objects.equals(rubrik, other.rubrik) && Objects.equals(key, other.key) && Objects.equals(op1, other.op1) && Objects.equals(op2, other.op2) && Objects.equals(v1, other.v1) && Objects.equals(v2, other.v2);
    }

    @Override
    public String toString() {
        // Prints each operator next to its value and leaves out caption, cv1 and cv2.
        return "SuchKriteriumFreifeld [index=" + index + ", rubrik=" + rubrik + ", key=" + key + ", op1=" + op1 + ", v1=" + v1 + ", op2=" + op2 + ", v2=" + v2 + "]";
    }

}
