/*
 * Maps the registry's compatibility level names to enum constants and back. Each constant holds
 * its name as the registry spells it, and fromValue finds the constant for a given name.
 */
package app.schema;

import lombok.Getter;

/** Schema Registry compatibility levels, by their registry names. */
@Getter
public enum Compatibility {
    NONE("NONE"),
    BACKWARD("BACKWARD"),
    BACKWARD_TRANSITIVE("BACKWARD_TRANSITIVE"),
    FORWARD("FORWARD"),
    FORWARD_TRANSITIVE("FORWARD_TRANSITIVE"),
    FULL("FULL"),
    FULL_TRANSITIVE("FULL_TRANSITIVE");

    private final String value;

    Compatibility(String value) {
        this.value = value;
    }

    /**
     * The match ignores case, so "backward" gives BACKWARD. A null or unknown name matches no
     * constant and reaches the throw.
     */
    public static Compatibility fromValue(String value) {
        for (Compatibility it : values()) {
            if (it.value.equalsIgnoreCase(value)) {
                return it;
            }
        }
        throw new IllegalArgumentException("Unknown compatibility level: " + value);
    }
}
