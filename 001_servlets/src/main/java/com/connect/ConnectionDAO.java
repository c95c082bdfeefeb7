/*
 * Runs SQL against the database whose url, user and password are loaded from connection.properties
 * on the class path once, when the class initialises. Each call opens its own connection through
 * DriverManager and closes it before returning, so no connection or transaction is shared between
 * calls. singleReturn reads one value from plain SQL text, and sqlInsUpdDeletePrepStmt binds
 * PrepStmtObject values as strings. Both log SQL failures and report them through their return
 * value rather than throwing.
 */
package com.connect;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Runs the application's SQL on the database that connection.properties names.
 */
public class ConnectionDAO {

	private static final Logger logger = Logger.getLogger(ConnectionDAO.class.getName());
	private static final Properties settings = new Properties();

	static {
		try (InputStream in = ConnectionDAO.class.getResourceAsStream("/connection.properties")) {
			settings.load(in);
		} catch (IOException e) {
			// An unreadable properties file fails class initialisation, and every later use of the
			// class then fails with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"),
				settings.getProperty("password"));
	}

	/**
	 * The first column of the first row, or null when there is none. An SQL error is logged and
	 * also gives null.
	 */
	public static String singleReturn(String sql) {
		try (Connection con = getConnection(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			logger.error("singleReturn failed for [" + sql + "]: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Runs all the statements in one transaction: true when it is committed, false when an error
	 * rolled it back.
	 */
	public static boolean sqlInsUpdDeletePrepStmt(ArrayList<PrepStmtObject> queries) {
		try (Connection con = getConnection()) {
			// Autocommit is off so that a failure in any statement can still roll back the
			// statements before it; an empty list commits nothing and returns true.
			con.setAutoCommit(false);
			try {
				for (PrepStmtObject query : queries) {
					try (PreparedStatement pstmt = con.prepareStatement(query.sql)) {
						for (int i = 0; i < query.values.size(); i++) {
							// JDBC placeholders count from 1, so value index 0 fills the first
							// '?'.
							pstmt.setString(i + 1, query.values.get(i));
						}
						pstmt.executeUpdate();
					}
				}
				con.commit();
				return true;
			} catch (SQLException e) {
				// Rolls back, then rethrows to the outer catch, which logs and returns false;
				// try-with-resources still closes the connection.
				con.rollback();
				throw e;
			}
		} catch (SQLException e) {
			logger.error("sqlInsUpdDeletePrepStmt rolled back", e);
			return false;
		}
	}
}
