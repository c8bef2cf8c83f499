/*
 * Pairs a column name with its reflected field and maps Java wrapper classes to java.sql.Types
 * codes.
 */
package com.prilezo.activerecord;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

public class CColumn {
  /**
   * Only Integer, String, Timestamp, BigDecimal and Double are mapped; Long, for one, is not.
   */
  private static HashMap<Class<?>, Integer> typeMap = new HashMap<Class<?>, Integer>();
  
  private String name;
  private Field  field;
  
  
  static {
    typeMap.put(Integer.class, Types.INTEGER);
    typeMap.put(String.class, Types.VARCHAR);
    typeMap.put(Timestamp.class, Types.TIMESTAMP);
    typeMap.put(BigDecimal.class, Types.NUMERIC);
    typeMap.put(Double.class, Types.DOUBLE);
  }
  
 
  /**
   * Unboxes the lookup result, so a class outside typeMap throws NullPointerException; sqlType()
   * does the same for the field's declared type.
   */
  public static int getSqlType(Class<?>clazz) {
    return typeMap.get(clazz);
  }
  
  public CColumn(String name, Field f) {
    this.name    = name;
    this.field = f;
  }
  
  public int sqlType() {
    return typeMap.get(field.getType());
  }
  
  public String getName() {
    return name;
  }
  
  public Field getField() {
    return field;
  }
  
  @Override
  public String toString() {
    return "Column[name:"+name+",field:"+field+"]";
  }
  
}
