package com.prilezo.activerecord;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the connection of a Session: close() hands it back to the pool, while release() leaves it
 * open for the transaction that holds it.
 */
public class SessionContext {

	private static final Logger log = LoggerFactory.getLogger(SessionContext.class);

	private Connection connection;

	public SessionContext(Connection conn) {
		this.connection = conn;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * A transaction is open once auto-commit is off, whoever turned it off.
	 */
	public boolean existTransaction() throws SQLException {
		return !connection.getAutoCommit();
	}

	/**
	 * Drops the reference without closing, so the connection stays open for the transaction that
	 * holds it.
	 */
	public void release() {
		connection = null;
	}

	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			log.error("close connection error.", e);
		}
		// Cleared even when close fails; that error is only logged.
		connection = null;
	}
}
