/*
 * HTTP servlet that turns each OData request into a fresh handler object and runs it. init loads
 * the ProducerConfig named by the odataConfigFile init parameter, loads the database runtime
 * delegate, and then validates the model; the later two steps both read the configuration loaded
 * first. Each request builds its handler from that shared configuration, chosen by HTTP method or,
 * for POST, by the X-HTTP-METHOD header. destroy closes the JDBC source singleton and clears the
 * metadata cache.
 */
package com.sybase.odata.producer.servlets;

import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.handler.AbstractHandler;
import com.sybase.odata.producer.handler.DeleteHandler;
import com.sybase.odata.producer.handler.GetHandler;
import com.sybase.odata.producer.handler.MetadataCache;
import com.sybase.odata.producer.handler.PostHandler;
import com.sybase.odata.producer.handler.UpdateHandler;
import com.sybase.odata.producer.model.ModelValidator;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class represents the odata servlet.
 * <p/>
 * This class forwards http requests to the appropriate handlers:
 * <ul>
 * <li>GET requests will be handled by {@link com.sybase.odata.producer.handler.GetHandler}</li>
 * <li>POST requests will be handled by {@link com.sybase.odata.producer.handler.PostHandler}</li>
 * <li>PUT requests will be handled by {@link com.sybase.odata.producer.handler.UpdateHandler}</li>
 * <li>DELETE requests will be handled by {@link com.sybase.odata.producer.handler.DeleteHandler}</li>
 * <li>MERGE requests will be handled by {@link com.sybase.odata.producer.handler.UpdateHandler}</li>
 * <li>PATCH requests will be handled by {@link com.sybase.odata.producer.handler.UpdateHandler}</li>
 * </ul>
 */
public class SAPSybaseODataServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  /**
   * Assigned once in init and read by every request thread afterwards.
   */
  private ProducerConfig producerConfig;


  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    try {
      String odataConfigFile = config.getInitParameter("odataConfigFile");
      producerConfig = new ProducerConfig(odataConfigFile);
    }
    catch (ConfigException ex) {
      ProducerLogger.error(ex);
      throw new ServletException(ex.getMessage());
    }

    try {
      DBRuntimeDelegate.loadDBRuntimeDelegate(producerConfig.getDatabaseProduct(), producerConfig.getConnectionPoolMaximum());
    }
    catch (ConfigException ex) {
      ProducerLogger.error(ex);
      throw new ServletException(ex.getMessage());
    }

    try {
      ModelValidator.validateModel(producerConfig.getModel(), producerConfig.getModelConnectionString());
    }
    catch (ConfigException ex) {
      ProducerLogger.error(ex);
      throw new ServletException(ex.getMessage());
    }

    producerConfig.logProperties();
  }

  @Override
  public void destroy() {
    // A SQLException while closing is logged and swallowed, so the metadata cache is still
    // cleared.
    try {
      JDBCSource.getInstance().close();
    }
    catch (SQLException sqle) {
      ProducerLogger.error(50019, sqle.toString());
    }
    MetadataCache meta = MetadataCache.getInstance();
    meta.clearCache();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    AbstractHandler handler = null;
    // POST-only clients can tunnel other methods through this header. A missing header gives null,
    // which matches no name and falls through to PostHandler. The last UpdateHandler argument is
    // true for MERGE and PATCH and false for PUT, the same as in doPut and doPatch.
    String m = req.getHeader("X-HTTP-METHOD");
    if ("PUT".equalsIgnoreCase(m))
      handler = new UpdateHandler(producerConfig, req, resp, false);
    else if ("MERGE".equalsIgnoreCase(m) || "PATCH".equalsIgnoreCase(m))
      handler = new UpdateHandler(producerConfig, req, resp, true);
    else if ("DELETE".equalsIgnoreCase(m))
      handler = new DeleteHandler(producerConfig, req, resp);
    else
      handler = new PostHandler(producerConfig, req, resp);
    handler.handleRequest();
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    UpdateHandler updateHandler = new UpdateHandler(producerConfig, req, resp, false);
    updateHandler.handleRequest();
  }

  /**
   * Not an override, since HttpServlet has no doPatch; only service below routes here.
   */
  protected void doPatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    UpdateHandler updateHandler = new UpdateHandler(producerConfig, req, resp, true);
    updateHandler.handleRequest();
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    DeleteHandler deleteHandler = new DeleteHandler(producerConfig, req, resp);
    deleteHandler.handleRequest();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    GetHandler getHandler = new GetHandler(producerConfig, req, resp);
    getHandler.handleRequest();
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // HttpServlet.service has no branch for MERGE or PATCH and answers them as not implemented.
    // They are caught here case-insensitively, and every other method goes through the normal
    // dispatch.
    String m = req.getMethod();
    if ("MERGE".equalsIgnoreCase(m) || "PATCH".equalsIgnoreCase(m))
      doPatch(req, resp);
    else
      super.service(req, resp);
  }
}
