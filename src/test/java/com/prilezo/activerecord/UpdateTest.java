/*
 * Checks how changes reach the table. save writes every column of a loaded record, while set with
 * updateAll and updateColumns write only the named columns. reload rereads the row, and updateAll,
 * update_all and delete_all change many rows at once.
 */
package com.prilezo.activerecord;

import static com.prilezo.activerecord.Tables.names;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateTest {
  Model<User> users = Model.of(User.class);

  @BeforeEach
  void setUp() {
    Tables.reset();
  }

  @Test
  void saveOfALoadedRecordWritesEveryColumn() {
    User u = users.find(1L);
    u.name = "anna";
    u.age = 31;
    u.save();
    User row = users.find(1L);
    assertEquals("anna", row.name);
    assertEquals(31, row.age);
  }

  @Test
  void namedColumnUpdatesLeaveTheOthersAndReloadReadsTheRow() {
    User u = users.find(1L);
    Tables.sql("UPDATE Users SET name = ? WHERE id = ?", "x", 1);
    // Only age is written, so the name changed outside to x survives; the result is the 1 row
    // affected.
    assertEquals(1, u.set("age", 32).updateAll());
    assertEquals(32, users.find(1L).age);
    // AGE still matches the age column, and the object's own field is updated too.
    u.updateColumns(columns -> columns.set("AGE", 33));
    assertEquals(33, u.age);
    User row = users.find(1L);
    assertEquals("x", row.name);
    assertEquals(33, row.age);
    // The object keeps its old name until reload rereads the row.
    assertEquals("ann", u.name);
    u.reload();
    assertEquals("x", u.name);
  }

  @Test
  void anUnknownColumnThrowsBeforeAnySqlRuns() {
    User u = users.find(1L);
    // nope fails before anything is written, so the age set before it does not reach the row,
    // which stays at 30.
    assertThrows(TransactionException.class, () -> u.set("age", 50).set("nope", 1).set("name", "z").updateAll());
    assertThrows(TransactionException.class, () -> u.updateColumns(columns -> columns.set("nope", 1)));
    User row = users.find(1L);
    assertEquals("ann", row.name);
    assertEquals(30, row.age);
  }

  @Test
  void updateOrDeleteMany() {
    // With no where, all five rows are changed.
    assertEquals(5, users.updateAll("age = age + ?", 1));
    assertEquals(1, users.where("name = ?", "bob").update_all("age = ?", 50));
    assertEquals(Arrays.asList(31, 50, 36, 26, 41), Arrays.asList(users.order("id").list().stream().map(u -> u.age).toArray()));
    // After the updates the ages are 31, 50, 36, 26 and 41, so ann and dan are below 35.
    assertEquals(2, users.where("age < ?", 35).delete_all());
    // bob, now 50, survives delete_all and is removed by his own delete, which returns the 1 row
    // removed.
    assertEquals(1, users.find(2L).delete());
    assertNull(users.find(2L));
    assertEquals(Arrays.asList("cid", "eve"), names(users.order("id").list()));
  }
}
