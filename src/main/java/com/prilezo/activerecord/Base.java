/*
 * Gives model classes record persistence through reflection. save() runs a beforeSave hook, then
 * either inserts a new record or writes every @Column field back by id. reload(), delete() and the
 * cache methods also find the row through the field named id. Each call builds a fresh Model from
 * the concrete class, and its map of lowercased column names to fields drives both the UPDATE and
 * reload. The __new_record flag chooses between insert and update, and it is cleared only after an
 * insert returns.
 */
package com.prilezo.activerecord;

import com.prilezo.activerecord.annotation.Column;
import com.prilezo.activerecord.cache.ModelCache;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base {

  private static final Logger log = LoggerFactory.getLogger(Base.class.getName());  
  
  /**
   * true until the record has been inserted by save()
   */
  protected boolean __new_record = true;

  /**
   * Builds a new Model on every call, so the class's declared fields are scanned again each time.
   */
  protected static  <T> Model<T> getModel(Class<T> c) {
    return new Model<T>(c);
  }
  
  public boolean isNewRecord() {
	return __new_record;
  }


  /**
   * A missing beforeSave method is ignored; only one declared directly on the concrete class is
   * found. One that throws stops the save.
   */
  public <T> T save() {
    try {
      Method beforeSaveMethod = this.getClass().getDeclaredMethod("beforeSave");
      try {
        beforeSaveMethod.invoke(this);
      }
      catch (IllegalAccessException e) {
        e.printStackTrace();
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      catch (InvocationTargetException e) {
        throw new ActiveRecordException(e.getCause());
      }
    }
    catch (NoSuchMethodException e) {
    }
    catch (SecurityException e) {
    }
    
    
    // The flag is cleared only after insert returns, so an insert that throws leaves the record
    // new and a later save() tries the insert again. The value returned is whatever insert gives
    // back.
    if (__new_record == true) {
      SqlStatment<T> sqlStatement = getModel((Class<T>) getClass()).sqlQuery();
      T m = sqlStatement.insert((T) this);
      this.__new_record = false;
      return m;
    }
    else {
      // Update path: each @Column field declared on the concrete class is sent under its
      // annotation name, so inherited column fields are not written.
      final Base self = this;
      final Field[] fields = self.getClass().getDeclaredFields();

      this.updateColumns(new UpdateColumn() {
        @Override
        public void collect(ColumnCollector columns) {
          for (int i = 0; i < fields.length; i++) {
            if (fields[i].isAnnotationPresent(Column.class)) {
              Field f = fields[i];
              f.setAccessible(true);
              Column col = f.getAnnotation(Column.class);
              String colName = col.name();
              try {
                columns.set(colName, f.get(self));
              }
              catch (IllegalArgumentException e) {
                e.printStackTrace();
              }
              catch (IllegalAccessException e) {
                e.printStackTrace();
              }
            }
          }
          // Runs inside collect, which updateColumns calls before it issues the UPDATE, so the
          // cache entry is expired before the row changes.
          self.expireCache();
        }
      });
      return (T) this;
    }
  }
  
  public UpdateColumns set(String column, Object value) {
    Model<? extends Base> model = getModel(getClass());
    UpdateColumns columns = new UpdateColumns(this, model);
    columns.set(column, value);
    return columns;
  }

  /**
   * Builds one "col = ?" clause per collected column, e.g. name and age give "name = ?,age = ?",
   * with params in the same map order. The UPDATE is limited to this record's id. Each value is
   * first copied into its field, with the key lowercased for the lookup. An unknown column throws
   * TransactionException before any SQL runs, but fields set earlier in the loop keep their new
   * values.
   */
  public int updateColumns(UpdateColumn fetch) {
    ColumnCollector cc = new ColumnCollector();
    fetch.collect(cc);
    final Map<String, Object> columns = cc.columns();
    Object[] params = new Object[columns.size()];
    Set<String> keys = columns.keySet();
    StringBuilder sb = new StringBuilder();
    int i = 0;
    Model<? extends Base> model = getModel(getClass());
    HashMap<String, Field> fieldsHash = model.getFieldsHash();
    for (String key : keys) {
      if (i > 0) {
        sb.append(",");
      }
      Object v = columns.get(key);
      params[i] = v;
      Field f = fieldsHash.get(key.toLowerCase());
      if (f == null) {
        throw new TransactionException(10, "field name:" + key + " is not found in class. all fields:" + fieldsHash);
      }
      setObjectValue(f, v);
      sb.append(key).append(" = ?");
      i++;
    }

    return model.where("id = ?", getObjectId()).update_all(sb.toString(), params);
  }


  /**
   * Re-reads this record's row by id and copies each result column into the field mapped under its
   * lowercased name; columns with no mapped field are skipped.
   */
  public void reload() {
    Model<? extends Base> model = getModel(getClass());
    final HashMap<String, Field> fieldsHash = model.getFieldsHash();
    final Object self = this;
    model.where("id = ?", getObjectId()).forEachRow(new EachResultSetHandler() {

      @Override
      public void process(int row, ResultSet rs) throws SQLException {
        ResultSetMetaData mtdata = rs.getMetaData();
        int cCount = mtdata.getColumnCount();
        Field[] fields = new Field[cCount];
        for (int i = 0; i < cCount; i++) {
          String columnName = mtdata.getColumnName(i + 1);
          fields[i] = fieldsHash.get(columnName.toLowerCase());
        }

        try {
          for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f != null) {
              // getLong returns 0 for SQL NULL, so wasNull decides: a NULL leaves the Long field
              // unchanged instead of setting it to 0.
              if (f.getType() == Long.class) {
                Long v = rs.getLong(i + 1);
                if (rs.wasNull() == false) {
                  f.set(self, v);
                }
              }
              else if (f.getType() == String.class) {
                f.set(self, rs.getString(i + 1));
              }
              else if (f.getType() == BigDecimal.class) {
                f.set(self, rs.getBigDecimal(i + 1));
              }
              else {
                Object o = rs.getObject(i + 1);
                if (o != null) {
                  f.set(self, o);
                }
              }
            }
          }
        }
        catch (IllegalAccessException e) {
          // An access failure is only logged, and the columns after the failing one in that row
          // are not copied.
          if (log.isErrorEnabled()) {
            log.error("Execute Error.", e);
          }
        }
      }

    });
  }

  public <T> int delete() {
    return getModel(getClass()).where("id = ?", getObjectId()).delete_all();
  }

  @Override
  public String toString() {
    // Produces e.g. "#<User id: 1, name: bob>" from the @Column fields declared on the concrete
    // class, each labelled by its column name.
    StringBuilder sb = new StringBuilder();
    sb.append("#<").append(getClass().getSimpleName());

    Field[] fields = this.getClass().getDeclaredFields();
    int n = 0;
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].isAnnotationPresent(Column.class)) {
        Field f = fields[i];
        f.setAccessible(true);
        Column col = f.getAnnotation(Column.class);
        String colName = col.name();
        try {
          // The comma goes between columns only.
          if (n++ > 0) {
            sb.append(",");
          }
          sb.append(" ").append(colName).append(": ").append(f.get(this));
        }
        catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
        catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }
    sb.append(">");
    return sb.toString();
  }
  
  /**
   * Needs a non-null id, since a null from getObjectId makes id.toString() throw
   * NullPointerException.
   */
  public void expireCache() {
    Object id = getObjectId();
    String key = getModel(getClass()).cacheKey(id.toString());
    ModelCache.expire_cache(key);
  }

  /**
   * A reflection failure is printed and the field is left unchanged, so the caller carries on
   * without an error.
   */
  void setObjectValue(Field field, Object value) {
    try {
      field.setAccessible(true);
      field.set(this, value);
    }
    catch (SecurityException e) {
      e.printStackTrace();
    }
    catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the field named id declared directly on the concrete class. Any reflection failure is
   * printed and null is returned, which then becomes the id the queries use.
   */
  Object getObjectId() {
    Field field = null;
    try {
      field = this.getClass().getDeclaredField("id");
      field.setAccessible(true);
      return field.get(this);
    }
    catch (NoSuchFieldException e) {
      e.printStackTrace();
    }
    catch (SecurityException e) {
      e.printStackTrace();
    }
    catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Uses the same key that expireCache clears and findCachedById reads.
   */
  public void writeCache() {
    Object id = getObjectId();
    String key = getModel(getClass()).cacheKey(id.toString());
    ModelCache.write_cache(key, this);
  }

}
