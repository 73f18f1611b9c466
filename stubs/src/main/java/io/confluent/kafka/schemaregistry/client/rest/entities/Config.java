// Stand-in for the Schema Registry client library (not served by any package registry): only the
// members this program calls, speaking the registry's REST API over HTTP with JSON.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Config {
    private String compatibilityLevel;
}
