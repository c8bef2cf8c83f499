/*
 * Checks the connection built from the settings file and raw SQL through StoreManager: exec with
 * an insert that returns its key, a query with a list parameter, and queryList with and without
 * failure.
 */
package com.prilezo.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class StoreManagerTest {

  @Test
  void openSessionConnectsFromTheSettingsFile() throws SQLException {
    Session s = StoreManager.openSession();
    try {
      assertEquals("jdbc:mysql://localhost:3306/activerecord?characterEncoding=UTF-8", s.connection().getMetaData().getURL());
      assertTrue(s.connection().isValid(1));
    }
    finally {
      s.close();
    }
  }

  @Test
  void rawSql() {
    Tables.reset();
    final Object[] seen = new Object[2];
    StoreManager.exec(s -> {
      // true asks for the generated key; with five seeded rows, ivy gets 6.
      seen[0] = s.insert("INSERT INTO Users (name, age) VALUES (?, ?)", true, "ivy", 50);
      // The first ParamObject holds a list that fills three placeholders with 1, 3 and 6; of
      // those, cid 35 and ivy 50 have age > 30, giving 2.
      seen[1] = s.executeQuery("SELECT count(*) FROM Users WHERE id IN (?,?,?) AND age > ?",
          Arrays.asList(new ParamObject(1, Arrays.asList(1, 3, 6)), new ParamObject(2, 30)),
          rs -> rs.next() ? rs.getLong(1) : null);
      // exec logs this exception and does not rethrow it, and the insert is kept, as the max age
      // of 50 below shows.
      throw new IllegalStateException("logged, not thrown");
    });
    assertArrayEquals(new Object[] {6L, 2L}, seen);
    assertEquals(Collections.singletonList(50), StoreManager.queryList("SELECT max(age) FROM Users",
        rs -> rs.next() ? Collections.singletonList(rs.getInt(1)) : null));
    // A failing statement reaches the caller as TransactionException.
    assertThrows(TransactionException.class, () -> StoreManager.queryList("SELECT nope FROM Users", rs -> null));
  }
}
