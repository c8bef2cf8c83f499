/*
 * Builds the Notes table through a raw session, then drives the Note model through create,
 * filtered queries, an update, pagination, a cached read and a transaction that is rolled back,
 * printing each result.
 */
import com.prilezo.activerecord.Base;
import com.prilezo.activerecord.Hash;
import com.prilezo.activerecord.Model;
import com.prilezo.activerecord.Page;
import com.prilezo.activerecord.Session;
import com.prilezo.activerecord.StoreManager;
import com.prilezo.activerecord.TransactionException;
import com.prilezo.activerecord.annotation.Column;

import java.util.ArrayList;

/**
 * Example: a model on the table Notes, worked through the library with the settings in
 * config/database.properties.
 */
public class Example {

  public static class Note extends Base {
    @Column(name = "id")
    Long id;
    @Column(name = "title")
    String title;
    @Column(name = "stars")
    Integer stars;
  }

  public static void main(String[] args) {
    Session session = StoreManager.openSession();
    try {
      // Dropping the table first lets a rerun start from an empty table, so the three notes get
      // ids 1 to 3.
      session.executeUpdate("DROP TABLE IF EXISTS Notes", new ArrayList<>());
      session.executeUpdate("CREATE TABLE Notes (id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(50), stars INT)",
          new ArrayList<>());
    }
    finally {
      // Closing in finally hands the connection back even if the DDL throws.
      session.close();
    }

    Model<Note> notes = Model.of(Note.class);
    notes.create(Hash.of("title", "milk", "stars", 1));
    notes.create(Hash.of("title", "bread", "stars", 3));
    notes.create(Hash.of("title", "jam", "stars", 5));
    System.out.println("created:   " + notes.all());
    // With stars 1, 3 and 5, the fragment binds 2 to its placeholder and lists bread and jam in id
    // order.
    System.out.println("stars > 2: " + notes.where("stars > ?", 2).order("id").list());

    Note bread = notes.where("title = ?", "bread").first();
    bread.stars = 4;
    // bread came from a query, so save updates its row instead of inserting a new one.
    bread.save();
    System.out.println("updated:   " + notes.find(bread.id));

    // Page 2 of size 2 over three notes holds only jam; three rows at two per page gives 2 pages.
    Page<Note> page = notes.order("id").paginate(2, 2);
    System.out.println("page 2 of " + page.getTotalPages() + ": " + page.getList());

    System.out.println("cached:    " + notes.findCachedById(1L));

    try {
      // The throw makes withTranscation roll back the tea insert and wrap the exception as the
      // cause of a TransactionException, so the count printed stays 3.
      StoreManager.withTranscation(s -> {
        notes.create(Hash.of("title", "tea", "stars", 2));
        throw new IllegalStateException("changed my mind");
      });
    }
    catch (TransactionException e) {
      System.out.println("rolled back (" + e.getCause().getMessage() + "), count: "
          + notes.sqlQuery().queryForObject("count(*)"));
    }
  }
}
