/*
 * Wraps the schema registry client for the UI. Each public method makes its registry calls on the
 * calling thread and turns any exception into a Result holding a KafkaException. On success,
 * changes to the cluster state model are queued with Platform.runLater, so they run later on the
 * JavaFX application thread. Hard deletes send a soft delete first and then the hard delete.
 * setSchemaCompatibility reuses listSchemaVersions to refresh the cached versions.
 */
package app.admin;

import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.logic.kafka.client.KafkaException;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.schema.Compatibility;
import app.schema.CompatibilityReport;
import app.schema.SchemaDefinition;

import app.registry.SchemaListResult;
import app.registry.SchemaRegistryService;
import app.registry.SchemaRegistryService.VersionedSchema;
import app.result.Result;
import app.settings.ConfigurationModel;

import java.util.List;

import javafx.application.Platform;

import lombok.extern.slf4j.Slf4j;

/**
 * Kafka Schema manager.
 */
@Slf4j
public class SchemaService {

  /**
   * Cached cluster state shown by the UI. Every write here goes through Platform.runLater, but
   * deleteLatestSchema reads getLatestSchemas directly on the calling thread.
   */
  private final ClusterStateManager view;

  private final ConfigurationModel registryClient;

  /**
   * Client that every registry call in this class goes through.
   */
  private final SchemaRegistryService schemaClient;

  public SchemaService(SchemaRegistryService schemaClient,
                       ClusterStateManager view,
                       ConfigurationModel registryClient) {
    this.view = view;
    this.registryClient = registryClient;
    this.schemaClient = schemaClient;
  }

