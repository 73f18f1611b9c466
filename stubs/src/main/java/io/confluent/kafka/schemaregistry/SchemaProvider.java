// Stand-in for the Schema Registry client library (not served by any package registry): only the
// members this program calls, speaking the registry's REST API over HTTP with JSON.
package io.confluent.kafka.schemaregistry;

public interface SchemaProvider {
}
