/*
 * Starts six threads on one latch, half running a query and half opening and closing a session.
 * The captured standard output must then show the pool-initialisation message exactly once.
 */
package com.prilezo.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own, so no pool exists before the threads below make their first calls.
 */
class FirstCallTest {

  @Test
  void firstCallsFromSeveralThreadsAtOnceBuildOnePool() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is swapped so the init message can be counted afterwards.
    System.setOut(new PrintStream(printed, true));
    ExecutorService threads = Executors.newFixedThreadPool(6);
    try {
      CountDownLatch start = new CountDownLatch(1);
      List<Future<Object>> calls = new ArrayList<Future<Object>>();
      for (int i = 0; i < 6; i++) {
        final boolean query = i % 2 == 0;
        calls.add(threads.submit(() -> {
          // Every task blocks here so all first calls race together once countDown runs.
          start.await();
          if (query) {
            return StoreManager.queryList("SELECT 1", rs -> rs.next() ? rs.getInt(1) : null);
          }
          StoreManager.openSession().close();
          return 1;
        }));
      }
      start.countDown();
      for (Future<Object> call : calls) {
        assertEquals(1, call.get());
      }
    }
    finally {
      threads.shutdown();
      System.setOut(out);
    }
    // The limit of -1 keeps trailing empty pieces, so pieces minus one is the count of matches: a
    // text with one match splits into 2 pieces.
    assertEquals(1, printed.toString().split("Init database with url:", -1).length - 1);
  }
}
