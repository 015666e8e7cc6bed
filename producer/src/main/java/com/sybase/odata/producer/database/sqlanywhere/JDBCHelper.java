/*
 * Supplies the SQL Anywhere details behind IJDBCHelper from one shared instance: the driver class
 * name, connection URLs made by prefixing the parameter string (optionally with uid and pwd
 * entries), a copy of a URL with its password masked, and a pool size capped by the server's
 * MAXCONNECTIONS property.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.IJDBCHelper;
import com.sybase.odata.producer.util.Fortify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCHelper implements IJDBCHelper {
    static final String SA_JDBC_PREFIX = "jdbc:sqlanywhere:";
    static final String SA_JDBC_DRIVER = "sybase.jdbc4.sqlanywhere.IDriver";

    /**
     * Volatile, so under double-checked locking a thread that reads a non-null value sees a fully
     * constructed object.
     */
    private static volatile JDBCHelper instance = null;

    private JDBCHelper() {

    }

    public static JDBCHelper getInstance() {
        if (instance == null) {
            synchronized (JDBCHelper.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null)
                    instance = new JDBCHelper();
            }
        }
        return instance;
    }

    @Override
    public String getDriverClass() {
        return SA_JDBC_DRIVER;
    }

    @Override
    public String buildConnectionURL(String parameters) {
        StringBuilder url = new StringBuilder();
        url.append(SA_JDBC_PREFIX);
        url.append(parameters);
        return url.toString();
    }

    /*
     * Prepends the user name and password to the connection parameters.
     * 
     * @param parameters Connection parameters
     * 
     * @param user User Name
     * 
     * @param password User Password
     */
    @Override
    public String buildConnectionURL(String parameters, String user, String password) {
        StringBuilder url = new StringBuilder();
        // For user u and password p the result is jdbc:sqlanywhere:uid=u;pwd=p; followed by the
        // parameters unchanged.
        String credentials = "uid=" + user + ";pwd=" + password + ";";
        url.append(SA_JDBC_PREFIX);
        url.append(credentials);
        url.append(parameters);
        return url.toString();
    }

    @Override
    public String sanitizeConnectionURL(String connectionURL) {
        StringBuilder builder = new StringBuilder(connectionURL);
        // Only the first, case-sensitive pwd= is masked; if none is found the input is returned as
        // is.
        int pos = builder.indexOf("pwd=");
        if (pos >= 0) {
            pos += 4;
            // Deletes the password up to the next semicolon or the end, so pwd=secret;eng=x
            // becomes pwd=****;eng=x, and an empty pwd=; also gets the four stars.
            while (pos < builder.length() && builder.charAt(pos) != ';')
                builder.deleteCharAt(pos);
            builder.insert(pos, "****");
            connectionURL = builder.toString();
        }
        return connectionURL;
    }

    private static final int DEFAULT_CONN_LIMIT = 100;
    private static final String CONN_LIMIT_SQL = "SELECT PROPERTY( 'MAXCONNECTIONS' )";

    @Override
    public int getMaxConnectionPoolSize(Connection con) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int retCount = DEFAULT_CONN_LIMIT;
        try {
            stmt = Fortify.checkedPrepareStatement(con, CONN_LIMIT_SQL);
            rs = stmt.executeQuery();
            // If no row comes back the default of 100 stands; a lower server value such as 50
            // yields 50.
            if (rs.next())
                retCount = rs.getInt(1);
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
        }
        // pool size never exceeds the default limit
        return Math.min(DEFAULT_CONN_LIMIT, retCount);
    }
}
