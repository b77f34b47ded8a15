/*
 * Opens one MariaDB connection per instance and runs plain SQL queries on it. The constructor
 * connects at once, and getRs opens a new statement for each query. destory closes every statement
 * and then the connection, so it must be called after the result sets are no longer needed. SQL
 * failures while connecting or querying are rethrown unchecked, with the URL or query in the
 * message.
 */
package uk.ac.wellelix.ningboport.server.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A connection to the MariaDB database. The settings are system properties: ningboport.db.url,
 * ningboport.db.user and ningboport.db.password.
 */
public class DBManager {
	/**
	 * Read once when the class loads, so the system properties must be set before DBManager is
	 * first used. GPSQueriesTest reuses these constants to reach the same database.
	 */
	public static final String URL = System.getProperty("ningboport.db.url",
			"jdbc:mariadb://localhost:3306/ningboport?createDatabaseIfNotExist=true");
	public static final String USER = System.getProperty("ningboport.db.user", "root");
	public static final String PASSWORD = System.getProperty("ningboport.db.password", "");

	private Connection conn;
	/**
	 * Every statement from getRs is kept here until destory, so that their result sets stay
	 * usable.
	 */
	private ArrayList<Statement> statements = new ArrayList<Statement>();

	public DBManager() {
		try {
			conn = DriverManager.getConnection(URL, USER, PASSWORD);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot connect to " + URL, e);
		}
	}

	/**
	 * Runs the query on a new statement, so that earlier result sets stay open.
	 */
	public ResultSet getRs(String sql) {
		try {
			// A new statement for each query, because re-executing a JDBC Statement closes the
			// ResultSet it returned before.
			Statement st = conn.createStatement();
			statements.add(st);
			return st.executeQuery(sql);
		} catch (SQLException e) {
			throw new IllegalStateException("Query failed: " + sql, e);
		}
	}

	/**
	 * Closes the statements and the connection.
	 */
	public void destory() {
		try {
			// Closes statements in creation order, then the connection; a SQLException is printed
			// rather than thrown.
			for (int i = 0; i < statements.size(); i++) {
				statements.get(i).close();
			}
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
