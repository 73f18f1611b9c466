/*
 * Overrides the per-record hooks of RecordBuilder so each record of one send can get its own key
 * and value, filled in from the inherited text.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A RecordBuilder that substitutes variables in the key and value of each record:
 * ${index} (the record's 0-based position in the send), ${uuid} (a random UUID) and
 * ${timestamp} (the current time in epoch millis).
 */
public class TransactionalRecordBuilder extends RecordBuilder {

    /**
     * Matches only these three variable names; any other ${...} text stays as written.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(index|uuid|timestamp)}");

    @Override
    public String keyFor(int index) {
        return substitute(getKey(), index);
    }

    @Override
    public String valueFor(int index) {
        return substitute(getValue(), index);
    }

    private static String substitute(String text, int index) {
        // An unset key or value passes through as null instead of failing in the matcher.
        if (text == null) {
            return null;
        }
        // Each match is computed anew, so two ${uuid} in one text get different UUIDs, and
        // quoteReplacement keeps the result literal. Example: order-${index} at index 2 becomes
        // order-2.
        return VARIABLE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(switch (m.group(1)) {
            case "index" -> String.valueOf(index);
            case "uuid" -> UUID.randomUUID().toString();
            default -> String.valueOf(System.currentTimeMillis());
        }));
    }
}
