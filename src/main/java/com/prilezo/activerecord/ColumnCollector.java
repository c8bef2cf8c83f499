/*
 * Collects column/value pairs for Base.updateColumns; setting one column twice keeps the last
 * value.
 */
package com.prilezo.activerecord;

import java.util.HashMap;
import java.util.Map;

public class ColumnCollector {

  Map<String, Object> cols = new HashMap<String, Object>();

  public void set(String column, Object value) {
    cols.put(column, value);
  }
  
  
  Map<String, Object> columns() {
    return cols;
  }
}
