package com.prilezo.activerecord;

/**
 * Unchecked failure of a statement or a transaction; the code form prefixes the message with its
 * code.
 */
public class TransactionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public TransactionException(Throwable e) {
    super(e);
  }

  /**
   * Code 3 with message "x" gives the message "[3] x".
   */
  public TransactionException(int code, String message) {
    super("[" + code + "] " + message);
  }

}
