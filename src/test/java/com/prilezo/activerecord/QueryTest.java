/*
 * Runs query chains over the seeded users and items: where, where_in, join, select, order, limit,
 * offset, groupBy, first, last and raw SQL. It then checks single-value reads and row walks.
 * Finally it checks that a bad column raises TransactionException from each terminal call.
 */
package com.prilezo.activerecord;

import static com.prilezo.activerecord.Tables.names;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QueryTest {
  Model<User> users = Model.of(User.class);

  @BeforeEach
  void setUp() {
    Tables.reset();
  }

  @Test
  void queryRecords() {
    assertEquals(Arrays.asList("bob", "dan"), names(users.where("age = ?", 25).order("id").list()));
    // Rows come back in the order("id") order, not the order in which the values were given.
    assertEquals(Arrays.asList("ann", "cid"), names(users.where_in("name", "cid", "ann").order("id").list()));
    // An empty value list yields no rows rather than every row.
    assertEquals(Arrays.asList(), names(users.sqlQuery().where_in("id", new Object[0]).list()));
    assertEquals(Arrays.asList(), names(users.where_in("id").list()));
    // ann and cid each own one pen, and cid's cup fails the title test, so each name appears once.
    assertEquals(Arrays.asList("ann", "cid"), names(users.join("INNER JOIN items ON items.user_id = Users.id")
        .where("items.title = ?", "pen").order("Users.id").list()));
    User named = users.select(new String[] {"name"}).where("id = ?", 2).first();
    assertEquals("bob", named.name);
    // Only name was selected, so age stays null.
    assertNull(named.age);
    // By age descending the rows are eve 40, cid 35, ann 30, then the two 25s; offset 1 with limit
    // 2 gives cid and ann.
    assertEquals(Arrays.asList("cid", "ann"), names(users.order("age desc").limit(2).offset(1).list()));
    // The seeded ages have four distinct values: 25, 30, 35 and 40.
    assertEquals(4, users.sqlQuery().select(new String[] {"age"}).groupBy("age").list().size());
    assertEquals("ann", users.first().name);
    assertEquals("eve", users.last().name);
    // last honours the where, picking dan (id 4) over bob (id 2).
    assertEquals("dan", users.where("age = ?", 25).last().name);
    assertEquals("cid", users.find(3L).name);
    assertEquals(5, users.all().size());
    SqlQueryImpl<User> q = (SqlQueryImpl<User>) users.sqlQuery();
    assertEquals(Arrays.asList("eve"), names(q.find_by_sql("SELECT * FROM Users WHERE age > ?", 35)));
  }

  @Test
  void readSingleValues() {
    assertEquals(2L, users.where("age = ?", 25).queryForObject("count(*)"));
    assertArrayEquals(new Object[] {25, 40}, users.sqlQuery().queryForObjects(new String[] {"min(age)", "max(age)"}));
    // With no matching row the result is null, not an empty array.
    assertNull(users.where("age > ?", 99).queryForObjects(new String[] {"name"}));
  }

  @Test
  void walkResults() {
    final List<String> seen = new ArrayList<String>();
    users.where("age = ?", 25).order("id").forEachObjectWithIndex(new ResultHandler() {
      @Override
      public <T> void process(int row, T value) {
        seen.add(row + ":" + ((User) value).name);
      }
    });
    users.where("age > ?", 30).order("id").forEachRow((row, rs) -> seen.add(row + ":" + rs.getString("name")));
    // Each walk restarts its row index at 0.
    assertEquals(Arrays.asList("0:bob", "1:dan", "0:cid", "1:eve"), seen);
  }

  @Test
  void aFailingQueryThrows() {
    assertThrows(TransactionException.class, () -> users.where("nope = ?", 1).list());
    assertThrows(TransactionException.class, () -> users.where("nope = ?", 1).forEachObjectWithIndex(null));
    assertThrows(TransactionException.class, () -> users.where("nope = ?", 1).forEachRow(null));
    assertThrows(TransactionException.class, () -> users.where("nope = ?", 1).queryForObject("count(*)"));
    assertThrows(TransactionException.class, () -> users.join("INNER JOIN nope ON nope.id = Users.id").paginate(1, 2));
  }
}
