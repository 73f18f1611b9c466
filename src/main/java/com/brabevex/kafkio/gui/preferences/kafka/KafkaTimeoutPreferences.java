/*
 * Holds the editable timeout and flag values of a preferences page as JavaFX properties. It copies
 * them from and to the LayoutSettings taken from the ConfigurationModel, and checks them with
 * mvvmFX validators. load fills the properties from the settings object, and the UI then edits
 * them. isValid runs all eight integer validators together and reports the most severe message
 * through the DialogHost, and save writes the properties back. Six integer properties only have to
 * be non-null, while requestTimeout and apiTimeout are checked against each other, each validator
 * re-firing the other through validatePair so both statuses agree after either changes.
 */
package com.brabevex.kafkio.gui.preferences.kafka;

import static de.saxsys.mvvmfx.utils.validation.ValidationMessage.error;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.preferences.PreferenceSettings;

import app.settings.ConfigurationModel;
import app.settings.LayoutSettings;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import lombok.Getter;

/**
 * Implements the load, save and isValid contract of PreferenceSettings; each integer property
 * below has exactly one validator, named after it.
 */
public final class KafkaTimeoutPreferences implements PreferenceSettings {

    /**
     * Kafka Attributes
     */
    @Getter private final ObjectProperty<Integer> requestTimeout;
    @Getter private final ObjectProperty<Integer> apiTimeout;
    @Getter private final ObjectProperty<Integer> schemaRegistryConnectTimeout;
    @Getter private final ObjectProperty<Integer> schemaRegistryReadTimeout;
    /**
     * The two boolean settings accept any value, so they are the only properties with no
     * validator; they start at false until load runs.
     */
    @Getter private final BooleanProperty tlsEnabled;
    @Getter private final BooleanProperty autoRegisterSchemas;
    @Getter private final ObjectProperty<Integer> kafkaConnectConnectTimeout;
    @Getter private final ObjectProperty<Integer> kafkaConnectReadTimeout;
    @Getter private final ObjectProperty<Integer> kafkaConnectorConnectTimeout;
    @Getter private final ObjectProperty<Integer> kafkaConnectorReadTimeout;

    /**
     * Attribute validation status
     */
    private final Validator requestTimeoutValidator;
    private final Validator apiTimeoutValidator;
    private final Validator schemaRegistryConnectTimeoutValidator;
    private final Validator schemaRegistryReadTimeoutValidator;
    private final Validator kafkaConnectConnectTimeoutValidator;
    private final Validator kafkaConnectReadTimeoutValidator;
    private final Validator kafkaConnectorConnectTimeoutValidator;
    private final Validator kafkaConnectorReadTimeoutValidator;

    /**
     * Application dialogs and configs
     */
    private final DialogHost alerts;
    private final ConfigurationModel configProvider;
    /**
     * Settings object fetched once in the constructor; load and save both go through this
     * reference rather than asking configProvider again.
     */
    private final LayoutSettings kafkaConfig;

    /**
     * Temporary set used during validation
     */
    private Set<Object> identityHashes = new HashSet<>();

