/*
 * Checks that withTranscation commits a block or rolls back all of its writes, raw and model
 * alike, and that a second token on the same context rolls back only its own changes.
 */
package com.prilezo.activerecord;

import static com.prilezo.activerecord.Tables.names;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransactionTest {
  Model<User> users = Model.of(User.class);

  @BeforeEach
  void setUp() {
    Tables.reset();
  }

  @Test
  void withTranscationCommitsOrRollsBackTheWholeBlock() {
    StoreManager.withTranscation(s -> users.create(Hash.of("name", "kept")));
    // The raw insert, the model create and the delete of id 1 all share the block's transaction,
    // so the throw undoes all three.
    TransactionException e = assertThrows(TransactionException.class, () -> StoreManager.withTranscation(s -> {
      s.executeUpdate("INSERT INTO Users (name) VALUES (?)", Tables.params("raw"));
      users.create(Hash.of("name", "model"));
      users.where("id = ?", 1).delete_all();
      throw new IllegalStateException("boom");
    }));
    assertTrue(e.getCause() instanceof IllegalStateException);
    // ann survives and kept is id 6; nothing from the failed block is left above it.
    assertEquals(Arrays.asList("ann", "kept"), names(users.where("id = ? or id > ?", 1, 5).order("id").list()));
  }

  @Test
  void aNestedTokenRollsBackToItsSavepoint() {
    Session s = StoreManager.openSession();
    try {
      SessionContext context = new SessionContext(s.connection());
      TransactionTokenImpl outer = new TransactionTokenImpl(context, TransactionToken.REQUIRED);
      s.executeUpdate("UPDATE Users SET name = ? WHERE id = ?", Tables.params("outer", 1));
      // The outer token has turned auto-commit off, so this token finds a transaction already open
      // on the same connection.
      TransactionTokenImpl inner = new TransactionTokenImpl(context, TransactionToken.REQUIRED);
      s.executeUpdate("UPDATE Users SET name = ? WHERE id = ?", Tables.params("inner", 2));
      inner.rollback();
      outer.commit();
    }
    finally {
      s.close();
    }
    // The outer commit keeps the change to id 1, while the inner rollback undoes the change to id
    // 2.
    assertEquals(Arrays.asList("outer", "bob"), names(users.where("id < ?", 3).order("id").list()));
  }
}
