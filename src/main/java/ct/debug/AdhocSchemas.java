/*
 * Clears earlier generated subjects from the active cluster's schema registry and registers a
 * user-chosen number of new ones, each holding a randomly built Avro record schema. After asking
 * for a count, execute deletes every subject with the fixed prefix and sets global compatibility
 * to NONE. It then registers one schema per new subject and extra versions for every twentieth.
 * randomAvroSchema builds each schema as a JSON string and keeps no state between calls.
 */
package ct.debug;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.util.RandomUtil;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.MainMenu;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;
import app.registry.SchemaRegistryService.VersionedSchema;
import app.schema.Compatibility;
import app.schema.SchemaDefinition;
import app.schema.SchemaParser;
import app.admin.SchemaService;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AdhocSchemas extends ActionBase<AdhocSchemas> {

    private final KafkIoServices stateManager;

    public AdhocSchemas(MainMenu mainMenu, KafkIoServices stateManager) {
        super(mainMenu);
        this.stateManager = stateManager;
    }

    /**
     * Builds the record JSON by hand; the field count is 50 + nextInt(400), so 50 to 449 fields.
     */
    private static String randomAvroSchema() {
        Random random = new Random();
        String recordName = "RandomRecord" + RandomUtil.randomString(6);
        int numFields = 50 + random.nextInt(400);
        StringBuilder schema = new StringBuilder();

        schema.append("{\"type\":\"record\",\"name\":\"").append(recordName).append("\",\"fields\":[");

        // Field names embed the index i, so they stay distinct within one record whatever the
        // random suffix.
        for (int i = 0; i < numFields; i++) {
            String fieldName = "f_" + i + "_" + RandomUtil.randomString(4);
            String fieldType;

            // Generate different types of fields for variety
            int typeChoice = random.nextInt(6);
            // nextInt(6) yields 0 to 5; values 0 to 4 map to fixed types and 5 falls to the
            // default nested record.
            switch (typeChoice) {
                case 0 -> fieldType = "\"string\"";
                case 1 -> fieldType = "\"int\"";
                case 2 -> fieldType = "\"long\"";
                case 3 -> fieldType = "\"boolean\"";
                case 4 -> {
                    // Array type
                    fieldType = "{\"type\":\"array\",\"items\":\"string\"}";
                }
                default -> {
                    // Nested record type
                    String nestedRecordName = recordName + "Nested" + i;
                    String nestedFieldName = "n_" + RandomUtil.randomString(3);
                    fieldType = "{\"type\":\"record\",\"name\":\"" + nestedRecordName +
                            "\",\"fields\":[{\"name\":\"" + nestedFieldName + "\",\"type\":\"string\"}]}";
                }
            }

            schema.append("{\"name\":\"").append(fieldName).append("\",\"type\":")
                    .append(fieldType).append("}");

            // A comma goes only between fields, never after the last one, keeping the array valid
            // JSON.
            if (i < numFields - 1) {
                schema.append(",");
            }
        }

        schema.append("]}");
        return schema.toString();
    }

    @Override
    public void execute() {
        Optional<ClusterContext> activeCluster = stateManager.getStateManager().getActiveCluster().getValue();
        DialogHost dialogUtil = stateManager.getDialogHost();
        SchemaService wrapperService = stateManager.getKafkaSchemasWrapperService();

        activeCluster.ifPresentOrElse(clusterContext -> {
            dialogUtil.askText(null, "Schemas", "How many?", "500").ifPresent(howManyGo -> {
                List<VersionedSchema> schemas = wrapperService
                        .listAllSchemas(clusterContext, false)
                        .getValue().getSchemas();

                String schemaNamePrefix = "test-subject-adhoc-";
                // The log line is written for every listed subject, but only subjects starting
                // with the prefix are deleted.
                schemas.forEach(each -> {
                    log.info("Deleting schema subject: {}", each.getSubject());
                    if (each.getSubject().startsWith(schemaNamePrefix))
                        wrapperService.deleteSchema(clusterContext, each.getSubject(), true, false);
                });

                // With compatibility NONE the registry accepts each new version of a subject even
                // though every version is an unrelated random schema.
                wrapperService.setGlobalCompatibility(clusterContext, Compatibility.NONE);

                // The count is parsed only after cleanup, so non-numeric input throws
                // NumberFormatException after the prefixed subjects have already been deleted.
                int schemasToCreate = Integer.parseInt(howManyGo);
                long schemaEnd;
                long schemaBegin = System.currentTimeMillis();
                for (int i = 0; i < schemasToCreate; i++) {
                    SchemaDefinition schemaDefinition = new SchemaDefinition();
                    schemaDefinition.setSchema(randomAvroSchema());
                    schemaDefinition.setSchemaType(SchemaParser.AVRO);
                    String testSubject = schemaNamePrefix + RandomUtil.randomString(6);
                    wrapperService.createOrUpdateSchema(clusterContext, testSubject, schemaDefinition);

                    // Generate multiple schema versions for some subjects
                    if (i % 20 == 0) { // Every 20th schema gets multiple versions
                        // Indexes 0, 20, 40 and so on get 50 extra versions each; for 500 subjects
                        // that is 25 subjects with 51 versions, or 1750 registrations in total.
                        log.info("Created {} schemas so far...", i + 1);
                        for (int j = 0; j < 50; j++) { // Create 50 more versions
                            SchemaDefinition updatedSchema = new SchemaDefinition();
                            updatedSchema.setSchema(randomAvroSchema());
                            updatedSchema.setSchemaType(SchemaParser.AVRO);
                            wrapperService.createOrUpdateSchema(clusterContext, testSubject, updatedSchema);
                        }
                    }
                }
                // The timing spans all registrations including extra versions, but not the cleanup
                // or the compatibility change.
                schemaEnd = System.currentTimeMillis();
                log.info("Created {} schemas in {} ms", schemasToCreate, (schemaEnd - schemaBegin));
            });
        }, () -> dialogUtil.showError(getOwnerWindow(), "Adhoc Action", "No active cluster context found."));
    }
}
