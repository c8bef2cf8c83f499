/*
 * Instances are built from an index and a value, optionally with a type code, and read back
 * through getters; getValue flattens a Long array into text.
 */
package com.prilezo.activerecord;

import java.sql.Types;

/**
 * A statement parameter with its position and an optional SQL type code, which defaults to
 * Types.NULL.
 */
public class ParamObject {
  private int index   = 0;
  private Object value = null;
  private int type    = Types.NULL;

  public ParamObject(int _index, Object _value) {
    this.index = _index;
    this.value = _value;
  }

  public ParamObject(int _index, Object _value, int _type) {
    this.index = _index;
    this.value = _value;
    this.type = _type;

  }

  public int getIndex() {
    return index;
  }

  /**
   * A Long[] comes back as comma-joined text, e.g. {1, 2, 3} gives "1,2,3", and a null element
   * shows as "null"; any other value is returned as stored.
   */
  public Object getValue() {
    if (value instanceof Long[]) {
      StringBuilder builder = new StringBuilder();
      int i = 0;
      for (Long a : (Long[]) this.value) {
        if (i > 0)
          builder.append(",");
        builder.append(a);
        i++;
      }
      return builder.toString();
    }
    return value;
  }

  public int getType() {
    return type;
  }

}
