// Stand-in for the Schema Registry client library (not served by any package registry): only the
// members this program calls, speaking the registry's REST API over HTTP with JSON.
package io.confluent.kafka.schemaregistry.client.rest.exceptions;

import lombok.Getter;

/** An error answer of the registry: HTTP status and the registry's own error code. */
@Getter
public class RestClientException extends Exception {
    private final int status;
    private final int errorCode;

    public RestClientException(String message, int status, int errorCode) {
        super(message + " (HTTP " + status + ", error code " + errorCode + ")");
        this.status = status;
        this.errorCode = errorCode;
    }
}
