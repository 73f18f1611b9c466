/*
 * Caches schema-registry schemas per cluster in two forms: one latest entry per subject in a list
 * keyed by the context's id name, and every version of a subject in lists keyed by id name plus
 * subject. A selected-schema holder per context object tracks the schema shown. Puts and removals
 * keep both forms in step and move the selection to the schema they leave as a subject's latest.
 * clearSchemas drops the all-versions lists of the subjects found in the latest list.
 */
package ct.cache;

import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.SchemaRegistryService.VersionedSchema;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaCache {

    private final Map<String, ObservableList<VersionedSchema>> latestSchemasByClusterId = FXCollections.observableHashMap();
    /**
     * Keyed by the id name concatenated directly with the subject, as getAllSchemas builds it.
     */
    private final Map<String, ObservableList<VersionedSchema>> allSchemasByKey = FXCollections.observableHashMap();
    private final Map<ClusterContext, ObservableHolder<VersionedSchema>> selectedSchemaByContext = FXCollections.observableHashMap();

    synchronized public final ObservableList<VersionedSchema> getLatestSchemas(ClusterContext clusterContext) {
        return latestSchemasByClusterId.computeIfAbsent(clusterContext.getIdName(), s -> FXCollections.observableArrayList());
    }

    synchronized public final void putSchema(ClusterContext clusterContext, String subject, VersionedSchema schema) {
        // Add new schema Version to full list
        var allSchemas = getAllSchemas(clusterContext, subject);
        // A version already present for this subject is replaced at its position, otherwise the
        // schema is appended.
        var already = allSchemas
            .stream()
            .filter(s -> {
                if (
                    s.getSubject().equals(subject) &&
                        s.getVersion().equals(schema.getVersion())
                ) return true;
                else return false;
            })
            .findFirst();
        if (already.isPresent()) {
            allSchemas.set(allSchemas.indexOf(already.get()), schema);
        }
        else {
            allSchemas.add(schema);
        }

        // Check if subject exists in latest schema list for this context
        var latestSchemas = getLatestSchemas(clusterContext);
        // The subject's latest entry is replaced by whatever version is put, even a lower one:
        // with v3 listed, putting v2 makes v2 the entry. The put schema then becomes the
        // selection.
        var existing = latestSchemas
            .stream()
            .filter(s -> s.getSubject().equals(subject))
            .findFirst();
        if (existing.isPresent()) {
            latestSchemas.set(latestSchemas.indexOf(existing.get()), schema);
        }
        else {
            latestSchemas.add(schema);
        }
        selectSchema(clusterContext, schema);
    }

    synchronized public final void removeSubjectSchemas(ClusterContext clusterContext, String subject) {
        // toList copies the versions first, so removeSchemaVersion does not change the list this
        // loop is iterating.
        getAllSchemas(clusterContext, subject)
            .stream()
            .map(VersionedSchema::getVersion)
            .toList()
            .forEach(version -> removeSchemaVersion(clusterContext, subject, version));
    }

    synchronized public final void removeSchemaVersion(ClusterContext clusterContext, String subject, Integer version) {
        // Remove from full list
        var allSchemas = getAllSchemas(clusterContext, subject);
        allSchemas
            .stream()
            .filter(sv -> sv.getVersion().equals(version))
            .findFirst()
            .ifPresent(allSchemas::remove);

        // Remove from latest list
        var latestSchemas = getLatestSchemas(clusterContext);
        // The latest list changes only when the subject's entry has the removed version. It then
        // gets the highest remaining version, which is also selected, even if another subject was
        // selected before. Example: with versions 1, 2 and 3 and 3 as latest, removing 3 makes 2
        // latest and selected, while removing 2 changes nothing here. With no versions left, the
        // selection is cleared and the entry removed.
        latestSchemas
            .stream()
            .filter(s ->
                s.getSubject().equals(subject) &&
                    s.getVersion().equals(version)
            )
            .findFirst()
            .ifPresent(s -> {
                var maxVersion = allSchemas
                    .stream()
                    .max(Comparator.comparingInt(VersionedSchema::getVersion));
                if(maxVersion.isPresent()) {
                    latestSchemas.set(latestSchemas.indexOf(s), maxVersion.get());
                    selectSchema(clusterContext, maxVersion.get());
                }
                else {
                    selectSchema(clusterContext, null);
                    latestSchemas.remove(s);
                }
            });
    }

    synchronized public final ObservableList<VersionedSchema> getAllSchemas(ClusterContext clusterContext, String subject) {
        return allSchemasByKey.computeIfAbsent(clusterContext.getIdName() + subject, s -> FXCollections.observableArrayList());
    }

    /**
     * The entry is looked up by oldSubject, so the new schema may carry a different subject. If no
     * entry has oldSubject, the schema is appended and the selection is left alone.
     */
    synchronized public final void updateLatestSchema(ClusterContext clusterContext, VersionedSchema latestSchema, String oldSubject) {
        log.info("Update latest schema to update: {} / {} / {}", clusterContext.getIdName(), latestSchema.getSubject(), latestSchema.getVersion());
        var cachedSchemas = getLatestSchemas(clusterContext);
        var selectedIndex = -1;
        for (var i = 0; i < cachedSchemas.size(); i++) {
            if (cachedSchemas.get(i).getSubject().equals(oldSubject)) {
                selectedIndex = i;
                break;
            }
        }
        var selectedSchemaHolder = getSelectedSchemaHolder(clusterContext);
        // Only a selection on oldSubject follows the replacement; a selection on another subject
        // stays where it is.
        var wasSelected = selectedSchemaHolder.presentProperty().get() &&
            Objects.equals(selectedSchemaHolder.getOptional().get().getSubject(), oldSubject);
        if (selectedIndex != -1) {
            cachedSchemas.set(selectedIndex, latestSchema);
            if (wasSelected) {
                log.info("Re-setting selected schema to updated schema: {} / {}", latestSchema.getSubject(), latestSchema.getVersion());
                selectSchema(clusterContext, latestSchema);
            }
        }
        else {
            cachedSchemas.add(latestSchema);
        }
    }

    synchronized public final void storeLatestSchemas(ClusterContext clusterContext, Collection<VersionedSchema> schemas) {
        storeSchemaList(clusterContext, schemas, getLatestSchemas(clusterContext));
    }

    synchronized public final void storeSchemas(ClusterContext clusterContext, Collection<VersionedSchema> schemas, String subject) {
        storeSchemaList(clusterContext, schemas, getAllSchemas(clusterContext, subject));
    }

    /**
     * Shared by storeLatestSchemas and storeSchemas, which pass the target list. A selection is
     * re-pointed to an entry with the same id and subject. When none matches, the selection is
     * left as it was, unlike the broker and consumer caches, which clear it.
     */
    synchronized private void storeSchemaList(ClusterContext clusterContext, Collection<VersionedSchema> schemas, ObservableList<VersionedSchema> cache) {
        Objects.requireNonNull(schemas);

        log.info("State-storing schemas: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        cache.setAll(schemas);

        var selectedSchemaHolder = getSelectedSchemaHolder(clusterContext);
        if(selectedSchemaHolder.presentProperty().get()) {
            cache
                .stream()
                .filter(s -> {
                    if (
                        Objects.equals(s.getId(), selectedSchemaHolder.getOptional().get().getId()) &&
                        Objects.equals(s.getSubject(), selectedSchemaHolder.getOptional().get().getSubject())
                    ) return true;
                    else return false;
                })
                .findFirst()
                .ifPresent(latestSchema -> selectSchema(clusterContext, latestSchema));
        }

        // Both logged sizes count map entries, not schemas.
        log.info("Current size of {} latest schemas: {}", clusterContext.getIdName(), latestSchemasByClusterId.size());
        log.info("Current size of {} all schemas: {}", clusterContext.getIdName(), allSchemasByKey.size());
    }

    synchronized public final void clearSchemas(ClusterContext clusterContext) {
        var cachedSchemas = getLatestSchemas(clusterContext);
        log.info("Clearing cluster {} latest/all schemas", clusterContext.getIdName());
        // Subjects are read from the latest list before it is cleared, because the all-versions
        // keys are rebuilt from them.
        cachedSchemas.forEach(s -> allSchemasByKey.remove(clusterContext.getIdName() + s.getSubject()));
        cachedSchemas.clear();
        latestSchemasByClusterId.remove(clusterContext.getIdName());
        selectedSchemaByContext.remove(clusterContext);
    }

    synchronized public final ObservableHolder<VersionedSchema> getSelectedSchemaHolder(ClusterContext clusterContext) {
        return selectedSchemaByContext.computeIfAbsent(clusterContext, s -> ObservableHolder.create());
    }

    synchronized public final void selectSchema(ClusterContext clusterContext, VersionedSchema latestSchema) {
        log.debug("Setting selected schema for cluster {} to: {} / {}", clusterContext.getIdName(), latestSchema != null ? latestSchema.getSubject() : "null", latestSchema != null ? latestSchema.getVersion() : "null");
        var selectedSchemaHolder = getSelectedSchemaHolder(clusterContext);
        // Sets the holder unless it already holds an object equal to the argument; null stores an
        // empty Optional.
        if (selectedSchemaHolder.getOptional().isEmpty() || !selectedSchemaHolder.getOptional().get().equals(latestSchema))
            selectedSchemaHolder.set(Optional.ofNullable(latestSchema));
    }
}
