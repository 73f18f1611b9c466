/*
 * The text given to fromValue must be an exact constant name, because valueOf throws for anything
 * else.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** How a binding's resource name matches: the name itself or every name it starts. */
public enum PatternTypeDTO {
    LITERAL, PREFIXED, UNKNOWN;

    public static PatternTypeDTO fromValue(String value) {
        return valueOf(value);
    }
}
