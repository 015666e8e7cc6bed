package com.sybase.odata.producer.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Pool of physical connections, kept apart per connection URL (with database authentication each
 * user has a URL of his own). A connection handed out is a wrapper: its close() rolls back what was
 * not committed and gives the physical connection back to the pool for reuse.
 *
 * At most min(poolSize, IJDBCHelper.getMaxConnectionPoolSize(first connection)) physical
 * connections are open at a time, for all URLs together. When a new one is needed at that limit,
 * an idle connection of another URL is closed to make room; when all are in use, getConnection
 * fails at once with a SQLException instead of waiting.
 */
public class ConnectionPool
{
  private final boolean autoCommit;
  private final int transactionIsolation;
  private int maxSize;
  private boolean maxSizeChecked = false;

  /**
   * Idle connections per URL.
   */
  private final Map<String, LinkedList<Connection>> idle = new HashMap<String, LinkedList<Connection>>();

  /**
   * Every open physical connection, idle or in use.
   */
  private final Set<Connection> open = new HashSet<Connection>();

  public ConnectionPool(boolean autoCommit, int transactionIsolation, int poolSize)
  {
    this.autoCommit = autoCommit;
    this.transactionIsolation = transactionIsolation;
    this.maxSize = poolSize;
  }

  /**
   * @param url the complete JDBC URL, credentials included
   * @return a pooled connection; close it to give it back
   */
  public synchronized Connection getConnection(String url) throws SQLException
  {
    Connection physical = null;
    LinkedList<Connection> free = idle.get(url);

    if (free != null && !free.isEmpty())
    {
      physical = free.removeFirst();
    }
    else
    {
      if (open.size() >= maxSize)
        closeIdleConnection();
      if (open.size() >= maxSize)
        throw new SQLException("All " + maxSize + " pooled connections are in use");

      physical = DriverManager.getConnection(url);
      open.add(physical);
      if (!maxSizeChecked)
      {
        try
        {
          maxSize = Math.min(maxSize, DBRuntimeDelegate.getJDBCHelper().getMaxConnectionPoolSize(physical));
          maxSizeChecked = true;
        }
        catch (SQLException e)
        {
          discard(physical);
          throw e;
        }
      }
    }

    try
    {
      physical.setAutoCommit(autoCommit);
      physical.setTransactionIsolation(transactionIsolation);
    }
    catch (SQLException e)
    {
      discard(physical);
      throw e;
    }
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
      new Class<?>[] { Connection.class }, new PooledConnection(this, url, physical));
  }

  /**
   * Closes every physical connection, idle or in use. The first failure is thrown after all have
   * been tried.
   */
  public synchronized void close() throws SQLException
  {
    SQLException first = null;
    for (Connection c : open)
    {
      try
      {
        c.close();
      }
      catch (SQLException e)
      {
        if (first == null)
          first = e;
      }
    }
    open.clear();
    idle.clear();
    if (first != null)
      throw first;
  }

  /**
   * Takes back a connection whose work has been rolled back. A connection the pool no longer
   * knows (the pool was closed meanwhile) is closed.
   */
  private synchronized void release(String url, Connection physical)
  {
    if (!open.contains(physical))
    {
      discard(physical);
      return;
    }
    LinkedList<Connection> free = idle.get(url);
    if (free == null)
    {
      free = new LinkedList<Connection>();
      idle.put(url, free);
    }
    free.addFirst(physical);
  }

  /**
   * Closes one idle connection, if any, to make room for a connection to another URL.
   */
  private void closeIdleConnection()
  {
    for (LinkedList<Connection> free : idle.values())
    {
      if (!free.isEmpty())
      {
        discard(free.removeLast());
        return;
      }
    }
  }

  /**
   * Drops a physical connection from the pool and closes it, ignoring a failure to close.
   */
  private synchronized void discard(Connection physical)
  {
    open.remove(physical);
    try
    {
      physical.close();
    }
    catch (SQLException e)
    {
      // The connection is unusable anyway.
    }
  }

  /**
   * The connection handed to callers. Every call goes to the physical connection until close().
   */
  private static class PooledConnection implements InvocationHandler
  {
    private final ConnectionPool pool;
    private final String url;
    private Connection physical;

    PooledConnection(ConnectionPool pool, String url, Connection physical)
    {
      this.pool = pool;
      this.url = url;
      this.physical = physical;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String name = method.getName();
      if (name.equals("close") && method.getParameterTypes().length == 0)
      {
        if (physical != null)
        {
          Connection c = physical;
          physical = null;
          try
          {
            c.rollback();
          }
          catch (SQLException e)
          {
            // A connection that cannot roll back is not reused.
            pool.discard(c);
            return null;
          }
          pool.release(url, c);
        }
        return null;
      }
      if (name.equals("isClosed") && method.getParameterTypes().length == 0)
        return Boolean.valueOf(physical == null || physical.isClosed());
      if (physical == null)
        throw new SQLException("The connection is closed");

      try
      {
        return method.invoke(physical, args);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
    }
  }
}
