/*
 * Checks inserts through create and save: generated ids, timestamps, the order of User's hooks,
 * and that a throwing before hook stops the row. Each test starts from five seeded users, so the
 * next id is 6.
 */
package com.prilezo.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CreateTest {
  Model<User> users = Model.of(User.class);

  @BeforeEach
  void setUp() {
    Tables.reset();
    // hooks is static and shared by every User, so it is cleared to let the order checked below
    // come from one create only.
    User.hooks.clear();
  }

  @Test
  void createFromHashStoresTheRowWithIdAndTimestamps() {
    User u = users.create(Hash.of("name", "fay", "age", 33));
    assertEquals(6L, u.id);
    assertNotNull(u.createdAt);
    // On create both timestamps get the same value.
    assertEquals(u.createdAt, u.updatedAt);
    User stored = users.find(6L);
    assertEquals("fay", stored.name);
    assertEquals(33, stored.age);
    assertNotNull(stored.updatedAt);
  }

  @Test
  void createFromColumnsRunsThePublicHooks() {
    User u = users.create("name,age", "gus", 28);
    assertEquals(Arrays.asList("beforeCreate", "beforeSave", "afterCreate", "afterSave"), User.hooks);
    assertEquals("gus", users.find(u.id).name);
  }

  @Test
  void aThrowingBeforeHookStopsTheInsert() {
    // no save fails in beforeSave and no create fails in beforeCreate; after the three failed
    // creates the count is still the seeded 5.
    assertThrows(ActiveRecordException.class, () -> users.create(Hash.of("name", "no save")));
    assertThrows(ActiveRecordException.class, () -> users.create("name", "no create"));
    assertThrows(ActiveRecordException.class, () -> users.create("name", "no save"));
    assertEquals(5L, users.sqlQuery().queryForObject("count(*)"));
  }

  @Test
  void saveInsertsANewObjectThenUpdatesItsRow() {
    User u = new User();
    u.name = "hal";
    u.save();
    assertFalse(u.isNewRecord());
    u.name = "hank";
    u.save();
    assertEquals(6L, users.sqlQuery().queryForObject("count(*)"));
    assertEquals("hank", users.find(u.id).name);
  }

  @Test
  void anIntegerIdAndAnIntegerForALongColumnAreConverted() {
    Item item = Model.of(Item.class).create(Hash.of("user_id", 2, "title", "mug"));
    // items is seeded with three rows, so the new id is 4, held as an Integer to match the field,
    // while the Integer 2 lands in the Long userId.
    assertEquals(Integer.valueOf(4), item.id);
    assertEquals(2L, Model.of(Item.class).find(4).userId);
  }
}
