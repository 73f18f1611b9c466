/*
 * Wraps a ksqlDB client Row with an index, so that sorting restores the order the rows were
 * numbered in.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor;

import io.confluent.ksql.api.client.Row;

/**
 * A query row with its number in the order of arrival; rows sort by that number.
 */
public class IndexedRow implements QueryResult<Row>, Comparable<IndexedRow> {

    private final int index;
    private final Row row;

    public IndexedRow(int index, Row row) {
        this.index = index;
        this.row = row;
    }

    public Row getRow() {
        return row;
    }

    @Override
    public int compareTo(IndexedRow other) {
        // Integer.compare cannot overflow the way subtraction could. Index 3 sorts before index
        // 10, and equal indexes compare as 0.
        return Integer.compare(index, other.index);
    }
}
