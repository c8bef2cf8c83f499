package com.prilezo.activerecord;

import com.prilezo.activerecord.annotation.Column;
import com.prilezo.activerecord.annotation.Table;

/**
 * Test model on the table items, with an Integer id and a field that is not a column first.
 */
@Table(name = "items")
public class Item extends Base {
  String note;

  @Column(name = "id")
  Integer id;
  @Column(name = "user_id")
  Long userId;
  @Column(name = "title")
  String title;
}
