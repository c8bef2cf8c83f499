/*
 * Checks that, with server.path set to the JNDI settings, openSession borrows its connection from
 * the DataSource returned by lookup, and close returns it.
 */
package com.prilezo.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * The settings under src/test/jndi name jdbc/activerecord, which the factory below binds to DS.
 */
class JndiTest {
  static final DataSource DS = new DataSource();

  public static class Factory implements InitialContextFactory {
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
      // The proxy Context answers only a lookup of jdbc/activerecord, with DS; every other call
      // returns null.
      return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
          (proxy, method, args) -> "lookup".equals(method.getName()) && "jdbc/activerecord".equals(args[0]) ? DS : null);
    }
  }

  @Test
  void openSessionUsesTheDataSourceBoundInJndi() {
    System.setProperty("server.path", "src/test/jndi");
    // INITIAL_CONTEXT_FACTORY makes InitialContext use Factory above.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());
    DS.setUrl("jdbc:mysql://localhost:3306/activerecord");
    DS.setUsername("activerecord");
    DS.setPassword("activerecord");
    Session s = StoreManager.openSession();
    // One connection is active while the session is open and none after close, so close hands it
    // back to DS.
    assertEquals(1, DS.getActive());
    s.close();
    assertEquals(0, DS.getActive());
  }
}
