/*
 * Untyped ResultSet callback that returns any object and may throw SQLException.
 */
package com.prilezo.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler {
  Object process(ResultSet rs) throws SQLException;
}
