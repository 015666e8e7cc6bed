/*
 * Loads the sample database's catalog into a Metadata object over one JDBC connection, then checks
 * what the loader read: column types and defaults, primary-key columns in order, a table without a
 * key, and foreign keys seen from both ends. The connection is closed before any assertion runs,
 * so every check reads only what Metadata kept from the load.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.ForeignKeyMetadata;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.database.TableMetadata;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The SA catalog of the stand-in's sample database read into Metadata.
 */
public class MetadataLoaderTest {
  @Test
  public void loadsTablesKeysAndForeignKeys() throws Exception {
    // The delegate has to be loaded first, because both the JDBC helper and the metadata loader
    // below are fetched from it.
    DBRuntimeDelegate.loadDBRuntimeDelegate(DatabaseProduct.SA, 4);
    Connection conn = JDBCSource.getInstance().getConnection(
        DBRuntimeDelegate.getJDBCHelper().buildConnectionURL("uid=DBA;pwd=sql;eng=demo"));
    Metadata md;
    try {
      md = DBRuntimeDelegate.getMetadataLoaderInstance().loadMetadata(conn, null);
    } finally {
      // Closing in finally releases the connection even when loading throws; md is only read after
      // this point.
      conn.close();
    }
    TableMetadata customers = md.getTable("DBA", "Customers");
    assertNotNull(customers);
    assertEquals(DBType.DECIMAL, customers.getColumn("Balance").getType());
    assertTrue(customers.getColumn("Balance").hasDefault());

    List<String> keys = new ArrayList<String>();
    for (Iterator<String> it = md.getTable("DBA", "OrderItems").primaryKeyColumnsIterator(); it.hasNext();) {
      keys.add(it.next());
    }
    // The key columns come back in the key's own order, OrderID before Line, not sorted by name.
    assertEquals("[OrderID, Line]", keys.toString());
    assertFalse(md.getTable("DBA", "Events").hasPrimaryKey());

    ForeignKeyMetadata orderFk = md.getTable("DBA", "Orders").foreignKeysIterator().next();
    // assertSame shows that the foreign key points at the very TableMetadata instance the lookup
    // returned.
    assertSame(customers, orderFk.getToTable());
    assertFalse(orderFk.getIsUnique());
    assertTrue(customers.exportedForeignKeysIterator().hasNext());
    // The foreign key of Shipments is also a unique constraint, so each item has one shipment.
    assertTrue(md.getTable("DBA", "Shipments").foreignKeysIterator().next().getIsUnique());
    // An unknown table name gives null rather than an exception.
    assertNull(md.getTable("DBA", "Nope"));
  }
}
