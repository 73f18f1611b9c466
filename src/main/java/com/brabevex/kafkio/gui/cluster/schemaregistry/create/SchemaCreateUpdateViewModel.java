/*
 * Holds the state of the schema create/update dialog as JavaFX properties and runs the registry
 * calls behind its buttons. In update mode the constructor loads subject, type, text and
 * compatibility from the cluster's schema holder; otherwise the defaults are an empty subject,
 * AVRO and NONE. Each action wraps one schemas wrapper service call in a BackgroundTask. A failed
 * Result is thrown so onFailure shows an error dialog, and onSuccess reports or stores the
 * outcome. Every task runs through the masker service over the caller's region. After a successful
 * create, schemaExists becomes true and the message wording switches to update.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.create;

import com.brabevex.common.javafx.gui.alerts.ListOfErrorsDialog;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.SchemaRegistryService;
import app.result.Result;
import app.schema.Compatibility;
import app.schema.CompatibilityReport;
import app.schema.SchemaDefinition;
import app.schema.SchemaParser;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Region;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class SchemaCreateUpdateViewModel extends BaseViewModel {
    private final KafkIoServices services;
    private final ClusterContext clusterContext;


    /**
     * Null until createSchema succeeds, then the VersionedSchema returned by the registry. The
     * view listens to it to fill its result panel.
     */
    @Getter
    private final ObjectProperty<SchemaRegistryService.VersionedSchema> schema = new SimpleObjectProperty<>();
    /**
     * Set from the constructor argument and set to true after a successful create. The view
     * switches modes on each change.
     */
    @Getter
    private final BooleanProperty schemaExists = new SimpleBooleanProperty();


    @Getter
    private final StringProperty schemaText = new SimpleStringProperty("");
    @Getter
    private final StringProperty subject = new SimpleStringProperty("");
    @Getter
    private final ObjectProperty<SchemaParser> schemaType = new SimpleObjectProperty<>(SchemaParser.AVRO);
    @Getter
    private final ObjectProperty<Compatibility> compatibilityLevel = new SimpleObjectProperty<>(Compatibility.NONE);

    /**
     * Holds only subjectValidator, so its status is valid exactly when the subject passes that
     * check.
     */
    private CompositeValidator validator;
    private Validator subjectValidator;
    /**
     * initMessages chooses these words from schemaExists. They must be refreshed after
     * schemaExists changes, or messages keep the old wording.
     */
    private String pastTense;
    private String presentParticiple;
    private String capitalizedParticiple;

    public SchemaCreateUpdateViewModel(final ClusterContext clusterContext, final KafkIoServices services, final boolean exists) {
        this.services = Objects.requireNonNull(services);
        this.clusterContext = clusterContext;
        // schemaExists must be set before initMessages, which reads it.
        this.schemaExists.set(exists);
        initMessages();
        this.validator = new CompositeValidator();

        if (this.schemaExists.get()) {
            // Update mode requires the cluster's schema holder to contain a schema; an empty
            // holder throws here.
            var schema = services.getStateManager().getSchemaHolder(this.clusterContext).get().orElseThrow();
            this.subject.set(schema.getSubject());
            // A null type from the stored schema falls back to the AVRO value before fromValue
            // converts it.
            this.schemaType.set(SchemaParser.fromValue(Optional.ofNullable(schema.getSchemaType()).orElse(SchemaParser.AVRO.getValue())));
            this.schemaText.setValue(schema.getSchema());
            // A null stored compatibility keeps the NONE default.
            if (schema.getCompatibility() != null) {
                this.compatibilityLevel.set(schema.getCompatibility());
            }
        }

        validator = new CompositeValidator();

        // Marks the subject invalid whenever TextUtils.isNotBlank returns false for it, which
        // disables the view's create/update button.
        subjectValidator = new FunctionBasedValidator<>(this.subject, TextUtils::isNotBlank,
            ValidationMessage.error(Messages.translate("Please enter a schema subject name.")));
        validator.addValidators(subjectValidator);
    }

    private void initMessages() {
        if (this.schemaExists.get()) {
            pastTense = "updated";
            presentParticiple = "updating";
            capitalizedParticiple = "Updating";
        } else {
            pastTense = "created";
            presentParticiple = "creating";
            capitalizedParticiple = "Creating";
        }
    }

    /**
     * The view binds the action button's disabled state to this status.
     */
    public final ValidationStatus getCompositeStatus() {
        return validator.getValidationStatus();
    }

    public final ValidationStatus getSubjectStatus() {
        return subjectValidator.getValidationStatus();
    }

    /* Actions */
    public final void createSchema(final Region region) {
        // Text and type are captured here on the calling thread at click time. The subject, by
        // contrast, is read when the task body runs.
        final SchemaDefinition request = buildRequest();

        BackgroundTask task = BackgroundTask.create(() -> {
                Result<SchemaRegistryService.VersionedSchema> result =
                        this.services.getKafkaSchemasWrapperService().createOrUpdateSchema(
                            this.clusterContext, subject.get(), request);
                // A failed Result is thrown here so the task's failure handler reports it instead
                // of returning a value.
                result.throwIfFailed();
                return result.getValue();
            })
            .onFailure(throwable -> {
                // Only the root cause's message is shown as detail, under a title such as "Error
                // creating schema" or "Error updating schema".
                String detail = ExceptionUtils.getRootCauseMessage(throwable);
                this.services.getAlertService().showError(ButtonFactory.getWindow(region),
                    Messages.translate("Error %0 schema", presentParticiple), detail, throwable);
            })
            .onSuccess(version -> {
                // Example: a create returning ID 5 and version 1 gives "Schema created with ID: 5
                // version: 1, compatibility: " followed by the returned compatibility.
                String message = Messages.translate("Schema %0 with ID: %1 version: %2, compatibility: %3",
                    pastTense, version.getId(), version.getVersion(), version.getCompatibility());
                // Flipping schemaExists here fires the view's mode listener, which changes its
                // success wording before schema is set below.
                this.schemaExists.set(true);
                log.info(message);
                this.services.getAlertService().showInfo(ButtonFactory.getWindow(region),
                    "Schema " + pastTense,
                    message);
                // Recomputed after schemaExists changes, so the next createSchema call uses the
                // "updating" wording.
                initMessages();
                schema.set(version);
                // A null compatibility in the response leaves the current level unchanged.
                if (version.getCompatibility() != null) {
                    compatibilityLevel.set(version.getCompatibility());
                }
            });
        // Uses the wording chosen before this call, so a first create shows "Creating schema...".
        String waitMessage = capitalizedParticiple + " schema...";
        this.services.getMaskerService().runMasked(region, waitMessage, task, true);
    }

    /**
     * The subject is not part of the definition; each service call receives it as a separate
     * argument.
     */
    private SchemaDefinition buildRequest() {
        final SchemaDefinition definition = new SchemaDefinition();
        definition.setSchema(this.schemaText.get());
        definition.setSchemaType(this.schemaType.get());
        return definition;
    }



    /**
     * There are three outcomes: compatible true gives an info alert, not compatible with hints
     * lists them in a dialog, and otherwise a warning is shown. A null compatible value counts as
     * not compatible.
     */
    public final void checkCompatibility(final Region region) {
        final SchemaDefinition request = buildRequest();

        BackgroundTask task = BackgroundTask.create(() -> {
                Result<CompatibilityReport> result =
                    this.services.getKafkaSchemasWrapperService().checkSchemaCompatibility(
                        this.clusterContext, subject.get(), request);
                result.throwIfFailed();
                return result.getValue();
            })
            .onFailure(throwable -> {
                String detail = ExceptionUtils.getRootCauseMessage(throwable);
                this.services.getAlertService().showError(ButtonFactory.getWindow(region),
                    Messages.translate("Error checking compatibility"), detail, throwable);
            })
            .onSuccess(report -> {
                if (Boolean.TRUE.equals(report.getCompatible())) {
                    this.services.getAlertService().showInfo(ButtonFactory.getWindow(region),
                        "Compatibility check",
                        "Schema is compatible!");
                } else if (report.getMessages() != null && !report.getMessages().isEmpty()) {
                    ListOfErrorsDialog dialog = new ListOfErrorsDialog("Compatibility Check Failure",
                        "The schema is not compatible",
                        "Please fix any compatibility issues and try again.",
                        "The following hint(s) may identify the problem(s):",
                        report.getMessages(),
                        true);
                    this.services.getAlertService().showDialog(dialog);
                } else {
                    this.services.getAlertService().showWarning(ButtonFactory.getWindow(region),
                        "Compatibility check",
                        "Schema is not compatible.");
                }
            });
        this.services.getMaskerService().runMasked(region, "Checking compatibility...", task, true);
    }

    /**
     * The level is passed to the service as given. compatibilityLevel changes only after the
     * service reports success, so the view-only combo never shows an unsaved level.
     */
    public final void updateCompatibility(final DialogPane pane, final Compatibility compatibility) {
        BackgroundTask task = BackgroundTask.create(() -> {
                Result<Boolean> result =
                    this.services.getKafkaSchemasWrapperService().setSchemaCompatibility(
                        this.clusterContext, subject.get(), compatibility);
                result.throwIfFailed();
                return result.getValue();
            })
            .onFailure(throwable -> {
                String detail = ExceptionUtils.getRootCauseMessage(throwable);
                this.services.getAlertService().showError(ButtonFactory.getWindow(pane),
                    Messages.translate("Error setting compatibility"), detail, throwable);
            })
            .onSuccess(ok -> {
                this.services.getAlertService().showInfo(ButtonFactory.getWindow(pane),
                    "Compatibility check",
                    "Compatibility successfully updated!");
                compatibilityLevel.set(compatibility);
            });
        this.services.getMaskerService().runMasked(pane, "Updating compatibility...", task, true);
    }

}
