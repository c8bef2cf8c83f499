/*
 * Callback that receives a row number and a typed value.
 */
package com.prilezo.activerecord;

public interface ResultHandler {
  <T> void process(int row, T value);
}
