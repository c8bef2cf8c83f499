package com.prilezo.activerecord;

/**
 * Update column collector
 *
 */
public interface UpdateColumn {
	/**
	 * Adds the columns to update to the collector.
	 */
	public void collect(ColumnCollector colCol);
}
