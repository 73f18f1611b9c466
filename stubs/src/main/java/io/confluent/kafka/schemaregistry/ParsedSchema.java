// Stand-in for the Schema Registry client library (not served by any package registry): only the
// members this program calls, speaking the registry's REST API over HTTP with JSON.
package io.confluent.kafka.schemaregistry;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;

public interface ParsedSchema {

    String schemaType();

    String canonicalString();

    List<SchemaReference> references();
}
