package com.prilezo.activerecord;

import com.prilezo.activerecord.annotation.Column;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Test model on the table Users, the default name for the class; its hooks record their calls, and
 * the before hooks reject the names "no create" and "no save".
 */
public class User extends Base {
  /**
   * Shared by all instances; CreateTest clears it before each test.
   */
  static List<String> hooks = new ArrayList<String>();

  @Column(name = "id")
  Long id;
  @Column(name = "name")
  String name;
  @Column(name = "age")
  Integer age;
  @Column(name = "created_at")
  Timestamp createdAt;
  @Column(name = "updated_at")
  Timestamp updatedAt;

  public void beforeCreate() {
    hooks.add("beforeCreate");
    // Throwing here stops the insert, and create reports it as ActiveRecordException.
    if ("no create".equals(name)) {
      throw new IllegalArgumentException(name);
    }
  }

  public void beforeSave() {
    hooks.add("beforeSave");
    if ("no save".equals(name)) {
      throw new IllegalArgumentException(name);
    }
  }

  public void afterCreate() {
    hooks.add("afterCreate");
  }

  public void afterSave() {
    hooks.add("afterSave");
  }
}
