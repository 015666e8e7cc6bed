package com.sybase.odata.producer.util;

import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.osdl.OSDLModelBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The parsed and checked configuration file. It does not change after construction, so request
 * threads share it.
 */
public class ProducerConfig {
  /**
   * How a request gets its database login.
   */
  public static enum AuthenticationType {
    /** the connection string's own login */
    NONE,
    /** the request's HTTP Basic credentials */
    DATABASE
  }

  private static final String DEFAULT_PAGE_SIZE = "100";
  private static final String DEFAULT_POOL_SIZE = "10";

  private final Properties props;
  private final DatabaseProduct databaseProduct;
  private final String connectionString;
  private final AuthenticationType authenticationType;
  private final int maxFeedSize;
  private final int connectionPoolMaximum;
  private final String serviceRoot;
  private final boolean readOnly;
  private final boolean xml4Atom;
  private final Model model;
  private final String modelConnectionString;

  public ProducerConfig(String configFile) throws ConfigException {
    props = loadConfigFile(configFile);
    databaseProduct = getDatabaseProduct(props.getProperty(Constants.CONF_DB_PRODUCT, Constants.CONF_DB_SA));
    connectionString = props.getProperty(Constants.CONF_CONN_STR);
    if (connectionString == null) {
      throw new ConfigException(50003, Constants.CONF_CONN_STR);
    }
    String auth = props.getProperty(Constants.CONF_AUTHENTICATION, Constants.CONF_AUTH_DB);
    if (Constants.CONF_AUTH_DB.equalsIgnoreCase(auth)) {
      authenticationType = AuthenticationType.DATABASE;
    } else if (Constants.CONF_AUTH_NONE.equalsIgnoreCase(auth)) {
      authenticationType = AuthenticationType.NONE;
    } else {
      throw new ConfigException(50001, Constants.CONF_AUTHENTICATION, auth);
    }
    maxFeedSize = getPositiveInt(Constants.CONF_MAX_FEED_SIZE, DEFAULT_PAGE_SIZE);
    connectionPoolMaximum = getPositiveInt(Constants.CONF_MAX_POOL_SIZE, DEFAULT_POOL_SIZE);
    String root = props.getProperty(Constants.CONF_SERVICE_ROOT);
    serviceRoot = (root == null || root.endsWith("/")) ? root : root + "/";
    readOnly = getBoolean(Constants.CONF_READONLY);
    xml4Atom = getBoolean(Constants.CONF_XML_4_ATOM);
    String modelFile = props.getProperty(Constants.CONF_MODEL);
    model = modelFile == null ? null : OSDLModelBuilder.buildModel(EnvVarSubstitution.substitute(modelFile));
    modelConnectionString = props.getProperty(Constants.CONF_MODEL_CONN_STRING);
  }

  /**
   * Reads "key = value" lines; '#' and '!' start comment lines. Backslashes are kept as they are,
   * so Windows paths need no escaping.
   */
  public static Properties loadConfigFile(String configFile) throws ConfigException {
    String name = EnvVarSubstitution.substitute(configFile);
    Properties props = new Properties();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(name), "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        int eq = line.indexOf('=');
        if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("!") && eq > 0) {
          props.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
      }
    } catch (IOException e) {
      throw new ConfigException(50002, name);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          // the content is read already
        }
      }
    }
    return props;
  }

  /**
   * @param name "sqlanywhere" or "ase", in any case
   */
  public static DatabaseProduct getDatabaseProduct(String name) throws ConfigException {
    if (Constants.CONF_DB_SA.equalsIgnoreCase(name)) {
      return DatabaseProduct.SA;
    } else if (Constants.CONF_DB_ASE.equalsIgnoreCase(name)) {
      return DatabaseProduct.ASE;
    }
    throw new ConfigException(50001, Constants.CONF_DB_PRODUCT, name);
  }

  private int getPositiveInt(String key, String defaultValue) throws ConfigException {
    String value = props.getProperty(key, defaultValue);
    try {
      int n = Integer.parseInt(value);
      if (n >= 1) {
        return n;
      }
    } catch (NumberFormatException e) {
      // reported below
    }
    throw new ConfigException(50001, key, value);
  }

  private boolean getBoolean(String key) throws ConfigException {
    String value = props.getProperty(key, Constants.FALSE);
    if (Constants.TRUE.equalsIgnoreCase(value)) {
      return true;
    } else if (Constants.FALSE.equalsIgnoreCase(value)) {
      return false;
    }
    throw new ConfigException(50001, key, value);
  }

  public DatabaseProduct getDatabaseProduct() {
    return databaseProduct;
  }

  public String getConnectionString() {
    return connectionString;
  }

  public AuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  public int getMaxFeedSize() {
    return maxFeedSize;
  }

  public int getConnectionPoolMaximum() {
    return connectionPoolMaximum;
  }

  public String getServiceRoot() {
    return serviceRoot;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean getXML4Atom() {
    return xml4Atom;
  }

  public Model getModel() {
    return model;
  }

  public String getModelConnectionString() {
    return modelConnectionString;
  }

  /**
   * Logs each option that is set, with passwords masked. The database runtime must be loaded.
   */
  public void logProperties() {
    for (String key : new TreeSet<String>(props.stringPropertyNames())) {
      String value = props.getProperty(key);
      if (Constants.CONF_KEYSTORE_PASS.equals(key)) {
        value = "****";
      } else if (Constants.CONF_CONN_STR.equals(key) || Constants.CONF_MODEL_CONN_STRING.equals(key)) {
        value = DBRuntimeDelegate.getJDBCHelper().sanitizeConnectionURL(value);
      }
      ProducerLogger.info(10011, key, value);
    }
  }
}
