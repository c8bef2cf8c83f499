/*
 * Entry point for querying and creating rows of one mapped class. The constructor reflects the
 * class's @Column fields into a map keyed by lowercased column name. Every query method hands that
 * map to a fresh SqlQueryImpl, so calls share no query state. Cached lookups go through ModelCache
 * under keys from cacheKey, which Base also uses to expire and write entries. Records are created
 * either from a Hash through Base.save(), or from a comma-separated column list, with reflective
 * before and after hooks around the insert.
 */
package com.prilezo.activerecord;

import com.prilezo.activerecord.annotation.Column;
import com.prilezo.activerecord.cache.DataFetcher;
import com.prilezo.activerecord.cache.ModelCache;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Model<T> {

  private static final Logger log = LoggerFactory.getLogger(Model.class.getName());

  private Class<T>            clazz;
  /**
   * Keys are lowercased column names. The fields are made accessible here, and Base.reload relies
   * on that when it sets them.
   */
  private HashMap<String, Field> fieldsHash = null;

  public Model(Class<T> c) {
    this.clazz = c;
    this.fieldsHash = new HashMap<String, Field>();

    // getDeclaredFields skips inherited fields, so only @Column fields declared on the class
    // itself are mapped; column names that differ only in case collapse to one entry.
    Field[] fields = clazz.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].isAnnotationPresent(Column.class)) {
        Field f = fields[i];

        Column col = f.getAnnotation(Column.class);
        String colName = col.name();
        f.setAccessible(true);
        fieldsHash.put(colName.toLowerCase(), f);
      }
    }
  }
  
  protected HashMap<String, Field> getFieldsHash() {
    return fieldsHash;
  }

  public static void expireCacheKey(String key) {
    ModelCache.expire_cache(key);
  }

  public SqlStatment<T> join(String sql) {
    SqlQueryImpl<T> sqlQuery = new SqlQueryImpl<T>(clazz, fieldsHash);
    return sqlQuery.join(sql);
  }

  public SqlStatment<T> where(String sql, Object... params) {
    SqlQueryImpl<T> sqlQuery = new SqlQueryImpl<T>(clazz, fieldsHash);
    return sqlQuery.where(sql, params);
  }

  /**
   * Adds one placeholder per value, e.g. 3 values give "column in (?,?,?)". No values give "1=0",
   * which matches no row.
   */
  public SqlStatment<T> where_in(String column, Object... params) {
    SqlQueryImpl<T> sqlQuery = new SqlQueryImpl<T>(clazz, fieldsHash);
    
    StringBuilder sb = new StringBuilder(column);
    sb.append(" in (");
    int n = params.length;
    if (n == 0)
      return sqlQuery.where("1=0");
    for (int i = 0; i < n; i++) {
      if (i > 0) 
        sb.append(",");
      sb.append("?");
    }
    sb.append(")");
    
    return sqlQuery.where(sb.toString(), params);
  }

  public static <T> Model<T> of(Class<T> c) {
    return new Model<T>(c);
  }

  /**
   * Keeps only the requested names found in the map. They are looked up as given, without
   * lowercasing, so the returned query sees just those fields; unknown names are dropped silently.
   */
  public SqlStatment<T> select(String[] columns) {
    HashMap<String, Field> fh = new HashMap<String, Field>();
    for (String c : columns) {
      Field v = fieldsHash.get(c);
      if (v != null) {
        fh.put(c, v);
      }
    }
    return new SqlQueryImpl<T>(clazz, fh);
  }

  public SqlStatment<T> sqlQuery() {
    return new SqlQueryImpl<T>(clazz, fieldsHash);
  }

  public T first() {
    SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
    return q.first(1);
  }

  public T first(Integer count) {
    SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
    return q.first(count.intValue());
  }

  public T last() {
    SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
    return q.last(1);
  }

  public T last(Integer count) {
    SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
    return q.last(count.intValue());
  }

  public SqlStatment<T> order(String order) {
    SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
    return q.order(order);
  }

  public SqlStatment<T> limit(int limit) {
    SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
    return q.limit(limit);
  }

  /**
   * Filters on the id column and returns the result of first(1).
   */
  public T find(Serializable id) {
    SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
    return q.where("id = ?", id).first(1);
  }

  public int updateAll(String sql, Object... params) {
    SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
    return q.update_all(sql, params);
  }

  
  /**
   * Resolves each id through the cache. Ids with no record are skipped, so the list can be shorter
   * than the input while keeping input order.
   */
  public List<T> readMulti(Long[] ids) {
    List<T> rets = new ArrayList<T>();
    for(Long id : ids) {
      T o = findCachedById(id);
      if (o != null) {
        rets.add(o);
      }
    }
    return rets;
  }
  
  
  /**
   * Boxes each primitive id and otherwise behaves like the Long[] overload.
   */
  public List<T> readMulti(long[]ids) {
    List<T> rets = new ArrayList<T>();
    for(Long id : ids) {
      T o = findCachedById(id);
      if (o != null) {
        rets.add(o);
      }
    }
    return rets;
  }

  /**
   * E.g. class com.example.User with id 7 gives "ewhine:com.example.User/id/7". append(Object)
   * uses toString, so Base passing id.toString() yields the same key.
   */
  protected String cacheKey(Serializable id) {
    StringBuilder sb = new StringBuilder("ewhine:");
    sb.append(clazz.getName()).append("/id/").append(id);
    return sb.toString();
  }

  /**
   * The fetcher handed to ModelCache loads the row with find(id) when it is called.
   */
  public T findCachedById(final Serializable id) {
    String key = cacheKey(id);

    return ModelCache.fetch(key, new DataFetcher<T>() {
      @Override
      public T fetch(String key) {
        return find(id);
      }
    });
  }

  public void expire_cache(Serializable id) {
    String key = cacheKey(id);
    ModelCache.expire_cache(key);
  }

  public void wirte_cache(Serializable id, T object) {
    String key = cacheKey(id);
    ModelCache.write_cache(key, object);
  }



  /**
   * Builds an instance from the Hash and persists it through Base.save(), so T must extend Base.
   * Any failure, including one from a hook, comes back wrapped in ActiveRecordException.
   */
  public T create(Hash params) {
    try {
      T obj = clazz.newInstance();

      HashMap<String, Object> fmap = params.getParams();
      

      // Timestamps are filled only for mapped columns the caller did not supply, and both get the
      // same instant.
      if (fieldsHash.get("created_at") != null || fieldsHash.get("updated_at") != null) {
        Timestamp t = new Timestamp(System.currentTimeMillis());
        if (!fmap.containsKey("updated_at")) {
          Field f = fieldsHash.get("updated_at");
          if (f != null) {
            f.set(obj, t);
          }
        }
        
        if (!fmap.containsKey("created_at")) {
          Field f = fieldsHash.get("created_at");
          if (f != null) {
            f.set(obj, t);
          }
        }
      }
      
      // Keys are looked up as given, not lowercased, and unknown keys and null values are skipped.
      // An Integer bound for a Long field is widened, e.g. 5 becomes 5L, so reflection does not
      // reject it.
      for (String fkey : fmap.keySet()) {
        Field f = fieldsHash.get(fkey);
        if (f != null) {
          Object o = fmap.get(fkey);
          if (o != null) {
            if (f.getType() == Long.class && o.getClass() == Integer.class) {
              f.set(obj, new Long(((Integer)o).intValue()));
            }
            else {
              f.set(obj, o);
            }
          }
        }
      }
      return ((Base) obj).save();
    }
    
    catch (Throwable e) {
      throw new ActiveRecordException(e);
    }
  }

  


  public List<T> all() {
    SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
    return q.list();
  }
  

  /**
   * Pairs the comma-separated names with params by position, e.g. "name,age" with ("bob", 30).
   * Names are not trimmed, so "name, age" looks up " age" and skips it. Fewer params than names
   * throws ArrayIndexOutOfBoundsException. Hooks run as beforeCreate, beforeSave, insert,
   * afterCreate, afterSave, and the insert's result is returned.
   */
  public T create(String columns, Object... params) {
    String[] cols = columns.split(",");
    try {
      T obj = clazz.newInstance();
      int n = cols.length;
      for (int i = 0; i < n; i++) {
        String col_name = cols[i];
        Field f = fieldsHash.get(col_name);
        if (f != null) {
          Object o = params[i];
          if (o != null) {
            // String fields take the value's toString(), so a number given for a text column is
            // stored as its text.
            if (f.getType() == String.class) {
              f.set(obj, o.toString());
            }
            else {
              f.set(obj, o);
            }
          }
        }
      }
      
      // Unlike create(Hash), created_at is always overwritten with the current time, and
      // updated_at is set only when created_at is mapped.
      Field created_at_field = fieldsHash.get("created_at");
      if (created_at_field != null) {
        long now = System.currentTimeMillis();
        Timestamp o = new Timestamp(now);
        created_at_field.set(obj, o);
        Field updated_at_field =  fieldsHash.get("updated_at");
        if (updated_at_field != null) {
          updated_at_field.set(obj, o);
        }
      }
      try {
        // getMethod finds only public hooks, inherited ones included. A missing hook prints a
        // stack trace and creation continues; a before hook that throws stops it.
        Method m = clazz.getMethod("beforeCreate");
        if (m != null) {
          m.invoke(obj);
        }
      }
      catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
      catch (SecurityException e) {
        e.printStackTrace();
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      catch (InvocationTargetException e) {
        throw new ActiveRecordException(e.getCause());
      }

      try {
        Method m = clazz.getMethod("beforeSave");
        if (m != null) {
          m.invoke(obj);
        }
      }
      catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
      catch (SecurityException e) {
        e.printStackTrace();
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      catch (InvocationTargetException e) {
        throw new ActiveRecordException(e.getCause());
      }
      
      
      SqlQueryImpl<T> q = new SqlQueryImpl<T>(clazz, fieldsHash);
      T inst = q.insert(obj);
      
      
      // After the insert, hook exceptions are only printed, so a failing afterCreate stops neither
      // afterSave nor the return.
      try {
        Method m = clazz.getMethod("afterCreate");
        if (m != null) {
          m.invoke(obj);
        }
      }
      catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
      catch (SecurityException e) {
        e.printStackTrace();
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      catch (InvocationTargetException e) {
        e.printStackTrace();
      }

      try {
        Method m = clazz.getMethod("afterSave");
        if (m != null) {
          m.invoke(obj);
        }
      }
      catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
      catch (SecurityException e) {
        e.printStackTrace();
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      catch (InvocationTargetException e) {
        e.printStackTrace();
      }
      
      
      return inst;
    }
    catch (InstantiationException e) {
      // newInstance needs a concrete class with an accessible no-argument constructor.
      log.error("Instantiation error!", e);
      throw new ActiveRecordException(e);
    }
    catch (IllegalAccessException e) {
      log.error("IllegalAccessException error!", e);
      throw new ActiveRecordException(e);
    }
  }
  




  public List<T> list() {
    SqlQueryImpl<T> sqlQuery = new SqlQueryImpl<T>(clazz, fieldsHash);
    return sqlQuery.list();
  }
}
