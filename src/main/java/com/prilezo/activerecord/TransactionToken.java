/*
 * Propagation constants 0 to 3 and the finish operations of a transaction token.
 */
package com.prilezo.activerecord;

public interface TransactionToken {
	public static int NONE = 0;
	public static int SUPPORT = 1;
	public static int REQUIRED = 2;
	public static int REQUIRES_NEW = 3;

	public void rollback();

	public void commit();
}