    /**
     * Creates the properties before the validators, because each validator is bound to its
     * property and its function reads the properties' current values.
     */
    public KafkaTimeoutPreferences(DialogHost alerts, ConfigurationModel configProvider) {

        this.requestTimeout = new SimpleIntegerProperty().asObject();
        this.apiTimeout = new SimpleIntegerProperty().asObject();
        this.schemaRegistryConnectTimeout = new SimpleIntegerProperty().asObject();
        this.schemaRegistryReadTimeout = new SimpleIntegerProperty().asObject();
        this.kafkaConnectConnectTimeout = new SimpleIntegerProperty().asObject();
        this.kafkaConnectReadTimeout = new SimpleIntegerProperty().asObject();
        this.kafkaConnectorConnectTimeout = new SimpleIntegerProperty().asObject();
        this.kafkaConnectorReadTimeout = new SimpleIntegerProperty().asObject();
        this.tlsEnabled = new SimpleBooleanProperty(false);
        this.autoRegisterSchemas = new SimpleBooleanProperty(false);

        this.alerts = alerts;
        this.configProvider = configProvider;
        this.kafkaConfig = configProvider.getDisplaySettings();

        // qualified access lets the lambda read a validator that is assigned later (null until then)
        final KafkaTimeoutPreferences self = this;

        // Valid when the request timeout is not greater than the API timeout: request 30 with API
        // 60 passes, request 90 with API 60 fails. The message text is translated once, here at
        // construction.
        this.requestTimeoutValidator = new FunctionBasedValidator<>(
                requestTimeout,
                v -> validatePair(requestTimeout, apiTimeout, self.apiTimeoutValidator, (i1, i2) -> i1 <= i2),
                error(String.format("%s > %s %n %n %s", Messages.translate("Kafka"), Messages.translate("Kafka connection properties"),
                        Messages.translate("Please specify a valid request timeout (it must be less than or equal to API timeout)"))));
        // Mirror of the request rule seen from the API side (API >= request), so a given pair gets
        // the same verdict whichever field was edited. It can read requestTimeoutValidator
        // directly because that field is already assigned.
        this.apiTimeoutValidator = new FunctionBasedValidator<>(
                apiTimeout,
                v -> validatePair(apiTimeout, requestTimeout, requestTimeoutValidator, (i1, i2) -> i1 >= i2),
                error(String.format("%s > %s %n %n %s", Messages.translate("Kafka"), Messages.translate("Kafka connection properties"),
                        Messages.translate("Please specify a valid API timeout (it must be greater than or equal to Request timeout)"))));
        // This and the five validators below only require a non-null value. The lambda argument is
        // ignored and the property is read instead, and any number, zero or negative included,
        // passes.
        this.schemaRegistryConnectTimeoutValidator = new FunctionBasedValidator<>(
                schemaRegistryConnectTimeout,
                integer -> schemaRegistryConnectTimeout.getValue() != null,
                error(String.format("%s > %s %n %n %s", Messages.translate("Kafka"), Messages.translate("Schema Registry properties"),
                        Messages.translate("Please specify a valid connect timeout"))));
        this.schemaRegistryReadTimeoutValidator = new FunctionBasedValidator<>(
                schemaRegistryReadTimeout,
                integer -> schemaRegistryReadTimeout.getValue() != null,
                error(String.format("%s > %s %n %n %s", Messages.translate("Kafka"), Messages.translate("Schema Registry properties"),
                        Messages.translate("Please specify a valid read timeout"))));
        this.kafkaConnectConnectTimeoutValidator = new FunctionBasedValidator<>(
                kafkaConnectConnectTimeout,
                integer -> kafkaConnectConnectTimeout.getValue() != null,
                error(String.format("%s > %s %n %n %s", Messages.translate("Kafka"), Messages.translate("Kafka Connect properties"),
                        Messages.translate("Please specify a valid connect timeout"))));
        this.kafkaConnectReadTimeoutValidator = new FunctionBasedValidator<>(
                kafkaConnectReadTimeout,
                integer -> kafkaConnectReadTimeout.getValue() != null,
                error(String.format("%s > %s %n %n %s", Messages.translate("Kafka"), Messages.translate("Kafka Connect properties"),
                        Messages.translate("Please specify a valid read timeout"))));
        this.kafkaConnectorConnectTimeoutValidator = new FunctionBasedValidator<>(
                kafkaConnectorConnectTimeout,
                integer -> kafkaConnectorConnectTimeout.getValue() != null,
                error(String.format("%s > %s %n %n %s", Messages.translate("Kafka"), Messages.translate("Kafka Connect properties"),
                        Messages.translate("Please specify a valid connect timeout"))));
        this.kafkaConnectorReadTimeoutValidator = new FunctionBasedValidator<>(
                kafkaConnectorReadTimeout,
                integer -> kafkaConnectorReadTimeout.getValue() != null,
                error(String.format("%s > %s %n %n %s", Messages.translate("Kafka"), Messages.translate("Kafka Connect properties"),
                        Messages.translate("Please specify a valid read timeout"))));
    }

