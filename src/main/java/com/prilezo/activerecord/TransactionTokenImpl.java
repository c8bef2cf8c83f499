/*
 * Wraps a session's connection in a transaction or, when the session already has one, in a
 * savepoint nested inside it. commit and rollback each finish the token once; later calls on a
 * finished token only log a warning.
 */
package com.prilezo.activerecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store token
 *
 */
public class TransactionTokenImpl implements TransactionToken {

	private static final Logger log = LoggerFactory.getLogger(TransactionTokenImpl.class);

	private int transType = NONE;

	private SessionContext context;

	private boolean closed = false;

	private Savepoint sp = null;

	/**
	 * A nested token records a savepoint; an outer token only switches auto-commit off, so its
	 * statements wait for commit.
	 */
	public TransactionTokenImpl(SessionContext _sc, int _transType) {
		this.transType = _transType;
		this.context = _sc;
		Connection con = _sc.getConnection();
		try {
			if (context.existTransaction()) {
				sp = con.setSavepoint();
			} else {
				if (con.getAutoCommit())
					con.setAutoCommit(false);
			}
		} catch (SQLException e) {
			log.error("Create transaction error!", e);
			throw new RuntimeException("Create transaction error!", e);
		}
	}

	@Override
	public void commit() {
		if (closed) {
			log.warn("Transaction already finished!");
			return;
		}
		try {
			// A nested token's commit sends nothing to the database: its work stays part of the
			// outer transaction and is committed or rolled back with it.
			if (sp == null) {
				Connection conn = this.context.getConnection();
				conn.commit();
			}
		} catch (SQLException e) {
			log.error("Rollback savepoint error!", e);
			throw new TransactionException(e);
		}
		if (log.isDebugEnabled())
			log.debug("commit transaction. sp:" + sp);
		// Marked closed once committed, so later commit or rollback calls only log a warning; a
		// failed commit throws and leaves the token open for a rollback.
		this.closed = true;
	}

	/**
	 * Make rollback
	 */
	@Override
	public void rollback() {
		if (closed) {
			log.warn("Transaction already finished!");
			return;
		}
		Connection conn = this.context.getConnection();
		try {
			// A nested token undoes only work done after its savepoint; an outer token undoes the
			// whole transaction.
			if (sp != null) {
				conn.rollback(sp);
			} else {
				conn.rollback();
			}
			if (log.isDebugEnabled())
				log.debug("Transaction rollback sp!" + sp);
		} catch (SQLException e) {
			log.error("Rollback savepoint error!", e);
			throw new TransactionException(e);
		}
		this.closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
