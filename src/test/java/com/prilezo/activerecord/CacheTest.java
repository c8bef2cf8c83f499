/*
 * Checks that findCachedById keeps returning a record after the table changes until its key is
 * expired. It also checks that model-level and ModelCache-level writes, reads and expiries use the
 * same keys.
 */
package com.prilezo.activerecord;

import static com.prilezo.activerecord.Tables.names;
import static org.junit.jupiter.api.Assertions.*;

import com.prilezo.activerecord.cache.ModelCache;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

class CacheTest {
  Model<User> users = Model.of(User.class);

  @Test
  void cachedRecordsStayUntilExpired() {
    Tables.reset();
    assertEquals("ann", users.findCachedById(1L).name);
    Tables.sql("UPDATE Users SET name = ? WHERE id = ?", "x", 1);
    // Still ann: the cached object is returned and the UPDATE above is not seen.
    assertEquals("ann", users.findCachedById(1L).name);
    users.expire_cache(1L);
    User u = users.findCachedById(1L);
    assertEquals("x", u.name);
    // Id 99 has no row, so it is skipped, and the other records keep the requested order.
    assertEquals(Arrays.asList("x", "bob"), names(users.readMulti(new Long[] {1L, 99L, 2L})));

    u.name = "y";
    u.writeCache();
    assertEquals("y", users.findCachedById(1L).name);
    u.expireCache();
    assertEquals("x", users.findCachedById(1L).name);

    users.wirte_cache(7L, u);
    // wirte_cache stores under users.cacheKey(7L), so ModelCache returns the same instance for
    // that key.
    assertSame(u, ModelCache.read_cache(users.cacheKey(7L)));
    Model.expireCacheKey(users.cacheKey(7L));
    assertNull(ModelCache.read_cache(users.cacheKey(7L)));
  }

  @Test
  void fetchMuiltKeepsWhatTheFetcherFinds() {
    LinkedHashSet<String> keys = new LinkedHashSet<String>(Arrays.asList("a", "b"));
    // The fetcher gives null for b, so b is left out of the list and not stored, as the next lines
    // check.
    assertEquals(Arrays.asList("A"), ModelCache.fetchMuilt(keys, key -> "a".equals(key) ? "A" : null));
    assertEquals("A", ModelCache.read_cache("a"));
    assertNull(ModelCache.read_cache("b"));
  }
}
