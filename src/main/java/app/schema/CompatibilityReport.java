/*
 * Data holder with Lombok-made accessors, equals and hashCode; compatible is a boxed Boolean, so
 * it can be null.
 */
package app.schema;

import java.util.List;

import lombok.Data;

/** Outcome of a compatibility test: compatible, or the registry's reasons why not. */
@Data
public class CompatibilityReport {
    private Boolean compatible;
    private List<String> messages;
}
