/*
 * Names the schema types and turns a SchemaDefinition into the client library's ParsedSchema.
 * fromValue maps a registry name to a constant. getParsedSchema copies the definition's type name
 * and text into a private record that carries no references.
 */
package app.schema;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;

import lombok.Getter;

/** Schema types the registry knows, by their registry names. */
@Getter
public enum SchemaParser {
    AVRO("AVRO"),
    JSON("JSON"),
    PROTOBUF("PROTOBUF");

    private final String value;

    SchemaParser(String value) {
        this.value = value;
    }

    /**
     * The match ignores case; a null or unknown name throws IllegalArgumentException.
     */
    public static SchemaParser fromValue(String value) {
        for (SchemaParser it : values()) {
            if (it.value.equalsIgnoreCase(value)) {
                return it;
            }
        }
        throw new IllegalArgumentException("Unknown schema type: " + value);
    }

    /** The definition as the registry client sends it; the registry itself checks the text. */
    public static ParsedSchema getParsedSchema(SchemaDefinition definition) {
        // The definition's schema type must be set, because its value is read here. The reference
        // list is always empty.
        return new Parsed(definition.getSchemaType().getValue(), definition.getSchema(), List.of());
    }

    /**
     * Java generates the record's accessors schemaType(), canonicalString() and references() from
     * its components, and they serve as the interface methods of the same names.
     */
    private record Parsed(String schemaType, String canonicalString, List<SchemaReference> references) implements ParsedSchema {
    }
}
