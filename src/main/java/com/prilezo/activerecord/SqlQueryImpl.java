/*
 * Builds and runs SQL for one entity class T. Builder methods such as where, order, limit and join
 * collect clause fragments in fields and append bound values to params in placeholder order.
 * Terminal methods assemble the text through a build method, open a Session from StoreManager, run
 * it and close the session in a finally block. Result rows become new T instances by matching
 * lower-cased column names against fieldsHash. Once built, the statement text is stored in sql and
 * the select, delete, update and insert builders return it unchanged afterwards, so an instance
 * serves essentially one query; queryForObject and queryForObjects clear it.
 */
package com.prilezo.activerecord;

import com.prilezo.activerecord.annotation.Table;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlQueryImpl<T> implements SqlStatment<T>{
	
	private final static Logger log = LoggerFactory.getLogger(SqlQueryImpl.class);
	/**
	 * Columns for the SELECT list; null selects every column of the table.
	 */
	private String[] selects=null;
	/**
	 * The assembled statement; find_by_sql sets it directly, and once set it is returned as is by
	 * the select, delete, update and insert builders.
	 */
	private StringBuilder sql=null;
	/**
	 * Starts with " WHERE " and joins each later condition with " AND ".
	 */
	private StringBuilder where_sql=null;
	private String join_sql=null;
	private Class<T> clazz;
	/**
	 * Resolved lazily by the build methods and reused by later builds.
	 */
	private String table=null;
	private ArrayList<String> orders=new ArrayList<String>();
	private String group_by=null;
	/**
	 * limit and offset hold ready-made clauses with a leading space, e.g. " LIMIT 10".
	 */
	private String limit=null;
	private String offset=null;
	/**
	 * Bound values in the order their placeholders appear in the SQL.
	 */
	private ArrayList<ParamObject> params=new ArrayList<ParamObject>(20);
	/**
	 * Maps lower-cased column names to the entity fields they fill; insert uses its keys as column
	 * names.
	 */
	private HashMap<String, Field> fieldsHash;
	
	/**
	 * Reflective handle on the __new_record flag of a Base ancestor, or null when none was found.
	 */
	private Field field_new_record=null;
	
	/**
	 * Looks for a parent or grandparent class named Base and opens its __new_record field; any
	 * reflection failure only logs a warning and leaves the handle null, so loaded objects keep
	 * their new-record state.
	 */
	public SqlQueryImpl(Class<T> type,HashMap<String, Field> fieldsHash){
		 this.clazz=type;
		 this.fieldsHash=fieldsHash;
		 
		 try {
			Class<? super T> superclass=clazz.getSuperclass();
			if(superclass!=null&&"Base".equals(superclass.getSimpleName())){
				field_new_record = superclass.getDeclaredField("__new_record");
				field_new_record.setAccessible(true);
			}else{
				superclass=superclass.getSuperclass();
				if(superclass!=null&&"Base".equals(superclass.getSimpleName())){
					field_new_record = superclass.getDeclaredField("__new_record");
					field_new_record.setAccessible(true);
				}
			}
		 } catch (Exception e) {
			log.warn("field new record get failed {}",clazz.getName());
			
		 }
	}
	
	/**
	 * Appends to params rather than replacing, so two calls with the same position add two
	 * entries.
	 */
	public void setParameter(int i,Object p){
		this.params.add(new ParamObject(i,p));
	}
	
	/**
	 * Each call ANDs another raw SQL condition and appends its values after those of earlier
	 * conditions. Example: where("a=?",1).where("b=?",2) gives " WHERE a=? AND b=?" with params
	 * [1,2].
	 */
	public SqlStatment<T> where(String _sql,Object... values){
		if(this.where_sql==null){
			   this.where_sql=new StringBuilder(" WHERE ");
			   this.where_sql.append(_sql);
		}else{
			  this.where_sql.append(" AND ");
			  this.where_sql.append(_sql);
		}
	    int index=values.length;
	    for(Object p:values){
			this.params.add(new ParamObject(index, p));
			index++;
		}
		return this;
	}
	
	
	/**
	 * Builds one placeholder per value, e.g. three values give "`status` in (?,?,?)", and appends
	 * the values to params.
	 */
	public SqlStatment<T> where_in(String column,Object[] values){
		// An empty or null list would give an invalid "in ()", so a condition matching nothing is
		// added instead and no values are bound.
		if((values==null)||(values.length==0)){
			if(this.where_sql==null){
				   this.where_sql=new StringBuilder(" WHERE 1=0");
			}else{
				  this.where_sql.append(" AND 1=0");
			}
			return this;
		}
		StringBuilder sb=new StringBuilder("`");
		sb.append(column);
		sb.append("` in (");
		int n=values.length;
		for(int i=0;i<n;i++){
			if(i>0){
				sb.append(",");
			}
			sb.append("?");
		}
		sb.append(")");
		
		if(this.where_sql==null){
			   this.where_sql=new StringBuilder(" WHERE ");
			   this.where_sql.append(sb.toString());
		}else{
			  this.where_sql.append(" AND ");
			  this.where_sql.append(sb.toString());
		}
	    int index=values.length;
	    for(Object p:values){
			this.params.add(new ParamObject(index, p));
			index++;
		}
		return this;
	}
	
	/**
	 * The session is closed even when the update throws.
	 */
	protected int executeUpdate(String _sql,ArrayList<ParamObject> params){
		Session session=StoreManager.openSession();
		int row_count=0;
		try{
			row_count=session.executeUpdate(_sql, params);
		}finally{
			session.close();
		}
		if(log.isDebugEnabled()){
			log.debug("=>row_count:"+row_count);
		}
		return row_count;
	}
	protected int executeUpdate(String _sql){
		return executeUpdate(_sql,this.params);
	}
	
	/**
	 * Binds the parameter values by list position, ignoring their stored indexes, and returns what
	 * session.insert gives for return_id.
	 */
	protected long executeInsert(String _sql,boolean return_id){
		Session session=StoreManager.openSession();
		Long id=0L;
		try{
				Object[] args=new Object[params.size()];
				for(int i=0;i<params.size();i++){
					args[i]=params.get(i).getValue();
				}
				id=session.insert(_sql,return_id,args);
			
		}finally{
			session.close();
		}
		if(log.isDebugEnabled()){
			log.debug("=>id:"+id);
		}
		return id;
	}
	/**
	 * Streams raw rows to the handler with a zero-based row index; failures are logged and
	 * rethrown, and the session is closed afterwards.
	 */
	protected void executeQuery(final String _sql,final EachResultSetHandler handler){
		Session session=StoreManager.openSession();
		try{
				session.executeQuery(_sql, params, new ResultSetHandler() {
					@Override
					public Object process(ResultSet rs) throws SQLException {
						int row=0;
						
						while (rs.next()){
							handler.process(row, rs);
							row++;
						}
						
						return 0;
					}
				});
			
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("Execute Error.", e);
			}
			throw e;
		}finally{
			session.close();
		}
	}
	
	
	@SuppressWarnings("unchecked")
	protected void executeQuery(final String _sql,final ResultHandler handler){
		Session session=StoreManager.openSession();
		try{
				 session.executeQuery(_sql, params, new ResultSetHandler() {
					@Override
					public Object process(ResultSet rs) throws SQLException {
						ResultSetMetaData mtdata=rs.getMetaData();
						int cCount=mtdata.getColumnCount();
						// Resolves each column to its field once per result set; columns with no
						// lower-cased match stay null and are skipped on every row.
						Field[] fields=new Field[cCount];
						for(int i=0;i<cCount;i++){
							String columnName=mtdata.getColumnName(i+1);
							fields[i]=fieldsHash.get(columnName.toLowerCase());
						}
						T obj;
						try {
								int row=0;
								while (rs.next()){
								obj = clazz.newInstance();
								for(int i=0;i<fields.length;i++){
									Field f=fields[i];
									
									if(f!=null){
										// getLong returns 0 for SQL NULL, so wasNull keeps the
										// field unset rather than storing 0.
										if(f.getType()==Long.class){
											Long v=rs.getLong(i+1);
											if(!rs.wasNull()){
												f.set(obj, v);
											}
											
										}else if(f.getType()==String.class){
											// Strings are set even when null.
											f.set(obj, rs.getString(i + 1));		
										}else{
											// Other values are assigned as getObject returns them,
											// so the JDBC type must be assignable to the field or
											// set throws.
											Object o=rs.getObject(i + 1);
											if(o!=null){
												f.set(obj, o);
											}
											
										}
									}
								}
								// Objects read from the database are flagged as not new.
								if(field_new_record!=null){
									field_new_record.set(obj, false);
								}
								handler.process(row, obj);
								row++;
							}
						} catch (InstantiationException e) {
							if(log.isErrorEnabled()){
								log.error("Execute Error.", e);
							}
							throw new TransactionException(e);
						} catch (IllegalAccessException e) {
							if(log.isErrorEnabled()){
								log.error("Execute Error.", e);
							}
							throw new TransactionException(e);
						}
						
						return 0;
					}
				});
			
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("Execute Error.", e);
			}
			throw e;
		}finally{
			session.close();
		}
	}
	
	
	
	@SuppressWarnings("unchecked")
	protected List<T> executeQuery(final String _sql){
		Session session=StoreManager.openSession();
		final List<T> ret=new ArrayList<T>();
		
		try{
				session.executeQuery(_sql, params, new ResultSetHandler() {
					@Override
					public Object process(ResultSet rs) throws SQLException {
						ResultSetMetaData mtdata=rs.getMetaData();
						int cCount=mtdata.getColumnCount();
						Field[] fields=new Field[cCount];
						for(int i=0;i<cCount;i++){
							String columnName=mtdata.getColumnName(i+1);
							fields[i]=fieldsHash.get(columnName.toLowerCase());
						}
						T obj;
						try {
							while (rs.next()){
								obj = clazz.newInstance();
								for(int i=0;i<fields.length;i++){
									Field f=fields[i];
									
									if(f!=null){
										if(f.getType()==Long.class){
											Long v=rs.getLong(i+1);
											if(!rs.wasNull()){
												f.set(obj, v);
											}
											
										}else if(f.getType()==String.class){
											f.set(obj, rs.getString(i + 1));	
										}else if(f.getType()==BigDecimal.class){
											// BigDecimal values are set even when null.
											f.set(obj, rs.getBigDecimal(i + 1));	
										}else{
											Object o=rs.getObject(i + 1);
											if(o!=null){
												f.set(obj, o);
											}
											
										}
									}
								}
								if(field_new_record!=null){
									field_new_record.set(obj, false);
								}
								ret.add(obj);
							}
						} catch (InstantiationException e) {
							if(log.isErrorEnabled()){
								log.error("Execute Error.", e);
							}
							throw new TransactionException(e);
						} catch (IllegalAccessException e) {
							if(log.isErrorEnabled()){
								log.error("Execute Error.", e);
							}
							throw new TransactionException(e);
						}
						
						return 0;
					}
				});
			
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("Execute Error.", e);
			}
			throw e;
		}finally{
			session.close();
		}
		if(log.isDebugEnabled()){
			log.debug("=>size:"+ret.size());
		}
		return ret;
	}

	@Override
	public T first(int count) {
		 T ret = null;
		 if(this.orders.size()==0){
			 this.orders.add("id");
		 }
		String run_sql=buildSelectSql(" LIMIT "+count);
		List<T> ret_array = executeQuery(run_sql); 
		if (ret_array.size() > 0) {
			ret = ret_array.get(0);
		}
		return ret;
	}
	@Override
	public T last(int count){
		T ret = null;
		if(this.orders.size()==0){
			 this.orders.add("id desc");
		 }
		 String run_sql=buildSelectSql(" LIMIT "+count);
		 List<T> ret_array = executeQuery(run_sql); 
		 if (ret_array.size() > 0) {
			ret = ret_array.get(0);
		 }
		return ret;
	}
	@Override
	public T first(){
	    return  first(1);
	}
	@Override
	public T last(){
		return last(1);
	}
	
	/**
	 * Uses the given SQL verbatim, so builder clauses are ignored; each argument is appended to
	 * params in order.
	 */
	public List<T> find_by_sql(String sql,Object... arg){
		this.sql=new StringBuilder(sql);
		int i=0;
		for(Object a:arg){
			 setParameter(i, a);
		}
		return list();
	}
	@Override
	public SqlStatment<T> select(String[] selects) {
		this.selects=selects;
		return this;
	}

	@Override
	public SqlStatment<T> groupBy(String group_by) {
		 this.group_by=group_by;
		return this;
	}
	
	/**
	 * Assembles SELECT, FROM, join, where, group by, order by, limit, offset and appendLast in
	 * that order and stores the result in sql, so clauses added after the first build have no
	 * effect.
	 */
	private String buildSelectSql(String appendLast){
		if(this.sql!=null){
			return this.sql.toString();
		}
		if(this.table == null){
			// Without a @Table annotation the name is the simple class name plus "s", e.g. User
			// becomes Users.
			Table tab = clazz.getAnnotation(Table.class);
			if(tab != null){
				table = tab.name();
			}else{
				table = clazz.getSimpleName() + "s";
			}
		}
		this.sql=new StringBuilder("SELECT ");
		if(this.selects!=null){
			for(int i=0;i<this.selects.length;i++){
				if(i>0){
					sql.append(",");
				}
				sql.append(this.selects[i]);	
			}
		}else{
			sql.append("`").append(this.table).append("`.* ");
		}
		sql.append(" FROM ").append(this.table);
		if(this.join_sql!=null){
			sql.append(" ").append(join_sql);
		}
		if(this.where_sql!=null){
			sql.append(this.where_sql);
		}
		if(this.group_by!=null){
			sql.append(" group by ").append(this.group_by);
		}
		if(this.orders.size()>0){
			sql.append(" order by ");
			for(int i=0;i<orders.size();i++){
				if(i>0){
					sql.append(",");
				}
				sql.append(orders.get(i));
			}
		}
		
		if(this.limit!=null){
			sql.append(this.limit);
		}
		if(this.offset!=null){
			// OFFSET needs a preceding LIMIT, so a maximal one is supplied: offset(20) alone gives
			// " LIMIT 9223372036854775807 OFFSET 20".
			if(this.limit==null){
				sql.append(" LIMIT ").append(Long.MAX_VALUE);
			}
			sql.append(this.offset);
		}
		// appendLast goes after limit and offset, so the LIMIT from first and last ends the
		// statement.
		if(appendLast!=null){
			sql.append(appendLast);
		}
		return this.sql.toString();
	}
	/**
	 * Limits only ids in a subquery and joins the full rows back on id; the text is not stored in
	 * sql and the join clause is not included.
	 */
	private String buildSelectPaginateSql(String appendLast){
		StringBuilder _sql=new StringBuilder("SELECT ");
		if(this.table == null){
			Table tab = clazz.getAnnotation(Table.class);
			if(tab != null){
				table = tab.name();
			}else{
				table = clazz.getSimpleName() + "s";
			}
		}
		if(this.selects!=null){
			for(int i=0;i<this.selects.length;i++){
				if(i>0){
					_sql.append(",");
				}
				_sql.append(this.selects[i]);	
			}
		}else{
			_sql.append("`").append(this.table).append("`.* ");
		}
		_sql.append(" FROM `").append(this.table).append("` ");
		_sql.append(" INNER JOIN ( select id from ").append("`").append(this.table).append("` ");
		if(this.where_sql!=null){
			_sql.append(this.where_sql);
		}
		if(this.orders.size()>0){
			_sql.append(" order by ");
			for(int i=0;i<orders.size();i++){
				if(i>0){
					_sql.append(",");
				}
				_sql.append(orders.get(i));
			}
		}
		
		if(this.limit!=null){
			_sql.append(this.limit);
		}
		if(this.offset!=null){
			if(this.limit==null){
				_sql.append(" LIMIT ").append(Long.MAX_VALUE);
			}
			_sql.append(this.offset);
		}
		// Grouping and ordering are repeated outside because the subquery's order does not fix the
		// order of the joined result.
		_sql.append(") t2 USING(id)");
		if(this.group_by!=null){
			_sql.append(" group by ").append(this.group_by);
		}
		if(this.orders.size()>0){
			_sql.append(" order by ");
			for(int i=0;i<orders.size();i++){
				if(i>0){
					_sql.append(",");
				}
				_sql.append(orders.get(i));
			}
		}
		if(appendLast!=null){
			_sql.append(appendLast);
		}
		return _sql.toString();
	}
	/**
	 * With no conditions the statement deletes every row of the table.
	 */
	private String buildDeleteSql(){
		if(this.sql!=null){
			return this.sql.toString();
		}
		if(this.table == null){
			Table tab = clazz.getAnnotation(Table.class);
			if(tab != null){
				table = tab.name();
			}else{
				table = clazz.getSimpleName() + "s";
			}
		}
		this.sql=new StringBuilder("DELETE FROM ");
		sql.append(this.table);
		if(this.where_sql!=null){
			sql.append(this.where_sql);
		}
		return sql.toString();
	}
	
	/**
	 * The setting text goes raw between SET and WHERE, so its placeholders come before the WHERE
	 * ones.
	 */
	private String buildUpdateSql(String setting){
		if(this.sql!=null){
			return this.sql.toString();
		}
		if(this.table == null){
			Table tab = clazz.getAnnotation(Table.class);
			if(tab != null){
				table = tab.name();
			}else{
				table = clazz.getSimpleName() + "s";
			}
		}
		this.sql=new StringBuilder("UPDATE  ");
		sql.append(this.table);
		sql.append(" SET ");
		sql.append(setting);
		if(this.where_sql!=null){
			sql.append(this.where_sql);
		}
		return sql.toString();
	}
	
	/**
	 * One backticked column and one placeholder per name, e.g. {"id","name"} gives "( `id`,`name`
	 * ) VALUES (?,? )".
	 */
	private String buildInsertSql(String[] columns){
		if(this.sql!=null){
			return this.sql.toString();
		}
		if(this.table == null){
			Table tab = clazz.getAnnotation(Table.class);
			if(tab != null){
				table = tab.name();
			}else{
				table = clazz.getSimpleName() + "s";
			}
		}
		this.sql=new StringBuilder("INSERT INTO  ");
		sql.append("`").append(this.table).append("`");
		sql.append(" ( ");
		
		int n=columns.length;
		for(int i=0;i<n;i++){
			if(i>0){
				sql.append(",");
			}
			sql.append("`");
			sql.append(columns[i]);
			sql.append("`");
		}
		sql.append(" ) VALUES (");
		for(int i=0;i<n;i++){
			if(i>0){
				sql.append(",");
			}
			sql.append("?");
		}
		sql.append(" ) ");
		return sql.toString();
	}
	@Override
	public int delete_all() {
		String run_sql=buildDeleteSql();
		return executeUpdate(run_sql);
	}

	@Override
	public int update_all(String setting,Object... _params) {
		String run_sql=buildUpdateSql(setting);
		ArrayList<ParamObject> update_all_params=new ArrayList<ParamObject>(20);
		int index=0;
		for(Object p:_params){
			index++;
			update_all_params.add(new ParamObject(index, p));
		}
		for(ParamObject p:this.params){
			index++;
			update_all_params.add(new ParamObject(index, p.getValue()));
		}
		return executeUpdate(run_sql,update_all_params);
	}

	@Override
	public T insert(T inst) {
		int index=this.params.size();
		for(ParamObject p:new ArrayList<ParamObject>(this.params)){
			index++;
			this.params.add(new ParamObject(index, p.getValue()));
		}
		ArrayList<String> columns=new ArrayList<String>();
		int i=1;
		try {
			// Columns and values are added in the same keySet iteration, so the i-th column lines
			// up with the i-th value added here.
			for(String k:this.fieldsHash.keySet()){
				Field f=this.fieldsHash.get(k);
				Object obj=f.get(inst);
				// A null id is left out, so no id column is sent.
				if(("id".equals(k))&&obj==null){
					//null not insert
				}else{
					columns.add(k);
					this.params.add(new ParamObject(i, obj));
					i++;
				}
			}
		} catch (IllegalArgumentException e) {
			if(log.isErrorEnabled()){
				log.error("Execute Error.", e);
			}
		} catch (IllegalAccessException e) {
			if(log.isErrorEnabled()){
				log.error("Execute Error.", e);
			}
		}
		String run_sql=buildInsertSql(columns.toArray(new String[]{}));
		boolean return_id=true;
		// An id is requested back only when the entity maps an id column.
		if(this.fieldsHash.get("id")==null){
			return_id=false;
		}
		Long id=executeInsert(run_sql,return_id);
		
		if(return_id&&(id!=null)){
			Field f = this.fieldsHash.get("id");
			try {
				// Integer id fields receive the value narrowed with intValue; any other type gets
				// the Long.
				if(f.getType().equals(Integer.class)){
					f.set(inst, id.intValue());
				}else{
					f.set(inst, id);
				}
			} catch (IllegalArgumentException e) {
				if(log.isErrorEnabled()){
					log.error("Execute Error.", e);
				}
			} catch (IllegalAccessException e) {
				if(log.isErrorEnabled()){
					log.error("Execute Error.", e);
				}
			}
		}
		
		return inst;
	}

	@Override
	public SqlStatment<T> order(String order) {
		this.orders.add(order);
		return this;
	}

	@Override
	public SqlStatment<T> limit(Integer count) {
		this.limit=" LIMIT "+count;
		return this;
	}

	@Override
	public SqlStatment<T> offset(Integer offset) {
		this.offset=" OFFSET "+offset;
		return this;
	}

	@Override
	public List<T> list() {
		String run_sql=buildSelectSql(null);
		return executeQuery(run_sql);
	}

	@Override
	public void forEachObjectWithIndex(ResultHandler handler) {
		String run_sql=buildSelectSql(null);
		executeQuery(run_sql,handler);
	}
	@Override
	public void forEachRow(EachResultSetHandler handler) {
		 String run_sql=buildSelectSql(null);	
		 executeQuery(run_sql,handler);
	}
	

	@Override
	public Object[] queryForObjects(final String[] column) {
		String run_sql=buildSelectSql(null);
		// Clears the stored statement so later calls on this instance build afresh.
		sql=null;
		StringBuilder sb=new StringBuilder("SELECT ");
		int i=0;
		for(String c:column){
			if(i>0){
				sb.append(",");
			}
			sb.append(c);
			i++;
		}
		sb.append(" ").append(run_sql.substring(run_sql.indexOf("FROM"),run_sql.length()));
		
		Session session=StoreManager.openSession();
		Object[] ret;
		try{
			ret = (Object[]) session.executeQuery(sb.toString(), params, new ResultSetHandler() {
				@Override
				public Object process(ResultSet rs) throws SQLException {
					final Object[] results=new Object[column.length];
					if (rs.next()) {
						for (int i = 1; i <= results.length; i++) {
							results[i-1]=rs.getObject(i);
						}
						return results;
					} else {
						return null;
					}
				}
			});
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("Execute Error.", e);
			}
			throw e;
		}finally{
			session.close();
		}
		return ret;
	}
	
	
	@Override
	public Object queryForObject(final String column) {
		
		String run_sql=buildSelectSql(null);
		sql=null;
		StringBuilder sb=new StringBuilder("SELECT ");
		sb.append(column).append(" ").append(run_sql.substring(run_sql.indexOf("FROM"),run_sql.length()));
		
		
		Session session=StoreManager.openSession();
		Object ret;
		try{
			ret = session.executeQuery(sb.toString(), params, new ResultSetHandler() {
				@Override
				public Object process(ResultSet rs) throws SQLException {
					if (rs.next()) {
						return rs.getObject(1);
					} else {
						return null;
					}
				}
			});
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("Execute Error.", e);
			}
			throw e;
		}finally{
			session.close();
		}
		return ret;
	}
	
	
	@Override
	public Page<T> paginate(final int page,final int per_page) {
		
		// Pages start at 1: page 3 with 20 per page gives offset 40; page 0 would give -20 and is
		// clamped to 0.
		int offset=per_page*(page-1);
		if(offset<0){
			offset=0;
		}
		offset(offset);
		limit(per_page);
		String run_sql=buildSelectPaginateSql(null);
		List<T> result=executeQuery(run_sql);
		StringBuilder sb=new StringBuilder("SELECT count(*) ");
		// Cutting from FROM to just before LIMIT drops limit and offset, so "FROM t WHERE a=?
		// order by id LIMIT 20 OFFSET 40" counts over "FROM t WHERE a=? order by id".
		run_sql=buildSelectSql(null);
		sb.append(run_sql.substring(run_sql.indexOf("FROM"),run_sql.indexOf("LIMIT")-1));
		
		Session session=StoreManager.openSession();
		try{
			// The count is read with getInt; an empty result gives 0.
			int totalCount = (Integer) session.executeQuery(sb.toString(), params, new ResultSetHandler() {
				@Override
				public Object process(ResultSet rs) throws SQLException {
					if(rs.next()){
						return rs.getInt(1);
					}	
					return 0;
				}
			});
			return new Page<T>(totalCount,per_page,page,result);
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("Execute Error.", e);
			}
			throw e;
		}finally{
			session.close();
		}
	}

	@Override
	public SqlStatment<T> join(String join) {
		this.join_sql=join;
		return this;
	}
	
}