    /**
     * Compares two dependent properties; if the result disagrees with the other property's
     * validation status, that property is re-set so its validator runs again.
     */
    private boolean validatePair(ObjectProperty<Integer> property1, ObjectProperty<Integer> property2, Validator property2Validator, BiFunction<Integer, Integer, Boolean> integerFunction) {
        // Fails at once if the edited value is empty or the partner validator is still null, which
        // it is until the constructor assigns it.
        Integer v1;
        if ((v1 = property1.getValue()) == null || property2Validator == null)
            return false;

        // The check also fails when property2 is empty, since the pair cannot be compared.
        final Integer v2 = property2.getValue();
        if (v2 == null)
            return false;
        // The comparison is applied as (edited, partner), so for request 30 and API 20 the request
        // rule 30 <= 20 gives false.
        final boolean ret = integerFunction.apply(v1, v2);
        // A mismatch means the partner's status was computed against an older value of this
        // property and must be refreshed.
        if (ret != property2Validator
                .getValidationStatus()
                .isValid()) {
            // Marks this property as the one currently forcing a refresh, so the partner's nested
            // validatePair call finds the mark and does not bounce back.
            identityHashes.add(System.identityHashCode(property1));
            if (!identityHashes.contains(System.identityHashCode(property2))) {
                // Setting an equal value would not notify change listeners, so the partner is
                // moved to v2 - 1 and back, which runs its validator twice and leaves its value as
                // it was. Trace: request 30, API raised from 20 to 40. The API check 40 >= 30 is
                // true but request is invalid, so request is set to 29 and then 30. Each run
                // evaluates 29 <= 40 and 30 <= 40 as true, and inside those runs the API mark
                // stops a further re-trigger.
                property2.setValue(v2 - 1); // trigger a listener to property2
                property2.setValue(v2); // trigger a listener to property2
            } else {
                // Reached in the nested call: the partner started this refresh, so only this
                // property's mark is dropped and no listener fires.
                identityHashes.remove(System.identityHashCode(property1)); // cleanup
            }
        }
        // Clears the mark on every path past the null checks, so the set is empty again once the
        // outermost call returns.
        identityHashes.remove(System.identityHashCode(property1)); // cleanup
        return ret;
    }

    /**
     * Loads the configuration properties.
     */
    @Override
    public final void load() {
        // Each property is read from a fixed settings getter. The pairs here and in save must
        // match one to one, or a value would be written back to a different setting than the one
        // it was loaded from.
        requestTimeout.setValue(kafkaConfig.getMaxRows());
        apiTimeout.setValue(kafkaConfig.getMaxColumns());
        schemaRegistryConnectTimeout.setValue(kafkaConfig.getTabSize());
        schemaRegistryReadTimeout.setValue(kafkaConfig.getScrollSpeed());
        // The boolean properties are loaded between the integer ones; their getters return the
        // plain flag values.
        tlsEnabled.setValue(kafkaConfig.isAutoSave());
        autoRegisterSchemas.setValue(kafkaConfig.isWrapText());
        kafkaConnectConnectTimeout.setValue(kafkaConfig.getRetryCount());
        kafkaConnectReadTimeout.setValue(kafkaConfig.getTimeoutSeconds());
        kafkaConnectorConnectTimeout.setValue(kafkaConfig.getPageSize());
        kafkaConnectorReadTimeout.setValue(kafkaConfig.getMaxHistory());
    }

