// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import java.util.Locale;

public final class ColumnType {
    public enum Type { STRING, INTEGER, BIGINT, DOUBLE, BOOLEAN, DECIMAL, BYTES, ARRAY, MAP, STRUCT, TIMESTAMP, DATE, TIME }

    private final Type type;

    /** typeText as the server sends it, e.g. "BIGINT", "DECIMAL(4, 2)", "ARRAY<STRING>". */
    public ColumnType(String typeText) {
        this.type = Type.valueOf(typeText.replaceAll("[^A-Za-z].*", "").toUpperCase(Locale.ROOT));
    }

    public Type getType() {
        return type;
    }
}
