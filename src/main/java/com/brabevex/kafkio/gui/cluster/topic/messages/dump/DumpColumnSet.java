/*
 * Collects the chosen columns; a column added twice appears twice.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.dump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The columns of a dump in the order they were added; null (an unchecked column) is skipped.
 */
public class DumpColumnSet {

  private final List<DumpColumn> columns = new ArrayList<>();

  public void addColumn(DumpColumn column) {
    if (column != null) {
      columns.add(column);
    }
  }

  /**
   * Returns a read-only view: later addColumn calls show through it, but callers cannot change it.
   */
  public List<DumpColumn> getColumns() {
    return Collections.unmodifiableList(columns);
  }
}
