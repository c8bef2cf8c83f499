/*
 * Per-row callback given the row number and the positioned ResultSet.
 */
package com.prilezo.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface EachResultSetHandler {
  void process(int row, ResultSet rs) throws SQLException;
}
