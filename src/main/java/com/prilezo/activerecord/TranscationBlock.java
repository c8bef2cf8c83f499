package com.prilezo.activerecord;

/**
 * Do transction block
 * 
 */
public interface TranscationBlock {
	/**
	 * Runs inside a transaction opened by StoreManager.withTranscation.
	 */
	public void exec(Session session);
}
