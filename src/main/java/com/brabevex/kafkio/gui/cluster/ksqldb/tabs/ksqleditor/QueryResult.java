package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor;

/**
 * A row of a ksqlDB result table, holding the answer's values of type T.
 */
public interface QueryResult<T> {
}
