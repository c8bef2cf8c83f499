package com.prilezo.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own: a killed connection goes back to the pool and would fail the next
 * test that borrows it.
 */
class LostConnectionTest {

  @Test
  void aCommitOnALostConnectionThrows() {
    Tables.reset();
    // Not closed: its connection is dead, and the next session below must get a live one.
    Session s = StoreManager.openSession();
    // The token is made before the update, so the update belongs to its transaction.
    TransactionTokenImpl token = new TransactionTokenImpl(new SessionContext(s.connection()), TransactionToken.REQUIRED);
    s.executeUpdate("UPDATE Users SET name = ? WHERE id = ?", Tables.params("lost", 1));
    kill(s);
    // A commit on the killed connection surfaces as TransactionException.
    assertThrows(TransactionException.class, token::commit);

    // Killing the connection inside the block makes its commit fail, and withTranscation throws.
    assertThrows(TransactionException.class, () -> StoreManager.withTranscation(session -> {
      Model.of(User.class).create(Hash.of("name", "lost"));
      kill(session);
    }));
  }

  /** Kills the session's connection from another thread, which borrows a connection of its own. */
  static void kill(Session s) {
    Object id = s.executeQuery("SELECT CONNECTION_ID()", new ArrayList<ParamObject>(), rs -> rs.next() ? rs.getLong(1) : null);
    // KILL runs on another connection; join waits until this one is dead.
    CompletableFuture.runAsync(() -> Tables.sql("KILL ?", id)).join();
  }
}
