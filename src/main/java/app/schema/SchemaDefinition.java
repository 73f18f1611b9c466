/*
 * Data holder pairing a schema text with its SchemaParser type, with Lombok-made accessors.
 */
package app.schema;

import lombok.Data;

/** A schema text with its type, as entered for registering or testing. */
@Data
public class SchemaDefinition {
    private String schema;
    private SchemaParser schemaType;
}
