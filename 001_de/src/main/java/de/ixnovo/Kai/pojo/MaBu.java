package de.ixnovo.Kai.pojo;

/**
 * Pojo eines Mandanten und Buchungskreises (Spalten mandant und haushalt).
 */
public interface MaBu {

    String getMandant();

    void setMandant(String mandant);

    /**
     * Booking-circle code. The implementing pojos store it in column haushalt.
     */
    String getBuckr();

    void setBuckr(String buckr);

}
