/*
 * A cached Schema Registry client that adds a lookup of one subject's compatibility level. It
 * keeps its own reference to the REST service it was built with.
 */
package ct.clusters;

import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class RegistryClient extends CachedSchemaRegistryClient {

    private final RestService restService;

    public RegistryClient(RestService restService, int identityMapCapacity, List<SchemaProvider> providers, Map<String, ?> configs, Map<String, String> httpHeaders) {
        super(restService, identityMapCapacity, providers, configs, httpHeaders);

        this.restService = restService;
    }

    /**
     * Calls the REST service directly, not the client's caches, with the default request
     * properties. The true flag lets a subject without its own setting report the global level.
     */
    public final String subjectCompatibility(String subject) throws RestClientException, IOException {
        return restService.getConfig(DEFAULT_REQUEST_PROPERTIES, subject, true).getCompatibilityLevel();
    }

}
