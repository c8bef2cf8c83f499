/*
 * Builds one shared JDBC DataSource on first use and hands it to Session objects, one-off queries
 * and transaction blocks. The pool comes from a JNDI lookup or from a colon-separated connection
 * string stored under the current environment name plus ".connection". init runs under a lock,
 * while the volatile ds is read without one. exec and withTranscation wrap caller code between
 * openSession and closeSession. queryList borrows a pooled connection directly.
 */
package com.prilezo.activerecord;

import com.prilezo.activerecord.util.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store Manger
 * 
 */
public class StoreManager {
	private static final Logger log = LoggerFactory
			.getLogger(StoreManager.class.getName());

	/**
	 * Null until a pool is built or looked up; volatile so the unlocked null checks in openSession
	 * and queryList see a pool published by another thread.
	 */
	private static volatile DataSource ds = null;

	/**
	 * Expects exactly six colon-separated parts (type, host, port, database, user, password); any
	 * other count, or a type other than "mysql", leaves ds unchanged.
	 */
	private static void init0(String dc) {
		String[] db = dc.split(":");
		if (db.length != 6) {
			if (log.isErrorEnabled())
				log.error("Database connection error! config parameter is not 5");
			return;
		}
		if (log.isDebugEnabled())
			log.debug("ServerName=" + db[0] + ",portNumber=" + db[1]
					+ ",database=" + db[2] + ",user=" + db[3] + ",password="
					+ db[4]);

		if ("mysql".equals(db[0])) {
			String jdbc_url = null;
			try {
				PoolProperties p = new PoolProperties();

				String dbname = db[3];
				// Appends UTF-8 encoding unless the database part already names characterEncoding
				// in any letter case.
				if (dbname.toLowerCase().indexOf("characterencoding") == -1)
					dbname = dbname + "?characterEncoding=UTF-8";

				jdbc_url = "jdbc:mysql://" + db[1] + ":" + db[2] + "/" + dbname;
				p.setUrl(jdbc_url);
				p.setDriverClassName("com.mysql.jdbc.Driver");
				p.setUsername(db[4]);
				p.setPassword(db[5]);
				p.setJmxEnabled(false);
				p.setTestWhileIdle(false);
				p.setTestOnBorrow(true);
				p.setValidationQuery("SELECT 1");
				p.setTestOnReturn(false);
				p.setValidationInterval(10000);
				p.setTimeBetweenEvictionRunsMillis(10000);
				p.setMaxActive(100);
				p.setInitialSize(10);
				p.setMaxWait(10000);
				p.setRemoveAbandonedTimeout(5);
				p.setMinEvictableIdleTimeMillis(10000);
				p.setMinIdle(10);
				p.setLogAbandoned(false);
				p.setCommitOnReturn(true);

				org.apache.tomcat.jdbc.pool.DataSource datasource = new org.apache.tomcat.jdbc.pool.DataSource();
				datasource.setPoolProperties(p);
				// ds is assigned before the test connection, so if the test fails the new pool
				// stays in place and only the error is logged.
				ds = datasource;
				// test connection
				Connection con = ds.getConnection();
				con.close();
				System.out.println("Init database with url:" + jdbc_url);
			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("Database connection error!,url:" + jdbc_url, e);
			}
		}
	}

	/**
	 * A configured JNDI name takes priority over the environment connection string; a failed
	 * lookup leaves ds null. A thread that waited here while another built ds uses that one.
	 */
	private static synchronized void init() {
		if (ds != null)
			return;
		String jndi_name = Config.getConfig("jndi.datasource.name");
		if (jndi_name != null && jndi_name.length() > 0) {
			try {
				Context cntxt = new InitialContext();
				ds = (DataSource) cntxt.lookup(jndi_name);
			} catch (NamingException e) {
				if (log.isErrorEnabled())
					log.error("Can't initial datasource", e);
				ds = null;
			}
			return;
		}

		// An empty or absent value leaves ds null.
		String dc = Config.getConfig(Config.getEnvirment() + ".connection");

		if (dc != null && dc.length() > 0) {
			init0(dc);
		}
	}

	/**
	 * Calls init0 without the lock or the null check, so a well-formed mysql string replaces any
	 * existing pool.
	 */
	public static void initWithConfigURL(String url) {
		init0(url);
	}


	public static Session openSession() {
		// Init failures are logged, not thrown, and the Session gets whatever ds holds, possibly
		// null.
		if(ds==null)
		try {
			init();
		} catch (Exception e) {
			log.error("Can't initial datasource", e);
		}
		return new Session(ds);
	}

	public static void closeSession(Session session) {
		if (session != null)
			session.close();
	}

	/**
	 * Any Throwable from the caller is logged and swallowed; the session is closed either way.
	 */
	public static void exec(SessionExec caller) {
		Session session = StoreManager.openSession();
		try {
			caller.call(session);
		} catch (Throwable e) {
			log.error("exec caller error.", e);
		} finally {
			StoreManager.closeSession(session);
		}
	}

	public static void withTranscation(TranscationBlock block)
			throws TransactionException {
		Session session = openSession();
		try {
			session.beginTransaction();
			block.exec(session);
			session.commitTransaction();
		} catch (Throwable e) {
			// A failure in begin, the block or commit rolls back; a TransactionException is
			// rethrown as is, anything else is logged and wrapped.
			session.rollbackTransaction();
			if (e instanceof TransactionException)
				throw (TransactionException)e;
			log.error("execute transcation error", e);
			throw new TransactionException(e);
		} finally {
			closeSession(session);
		}
	}


	/**
	 * 查询多条记录
	 */
	public static <T> T queryList(String sql, ResultSetFetcher<T> h) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {

			// This uses the pool directly, not a Session, so it is outside any open transaction;
			// the pool is built here if no session has built it yet.
			if (ds == null)
				init();
			conn = ds.getConnection();
			// Each query runs at READ COMMITTED; SQL errors become TransactionException, and
			// statement and connection are closed in finally.
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			T t = h.handle(rs);
			rs.close();
			return t;
		} catch (SQLException e) {
			log.error("execute sql:{} error", sql, e);
			throw new TransactionException(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				log.error("execute sql:{} error", sql, e);
			}
		}
	}

	public static void main(String[] args) {
		openSession();
	}
}
