/*
 * Constant example schemas for a Customer record with id, name and email, one for each schema
 * type. The class cannot be instantiated.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.create;

/**
 * Example schemas the create dialog fills in, one per schema type.
 */
public final class SchemaExamples {

    /**
     * email is a union of null and string with default null, which makes the field optional. Avro
     * requires the default to match the first branch of a union, so null comes first.
     */
    public static final String AVRO = """
            {
              "type": "record",
              "name": "Customer",
              "namespace": "com.example",
              "fields": [
                {"name": "id", "type": "long"},
                {"name": "name", "type": "string"},
                {"name": "email", "type": ["null", "string"], "default": null}
              ]
            }
            """;

    /**
     * Only id and name are listed as required, so email may be left out.
     */
    public static final String JSON = """
            {
              "$schema": "http://json-schema.org/draft-07/schema#",
              "title": "Customer",
              "type": "object",
              "properties": {
                "id": {"type": "integer"},
                "name": {"type": "string"},
                "email": {"type": "string"}
              },
              "required": ["id", "name"]
            }
            """;

    /**
     * Field numbers 1 to 3 identify the fields on the wire; they must stay unique within the
     * message.
     */
    public static final String PROTOBUF = """
            syntax = "proto3";
            package com.example;

            message Customer {
              int64 id = 1;
              string name = 2;
              string email = 3;
            }
            """;

    /**
     * Private so that only the constants are used.
     */
    private SchemaExamples() {
    }
}
