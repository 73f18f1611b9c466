/*
 * Three ways a statement is sent, chosen per parsed statement.
 */
package app.ksql;

/** How a KSQL text is sent: a push query, a pull query, or any other statement. */
public enum StatementType {
    QUERY_STREAM, QUERY, STATEMENT
}
