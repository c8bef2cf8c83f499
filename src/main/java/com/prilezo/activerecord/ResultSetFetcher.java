/*
 * Turns a whole ResultSet into one typed result and may throw SQLException.
 */
package com.prilezo.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetFetcher<T> {
  T handle(ResultSet rs) throws SQLException;
}
