/*
 * Holds the state of the connector dialog in create, update or duplicate mode: name, Connect
 * cluster and config JSON, each kept as a bindable property. In update or duplicate mode the
 * fields are filled from the given connector, and the config is kept in step with the state
 * manager. save sends the config in a background task under a mask, and after a success it moves
 * to update mode so the next save updates the connector instead of creating it.
 * validateAndConfigure triggers the loaders that fill the cluster list and the config.
 */
package com.brabevex.kafkio.gui.cluster.connect.create;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.JsonUtils;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.EasyObservableList;

import app.connector.ConnectorDialogAction;
import app.load.ClusterListLoader;
import app.load.ConnectorConfigLoader;
import app.result.Result;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;

import lombok.Getter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View model for creating, updating or duplicating a connector.
 */
public class ConnectorEditViewModel extends BaseViewModel {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectorEditViewModel.class);
    private final KafkIoServices services;
    private final ClusterContext clusterContext;
    /**
     * True only in UPDATE mode; a successful save also sets it, which switches later saves to
     * updates.
     */
    private final BooleanProperty updateMode = new SimpleBooleanProperty();

    @Getter
    private final ListProperty<String> connectorNames;
    @Getter
    private final StringProperty clusterName = new SimpleStringProperty("");
    @Getter
    private final StringProperty config = new SimpleStringProperty("");
    @Getter
    private final StringProperty connectorName = new SimpleStringProperty("");
    private final StreamDTO connector;
    /**
     * CREATE mode leaves both this flag and updateMode false.
     */
    private boolean duplicate = false;
    private Validator nameValidator;
    private String doneVerb;
    private String progressVerb;
    private String progressLabel;
    private CompositeValidator validators;

    public ConnectorEditViewModel(ClusterContext clusterContext, KafkIoServices services
        , StreamDTO connector, ConnectorDialogAction.DialogMode mode) {
        this.services = Objects.requireNonNull(services);
        this.clusterContext = clusterContext;
        this.connector = connector;
        this.updateMode.set(ConnectorDialogAction.DialogMode.UPDATE == mode);
        this.duplicate = ConnectorDialogAction.DialogMode.DUPLICATE == mode;
        // Must run after updateMode is set, since the verbs depend on it.
        initVerbs();
        validators = new CompositeValidator();

        // In these modes connector is dereferenced with no null check, so callers must pass a
        // connector with UPDATE or DUPLICATE.
        if (updateMode.get() || duplicate) {
            if (duplicate) {
                // A duplicate of orders-sink starts out named orders-sink_copy.
                connectorName.set(defaultCopyName());
            } else {
                connectorName.set(this.connector.getConnectorName());
            }
            clusterName.set(this.connector.getConnect());

        }
        validators = new CompositeValidator();
        // A blank or empty name makes the name validator, and with it the overall status, report
        // an error.
        this.nameValidator = new FunctionBasedValidator<>(connectorName, TextUtils::isNotBlank,
            ValidationMessage.error(Messages.translate("Please enter a connector name.")));
        validators.addValidators(this.nameValidator);

        if (connector != null) {
            services.getStateManager().connectorConfigProperty(clusterContext
                , connector.getConnect(), connector.getConnectorName())
                .subscribe(configMap -> {
                    // The change is made on a copy so the map held by the state manager stays
                    // unchanged.
                    Map<String, Object> configMapCopy = new HashMap<>(configMap);

                    // a duplicate carries its new name in the config as well
                    if (configMapCopy.containsKey("name") && duplicate) {
                        configMapCopy.put("name", defaultCopyName());
                    }

                    String jsonString = JsonUtils.toPrettyJson(configMapCopy);
                    config.set(jsonString);
                });
        }
        // EasyBind.map keeps this list of names in step with the state manager's list of
        // ConnectDTO items for this cluster.
        EasyObservableList<String> transformed = EasyBind.map(
            services.getStateManager().getConnectors(clusterContext), ConnectDTO::getName);
        connectorNames = new SimpleListProperty<>(transformed);
    }

    private void initVerbs() {
        if (updateMode.get()) {
            doneVerb = "updated";
            progressVerb = "updating";
            progressLabel = "Updating";
        } else {
            doneVerb = "created";
            progressVerb = "creating";
            progressLabel = "Creating";
        }
    }

    /**
     * Without a connector the copy name falls back to new_connector_copy.
     */
    private String defaultCopyName() {
        if (connector != null) {
            return connector.getConnectorName() + "_copy";
        } else {
            return "new_connector_copy";
        }
    }

    /**
     * Combines every registered validator; here only the name validator is registered.
     */
    public final ValidationStatus getValidationStatus() {
        return validators.getValidationStatus();
    }

    public final ValidationStatus getNameValidationStatus() {
        return nameValidator.getValidationStatus();
    }

    public final void save(Region dialogAnchor) {
        var task = BackgroundTask.create(() -> {
                String clusterNameVal = this.clusterName.get();
                String connectorNameVal = this.connectorName.get();
                // The config text is parsed into a map inside the background task, so invalid JSON
                // fails there and goes to onError.
                Map<String, Object> mapVal = JsonUtils.parseMap(this.config.get());
                Result<?> connectorResult = this.services.getKafkaConnectWrapperService()
                    .createOrUpdateConnector(clusterContext, clusterNameVal, connectorNameVal, mapVal, updateMode.get());
                // A failed Result becomes an exception here, which sends control to onError rather
                // than onSuccess.
                connectorResult.throwIfFailed();
                return (Map<String, Object>) connectorResult.getValue();
            }).onError(exc -> {
                // The error dialog shows the root cause message, for example "Error creating
                // connector" followed by the deepest exception's text.
                String rootCauseMsg = ExceptionUtils.getRootCauseMessage(exc);
                this.services.getDialogService()
                    .showError(ButtonFactory.getWindow(dialogAnchor),
                        Messages.translate("Error %0 connector", progressVerb), rootCauseMsg, exc);
            })
            .onSuccess(value -> {
                services.getDialogService().showInfo(ButtonFactory.getWindow(dialogAnchor),
                    "Connector " + doneVerb, "Connector " + doneVerb);
                // After a create succeeds, the dialog moves to update mode and its verbs switch to
                // "updated" and "Updating".
                updateMode.set(true);
                initVerbs();
            });
        // The mask text follows the current mode, for example "Creating connector..." in create
        // mode.
        String message = progressLabel + " connector...";
        this.services.getMaskerService().runTask(dialogAnchor, message, task, true);
    }

    public final BooleanProperty updateModeProperty() {
        return updateMode;
    }

    public final void validateAndConfigure(Region region) {
        // The cluster list is always reloaded, but the connector config only when an existing
        // connector was given.
        new ClusterListLoader(region, this.services, this.clusterContext).reload();

        if (connector != null) {
            new ConnectorConfigLoader(region, this.services
                , clusterContext, connector.getConnect(), connector.getConnectorName()).reloadInRegion(region);
        }
    }
}
