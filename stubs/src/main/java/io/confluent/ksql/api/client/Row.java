// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;

/** One result row: the JSON array of values the server sent, read by column name. */
public final class Row {
    /**
     * Only getters by column name exist here, while the library's Row also reads values by 1-based
     * column index and offers getValue and isNull.
     */
    private final List<String> columnNames;
    private final List<ColumnType> columnTypes;
    private final JsonNode values;

    public Row(List<String> columnNames, List<ColumnType> columnTypes, JsonNode values) {
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.values = values;
    }

    public List<String> columnNames() {
        return columnNames;
    }

    public List<ColumnType> columnTypes() {
        return columnTypes;
    }

    private JsonNode value(String columnName) {
        int index = columnNames.indexOf(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("No column with name: " + columnName);
        }
        JsonNode value = values.get(index);
        return value == null || value.isNull() ? null : value;
    }

    public String getString(String columnName) {
        JsonNode v = value(columnName);
        return v == null ? null : v.isTextual() ? v.asText() : v.toString();
    }

    public Integer getInteger(String columnName) {
        JsonNode v = value(columnName);
        return v == null ? null : v.asInt();
    }

    public Long getLong(String columnName) {
        JsonNode v = value(columnName);
        return v == null ? null : v.asLong();
    }

    public Double getDouble(String columnName) {
        JsonNode v = value(columnName);
        return v == null ? null : v.asDouble();
    }

    public Boolean getBoolean(String columnName) {
        JsonNode v = value(columnName);
        return v == null ? null : v.asBoolean();
    }

    public BigDecimal getDecimal(String columnName) {
        JsonNode v = value(columnName);
        return v == null ? null : new BigDecimal(v.asText());
    }

    /** BYTES values travel as base64 text. */
    public byte[] getBytes(String columnName) {
        JsonNode v = value(columnName);
        return v == null ? null : Base64.getDecoder().decode(v.asText());
    }

    public KsqlArray getKsqlArray(String columnName) {
        JsonNode v = value(columnName);
        return v == null ? null : new KsqlArray(v);
    }

    public KsqlObject getKsqlObject(String columnName) {
        JsonNode v = value(columnName);
        return v == null ? null : new KsqlObject(v);
    }
}
