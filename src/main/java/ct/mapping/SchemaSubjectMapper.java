/*
 * Copies a VersionedSchema into a SchemaSubjectDTO. The version becomes text, for example 3
 * becomes "3", and a null schema type or compatibility stays null. SchemaType.valueOf throws
 * IllegalArgumentException on a type name it does not know.
 */
package ct.mapping;

import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaType;

import app.registry.SchemaRegistryService.VersionedSchema;

public final class SchemaSubjectMapper {

    private SchemaSubjectMapper() {
    }

    public static SchemaSubjectDTO toDto(VersionedSchema schema) {
        return new SchemaSubjectDTO(schema.getSubject(), schema.getId(), String.valueOf(schema.getVersion()),
                schema.getSchemaType() == null ? null : SchemaType.valueOf(schema.getSchemaType()),
                schema.getCompatibility() == null ? null : schema.getCompatibility().getValue(),
                schema.getSchema());
    }
}
