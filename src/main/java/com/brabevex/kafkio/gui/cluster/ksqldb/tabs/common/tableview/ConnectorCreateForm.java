/*
 * View model behind a connector creation form, holding bindable properties for the connector name,
 * its JSON configuration text, its type and an auto-start flag. A composite validator checks that
 * the name is not blank, and the view can read the result through compositeStatus and nameStatus.
 * createConnector reads the current property values inside a background task, sends them to the
 * ksqlDB wrapper service, and runs the task under a mask on the given region. When the task ends,
 * successful or not, the form reloads the onFinished callback and shows a notification.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.JsonUtils;
import com.brabevex.kafkio.logic.kafka.client.ConnectorType;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.tobiasdiez.easybind.EasyBind;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.util.Map;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

import app.ksql.ConnectorInfo;
import app.tasks.ResultCallback;
import app.result.Result;

@Slf4j
public class ConnectorCreateForm extends BaseViewModel {

	private final KafkIoServices services;
	private final ClusterContext clusterContext;
	private final ResultCallback<ConnectorInfo, Void> onFinished;
	private final String ksqlDbName;
	/**
	 * Live list of connector names, built by mapping the cluster's connector DTOs through EasyBind
	 * so it tracks additions and removals in the state manager's list.
	 */
	private final ListProperty<String> connectorNames;

	@Getter
	private final StringProperty config = new SimpleStringProperty("");
	@Getter
	private final StringProperty connectorName = new SimpleStringProperty("");
	@Getter
	private final ObjectProperty<ConnectorType> connectorType = new SimpleObjectProperty<>(ConnectorType.SOURCE);
	@Getter
	private final BooleanProperty autoStart = new SimpleBooleanProperty(false);

	/**
	 * Words put into the progress mask and the result notifications; initMessages sets them, so it
	 * must run before createConnector builds its texts.
	 */
	private String successWord;
	private String progressWord;
	private String progressLabel;

	private CompositeValidator validator;
	private Validator nameValidator;

	public ConnectorCreateForm(ClusterContext clusterContext, KafkIoServices services, ResultCallback<ConnectorInfo, Void> onFinished,
							   String ksqlDbName) {
		this.services = Objects.requireNonNull(services);
		this.clusterContext = clusterContext;
		this.onFinished = onFinished;
		this.ksqlDbName = ksqlDbName;

		initMessages();

		validator = new CompositeValidator();
		// Any blank name, including the initial empty string, gives an error status until the user
		// types a name.
		nameValidator = new FunctionBasedValidator<>(connectorName, TextUtils::isNotBlank, ValidationMessage.error(Messages.translate("Please enter a connector name.")));
		// The composite only holds the name validator, so compositeStatus currently mirrors
		// nameStatus.
		validator.addValidators(nameValidator);
		ObservableList<ConnectDTO> connectors = services.getStateManager().getConnectors(clusterContext);
		connectorNames = new SimpleListProperty<>(EasyBind.map(connectors, ConnectDTO::getName));
	}

	private void initMessages() {

		this.successWord = "created";
		this.progressWord = "creating";
		this.progressLabel = "Creating";
	}

	public final ValidationStatus compositeStatus() {
		return validator.getValidationStatus();
	}

	public final ValidationStatus nameStatus() {
		return nameValidator.getValidationStatus();
	}


	/**
	 * root is the region masked while the task runs, and its window becomes the owner of the
	 * success or error dialog.
	 */
	public final void createConnector(Region root) {
		BackgroundTask task = BackgroundTask.of(() -> {
					final String name = this.connectorName.get();
					// The JSON is parsed inside the task, so malformed config text fails the task
					// and reaches onFailure instead of throwing on the UI thread.
					final Map<String, Object> map = JsonUtils.parseMap(this.config.get());

					Result<Boolean> result = services.getKsqlWrapperService()
							.createConnector(clusterContext, ksqlDbName, name, connectorType.get().equals(ConnectorType.SOURCE), map,
							autoStart.get());
					// Turns a failed Result into an exception so that it goes to the onFailure
					// handler.
					result.throwIfFailed();
					return result.getValue();
				})
				.onFailure(error -> {
					// Reloads even on failure, so the caller's list reflects whatever the server
					// holds after a partial attempt.
					onFinished.reload();
					String exceptionMessage = ExceptionUtils.getRootCauseMessage(error);
					// The title becomes, for example, "Error creating connector", and the
					// root-cause message is shown as the detail.
					services.getNotifier().showExceptionWithMessage(ButtonFactory.getWindow(root),
							Messages.translate("Error %0 connector", progressWord), exceptionMessage, error);

				})
				.onSuccess(result -> {
					onFinished.reload();
					services.getNotifier().showInfo(ButtonFactory.getWindow(root), "Connector " + successWord, "Connector " + successWord);
					// Restores the default wording after a successful create.
					initMessages();
				});

		String maskText = progressLabel + " connector...";
		services.getMaskerService().runTask(root, maskText, task, true);
	}
}
