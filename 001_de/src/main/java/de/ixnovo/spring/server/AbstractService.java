package de.ixnovo.spring.server;

/**
 * Service mit Zugang zur Datenbank ueber eine SQL-Bean.
 *
 * @param <T> Typ der SQL-Bean
 */
public interface AbstractService<T> {

    /**
     * Every database access of the implementing service goes through this bean of type T.
     */
    T getSqlBean();

}
