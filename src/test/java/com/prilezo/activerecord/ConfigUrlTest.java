/*
 * Checks that initWithConfigURL builds the pool's JDBC URL from a colon-separated string, reading
 * the URL back from connection metadata.
 */
package com.prilezo.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ConfigUrlTest {

  @Test
  void initWithConfigUrlBuildsThePoolFromTheString() throws SQLException {
    StoreManager.initWithConfigURL("mysql:localhost:3306:activerecord?characterEncoding=latin1:activerecord:activerecord");
    Session s = StoreManager.openSession();
    try {
      assertEquals("jdbc:mysql://localhost:3306/activerecord?characterEncoding=latin1", s.connection().getMetaData().getURL());
    }
    finally {
      s.close();
    }
  }
}
