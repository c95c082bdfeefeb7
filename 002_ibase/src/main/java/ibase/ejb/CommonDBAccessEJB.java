/*
 * Reads one value with the query SELECT column FROM table followed by the caller's WHERE text,
 * which is joined in as text, not bound. The column may be any expression, such as COUNT(*). It
 * runs on a fresh connection for the logical database name, closed before returning.
 */
package ibase.ejb;

import ibase.system.config.ConnDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class CommonDBAccessEJB {

    /**
     * The column's value in the first row of the table that the WHERE text selects; null when
     * there is none.
     */
    public String getDBColumnValue(String tableName, String columnName, String whereClause, String dbName) throws Exception {
        try (Connection conn = new ConnDriver().getConnectDB(dbName);
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT " + columnName + " FROM " + tableName + " " + whereClause)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
