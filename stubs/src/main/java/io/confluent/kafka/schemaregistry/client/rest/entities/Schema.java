// Stand-in for the Schema Registry client library (not served by any package registry): only the
// members this program calls, speaking the registry's REST API over HTTP with JSON.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** One version of a subject as the registry returns it; equal when all fields are equal. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schema {
    private String subject;
    private Integer version;
    private Integer id;
    /** The registry leaves the type out for Avro schemas. */
    private String schemaType = "AVRO";
    private List<SchemaReference> references = new ArrayList<>();
    private String schema;
}
