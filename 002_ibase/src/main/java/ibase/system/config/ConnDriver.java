/*
 * Opens a new DriverManager connection on every call, resolving url, user and password separately
 * for the logical name; the caller owns the connection and must commit and close it.
 */
package ibase.system.config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a JDBC connection for a logical database name, with autocommit off: the callers commit
 * and roll back themselves.
 */
public class ConnDriver {

    public Connection getConnectDB(String dbName) throws SQLException {
        Connection conn = DriverManager.getConnection(getSetting(dbName, "url"), getSetting(dbName, "user"),
                getSetting(dbName, "password"));
        conn.setAutoCommit(false);
        return conn;
    }

    // The name's own entry where it has one, else the default entry.
    private static String getSetting(String dbName, String name) {
        // For WRKFLW, WRKFLW.url is tried first and then url; each of the three settings can fall
        // back on its own.
        String value = AppConnectParm.getSetting(dbName + "." + name);
        return value != null ? value : AppConnectParm.getSetting(name);
    }
}
