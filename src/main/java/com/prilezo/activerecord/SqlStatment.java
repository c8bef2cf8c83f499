/*
 * Fluent query contract for a mapped type T: builder methods (select, join, where, order, limit,
 * offset, groupBy) return the statement for chaining, and terminal methods run the accumulated
 * query to read rows, scalar values or a page, or to delete, update or insert.
 */
package com.prilezo.activerecord;

import java.util.List;

public interface SqlStatment<T> {
	public SqlStatment<T> select(String[] selects);
	public SqlStatment<T> join(String join);
	public List<T> list();
	public T first(int count);
	public T first();
	public T last(int count);
	public T last();
	public Object queryForObject(final String column);
	public Object[] queryForObjects(final String[] column);
	public void forEachObjectWithIndex(ResultHandler handler);
	public void forEachRow(EachResultSetHandler handler);
	public Page<T> paginate(int page,int per_page);
	public int delete_all();
	public int update_all(String setting,Object... params);
	public T insert(T inst);
	public SqlStatment<T> limit(Integer count);
	public SqlStatment<T> offset(Integer  offset);
	public SqlStatment<T> order(String order);
	public SqlStatment<T> groupBy(String group_by);
	public SqlStatment<T> where(String sql,Object... params);
	public SqlStatment<T> where_in(String column,Object[] params);
	
}
