package com.sybase.odata.producer.database.ase;

import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IDBRuntimeDelegate;
import com.sybase.odata.producer.database.IJDBCHelper;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.ISQLExceptionInterpreter;
import com.sybase.odata.producer.database.SQLQueryBuilder;

import java.io.File;
import java.util.Map;

/**
 * Singleton that hands out the ASE-specific helpers, all shared instances except the query
 * builder.
 */
public class ASEDBRuntimeDelegate implements IDBRuntimeDelegate {

  /**
   * Volatile so the double-checked locking in getInstance never exposes a half-built instance to
   * another thread.
   */
  private static volatile ASEDBRuntimeDelegate aseDelegate = null;
  private static boolean isWindows;

  // The diagnostic log directory to redirect exception logs
  private static String odataDir = "ODATA-16_0";
  private static String DIAG_DIR = "log";

  // Environment variable holding user's HOME directory
  private static final String HOME_ENVVAR = "HOME";
  // Environment variables holding the system defined TEMP directory
  private static final String TEMP_DIR_1_ENVVAR = "TMP";
  private static final String TEMP_DIR_2_ENVVAR = "TMPDIR";
  private static final String TEMP_DIR_3_ENVVAR = "TEMP";

  /**
   * Default constructor is private in Singleton pattern
   */
  private ASEDBRuntimeDelegate() {
  }

  /**
   * Get ASEDBRuntimeDelegate instance.
   *
   * @return Instance of ASEDBRuntimeDelegate.
   */
  public static ASEDBRuntimeDelegate getInstance() {
    if (aseDelegate == null) {
      synchronized (ASEDBRuntimeDelegate.class) {
        if (aseDelegate == null) {
          // Evaluated once, on the first getInstance call, before the instance is published; the
          // OS name is lowercased before the match.
          isWindows = System.getProperty("os.name").
              toLowerCase().indexOf("win") >= 0;
          aseDelegate = new ASEDBRuntimeDelegate();
        }
      }
    }

    return aseDelegate;
  }

  @Override
  public DBUtil getDBUtilInstance() {
    return ASEDBUtil.getInstance();
  }

  @Override
  public IMetadataLoader getMetadataLoaderInstance() {
    return MetadataLoader.getInstance();
  }

  @Override
  public ISQLExceptionInterpreter getSQLExceptionInterpreterInstance() {
    return ASESQLExceptionInterpreter.getInstance();
  }

  @Override
  public IJDBCHelper getJDBCHelper() {
    return JDBCHelper.getInstance();
  }

  @Override
  public DatabaseProduct getDatabaseProduct() {
    return DatabaseProduct.ASE;
  }

  @Override
  public SQLQueryBuilder getSQLQueryBuilder() {
    // A new builder on every call, unlike the other getters, which return shared singletons.
    return new ASESQLQueryBuilder();
  }

  @Override
  public String getExceptionDumpDirectory() {
    String diagnoseDirName = null;

    Map<String, String> envMap = System.getenv();
    File tempDir = null;

    String sybaseHome = envMap.get("SYBASE");

    if (null != sybaseHome) {
      // Use (or create) the log directory below $SYBASE
      File exceptionLogDir = new File(sybaseHome + "/" + odataDir, DIAG_DIR);
      if (!exceptionLogDir.exists()) {
        // If mkdirs fails, fall through to the remaining choices.
        if (exceptionLogDir.mkdirs()) {
          diagnoseDirName = exceptionLogDir.getAbsolutePath();
          return diagnoseDirName;
        }
      } else {
        diagnoseDirName = exceptionLogDir.getAbsolutePath();
        return diagnoseDirName;
      }
    }

    File currentDir = new File(".");
    if (currentDir.canWrite()) {
      // For "." the absolute path ends in "/.", e.g. /home/u/.
      diagnoseDirName = currentDir.getAbsolutePath();
      return diagnoseDirName;
    } else {
      tempDir = getTempDirectory();
      if (null != tempDir) {
        if (tempDir.canWrite()) {
          diagnoseDirName = tempDir.getAbsolutePath();
          return diagnoseDirName;
        }
      }
    }

    return diagnoseDirName;
  }

  /**
   * Find the temporary directory by checking a list of common environment variable names.
   *
   * @return File object referring to the temporary directory, if found
   */
  private File getTempDirectory() {

    Map<String, String> envMap = System.getenv();
    String dir = null;

    if (dir == null) {
      dir = envMap.get(TEMP_DIR_1_ENVVAR);
    }

    if (dir == null) {
      dir = envMap.get(TEMP_DIR_2_ENVVAR);
    }

    if (dir == null) {
      dir = envMap.get(TEMP_DIR_3_ENVVAR);
    }

    return (dir == null) ? null : new File(dir);
  }

}