    /**
     * Saves the configuration
     */
    @Override
    public final void save() {

        // Writes the current property values without checking them; isValid is the method that
        // rejects empty integer fields, and nothing here calls it.
        kafkaConfig.setMaxRows(requestTimeout.getValue());
        kafkaConfig.setMaxColumns(apiTimeout.getValue());
        kafkaConfig.setTabSize(schemaRegistryConnectTimeout.getValue());
        kafkaConfig.setScrollSpeed(schemaRegistryReadTimeout.getValue());
        kafkaConfig.setAutoSave(tlsEnabled.getValue());
        kafkaConfig.setWrapText(autoRegisterSchemas.getValue());
        kafkaConfig.setRetryCount(kafkaConnectConnectTimeout.getValue());
        kafkaConfig.setTimeoutSeconds(kafkaConnectReadTimeout.getValue());
        kafkaConfig.setPageSize(kafkaConnectorConnectTimeout.getValue());
        kafkaConfig.setMaxHistory(kafkaConnectorReadTimeout.getValue());
    }

    /**
     * Validates all properties.
     */
    @Override
    public final boolean isValid() {

        // A new composite is built on every call. It only combines the current statuses of the
        // eight integer validators, which their own property listeners keep updated.
        final CompositeValidator validator = new CompositeValidator();
        validator.addValidators(
                requestTimeoutValidator,
                apiTimeoutValidator,
                schemaRegistryConnectTimeoutValidator,
                schemaRegistryReadTimeoutValidator,
                kafkaConnectConnectTimeoutValidator,
                kafkaConnectReadTimeoutValidator,
                kafkaConnectorConnectTimeoutValidator,
                kafkaConnectorReadTimeoutValidator);

        final ValidationStatus validationStatus = validator.getValidationStatus();
        if (!validationStatus.isValid()) {
            // Only the highest-severity message is shown, so with several invalid fields the user
            // sees a single error. The dialog is given null as its first argument.
            validationStatus.getHighestMessage().ifPresent(m -> alerts.showGenericError(null, m.getMessage()));
            return false;
        }

        return true;
    }

    /**
     * Returns the validation status of the request timeout property.
     */
    public final ValidationStatus getRequestTimeoutValidationStatus() {
        // Unlike isValid, these getters show no dialog and build no composite; each hands back one
        // validator's status.
        return requestTimeoutValidator.getValidationStatus();
    }

    /**
     * Returns the validation status of the API timeout property.
     */
    public final ValidationStatus getApiTimeoutValidationStatus() {
        return apiTimeoutValidator.getValidationStatus();
    }

    /**
     * Returns the validation status of the schema registry connect timeout property.
     */
    public final ValidationStatus getSchemaRegistryConnectTimeoutValidationStatus() {
        return schemaRegistryConnectTimeoutValidator.getValidationStatus();
    }

    /**
     * Returns the validation status of the schema registry read timeout property.
     */
    public final ValidationStatus getSchemaRegistryReadTimeoutValidationStatus() {
        return schemaRegistryReadTimeoutValidator.getValidationStatus();
    }

    /**
     * Returns the validation status of the Kafka Connect connect timeout property.
     */
    public final ValidationStatus getKafkaConnectConnectTimeoutValidationStatus() {
        return kafkaConnectConnectTimeoutValidator.getValidationStatus();
    }

    /**
     * Returns the validation status of the Kafka Connect read timeout property.
     */
    public final ValidationStatus getKafkaConnectReadTimeoutValidationStatus() {
        return kafkaConnectReadTimeoutValidator.getValidationStatus();
    }

    /**
     * Returns the validation status of the Kafka Connector connect timeout property.
     */
    public final ValidationStatus getKafkaConnectorConnectTimeoutValidationStatus() {
        return kafkaConnectorConnectTimeoutValidator.getValidationStatus();
    }

    /**
     * Returns the validation status of the Kafka Connector read timeout property.
     */
    public final ValidationStatus getKafkaConnectorReadTimeoutValidationStatus() {
        // Last of the per-field status getters. Together they cover all eight validators, since
        // the two boolean properties have none.
        return kafkaConnectorReadTimeoutValidator.getValidationStatus();
    }
}
