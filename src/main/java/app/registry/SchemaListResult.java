/*
 * Carries the schemas read for several subjects with the errors of the failed ones. hasErrors
 * treats a null error list like an empty one.
 */
package app.registry;

import app.registry.SchemaRegistryService.VersionedSchema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The schemas fetched for several subjects, and the errors of the subjects that failed. */
@Getter
@AllArgsConstructor
public class SchemaListResult {
    private final List<VersionedSchema> schemas;
    private final List<Exception> errors;

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }
}