  /**
   * Soft/hard delete schema version.
   */
  public Result<Boolean> deleteSchemaVersion(ClusterContext context,
                                             String subject,
                                             Integer version,
                                             boolean hardDelete) {
    try {
      log.info("Deleting schema version/schema: {}/{}", version, subject);

      // A hard delete is preceded by a soft delete of the version
      if (hardDelete) {
        schemaClient.deleteVersion(context, subject, version, false);
      }
      // With hardDelete false this is the only call, a soft delete; with true it is the second,
      // permanent delete of the version that was just soft-deleted.
      schemaClient.deleteVersion(context, subject, version, hardDelete);

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> view.removeSchemaVersion(context, subject, version));

      // The view removal is only queued, so the caller can get true before the model shows the
      // change.
      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not delete schema version", e));
    }
  }

  /**
   * Soft/hard delete latest version of schema.
   */
  public Result<Boolean> deleteLatestSchema(ClusterContext context, String subject, boolean hardDelete) {
    try {
      log.info("Deleting latest schema: {}", subject);

      // The version number comes from the view's cached latest schemas, not from the registry; the
      // first entry whose subject matches is used, and the Optional is empty if the subject is not
      // cached.
      final var lastVersion = view.getLatestSchemas(context).stream()
          .filter(schema -> schema.getSubject().equals(subject))
          .findFirst();

      if (hardDelete) {
        // If the subject is not cached, orElseThrow throws before any registry call, so nothing is
        // deleted and the catch returns the error Result. Example: a cached latest version 3 for a
        // subject leads to a soft delete of the latest version and then a hard delete of version
        // 3.
        final var versionNumber = lastVersion.orElseThrow().getVersion();
        // Soft-delete latest version first
        schemaClient.deleteLatestVersion(context, subject);
        // Hard-delete latest version too
        schemaClient.deleteVersion(context, subject, versionNumber, true);
      } else {
        // A soft delete goes ahead even without a cached entry; in that case ifPresent below skips
        // the view update.
        schemaClient.deleteLatestVersion(context, subject);
      }

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> lastVersion.ifPresent(
          version -> view.removeSchemaVersion(context, subject, version.getVersion())));

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not delete schema", e));
    }
  }

  /**
   * Soft/hard delete all schema.
   */
  public Result<Boolean> deleteSchema(ClusterContext context,
                                      String subject,
                                      boolean hardDelete,
                                      boolean updateView) {
    try {
      log.info("Deleting entire schema: {}", subject);

      if (hardDelete) {
        // Soft-delete subject first
        schemaClient.deleteSubject(context, subject, false);
        // Hard-delete subject too
        schemaClient.deleteSubject(context, subject, true);
      } else {
        schemaClient.deleteSubject(context, subject, false);
      }

      // With updateView false the subject is still deleted in the registry, but its cached schemas
      // stay in the view.
      if (updateView) {
        Platform.runLater(() -> view.removeSubjectSchemas(context, subject));
      }

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not delete schema", e));
    }
  }

  /**
   * Check if given schema definition is compatible with existing registered schema.
   *
   * @param context Cluster context.
   * @param subjectName Registered schema name.
   * @param schemaDefinition New schema definition.
   */
  public Result<CompatibilityReport> checkSchemaCompatibility(ClusterContext context,
                                                              String subjectName,
                                                              SchemaDefinition schemaDefinition) {
    try {
      // Only reads from the registry; neither the view nor any registered schema changes.
      final var compatibilityReport = schemaClient
          .testCompatibility(context, subjectName, schemaDefinition);

      return new Result<>(compatibilityReport);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not check schema compatibility", e));
    }
  }

  public Result<VersionedSchema> createOrUpdateSchema(ClusterContext context,
                                                      String subjectName,
                                                      SchemaDefinition schemaDefinition) {
    try {
      // Register schema
      final var response = schemaClient.register(context, subjectName, schemaDefinition);

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> view.putSchema(context, subjectName, response));

      return new Result<>(response);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not create or update schema", e));
    }
  }

  public Result<Compatibility> getGlobalCompatibility(ClusterContext context) {
    try {
      // A plain read with no view update.
      final var globalCompatibility = schemaClient.getGlobalCompatibility(context);
      return new Result<>(globalCompatibility);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get global compatibility level", e));
    }
  }

  public Result<Boolean> setGlobalCompatibility(ClusterContext context, Compatibility compatibility) {
    try {
      log.info("Setting schema registry default compatibility level to {}", compatibility);
      // Only the registry default changes; no cached schema is refreshed.
      schemaClient.updateGlobalCompatibility(context, compatibility);
      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not set global compatibility level", e));
    }
  }

  public Result<Boolean> setSchemaCompatibility(ClusterContext context,
                                                String subject,
                                                Compatibility compatibility) {
    try {
      log.info("Setting schema compatibility level to {}", compatibility);
      schemaClient.updateCompatibility(context, subject, compatibility);

      // The Result is ignored, so a failure here does not stop this method. On success it queues
      // setSchemas, which runs before the putSchema below because runLater tasks run in the order
      // they are queued.
      listSchemaVersions(context, subject);

      // A failure here, after the compatibility was already changed, still makes the method return
      // an error Result.
      final var latestVersion = schemaClient.getLatest(context, subject);
      Platform.runLater(() -> view.putSchema(context, subject, latestVersion));

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not set schema compatibility level", e));
    }
  }

  public Result<List<VersionedSchema>> listSchemaVersions(ClusterContext context, String subject) {
    try {
      // Fetches every version of the subject, and they replace the subject's cached schemas.
      final var schemas = schemaClient.getAllVersions(context, subject);

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> view.setSchemas(context, schemas, subject));

      return new Result<>(schemas);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get schema information", e));
    }
  }

  public Result<VersionedSchema> getSchemas(ClusterContext context, String subject) {
    try {
      // Errors are collected in the result rather than thrown, so they are checked explicitly
      // below.
      final var schemaResult = schemaClient.collectSchemas(context, List.of(subject));

      if (schemaResult.hasErrors()) {
        // Throwing first and only exception. Shouldn't we return all?
        throw schemaResult.getErrors().getFirst();
      }

      final VersionedSchema versionedSchema;
      // A null or empty schema list gives a successful Result with a null value and no view
      // update.
      if (schemaResult.getSchemas() != null && !schemaResult.getSchemas().isEmpty()) {
        versionedSchema = schemaResult.getSchemas().getFirst();
      } else {
        versionedSchema = null;
      }

      // Modify the the model from the JavaFX application thread
      if (versionedSchema != null) {
        Platform.runLater(() -> view.updateLatestSchema(context, versionedSchema, subject));
      }

      return new Result<>(versionedSchema);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get schemas information", e));
    }
  }

  public Result<SchemaListResult> listAllSchemas(ClusterContext context, boolean updateView) {
    try {
      final var subjects = schemaClient.getAllSubjects(context);
      // Looks up the schemas of every subject returned by the first call. Errors for single
      // subjects stay inside the SchemaListResult: this method does not check hasErrors, so it
      // still returns a successful Result.
      final var result = schemaClient.collectSchemas(context, subjects);

      // With updateView true, the collected schemas replace the view's latest schemas, even when
      // some subjects failed.
      if (updateView && result.getSchemas() != null) {
        // Modify the the model from the JavaFX application thread
        Platform.runLater(() -> view.setLatestSchemas(context, result.getSchemas()));
      }

      return new Result<>(result);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get schemas information", e));
    }
  }

}
