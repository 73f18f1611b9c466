/*
 * Pairs a VersionedSchema with an Exception, and isSuccess looks at the error alone.
 */
package app.registry;

import app.registry.SchemaRegistryService.VersionedSchema;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One subject's fetched schema, or the error that stopped it. */
@Getter
@AllArgsConstructor
public class SchemaFetchResult {
    private final VersionedSchema schema;
    private final Exception error;

    public boolean isSuccess() {
        return error == null;
    }
}
