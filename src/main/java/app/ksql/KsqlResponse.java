/*
 * Holds the bytes of a ksqlDB answer as received, and the table shape that answers are turned into
 * for display. The table's builder takes the column names under the name columns and stores them
 * as columnNames.
 */
package app.ksql;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** The raw JSON body the ksqlDB server answered a statement with. */
public record KsqlResponse(byte[] body) {

    /** One table shown for a statement's answer: a name, column names and rows of JSON cells. */
    @Getter
    public static final class KsqlResponseTable {
        private final String name;
        private final List<String> columnNames;
        private final List<List<JsonNode>> rows;

        @Builder
        private KsqlResponseTable(String name, List<String> columns, List<List<JsonNode>> rows) {
            this.name = name;
            this.columnNames = columns;
            this.rows = rows;
        }
    }
}
