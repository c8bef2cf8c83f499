/*
 * Runs prepared SQL over one JDBC connection, wrapped in a SessionContext. The constructor reuses
 * the connection held in a static ThreadLocal by an open transaction; otherwise it takes a new
 * autocommit, READ_COMMITTED connection from the DataSource. Query, update and insert bind
 * parameters by position, turn each SQLException into a TransactionException, and close their
 * statements in finally blocks. beginTransaction puts this session's connection, with autocommit
 * off, into the ThreadLocal, so later Sessions on the same thread share it until commitTransaction
 * or rollbackTransaction clears it. close then releases or closes the context depending on whether
 * a transaction connection is held.
 */
package com.prilezo.activerecord;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session {

	private static final Logger log = LoggerFactory.getLogger(Session.class
			.getName());

	private SessionContext sContext = null;

	/**
	 * A thread with an open transaction gets that same connection, so statements from every
	 * Session on the thread run in one transaction.
	 */
	public Session(DataSource ds) {
		Connection conn = connectionHolder.get();
		if (conn != null) {
			// 传入的connection 需要包装, release 和 close 有区别
			sContext = new SessionContext(conn);
		} else {
			try {
				conn = ds.getConnection();
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				conn.setAutoCommit(true);
				sContext = new SessionContext(conn);
			} catch (SQLException e) {
				log.error("get connection error", e);
				// A failed connection is logged and rethrown as the unchecked
				// TransactionException, so no Session is built.
				throw new TransactionException(e);
			}
		}
	}

	/**
	 * 设置 PreparedStatement 值
	 * 
	 * @param pstm
	 * @param idx
	 * @param v
	 * @throws SQLException
	 */
	private void setStatementParamerter(PreparedStatement pstm, int idx,
			Object v) throws SQLException {
		// 类型
		if (v instanceof Timestamp) {
			Calendar cal = Calendar.getInstance(TimeZone.getDefault()); // or
																		// that
																		// on
																		// the
																		// user
																		// use.
			pstm.setTimestamp(idx, (Timestamp) v, cal);
		} else if (v instanceof Date) {
			Calendar cal = Calendar.getInstance(TimeZone.getDefault()); // or
																		// that
																		// on
																		// the
																		// user
																		// use.
			pstm.setDate(idx, (Date) v, cal);
		} else {
			// Any other non-null value goes to setObject, which leaves the mapping to the driver.
			pstm.setObject(idx, v);
		}
	}

	/**
	 * sql 执行 返回 列表
	 * 
	 * @param sql
	 * @param params
	 * @param handler
	 * @return
	 */
	public Object executeQuery(String sql, List<ParamObject> params,
			ResultSetHandler handler) {
		// Both start as null so the finally block closes only what was actually opened.
		PreparedStatement pstm = null;
		ResultSet rs = null;

		try {
			if (log.isDebugEnabled()) {
				log.debug("SQL: " + sql);
			}
			pstm = sContext.getConnection().prepareStatement(sql);
			if (params.size() > 0) {
				// i is the running placeholder index across all params; a Collection value takes
				// one placeholder per element, so params [5, [1,2,3]] bind positions 1 to 4 and
				// the SQL needs four placeholders.
				int i = 0;
				for (ParamObject po : params) {
					Object v = po.getValue();

					if (v instanceof Collection<?>) {
						@SuppressWarnings("unchecked")
						Collection<Object> items = (Collection<Object>) v;
						for (Object o : items) {
							i++;
							setStatementParamerter(pstm, i, o);
							if (log.isDebugEnabled()) {
								log.debug("==>params(" + i + "):" + v);
							}
						}
					} else if (v == null) {
						i++;
						// A null value is bound with the SQL type declared on its ParamObject.
						pstm.setNull(i, po.getType());
						if (log.isDebugEnabled()) {
							log.debug("==>params(" + i + "):" + v);
						}
					} else {
						i++;
						setStatementParamerter(pstm, i, v);
						if (log.isDebugEnabled()) {
							log.debug("==>params(" + i + "):" + v);
						}
					}
				}
			}
			rs = pstm.executeQuery();
			// The handler must read everything it needs here, because the finally block closes the
			// ResultSet right after it returns.
			return handler.process(rs);
		} catch (SQLException e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error. sql=" + sql, e);
			}
			// Query failures are logged and thrown, as in executeUpdate and insert.
			throw new TransactionException(e);
		} finally {

			// 先关闭 resultset 再关闭语句
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.error("close resultset error.", e);
				}
			}
			// The statement is closed after the result set; close errors are only logged, so they
			// never replace the returned value or the thrown exception.
			if (pstm != null) {
				try {
					pstm.close();
					pstm = null;
				} catch (SQLException e) {
					log.error("close sql statement error.", e);
				}
			}
		}
	}

	/**
	 * sql 执行, 返回 执行结果
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	public int executeUpdate(final String sql, ArrayList<ParamObject> params) {
		PreparedStatement pstm = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("SQL: " + sql);
			}
			pstm = sContext.getConnection().prepareStatement(sql);
			Object v;
			ParamObject po;
			if (params.size() > 0) {
				// Here each ParamObject takes exactly one placeholder at i + 1, and Collections
				// are not expanded as in executeQuery.
				for (int i = 0; i < params.size(); i++) {
					po = params.get(i);
					v = po.getValue();
					if (log.isDebugEnabled()) {
						log.debug("==>params(" + po.getIndex() + "):" + v);
					}
					if (v == null) {
						pstm.setNull(i + 1, po.getType());
					} else {
						setStatementParamerter(pstm, i + 1, v);
					}
				}
			}
			return pstm.executeUpdate();
		} catch (SQLException e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error. sql=" + sql, e);
			}
			throw new TransactionException(e);
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
					pstm = null;
				} catch (SQLException e) {
					log.error("close sql statement error.", e);
				}
			}
		}
	}

	/**
	 * 插入 返回id
	 * 
	 * @param sql
	 * @param return_id
	 *            是否返回id
	 * @param params
	 * @return
	 */
	public Long insert(String sql, boolean return_id, Object... params) {
		PreparedStatement pstm = null;
		// 0 is returned as-is when return_id is false.
		Long id = 0L;
		try {
			log.debug("SQL: {}, params:{}", sql, params);
			pstm = sContext.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			if (params != null && params.length > 0) {
				for (int i = 0, n = params.length; i < n; i++) {
					Object v = params[i];

					if (v == null) {
						// Plain Object params carry no type, so nulls are bound as Types.NULL.
						pstm.setNull(i + 1, Types.NULL);
					} else {
						setStatementParamerter(pstm, i + 1, v);
					}
				}
			}
			int affectedRows = pstm.executeUpdate();
			// A zero row count is raised as an SQLException, which the catch below wraps in a
			// TransactionException.
			if (affectedRows == 0) {
				throw new SQLException("Create the object failed, no rows affected.");
			}

			if (!return_id) {
				return id;
			}

			ResultSet generatedKeys = pstm.getGeneratedKeys();
			try {
				if (generatedKeys.next()) {
					// Only the first column of the first generated-key row is read.
					id = generatedKeys.getLong(1);
				} else {
					throw new SQLException("No ID obtained.");
				}
			} finally {
				if (generatedKeys != null) {
					try {
						generatedKeys.close();
						generatedKeys = null;
					} catch (SQLException e) {
						log.error("close generated keys error.", e);
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("==> create id:{}", id);
			}
			return id;
		} catch (SQLException e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error. sql=" + sql, e);
			}
			throw new TransactionException(e);
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
					pstm = null;
				} catch (SQLException e) {
					log.error("close sql statement error.", e);
				}
			}
		}
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		// 归还未 transaction 的连接 或 非transaction的连接
		if (connectionHolder.get() != null) {
			// The check is on the thread's transaction holder, not on whether this session started
			// it; a session closed before commit or rollback only releases.
			sContext.release();
		} else if (sContext != null) {
			sContext.close();
		}
	}

	public Connection connection() {
		return sContext.getConnection();
	}

	/**
	 * Shared by every Session on a thread; only beginTransaction sets it and only commit or
	 * rollback clear it.
	 */
	private static final ThreadLocal<Connection> connectionHolder = new ThreadLocal<Connection>();

	/**
	 * 启动tranction
	 * 
	 */
	public void beginTransaction() {
		Connection c = connectionHolder.get();
		// If a transaction is already open on the thread, this does nothing, so a nested begin
		// joins the outer transaction.
		if (c == null) {
			c = connection();
			try {
				c.setAutoCommit(false);
				c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			} catch (SQLException e) {
				// A failure here is only logged; the connection is still stored as the thread's
				// transaction connection.
				log.error("Set connection  auto commit failed", e);
			}
			connectionHolder.set(c);
		}
	}

	/**
	 * 提交
	 * 
	 */
	public void commitTransaction() {
		Connection c = connectionHolder.get();
		// The holder is cleared before commit, so the thread is no longer in a transaction either
		// way; a failed commit is logged and thrown.
		connectionHolder.remove();
		try {
			if (c != null)
				c.commit();
		} catch (SQLException e) {
			log.error("Transaction commit failed", e);
			throw new TransactionException(e);
		}
	}

	/**
	 * 回滚
	 * 
	 */
	public void rollbackTransaction() {
		Connection c = connectionHolder.get();
		// The holder is cleared before rolling back, as in commit, but a rollback failure is only
		// logged, not thrown.
		connectionHolder.remove();
		try {
			// With no open transaction this is a no-op.
			if (c != null)
				c.rollback();
		} catch (SQLException e) {
			log.error("Transaction commit failed", e);
		}
	}
}
