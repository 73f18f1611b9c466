/*
 * An immutable JSON Schema document: Lombok's @Value makes every field private and final with
 * getters, and the builder has set-prefixed setters. toJson writes one object in this order: $id
 * and $schema, then the root type's entries, then properties with required, then definitions, then
 * $ref. Each later key replaces an earlier one of the same name.
 */
package ct.jsonschema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;
import lombok.val;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

@Value
@Builder(builderClassName = "JsonSchemaBuilder", setterPrefix = "set")
public class JsonSchema2 {
    /**
     * Required for toJson, as are type and the fixed schema URI.
     */
    URI id;
    /**
     * Lombok leaves an initialized final field out of the builder, so every instance carries this
     * draft URI.
     */
    URI schema = URI.create("https://json-schema.org/draft/2020-12/schema");
    String title;

    SchemaNode type;

    /**
     * Each value is rendered with its own toJsonNode; a null or empty map writes no "properties"
     * key, and required is dropped too.
     */
    Map<String, JsonSchema> properties;
    Map<String, JsonSchema> definitions;
    List<String> required;

    String rootRef;

    /**
     * Each call makes a new ObjectMapper and returns compact JSON with no indentation.
     */
    public final String toJson() {
        val mapper = new ObjectMapper();

        val node = mapper.createObjectNode();
        // id and type must be set; a null in either throws here.
        node.set("$id", new TextNode(id.toString()));
        node.set("$schema", new TextNode(schema.toString()));

        // The type's entries go at top level after $id and $schema, so a same-named key from the
        // type replaces them. Later keys below replace the type's.
        node.setAll(this.type.toSchemaMap(mapper));

        if (properties != null && !properties.isEmpty()) {
            // Collectors.toMap builds a HashMap, so the written property order need not follow the
            // order of the input map.
            node.set(
                    "properties",
                    mapper.valueToTree(
                            properties.entrySet().stream()
                                    .map(nameToSchema ->
                                                    Tuples.of(nameToSchema.getKey(), nameToSchema.getValue().toJsonNode(mapper))
                                    )
                                    .collect(Collectors.toMap(Tuple2::getT1, Tuple2::getT2))
                    )
            );
            // Required is only written when properties are present.
            if (required != null && !required.isEmpty()) {
                node.set("required", mapper.valueToTree(required));
            }
        }

        if (definitions != null && !definitions.isEmpty()) {
            // Rendered like properties, with order not kept. The key is "definitions", which
            // rootRef values must point into.
            node.set(
                    "definitions",
                    mapper.valueToTree(
                            definitions.entrySet().stream()
                                    .map(e -> Tuples.of(e.getKey(), e.getValue().toJsonNode(mapper)))
                                    .collect(Collectors.toMap(Tuple2::getT1, Tuple2::getT2))
                    )
            );
        }

        if (rootRef != null) {
            // Written last, so a "$ref" from the root type's entries is replaced.
            node.set("$ref", new TextNode(rootRef));
        }

        return node.toString();
    }
}
