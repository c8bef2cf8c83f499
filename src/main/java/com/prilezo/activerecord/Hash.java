/*
 * Builds the column-to-value map that Model.create reads through getParams. The two-argument of
 * keeps a single pair and makes it into a map only when getParams is first called. The longer
 * forms fill the map directly, and a repeated key keeps its last value. of(Hash...) merges its
 * arguments by reading the single pair stored in each.
 */
package com.prilezo.activerecord;

import java.util.HashMap;

public class Hash {
  /**
   * Stays null until add or getParams creates it; after that getParams returns the same map.
   */
  HashMap<String, Object> params = null;
  private String k;
  private Object value;
  
  public Hash() {
  }
  
  private Hash(String _k, Object _v) {
    this.k = _k;
    this.value = _v;
  }
  
  private void add(String k, Object v) {
    if (params == null) {
      params = new HashMap<String, Object>();
    }    
    params.put(k, v);
  }
  
  public HashMap<String, Object> getParams() {
    if (params == null) {
      params = new HashMap<String, Object>();
      params.put(k,  value);
    }
    return params;
  }
  
  public static Hash of(String k, Object value) {
    return new Hash(k, value);
  }
  
  public static Hash of(String k, Object value, String k2, Object value2) {
    Hash h = new Hash();
    h.add(k, value);
    h.add(k2, value2);
    return h;
  }
  
  public static Hash of(String k, Object value, String k2, Object value2, String k3, Object value3) {
    Hash h = new Hash();
    h.add(k, value);
    h.add(k2, value2);
    h.add(k3, value3);
    return h;
  }  
  
  public static Hash of(String k, Object value, String k2, Object value2, String k3, Object value3, String k4, Object value4) {
    Hash h = new Hash();
    h.add(k, value);
    h.add(k2, value2);
    h.add(k3, value3);
    h.add(k4, value4);
    return h;
  }  
  
  
  /**
   * Later arguments with the same key overwrite earlier ones, e.g. of(of("a",1), of("a",2)) maps a
   * to 2.
   */
  public static Hash of(Hash ...hashs) {
    Hash h = new Hash();
    for (Hash o : hashs) {
      h.add(o.k, o.value);
    }
    return h;
  }
  
}
