/*
 * Unchecked wrapper that carries a checked or hook-thrown cause out of record operations.
 */
package com.prilezo.activerecord;

public class ActiveRecordException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ActiveRecordException(Throwable e) {
    super(e);
  }

}
