/*
 * Callback that returns an array of values for a column name.
 */
package com.prilezo.activerecord;

public interface ColumnQuery {
  Object[] value(String column);
}
