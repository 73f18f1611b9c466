/*
 * Holds the state behind the Schema Registry pane for one cluster: the global compatibility level,
 * text bindings for the selected schema's id and version, and access to the state manager's schema
 * lists and selection holder. Loading and changing the global level run as background tasks under
 * a mask, and failures are shown in an error dialog. The view calls selectSubject,
 * loadDefaultCompatibility and changeGlobalCompatibility in response to the user.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.schemaregistry.popup.SchemaWindowView;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.SchemaRegistryService.VersionedSchema;
import app.admin.SchemaService;
import app.schema.Compatibility;
import app.schemaregistry.tasks.FetchSchemaVersionsTask;
import app.schemaregistry.tasks.RefreshSchemasTask;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaRegistryViewModel extends BaseViewModel {

    private final StringProperty subjectName = new SimpleStringProperty();

    /**
     * Starts at NONE, the value the compatibility combo preselects, and is overwritten when the
     * registry's level arrives.
     */
    private final ObjectProperty<Compatibility> compatibilityLevel = new SimpleObjectProperty<>(Compatibility.NONE);

    private final KafkIoServices services;

    private final StringBinding schemaIdText;

    private final StringBinding schemaVersionText;

    private final SchemaService registryClient;

    private final ClusterContext clusterContext;

    public SchemaRegistryViewModel(final ClusterContext clusterContext, final KafkIoServices services) {
        this.services = Objects.requireNonNull(services);
        this.clusterContext = clusterContext;
        this.registryClient = services.getKafkaSchemasWrapperService();

        final var selectedSchema = this.services.getStateManager().getSchemaHolder(clusterContext);

        // Both bindings depend on the selection holder and recompute when it changes; a schema
        // with id 42 yields "42", and no selection yields empty text.
        this.schemaIdText = Bindings.createStringBinding(() -> {
            if (selectedSchema.presentProperty().get()) {
                final VersionedSchema schema = selectedSchema.get().get();
                return String.valueOf(schema.getId());
            }
            return "";
        }, selectedSchema);

        this.schemaVersionText = Bindings.createStringBinding(() -> {
            if (selectedSchema.presentProperty().get()) {
                final VersionedSchema schema = selectedSchema.get().get();
                return String.valueOf(schema.getVersion());
            }
            return "";
        }, selectedSchema);
    }

    public final void loadDefaultCompatibility(final Node node) {

        // The schema refresh task is submitted first, so every compatibility reload also resubmits
        // RefreshSchemasTask.
        new RefreshSchemasTask(node, services, clusterContext).submit();
        // throwIfFailed turns a failed registry result into an exception so it reaches onError,
        // which logs it and shows an error dialog; on success the level is stored and listeners
        // such as the view's combo pick it up.
        final var task = BackgroundTask.of(() -> registryClient.getGlobalCompatibility(clusterContext).throwIfFailed().getValue()).onError(e -> {
            log.error(e.getMessage(), e);
            services.getDialogService().showError(ButtonFactory.getWindow(node),
                    Messages.get("Error retrieving default compatibility level."), Messages.get("Error retrieving default compatibility level."), e);
        }).onSuccess(result -> {
            compatibilityLevel.set(result);
        });

        services.getMaskerService().runWithMask("Retrieving default compatibility level...", task);
    }

    public final ObservableList<VersionedSchema> getSchemas() {
        return services.getStateManager().getLatestSchemas(clusterContext);
    }

    public final void selectSubject(final SchemaRegistryView view, final SchemaSubjectDTO s) {

        // Finds the first latest schema whose subject equals the DTO's subject; a null DTO or no
        // match passes null to selectSchema.
        final var versionedSchema = s == null
                ? null
                : services.getStateManager().getLatestSchemas(clusterContext)
                .filtered(it -> it.getSubject().equals(s.getSubject()))
                .stream()
                .findFirst()
                .orElse(null);

        services.getStateManager().selectSchema(clusterContext, versionedSchema);

        if (s == null) {
            return;
        }
        // Versions are fetched only when the cached list for the subject is null or empty; an
        // already loaded list is reused.
        final var versions = getVersions(s.getSubject());
        if (versions == null || versions.isEmpty()) {
            new FetchSchemaVersionsTask(view, services, clusterContext, s.getSubject()).submit();
        }
    }

    public final ObservableList<VersionedSchema> getVersions(final String s) {
        return services.getStateManager().getAllSchemas(clusterContext, s);
    }

    public boolean copySubject() {
        // The subject is null when nothing is selected; the clipboard manager's result is returned
        // unchanged.
        final String subject = this.getSelectedSchemaProperty()
                .get()
                .map(VersionedSchema::getSubject)
                .orElse(null);
        return services.getClipBoardManager().copyToClipboard(subject);
    }

    public final ObservableHolder<VersionedSchema> getSelectedSchemaProperty() {
        return services.getStateManager().getSchemaHolder(clusterContext);
    }

    public final void openSchemaWindow(Node owner) {
        // orElseThrow makes this fail with NoSuchElementException when no schema is selected.
        final var data = getSelectedSchemaProperty().get().orElseThrow();
        final var view = services.getObjectFactory().create(SchemaWindowView.class, services, clusterContext, data).owner(owner);
        services.getStageService().show(view);
    }

    public final ObjectProperty<Compatibility> getCompatibilityLevelProperty() {
        return compatibilityLevel;
    }

    public final boolean changeGlobalCompatibility(SchemaRegistryView view, Compatibility it) {

        // Choosing the level already held returns true with no dialog, which covers combo updates
        // made by loadDefaultCompatibility and the combo's rollback.
        if (compatibilityLevel.get() != null && compatibilityLevel.get().equals(it)) {
            // no need for any action
            return true;
        }

        final boolean result = services.getDialogService().confirm(ButtonFactory.getWindow(view), Messages.get("Change default compatibility level to %0", it),
                Messages.get("Are you sure you wish to change the default compatibility level to %0? The change will "
                        + "apply to new schemas, but may also apply to any existing schemas where no level has already "
                        + "been set.", it), Messages.get("Yes"), Messages.get("Cancel"));

        // An AtomicBoolean is used because the task callbacks are lambdas and cannot assign a
        // local variable.
        final var completedSuccessfully = new AtomicBoolean(false);

        if (result) {
            final var task = BackgroundTask.of(() -> registryClient.setGlobalCompatibility(clusterContext, it).throwIfFailed().getValue())
                    .onError(e -> {
                        log.error(e.getMessage(), e);
                        services.getDialogService().showError(ButtonFactory.getWindow(view), Messages.get("Error setting global compatibility level."), Messages.get("Error setting global compatibility level."), e);
                        completedSuccessfully.set(false);
                    })
                    .onSuccess(result1 -> {
                        // On success the level is stored and then reloaded from the registry,
                        // which also resubmits the schema refresh task.
                        compatibilityLevel.set(it);
                        loadDefaultCompatibility(view);
                        completedSuccessfully.set(true);
                    });
            services.getMaskerService().runWithMask("Retrieving global compatibility level...", task);
        }

        // Returns the flag as it stands once runWithMask returns: false when the dialog was
        // declined, otherwise whatever a task callback has set by then.
        return completedSuccessfully.get();
    }

    public final StringBinding getSchemaIdText() {
        return schemaIdText;
    }

    public final StringBinding getSchemaVersionText() {
        return schemaVersionText;
    }
}
