/*
 * Turns $filter strings into Expression trees with ODataLexer and ODataParser. FilterASTVisitor
 * then adds the condition to a DBReader query on Customers, and the query runs to collect the
 * selected IDs. One connection, the loaded Metadata and the entity data model built from it are
 * shared by all tests; they are set up once before the tests, and the connection is closed once
 * after. Parse-only checks inspect a tree's operator and argument counts, row checks compare the
 * ordered ID list with the sample data, and a broken filter has to raise an ODataException
 * carrying its code.
 */
package com.sybase.odata.producer.odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sybase.odata.producer.converter.FilterASTVisitor;
import com.sybase.odata.producer.converter.MetadataConverter;
import com.sybase.odata.producer.database.DBReader;
import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.database.TableMetadata;
import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.expression.MethodCallExpression.ODataMethod;
import com.sybase.odata.producer.util.ProducerMessage;

import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.odata4j.edm.EdmDataServices;

/**
 * $filter text through the lexer, the parser and the filter converter to SQL rows on the SA
 * stand-in's sample database.
 */
public class FilterTest {
  /**
   * Shared by every test: opened in load and closed in close.
   */
  private static Connection conn;
  private static Metadata md;
  private static EdmDataServices edm;

  @BeforeClass
  public static void load() throws Exception {
    DBRuntimeDelegate.loadDBRuntimeDelegate(DatabaseProduct.SA, 4);
    conn = JDBCSource.getInstance().getConnection(
        DBRuntimeDelegate.getJDBCHelper().buildConnectionURL("uid=DBA;pwd=sql;eng=demo"));
    md = DBRuntimeDelegate.getMetadataLoaderInstance().loadMetadata(conn, null);
    // The model is derived from the same Metadata, so the entity set Customers lines up with the
    // table Customers used in ids.
    edm = MetadataConverter.getInstance().convertMetadata(md, null).getMetadata();
  }

  @AfterClass
  public static void close() throws Exception {
    conn.close();
  }

  private static Expression parse(String filter) {
    // Each call builds a fresh lexer and parser; bad input surfaces as an ODataException, as
    // incompleteFilterIsASyntaxError shows.
    return new ODataParser(new ODataLexer(new StringReader(filter))).parse();
  }

  /**
   * @return the IDs of the customers the filter selects
   */
  private static List<Object> ids(String filter) throws Exception {
    TableMetadata t = md.getTable("Customers");
    DBReader r = new DBReader(md);
    // The alias returned by addTable qualifies every column added below, and the visitor adds its
    // condition to this same reader.
    String alias = r.addTable(t);
    r.setBaseTable(t, alias);
    r.addSelectColumn(alias, t.getColumn("ID"));
    // Ordering by ID fixes the order of the rows, so the result can be compared as text such as
    // [1, 2].
    r.addOrderByItem(alias, t.getColumn("ID"), true);
    new FilterASTVisitor(md, edm.getEdmEntitySet("Customers").getType(), r).performAnalysis(parse(filter));
    List<Object> ids = new ArrayList<Object>();
    try {
      r.open(conn);
      r.startRead();
      while (r.hasNext()) {
        ids.add(r.next().getColumnValue("ID").getDBValue().getValue());
      }
    } finally {
      // Closing in finally releases the reader even when reading fails.
      r.close();
    }
    return ids;
  }

  @Test
  public void functionsWithSeveralArguments() throws Exception {
    Expression e = parse("substringof('lfr', Name)");
    assertEquals(ODataMethod.SUBSTRING_OF, ((MethodCallExpression) e).getMethod());
    assertEquals(2, ((MethodCallExpression) e).getNumParameters());
    BinaryExpression eq = (BinaryExpression) parse("substring(Name,1,2) eq 'lf'");
    assertEquals(BinaryExpression.BinaryOperator.EQUAL, eq.getOperator());
    MethodCallExpression sub = (MethodCallExpression) eq.getLHS();
    assertEquals(ODataMethod.SUBSTRING, sub.getMethod());
    assertEquals(3, sub.getNumParameters());
    // The literal holds the text without its quotes, lf.
    assertEquals("lf", ((LiteralExpression) eq.getRHS()).getDBValue().getValue());

    assertEquals("[1]", ids("substringof('lfr', Name)").toString());
    assertEquals("[2]", ids("startswith(Name,'B')").toString());
    // In OData, substring counts from 0, so index 1 starts at the second character: with one
    // argument the rest of the name is compared, and with two arguments only that many characters
    // are.
    assertEquals("[2]", ids("substring(Name,1) eq 'ob'").toString());
    assertEquals("[1]", ids("substring(Name,1,2) eq 'lf'").toString());
    assertEquals("[2]", ids("cast(Balance,'Edm.Int32') eq 10").toString());
  }

  @Test
  public void literalsOfSeveralTypes() throws Exception {
    // Literal suffixes choose the type: M is decimal, d is double and L is a 64-bit integer; a
    // doubled quote inside a string, as in it''s, stands for one quote.
    assertEquals("[1]", ids("Balance gt 100.5M").toString());
    assertEquals("[1]", ids("Balance ge 150.5d and City eq 'Berlin'").toString());
    assertEquals("[2]", ids("ID eq 2L or Name eq 'it''s'").toString());
    assertEquals("[1]", ids("Since lt datetime'2002-01-01T00:00'").toString());
    // eq null selects the rows whose Since has no value.
    assertEquals("[2]", ids("Since eq null").toString());
    // Neither customer has an ID of 4, so the negated test selects both.
    assertEquals("[1, 2]", ids("not (ID add 1 eq 5)").toString());
  }

  @Test
  public void incompleteFilterIsASyntaxError() {
    try {
      parse("Name eq");
      fail();
    } catch (ODataException e) {
      // A filter missing its right operand gives message 30104, and the error code is that same
      // number as text.
      assertEquals(ProducerMessage.message(30104), e.getMessage());
      assertEquals("30104", e.getError().getCode());
    }
  }
}
