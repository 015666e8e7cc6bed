/*
 * Supplies this database's helper objects through a lazily created singleton, and picks a
 * directory for exception dumps. Most getters return whatever the matching helper's getInstance
 * gives, while getSQLQueryBuilder makes a new builder on each call. getExceptionDumpDirectory
 * tries these in order: the SADIAGDIR directory, a diagnostics folder under a per-OS application
 * data path, the working directory, then a temp directory named by environment variables. Which
 * application data path it uses depends on isWindows, which getInstance sets before it publishes
 * the instance.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IDBRuntimeDelegate;
import com.sybase.odata.producer.database.IJDBCHelper;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.ISQLExceptionInterpreter;
import com.sybase.odata.producer.database.SQLQueryBuilder;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class SADBRuntimeDelegate implements IDBRuntimeDelegate
{
  private static final String ALLUSERSPROFILE_ENVVAR = "ALLUSERSPROFILE";
  private static final String HOME_ENVVAR = "HOME";
  private static final String TEMP_DIR_1_ENVVAR = "TMP";
  private static final String TEMP_DIR_2_ENVVAR = "TMPDIR";
  private static final String TEMP_DIR_3_ENVVAR = "TEMP";
  private static final String WSQLDIAG_ENVVAR = "SADIAGDIR";
  private static final String WSQLTMP_ENVVAR = "SATMP";
  private static final String DIAG_DIR = "diagnostics";
  private static final int SA_MAJOR_VER = 16;
  private static final String SQLANY_PRODUCT_DIR_NAME_WINDOWS = "SQL Anywhere " + SA_MAJOR_VER;
  private static final String SQLANY_PRODUCT_DIR_NAME_UNIX = ".sqlanywhere" + SA_MAJOR_VER;

  /**
   * Volatile, so a thread that sees a non-null reference also sees the fully built object. It also
   * sees the isWindows value, because that is written before this field.
   */
  private static volatile SADBRuntimeDelegate saDelegate = null;
  private static boolean isWindows = false;

  private SADBRuntimeDelegate()
  {
    // Nothing to do here...
  }

  public static SADBRuntimeDelegate getInstance()
  {
    // The unlocked check avoids synchronizing once the instance exists. The second check, inside
    // the lock, keeps two racing threads from both constructing one.
    if (saDelegate == null)
    {
      synchronized (SADBRuntimeDelegate.class)
      {
        if (saDelegate == null)
        {
          // Set only once, before the first instance is published. The instance methods read it,
          // so they depend on getInstance having run.
          isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
          saDelegate = new SADBRuntimeDelegate();
        }
      }
    }
    return saDelegate;
  }

  public DBUtil getDBUtilInstance()
  {
    return SADBUtil.getInstance();
  }

  public IMetadataLoader getMetadataLoaderInstance()
  {
    return MetadataLoader.getInstance();
  }

  public ISQLExceptionInterpreter getSQLExceptionInterpreterInstance()
  {
    return SASQLExceptionInterpreter.getInstance();
  }

  public IJDBCHelper getJDBCHelper()
  {
    return JDBCHelper.getInstance();
  }

  public SQLQueryBuilder getSQLQueryBuilder()
  {
    // A new builder is made each time because a builder collects SQL text and bound parameters as
    // it visits. Sharing one would mix two queries' output.
    return new SASQLQueryBuilder();
  }

  public String getExceptionDumpDirectory()
  {
    // Use SADIAGDIR if set
    Map<String, String> environment = System.getenv();

    String saDiagDirectory = environment.get(WSQLDIAG_ENVVAR);
    File saDiagFile = saDiagDirectory != null ? new File(saDiagDirectory) : null;
    // canWrite is false for a path that does not exist, so an unset or missing SADIAGDIR falls
    // through and no directory is created.
    if (saDiagFile != null && saDiagFile.canWrite())
    {
      return saDiagDirectory;
    }

    // Use the SQL Anywhere application data directory
    File sqlAnyCommonAppDataDir;

    if (isWindows)
    {
      sqlAnyCommonAppDataDir = getSqlAnyCommonAppDataPath();
    }
    else
    {
      sqlAnyCommonAppDataDir = getSqlAnyUserAppDataPath();
    }
    if (sqlAnyCommonAppDataDir != null)
    {
      File diagDir = new File(sqlAnyCommonAppDataDir, DIAG_DIR);
      // An existing diagnostics folder is returned without a writability check, unlike the other
      // candidates. A missing one is created along with any missing parents, and if that fails the
      // search moves on.
      if (diagDir.exists())
      {
        return diagDir.getAbsolutePath();
      }

      if (diagDir.mkdirs())
      {
        return diagDir.getAbsolutePath();
      }
    }

    // Use current directory
    File currentDirectory = new File(".");
    // The path is resolved against the working directory, so the result keeps the dot, e.g.
    // /srv/app/. rather than /srv/app.
    if (currentDirectory.canWrite())
    {
      return currentDirectory.getAbsolutePath();
    }

    // Use temp directory
    File tempDir = getTempDirectory();
    if (null != tempDir && tempDir.canWrite())
    {
      return tempDir.getAbsolutePath();
    }

    // We couldn't identify a place to write the exception
    return null;
  }

  public DatabaseProduct getDatabaseProduct()
  {
    return DatabaseProduct.SA;
  }

  private File getSqlAnyCommonAppDataPath()
  {
    String allUsersProfileDirectory = System.getenv().get(ALLUSERSPROFILE_ENVVAR);
    // With ALLUSERSPROFILE set to C:\ProgramData this yields that folder joined with the Windows
    // product folder name. An unset variable gives null, which skips the diagnostics step.
    return allUsersProfileDirectory == null
        ? null
        : new File(allUsersProfileDirectory, SQLANY_PRODUCT_DIR_NAME_WINDOWS);
  }

  private File getSqlAnyUserAppDataPath()
  {
    String homeDirectory = System.getenv().get(HOME_ENVVAR);
    File saHomeDir = null;
    if (homeDirectory != null)
    {
      saHomeDir = new File(homeDirectory, SQLANY_PRODUCT_DIR_NAME_UNIX);
    }
    return saHomeDir;
  }

  private File getTempDirectory()
  {
    Map<String, String> environment = System.getenv();
    String temp = null;

    Set<String> envVarNames = environment.keySet();
    // SATMP is checked first, then TMP, TMPDIR and TEMP. The first one whose name is present wins,
    // even if a later one is also set.
    if (envVarNames.contains(WSQLTMP_ENVVAR))
    {
      temp = environment.get(WSQLTMP_ENVVAR);
    }
    else if (envVarNames.contains(TEMP_DIR_1_ENVVAR))
    {
      temp = environment.get(TEMP_DIR_1_ENVVAR);
    }
    else if (envVarNames.contains(TEMP_DIR_2_ENVVAR))
    {
      temp = environment.get(TEMP_DIR_2_ENVVAR);
    }
    else if (envVarNames.contains(TEMP_DIR_3_ENVVAR))
    {
      temp = environment.get(TEMP_DIR_3_ENVVAR);
    }
    return temp == null ? null : new File(temp);
  }
}
