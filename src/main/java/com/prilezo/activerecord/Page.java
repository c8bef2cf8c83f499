/*
 * Holds one page of query results together with the total row count, and works out page navigation
 * from them, with pages counted from 1.
 */
package com.prilezo.activerecord;

import java.util.List;

public class Page<T> {
  private int totalCount;
  private int perPageSize;
  private int pageIndex;
  private List<T> list;

  public Page(int total, int perPageSize, int pageIndex, List<T> result) {
    this.totalCount = total;
    this.perPageSize = perPageSize;
    this.pageIndex = pageIndex;
    this.list = result;
  }

  public int perPageSize() {
    return perPageSize;
  }

  public int getPageIndex() {
    return pageIndex;
  }

  public int getTotalCount() {
    return totalCount;
  }

  /**
   * Rounds up, e.g. 25 rows at 10 per page gives 3, and a page size of 0 throws.
   */
  public int getTotalPages() {
    return (totalCount + perPageSize - 1) / perPageSize;
  }

  /**
   * Never below 1, e.g. page 1 gives 1.
   */
  public int getPreviousPageIndex() {
    int p = this.pageIndex - 1;
    if (p <= 0) {
      p = 1;
    }
    return p;
  }

  /**
   * Capped at the total page count, e.g. page 3 of 3 stays 3. With no rows the total is 0, so this
   * returns 0.
   */
  public int getNextPageIndex() {
    int p = this.pageIndex + 1;
    if (p >= getTotalPages()) {
      p = getTotalPages();
    }
    return p;
  }

  public List<T> getList() {
    return list;
  }
}
