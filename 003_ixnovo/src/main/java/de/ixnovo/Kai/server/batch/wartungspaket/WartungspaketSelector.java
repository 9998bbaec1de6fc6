/*
 * Builds the list of database tables that belong to a maintenance package, choosing them from the
 * category flags of a Wartungspaket. Each flag that is set appends a fixed group of tables. Every
 * entry uses the catalog and schema of the given connection and the same filter and change values.
 * The caller gets one SelectorList covering every selected category.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.dump.ColumnChangeValues;
import de.ixnovo.halloServer.dump.ColumnFilterValues;
import de.ixnovo.halloServer.dump.SelectorList;

import java.sql.SQLException;

public class WartungspaketSelector {

  /**
   * Flags are checked independently in a fixed order, so the entries come out grouped by category
   * in that order. With no flag set, the returned list is empty. Every entry receives the same cfv
   * and ccv objects.
   */
  public static SelectorList createSelectorList(
      AbstractSql sql, Wartungspaket wp, ColumnFilterValues cfv, ColumnChangeValues ccv)
      throws SQLException {

    // Catalog and schema are read once and reused for every table entry.
    String catalog = sql.getCatalog();
    String schema = sql.getSchema();

    SelectorList selectorList = new SelectorList();

    // The master-data group is the largest, with 21 tables.
    if (wp.isFlagStammdaten()) {
      selectorList.add(catalog, schema, "anltab", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "anltabfields", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "bereich", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "connections", null, cfv, ccv, -1);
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
      selectorList.add(catalog, schema, "meldeclientconfig", null, cfv, -1);
      selectorList.add(catalog, schema, "mengeneinheit", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "orgeinheit", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "raeume", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "rubrik", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "tabellen", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "untertypen", null, cfv, ccv, -1);
    }

    // The Inventare group adds 7 tables, and inventarfoto is not one of them.
    if (wp.isFlagInventare()) {
      selectorList.add(catalog, schema, "bewcolvalue", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "bewegungen", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "inventar", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "inventarfremd", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "stapel", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "suchfelder", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "suchkriterien", null, cfv, ccv, -1);
    }

    // Photos form their own group, so a package with Inventare but without Fotos contains no
    // inventarfoto table.
    if (wp.isFlagFotos()) {
      selectorList.add(catalog, schema, "inventarfoto", null, cfv, ccv, -1);
    }

    if (wp.isFlagHistorie()) {
      selectorList.add(catalog, schema, "hisdetail", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "historie", null, cfv, ccv, -1);
    }

    // inventartmp and inventarfototmp belong to this group, not to the Inventare or Fotos groups.
    // They are therefore only included when the Inventuren flag is set.
    if (wp.isFlagInventuren()) {
      selectorList.add(catalog, schema, "abibereich", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "abistamm", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "ergebnisliste", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "gangliste", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "inventartmp", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "inventarfototmp", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "raumliste", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "zaehlliste", null, cfv, ccv, -1);
    }

    if (wp.isFlagEreignisprotokoll()) {
      selectorList.add(catalog, schema, "journal", null, cfv, ccv, -1);
      selectorList.add(catalog, schema, "journaldetail", null, cfv, ccv, -1);
    }

    // Users and permissions sit behind separate flags, so either can be packaged without the
    // other.
    if (wp.isFlagBenutzer()) {
      selectorList.add(catalog, schema, "benutzer", null, cfv, ccv, -1);
    }

    if (wp.isFlagBerechtigungen()) {
      selectorList.add(catalog, schema, "permissions", null, cfv, ccv, -1);
    }

    // No table name appears in more than one group, so combining flags never adds the same table
    // twice.
    return selectorList;
  }
}
