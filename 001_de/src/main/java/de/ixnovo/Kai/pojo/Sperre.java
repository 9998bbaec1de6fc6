/*
 * Describes a lock held on a mandant as a simple bean without table annotations. Equality covers
 * all three fields, including the display text. So the same user locking the same mandant with a
 * different text gives an unequal object.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * Sperre eines Mandanten: sperrender Benutzer und der Text, der den anderen Benutzern angezeigt wird.
 */
public class Sperre implements Serializable {
    private String mandant;

    private String userid;

    private String sperrtext;

    public String getMandant() {
        return mandant;
    }

    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getSperrtext() {
        return sperrtext;
    }

    public void setSperrtext(String sperrtext) {
        this.sperrtext = sperrtext;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares. Objects.hash and Objects.equals accept a
        // null in any of them.
        return Objects.hash(mandant, userid, sperrtext);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Sperre other = (Sperre) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(userid, other.userid) && Objects.equals(sperrtext, other.sperrtext);
    }

    @Override
    public String toString() {
        // The lock text is printed as it is.
        return "Sperre [mandant=" + mandant + ", userid=" + userid + ", sperrtext=" + sperrtext + "]";
    }

}
