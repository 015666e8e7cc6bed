/*
 * Writes OSDL text to temporary files and checks what OSDLModelBuilder makes of it. A well-formed
 * service gives a Model with a namespace, a container name derived from it, the owners, and for
 * each owner its tables in file order with optional key lists. Malformed text throws
 * ConfigException with a code, and for a misspelt keyword the message points at the line and the
 * column.
 */
package com.sybase.odata.producer.osdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.model.TableModel;
import com.sybase.odata.producer.util.ConfigException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSDLModelBuilderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each call creates a new file that the rule deletes after the test, and the returned path is
   * what buildModel reads.
   */
  private String write(String text) throws IOException {
    File f = tmp.newFile();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f.getPath();
  }

  private static List<String> list(Iterator<String> it) {
    List<String> l = new ArrayList<String>();
    while (it.hasNext()) {
      l.add(it.next());
    }
    return l;
  }

  @Test
  public void buildsModelInFileOrder() throws Exception {
    Model m = OSDLModelBuilder.buildModel(write("service namespace \"Sales\" {\n"
        + "  \"dba\".\"Customers\";\n"
        + "  \"dba\".\"Orders\" keys (\"OrderID\", \"LineNo\");\n"
        + "  \"GROUPO\".\"Products\";\n}\n"));
    assertEquals("Sales", m.getNamespace());
    // The container name is the namespace followed by _Container: Sales gives Sales_Container.
    assertEquals("Sales_Container", m.getEntityContainer());
    List<String> owners = list(m.getOwners());
    assertEquals(2, owners.size());
    // Owners are checked as a set; only the tables of an owner are checked for file order.
    assertTrue(owners.contains("dba") && owners.contains("GROUPO"));
    Iterator<TableModel> tables = m.getTables("dba");
    assertEquals("Customers", tables.next().getTableName());
    TableModel orders = tables.next();
    assertEquals("Orders", orders.getTableName());
    assertFalse(tables.hasNext());
    assertEquals("[OrderID, LineNo]", list(orders.getKeyColumns()).toString());
    // A table written without keys has null key columns, not an empty list.
    assertNull(m.getTable("dba", "Customers").getKeyColumns());
    assertNull(m.getTable("dba", "Missing"));
  }

  @Test
  public void misspeltKeywordNamesLineAndColumn() throws Exception {
    try {
      OSDLModelBuilder.buildModel(write("service {\n  \"a\".\"b\" kees (\"k\");\n}"));
      fail();
    } catch (ConfigException e) {
      assertEquals(50016, e.getCode());
      assertTrue(e.getMessage(), e.getMessage().contains("line 2"));
      assertTrue(e.getMessage(), e.getMessage().contains("column 11"));
    }
  }

  @Test
  public void unterminatedString() throws Exception {
    try {
      OSDLModelBuilder.buildModel(write("service { \"a\".\"b"));
      fail();
    } catch (ConfigException e) {
      // A string still open at the end of the input gives code 50015 instead of the keyword error.
      assertEquals(50015, e.getCode());
    }
  }
}
