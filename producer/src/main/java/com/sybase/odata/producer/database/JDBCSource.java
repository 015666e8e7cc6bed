/*
 * Keeps one process-wide JDBCSource that loads and registers the JDBC driver named by the JDBC
 * helper and owns a ConnectionPool. init must run before getInstance returns anything but null,
 * and close shuts the pool and then deregisters the same driver. The static helpers handle the
 * values on both sides of a query: bindParameters turns DBValue parameters into typed
 * prepared-statement bindings, and getValue turns result-set columns back into DBValue objects.
 * execStatement and execCount bind, run and close a statement around bindParameters, while both
 * getValues methods feed getValue one column after another.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.util.Fortify;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JDBCSource
{
  /**
   * Passed to the pool as its autocommit setting, together with READ COMMITTED isolation.
   */
  private static final boolean DEFAULT_AUTOCOMMIT = false;

  /**
   * Declared volatile so a thread reading it through getInstance sees the instance that init fully
   * constructed.
   */
  private static volatile JDBCSource instance = null;

  private Driver jdbcDriver;
  private ConnectionPool connectionPool;

  private JDBCSource(Driver driver, int poolSize)
    throws SQLException
  {
    jdbcDriver = driver;
    // The driver object is kept in jdbcDriver so that close can deregister exactly this
    // registration.
    DriverManager.registerDriver(jdbcDriver);

    connectionPool = new ConnectionPool(
      DEFAULT_AUTOCOMMIT, Connection.TRANSACTION_READ_COMMITTED, poolSize);
  }
  
  public static void init(int poolSize)
    throws SQLException, 
           ClassNotFoundException, 
           InstantiationException, 
           IllegalAccessException
  {
    // Later init calls return at once and keep the first instance, so a different poolSize passed
    // afterwards has no effect.
    if (instance != null)
      return;

    String driverClass = DBRuntimeDelegate.getJDBCHelper().getDriverClass();

    // Reflective loading and instantiation failures reach the caller as the checked exceptions
    // that init declares.
    Driver driver = (Driver) Class.forName(driverClass).newInstance();
    instance = new JDBCSource(driver, poolSize);
  }

  public static JDBCSource getInstance()
  {
    // Null until init has completed successfully.
    return instance;
  }
  
  public void close() throws SQLException
  {
    try
    {
      connectionPool.close();
    }
    finally
    {
      // Runs in finally so the driver is deregistered even when closing the pool throws.
      DriverManager.deregisterDriver(jdbcDriver);
    }
  }
  
  /**
   * Get a connection from the pool.
   */
  public Connection getConnection(String userId) throws SQLException
  {
    Connection conn = null;
    // The lock is the class object, so getConnection calls on any instance are serialized against
    // one another.
    synchronized (JDBCSource.class)
    {
      conn = connectionPool.getConnection(userId);
    }
    return conn;
  }

  static void execStatement(Connection conn, String sql, Iterator<DBValue<?>> it)
  throws SQLException
  {
    PreparedStatement ps = Fortify.checkedPrepareStatement(conn, sql);
    try
    {
      bindParameters(ps, it);
      ps.execute();
    }
    finally
    {
      // Closed in finally so a failure while binding or executing does not leak the statement.
      ps.close();
    }
  }

  /**
   * Reads only the first column of the first row as a long. For example, a count query that
   * returns the single row 42 yields 42, and a query that returns no rows yields 0.
   */
  static long execCount(Connection conn, String sql, Iterator<DBValue<?>> it)
  throws SQLException
  {
    long count = 0;

    PreparedStatement ps = Fortify.checkedPrepareStatement(conn, sql);
    ResultSet rs = null;
    try
    {
      bindParameters(ps, it);
      rs = ps.executeQuery();
      if (rs.next())
      {
        count = rs.getLong(1);
      }
    }
    finally
    {
      // rs is still null here when binding or executeQuery threw.
      if (rs != null)
        rs.close();
      ps.close();
    }
    return count;
  }

  static void bindParameters(PreparedStatement ps, Iterator<DBValue<?>> it) 
  throws SQLException
  {
    
    // JDBC parameter indices start at 1 and advance once per value, so the iterator must yield
    // values in the same order as the ? markers. MergeEntry, for instance, supplies its SET values
    // first and then its key values.
    int iPos = 1; 
    while(it.hasNext())
    {
      DBValue<?> dbv = it.next();
      DBType dt = dbv.getType();

      if (dbv.isNull())
      {
        // SQL NULL still needs a type hint. XML is bound as LONGVARCHAR, a BIT on ASE as TINYINT,
        // and every other type uses its DBType SQL_TYPE.
        if (dt == DBType.XML)
        {
          Fortify.checkedSetNull(ps, iPos, Types.LONGVARCHAR);
        }
        else if (DBRuntimeDelegate.getDatabaseProduct() == DatabaseProduct.ASE &&
            dt == DBType.BIT)
        {
          Fortify.checkedSetNull(ps, iPos, Types.TINYINT);
        }
        else
        {
          Fortify.checkedSetNull(ps, iPos, dt.SQL_TYPE);
        }
      }
      else
      {
        // Each value is cast to the Java class that matches its DBType, so a value stored as a
        // different class fails with ClassCastException.
        switch(dt)
        {
          case BIT:
          case BOOLEAN:
            Fortify.checkedSetBoolean(ps, iPos, (Boolean)dbv.getValue());
            break;
            
          case TINY_INT:
          case SMALL_INT:
            Fortify.checkedSetShort(ps, iPos, (Short)dbv.getValue());
            break;
            
          case INTEGER:
          case UNSIGNED_SMALL_INT:
            Fortify.checkedSetInt(ps, iPos, (Integer)dbv.getValue());
            break;
            
          case BIGINT:
          case UNSIGNED_INT:
          case ROWID:
            Fortify.checkedSetLong(ps, iPos, (Long)dbv.getValue());
            break;
            
          case NUMERIC:
          case DECIMAL:
          case UNSIGNED_BIGINT:
            Fortify.checkedSetBigDecimal(ps, iPos, (BigDecimal)dbv.getValue());
            break;
            
          case FLOAT:
            Fortify.checkedSetFloat(ps, iPos, (Float)dbv.getValue());
            break;
            
          case DOUBLE:
            Fortify.checkedSetDouble(ps, iPos, (Double)dbv.getValue());
            break;
            
          case ST_GEOMETRY:
          case UUID:
          case XML:
          case TIMESTAMP_ZONE:
          case VARBIT:
          case LONG_VARBIT:
          case CHAR:
          case VARCHAR:
          case FIXCHAR:
          case LONG_VARCHAR:
            // These types, including UUID, XML, geometry and bit strings, are all sent as plain
            // strings.
            Fortify.checkedSetString(ps, iPos, (String)dbv.getValue());
            break;
            
          case NCHAR:
          case NVARCHAR:
          case NFIXCHAR:
          case LONG_NVARCHAR:
            // National character types use setNString rather than setString.
            Fortify.checkedSetNString(ps, iPos, (String)dbv.getValue());
            break;

          case BINARY:
          case VARBINARY:
          case LONG_BINARY:
            Fortify.checkedSetBytes(ps, iPos, (byte[])dbv.getValue());
            break;

          case TIME:
            Fortify.checkedSetTime(ps, iPos, (Time)dbv.getValue());
            break;

          case DATE:
            Fortify.checkedSetDate(ps, iPos, (Date)dbv.getValue());
            break;

          case TIMESTAMP:
          case DATETIME:
            Fortify.checkedSetTimestamp(ps, iPos, (Timestamp)dbv.getValue());
            break;
            
          case NULL:
            Fortify.checkedSetNull(ps, iPos, dt.SQL_TYPE);
            break;
        }
      }
      
      iPos++;
    }
  }
  
  /**
   * Starts reading at the caller's colIndex and takes one column per identifier, with each
   * column's type coming from that identifier's statement column metadata. For example, a start of
   * 3 with two identifiers reads columns 3 and 4.
   */
  static List<DBValue<?>> getValues(ResultSet rs, Iterator<IdentifierExpression> it, int colIndex) 
  throws SQLException
  {
    List<DBValue<?>> ret = new LinkedList<DBValue<?>>();
    while (it.hasNext())
    {
      IdentifierExpression ie = it.next();
      ColumnMetadata cmd = ie.getStatementColumn().getColumnMetadata();
      DBValue<?> v = getValue(rs, cmd.getType(), colIndex++);
      ret.add(v);
    }
    return ret;
  }
  
  static List<DBValue<?>> getValues(ResultSet rs, Iterator<ColumnMetadata> it) 
  throws SQLException
  {
    List<DBValue<?>> ret = new LinkedList<DBValue<?>>();
    
    // Columns are read from index 1 in metadata iterator order, so the select list must follow
    // that order.
    int colIndex = 1;
    while (it.hasNext())
    {
      ColumnMetadata cm = it.next();
      DBValue<?> v = getValue(rs, cm.getType(), colIndex++);
      ret.add(v);
    }
    return ret;
  }

  /**
   * The primitive getters return 0 or false for SQL NULL, so each primitive branch checks wasNull
   * and stores a null value instead. The object getters already return null and need no check.
   */
  static DBValue<?> getValue(ResultSet rs, DBType dt, int colIndex)
    throws SQLException
  {
    DBValue<?> value = null;
    byte[] baValue = null;
    String sValue = null;
    boolean boolValue = false;
    short shortValue = 0;
    int intValue = 0;
    long longValue = 0;
    float floatValue = 0;
    double doubleValue = 0;

    switch(dt)
    {
      case BIT:
      case BOOLEAN:
        boolValue = rs.getBoolean(colIndex);
        
        // wasNull reports on the last column read, so it must come directly after the getter.
        if (rs.wasNull())
          value = new DBValue<Object>(dt, null);
        else
          value = new DBValue<Boolean>(dt, boolValue);
        break;
          
      case TINY_INT:
      case SMALL_INT:
        shortValue = rs.getShort(colIndex);
        
        if (rs.wasNull())
          value = new DBValue<Object>(dt, null);
        else
          value = new DBValue<Short>(dt, shortValue);
        break;
        
      case INTEGER:
      case UNSIGNED_SMALL_INT:
        intValue = rs.getInt(colIndex);
        
        if (rs.wasNull())
          value = new DBValue<Object>(dt, null);
        else
          value = new DBValue<Integer>(dt, intValue);
        break;
        
      case BIGINT:
      case UNSIGNED_INT:
      case ROWID:
        longValue = rs.getLong(colIndex);
        
        if (rs.wasNull())
          value = new DBValue<Object>(dt, null);
        else
          value = new DBValue<Long>(dt, longValue);
        break;
        
      case NUMERIC:
      case DECIMAL:
      case UNSIGNED_BIGINT:
        // getBigDecimal returns null for SQL NULL, which is stored as it is.
        BigDecimal bigDecValue = rs.getBigDecimal(colIndex);
        value = new DBValue<BigDecimal>(dt, bigDecValue);
        break;
        
      case FLOAT:
        floatValue = rs.getFloat(colIndex);
        
        if (rs.wasNull())
          value = new DBValue<Object>(dt, null);
        else
          value = new DBValue<Float>(dt, floatValue);
        break;
        
      case DOUBLE:
        doubleValue = rs.getDouble(colIndex);
        
        if (rs.wasNull())
          value = new DBValue<Object>(dt, null);
        else
          value = new DBValue<Double>(dt, doubleValue);
        break;

      case UUID:
      case XML:
      case ST_GEOMETRY :
      case TIMESTAMP_ZONE:
      case VARBIT:
      case LONG_VARBIT:
      case CHAR:
      case VARCHAR:
      case FIXCHAR:
      case LONG_VARCHAR:
        sValue = rs.getString(colIndex);
        value = new DBValue<String>(dt, sValue);
        break;
        
      case NCHAR:
      case NVARCHAR:
      case NFIXCHAR:
      case LONG_NVARCHAR:
        sValue = rs.getNString(colIndex);
        value = new DBValue<String>(dt, sValue);
        break;

      case BINARY:
      case VARBINARY:
      case LONG_BINARY:
        baValue = rs.getBytes(colIndex);
        value = new DBValue<byte[]>(dt, baValue);
        break;
          
      case TIME:
        value = new DBValue<Time>(dt, rs.getTime(colIndex));
        break;
        
      case DATE:
        value = new DBValue<Date>(dt, rs.getDate(colIndex));
        break;
        
      case TIMESTAMP:
      case DATETIME:
        value = new DBValue<Timestamp>(dt, rs.getTimestamp(colIndex));
        break;
        
      case NULL:
        // The NULL type never reads the column and always yields a null value.
        value = new DBValue<Object>(dt, null);
        break;
    }
    
    return value;
  }
}
