package com.prilezo.activerecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: recreates and seeds the tables of User and Item, and runs SQL with parameters.
 */
class Tables {

  /**
   * Users ann 30, bob 25, cid 35, dan 25, eve 40 get the ids 1 to 5; items are pen of ann, pen and
   * cup of cid.
   */
  static void reset() {
    // Recreating the tables restarts AUTO_INCREMENT, so tests can rely on ids 1 to 5 and 1 to 3.
    sql("DROP TABLE IF EXISTS Users, items");
    sql("CREATE TABLE Users (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), age INT,"
        + " created_at TIMESTAMP NULL, updated_at TIMESTAMP NULL)");
    sql("CREATE TABLE items (id INT AUTO_INCREMENT PRIMARY KEY, user_id BIGINT, title VARCHAR(50))");
    Object[] users = {"ann", 30, "bob", 25, "cid", 35, "dan", 25, "eve", 40};
    for (int i = 0; i < users.length; i += 2) {
      // Rows are inserted in array order, so ann gets id 1 and eve id 5.
      sql("INSERT INTO Users (name, age) VALUES (?, ?)", users[i], users[i + 1]);
    }
    // Pairs of user_id and title.
    Object[] items = {1, "pen", 3, "pen", 3, "cup"};
    for (int i = 0; i < items.length; i += 2) {
      sql("INSERT INTO items (user_id, title) VALUES (?, ?)", items[i], items[i + 1]);
    }
  }

  /**
   * Each call opens and closes its own session.
   */
  static int sql(String sql, Object... values) {
    Session s = StoreManager.openSession();
    try {
      return s.executeUpdate(sql, params(values));
    }
    finally {
      s.close();
    }
  }

  static ArrayList<ParamObject> params(Object... values) {
    ArrayList<ParamObject> params = new ArrayList<ParamObject>();
    for (Object v : values) {
      // Parameter indexes start at 1, as in JDBC.
      params.add(new ParamObject(params.size() + 1, v));
    }
    return params;
  }

  static List<String> names(List<User> users) {
    List<String> names = new ArrayList<String>();
    for (User u : users) {
      names.add(u.name);
    }
    return names;
  }
}
