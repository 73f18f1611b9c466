package app.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import app.ksql.KsqlResponse.KsqlResponseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

final class JsonTables {
    /**
     * Columns are the union of field names over all elements, in first-seen order. An element
     * lacking a column gets a missing-node cell. For example, [{a,b},{b,c}] gives columns a,b,c, and
     * the first row's c is missing.
     */
    static KsqlResponseTable fromJsonArray(String name, JsonNode value) {
        List<String> cols = new ArrayList<>();
        value.forEach(row -> {
            row.fieldNames().forEachRemaining(name1 -> {
                if (!cols.contains(name1)) {
                    cols.add(name1);
                }

            });
        });
        return KsqlResponseTable.builder().name(name).columns(cols).rows((
                List) StreamSupport.stream(value.spliterator(), false).map(o -> {
            return (List) cols.stream().map(o::path).collect(Collectors.toList());
        }).collect(Collectors.toList())).build();
    }

    /**
     * Arrays and scalars become a one-column table named "value" with a single cell.
     */
    static KsqlResponseTable fromJson(String name, JsonNode value) {
        if (!value.isObject()) {
            return KsqlResponseTable.builder().name(name).columns(List.of("value")).rows(List.of(List.of(value)))
                    .build();
        } else {
            return fromJsonWithColumns(name, Lists.newArrayList(value.fieldNames()), value);
        }
    }

    /**
     * Produces exactly one row. Columns absent from value get missing-node cells.
     */
    static KsqlResponseTable fromJsonWithColumns(String name, List<String> cols, JsonNode value) {
        return KsqlResponseTable.builder().name(name).columns(cols).rows(
                List.of(cols.stream().map(value::path).collect(Collectors.toList()))).build();
    }
}
