/*
 * Checks paginate's rows and counters over the five seeded users, and that toString lists only the
 * @Column fields.
 */
package com.prilezo.activerecord;

import static com.prilezo.activerecord.Tables.names;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PageTest {
  Model<User> users = Model.of(User.class);

  @Test
  void paginateReturnsEachPageWithItsCounters() {
    Tables.reset();
    // age > 20 matches all five users; page 2 of size 2 holds rows 3 and 4 (cid, dan), and 5 rows
    // at 2 per page round up to 3 pages.
    Page<User> second = users.where("age > ?", 20).order("id").paginate(2, 2);
    assertEquals(Arrays.asList("cid", "dan"), names(second.getList()));
    assertEquals(5, second.getTotalCount());
    assertEquals(3, second.getTotalPages());
    assertEquals(3, second.getNextPageIndex());
    assertEquals(1, second.getPreviousPageIndex());
    Page<User> last = users.where("age > ?", 20).order("id").paginate(3, 2);
    assertEquals(Arrays.asList("eve"), names(last.getList()));
    // On the last page the next index stays 3 and does not go past the end.
    assertEquals(3, last.getNextPageIndex());
    Page<User> filtered = users.where("age = ?", 25).order("id").paginate(1, 1);
    assertEquals(Arrays.asList("bob"), names(filtered.getList()));
    // Only bob and dan are 25, so a page size of 1 gives 2 pages.
    assertEquals(2, filtered.getTotalPages());
  }

  @Test
  void toStringListsOnlyTheColumns() {
    Item item = new Item();
    item.note = "not a column";
    item.id = 1;
    item.title = "t1";
    // note has no @Column, so it is left out; the unset userId prints as null under its column
    // name.
    assertEquals("#<Item id: 1, user_id: null, title: t1>", item.toString());
  }
}
