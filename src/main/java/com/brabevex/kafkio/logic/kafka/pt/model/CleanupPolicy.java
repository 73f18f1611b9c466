/*
 * Maps a cleanup.policy string to a constant, giving UNKNOWN for null or for any unrecognised
 * text.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Getter;

/** The values of a topic's cleanup.policy. */
@Getter
public enum CleanupPolicy {
    DELETE("delete"),
    COMPACT("compact"),
    COMPACT_DELETE("compact,delete"),
    /**
     * UNKNOWN carries a null policy string.
     */
    UNKNOWN(null);

    private final String policy;

    CleanupPolicy(String policy) {
        this.policy = policy;
    }

    /** The policy of a cleanup.policy value; both orders of "compact,delete" are the same policy. */
    public static CleanupPolicy of(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        // Spaces are removed first, so "delete, compact" matches COMPACT_DELETE. Case is kept, so
        // "DELETE" gives UNKNOWN.
        return switch (value.replace(" ", "")) {
            case "delete" -> DELETE;
            case "compact" -> COMPACT;
            case "compact,delete", "delete,compact" -> COMPACT_DELETE;
            default -> UNKNOWN;
        };
    }
}
