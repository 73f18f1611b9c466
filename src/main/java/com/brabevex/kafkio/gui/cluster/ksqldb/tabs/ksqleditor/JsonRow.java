/*
 * Wraps one answer row as JSON values keyed by column name. Its getters turn a missing key, a JSON
 * null and a missing node alike into a Java null.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * A row of a statement answer: its JSON values by column name. A missing or JSON null value reads
 * as null.
 */
public class JsonRow implements QueryResult<Map<String, JsonNode>> {

    private final Map<String, JsonNode> values;

    public JsonRow(Map<String, JsonNode> values) {
        this.values = values;
    }

    public JsonNode getNode(String column) {
        JsonNode node = values.get(column);
        // Every typed getter goes through this method, so all three kinds of absent value become
        // null the same way.
        return node == null || node.isNull() || node.isMissingNode() ? null : node;
    }

    public String getText(String column) {
        JsonNode node = getNode(column);
        return node == null ? null : node.asText();
    }

    public Number getNumber(String column) {
        JsonNode node = getNode(column);
        // Jackson's numberValue gives null for a node that is not a number, so the text "5" yields
        // null and not 5.
        return node == null ? null : node.numberValue();
    }

    public Boolean getBoolean(String column) {
        JsonNode node = getNode(column);
        // Jackson's asBoolean gives true for the text "true" and for non-zero numbers. Any other
        // present value gives false.
        return node == null ? null : node.asBoolean();
    }
}
