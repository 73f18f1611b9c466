/*
 * Converts one ksqlDB answer entity into display tables through JsonTables, preferring its arrays
 * of objects and falling back to the whole entity.
 */
package app.query;

import app.ksql.KsqlResponse.KsqlResponseTable;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/** Turns one entity of a ksqlDB statement answer into tables. */
public final class KsqlResponseParser {

    private KsqlResponseParser() {
    }

    /**
     * One table per field holding an array of objects (e.g. "streams" of SHOW STREAMS); an entity
     * without such a field becomes one table named after its "@type".
     */
    public static List<KsqlResponseTable> parseTables(JsonNode entity) {
        List<KsqlResponseTable> tables = new ArrayList<>();
        entity.properties().forEach(field -> {
            JsonNode value = field.getValue();
            // Empty arrays, and arrays whose first element is not an object, are skipped; only the
            // first element is checked.
            if (value.isArray() && !value.isEmpty() && value.get(0).isObject()) {
                tables.add(JsonTables.fromJsonArray(field.getKey(), value));
            }
        });
        if (tables.isEmpty()) {
            // Without an @type field, path gives a missing node and asText falls back to the name
            // result.
            tables.add(JsonTables.fromJson(entity.path("@type").asText("result"), entity));
        }
        return tables;
    }
}
