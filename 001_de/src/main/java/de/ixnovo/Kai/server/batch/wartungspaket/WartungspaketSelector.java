/*
 * Turns the flags of a Wartungspaket into the list of tables a dump export or import works on.
 * Each set flag adds a fixed group of table names, all with the catalog and schema of the given
 * connection and the same optional filter and column-change rules. The import tasklet calls it
 * once without change rules to collect table names, and again with the mandant rewrite for the
 * actual import.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.dump.ColumnChangeValues;
import de.ixnovo.halloServer.dump.ColumnFilterValues;
import de.ixnovo.halloServer.dump.SelectorList;

import java.sql.SQLException;

/**
 * Holds no state; the one static method is its whole API.
 */
public class WartungspaketSelector {

        /**
         * Sammelt alle relevante Tabellen in einer SelectorList für den Export bzw. den Import
         *
         * @param sql Instance für die Metadaten
         * @param wp Unser Jobparameter
         * @param cfv ggf. ein Filter
         * @param ccv ggf. ein ändern von Feldinhalten (beim Einspielen in andere Mandanten)
         * @return Eine komplette SelectorList
         * @throws SQLException Wenn beim Zugriff auf die DB was schief geht
         */
        public static SelectorList createSelectorList(AbstractSql sql, Wartungspaket wp, ColumnFilterValues cfv, ColumnChangeValues ccv) throws SQLException {
            // Taken from the given connection, so the list addresses the tables of that database
            // and not those of any package.
            String catalog = sql.getCatalog();
            String schema = sql.getSchema();
            SelectorList selectorList = new SelectorList();
            // Master data group of 22 tables, including mandanten and buchungskreise.
            if(wp.isFlagStammdaten()) {
                selectorList.add(catalog, schema, "anltab", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "anltabfields", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "bereich", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "connections", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "documenttemplate", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "documenttemplatedata", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "etagen", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "etilay", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "etipos", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "etityp", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "freeitemsdef", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "gebaeude", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "haupttypen", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "layoutdef", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "mandanten", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "buchungskreise", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "mengeneinheit", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "orgeinheit", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "raeume", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "rubrik", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "tabellen", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "untertypen", null, cfv, ccv, -1);
            }
            // Inventory group: items, movements and their column values, foreign items, stacks and
            // search definitions.
            if(wp.isFlagInventare()) {
                selectorList.add(catalog, schema, "bewcolvalue", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "bewegungen", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "inventar", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "inventarfremd", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "stapel", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "suchfelder", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "suchkriterien", null, cfv, ccv, -1);
            }
            // Photos have their own flag; the tasklet clears the photos of the target mandant when
            // it is off.
            if(wp.isFlagFotos()) {
                selectorList.add(catalog, schema, "inventarfoto", null, cfv, ccv, -1);
            }
            if(wp.isFlagHistorie()) {
                selectorList.add(catalog, schema, "hisdetail", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "historie", null, cfv, ccv, -1);
            }
            // Stock-taking group, including the temporary inventory and photo tables; when it is
            // off, the tasklet cleans up inventories after the import.
            if(wp.isFlagInventuren()) {
                selectorList.add(catalog, schema, "abibereich", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "abistamm", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "ergebnisliste", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "gangliste", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "inventartmp", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "inventarfototmp", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "raumliste", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "zaehlliste", null, cfv, ccv, -1);
            }
            // Event log tables, journal with its details.
            if(wp.isFlagEreignisprotokoll()) {
                selectorList.add(catalog, schema, "journal", null, cfv, ccv, -1);
                selectorList.add(catalog, schema, "journaldetail", null, cfv, ccv, -1);
            }
            // Users and permissions are selected independently, each on its own flag.
            if(wp.isFlagBenutzer()) {
                selectorList.add(catalog, schema, "benutzer", null, cfv, ccv, -1);
            }
            if(wp.isFlagBerechtigungen()) {
                selectorList.add(catalog, schema, "permissions", null, cfv, ccv, -1);
            }
            // With no flag set the list is empty, so the import touches no table even though the
            // tasklet still deletes and restores the mandant.
            return selectorList;
        }
}
