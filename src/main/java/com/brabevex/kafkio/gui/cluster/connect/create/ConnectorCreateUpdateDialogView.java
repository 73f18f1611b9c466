/*
 * Runs a JavaFX dialog that creates or updates a Kafka Connect connector from a name, a target
 * cluster and a JSON configuration. The constructor builds a ConnectorEditViewModel, loads the
 * view into the dialog pane, and only then lets the view model validate and configure that pane.
 * initialize binds the name and cluster controls to view-model properties and mirrors the view
 * model's config text into a JSON code area. It also validates the edited JSON once typing pauses
 * and switches the title, description and button wording whenever the update-mode flag changes.
 * The action button copies the code area back into the view model before saving, and each template
 * handler overwrites the code area with a sample configuration.
 */
package com.brabevex.kafkio.gui.cluster.connect.create;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.common.javafx.gui.controls.codearea.JSONCodeArea;
import com.brabevex.common.javafx.gui.controls.helpers.ComboBoxBinder;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClosableClusterDialog;
import com.brabevex.kafkio.gui.common.JsonUtils;
import com.brabevex.kafkio.gui.common.JsonValidationView;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.dlsc.gemsfx.Spacer;
import com.google.common.base.Strings;

import app.connector.ConnectorDialogAction;

import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import jakarta.inject.Inject;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectorCreateUpdateDialogView extends ClosableClusterDialog<Void> {
    /**
     * Created in initialize, so it stays null until the view has been loaded.
     */
    private JSONCodeArea codeArea;
    /**
     * The constructor's kafkIoServices argument goes only to the view model, so bindShowInfo reads
     * this injected field instead.
     */
    @Inject
    private KafkIoServices kafkIoServices;

    @Getter
    private final ConnectorEditViewModel viewModel;
    @FXML
    private InfoComboBox<String> connectCluster;
    @FXML
    private InfoTextField connectorName;
    @FXML
    private Button createUpdateConnectorBtn;
    @FXML
    private BorderPane codeAreaBorderPane;
    @FXML
    private InfoLabel jsonValidationResult;
    @FXML
    private Label descriptionLabel;

    /**
     * Draws the name validation status onto the connector name field.
     */
    private final ControlsFxVisualizer validationVisualizer = new ControlsFxVisualizer();

    public ConnectorCreateUpdateDialogView(KafkIoServices kafkIoServices, ClusterContext context, StreamDTO streamDTO,
                                           ConnectorDialogAction.DialogMode connectorDialogMode) {
        super(context);
        // The view model must exist before loading, because initialize runs during the load and
        // binds every control to it.
        this.viewModel = new ConnectorEditViewModel(context,kafkIoServices, streamDTO, connectorDialogMode);
        ViewLoader.view(this).load().setAsDialogPane(this);
        // Runs after setAsDialogPane so that getDialogPane returns the loaded pane.
        this.viewModel.validateAndConfigure(this.getDialogPane());
    }

    @FXML
    private void initialize() {
        // Bidirectional, so typing updates the view model's name, and a name set by the view model
        // (for example in update mode) appears in the field.
        connectorName.getField().textProperty().bindBidirectional(viewModel.getConnectorName());

        ComboBoxBinder binder = ComboBoxBinder.of(this.connectCluster.getField()).build();
        // The combo box lists whatever getConnectorNames holds, and its selection is the view
        // model's cluster name.
        binder.itemsProperty().bind(viewModel.getConnectorNames());
        binder.valueProperty().bindBidirectional(viewModel.getClusterName());
        // In update mode the cluster cannot be changed, which matches the disabled name field
        // below.
        binder.disableProperty().bind(viewModel.updateModeProperty());

        //JSON code area for showing Connector Config
        this.codeArea = CodeAreaFactory.create(this.codeAreaBorderPane, "", true);
        // subscribe calls the consumer at once with the current config and again on each change.
        // runLater defers the replace to a later FX pulse, and each replace also restarts the
        // validation timer below.
        this.viewModel.getConfig().subscribe(s -> Platform.runLater(() -> codeArea.replaceText(s)));

        //Update Mode=> can't change the name
        this.connectorName.getField().disableProperty().bind(this.viewModel.updateModeProperty());

        //Add search toolbar
        CodeAreaSearchTextBar searchTextBar = new CodeAreaSearchTextBar(this.codeArea);
        searchTextBar.setPadding(new Insets(5, 10, 5, 0));
        HBox hBox = new HBox(5);
        hBox.getChildren().addAll(new Spacer(), searchTextBar);
        this.codeAreaBorderPane.setTop(hBox);
        this.codeAreaBorderPane.getStyleClass().add("light-border");

        //Validate entered configuration
        PauseTransition validationWaiter = new PauseTransition(Duration.millis(800));
        // When the timer ends, the whole current text is validated and the result is written into
        // jsonValidationResult.
        validationWaiter.setOnFinished(e -> JsonValidationView
                .showValidationResult(JsonUtils.validate(codeArea.getText()), this.jsonValidationResult));
        // playFromStart restarts the 800 ms wait on every change, so typing "{" and "}" 300 ms
        // apart gives one validation about 800 ms after the "}".
        this.codeArea.textProperty().subscribe(s -> {
            // Empty text starts no timer, so the previous validation result stays visible after
            // the area is cleared.
            if (!Strings.isNullOrEmpty(s)) {
                validationWaiter.playFromStart();
            }
        });

        // update mode setting
        if (this.viewModel.updateModeProperty().get()) {
            configureUpdateMode();
        } else {
            configureCreateMode();
        }
        this.viewModel.updateModeProperty().addListener((observable, oldValue, newValue) -> {
            if (this.viewModel.updateModeProperty().get()) {
                configureUpdateMode();
            } else {
                configureCreateMode();
            }
        });

        // Runs last, after the create or update wording is in place, and binds the button's
        // disable state.
        setupValidation();
        bindShowInfo();
    }

    private void configureCreateMode() {
        this.setTitle(Messages.get("Create Connector"));
        this.descriptionLabel.setGraphic(IconCatalog.Icon.CONNECTOR_CREATE.getGraphicNode());
        this.descriptionLabel.setText(Messages.get("You can create a new connector from this dialog."));
        this.createUpdateConnectorBtn.setText(Messages.get("Create Connector"));
        this.createUpdateConnectorBtn
                .setGraphic(IconCatalog.Icon.CONNECTOR_CREATE.getGraphicNode());
    }

    private void configureUpdateMode() {
        this.setTitle(Messages.get("Update Connector"));
        this.descriptionLabel.setGraphic(IconCatalog.Icon.CONNECTOR_EDIT.getGraphicNode());
        this.descriptionLabel.setText(Messages.get("You can update connector configuration from this dialog."));
        this.createUpdateConnectorBtn.setText(Messages.get("Update Connector"));
        this.createUpdateConnectorBtn
                .setGraphic(IconCatalog.Icon.CONNECTOR_EDIT.getGraphicNode());
    }

    //Init validation results.
    private void setupValidation() {
        validationVisualizer.setDecoration(new ValidationDecoration());
        // The name field is decorated from the name-only status, while the button below depends on
        // the overall status.
        Platform.runLater(() -> validationVisualizer.initVisualization(
                this.viewModel.getNameValidationStatus(),
                this.connectorName.getField()));
        // Whenever the view model's combined validation is invalid, the create or update button is
        // disabled.
        this.createUpdateConnectorBtn.disableProperty().bind(this.viewModel.getValidationStatus().validProperty().not());
    }

    private void bindShowInfo() {
        // The general showInfo preference switches the info display of the connector name field.
        BooleanProperty showInfo = kafkIoServices.getPreferencesService().getGeneralSettings().showInfoProperty();
        this.connectorName.addShowInfoBoolean(showInfo);
    }

    @FXML
    private void createUpdateConnector() {
        // Text in the code area is not bound back to config, so this copy is the only way edited
        // JSON reaches save. Setting it also fires the subscription above, which replaces the text
        // with the same value.
        this.viewModel.getConfig().setValue(this.codeArea.getText());
        // save receives the dialog pane, so closing or reporting stays with the view model.
        this.viewModel.save(this.getDialogPane());
    }

    @FXML
    private void fileStreamSource() {
        // Only the code area changes here, which restarts validation; the view model's config
        // stays as it was until the button copies it over.
        this.codeArea.replaceText("""
                {
                    "connector.class": "org.apache.kafka.connect.file.FileStreamSourceConnector",
                    "tasks.max": "1",
                    "file": "/path/to/input/file.txt",
                    "topic": "source-topic"
                }
                """);
    }

    @FXML
    private void fileStreamSink() {
        // Sink template; it reads from "topics" (plural) where the source template writes to
        // "topic".
        this.codeArea.replaceText("""
                {
                    "connector.class": "org.apache.kafka.connect.file.FileStreamSinkConnector",
                    "tasks.max": "1",
                    "file": "/path/to/output/file.txt",
                    "topics": "sink-topic"
                }
                """);
    }

    @FXML
    private void debeziumMysqlSource() {
        // Placeholder host, credentials and database that the user is expected to edit before
        // saving.
        this.codeArea.replaceText("""
                {
                    "connector.class": "io.debezium.connector.mysql.MySqlConnector",
                    "tasks.max": "1",
                    "database.hostname": "localhost",
                    "database.port": "3306",
                    "database.user": "dbuser",
                    "database.password": "dbpassword",
                    "database.server.name": "mysql-server",
                    "database.include.list": "mydatabase",
                    "database.history.kafka.bootstrap.servers": "localhost:9092",
                    "database.history.kafka.topic": "dbhistory.topic"
                }
                """);
    }

    @FXML
    private void datagenConnector() {
        // Sample generator template writing 1000 "users" records to one topic.
        this.codeArea.replaceText("""
                {
                    "connector.class": "io.confluent.kafka.connect.datagen.DatagenConnector",
                    "tasks.max": "1",
                    "kafka.topic": "generated-topic",
                    "quickstart": "users",
                    "iterations": "1000"
                }
                """);
    }

    @FXML
    private void s3SinkConnector() {
        // The only template with tasks.max above 1; the bucket and region are sample values.
        this.codeArea.replaceText("""
                {
                    "connector.class": "io.confluent.connect.s3.S3SinkConnector",
                    "tasks.max": "3",
                    "topics": "source-topic",
                    "s3.bucket.name": "my-bucket",
                    "s3.region": "us-west-2",
                    "flush.size": "100",
                    "storage.class": "io.confluent.connect.s3.storage.S3Storage",
                    "format.class": "io.confluent.connect.s3.format.json.JsonFormat",
                    "schema.compatibility": "NONE"
                }
                """);
    }

    @FXML
    private void jdbcSourceConnector() {
        // Incrementing-mode source that polls my_table every 5000 ms by its id column and writes
        // to topics prefixed with jdbc-source-.
        this.codeArea.replaceText("""
                {
                    "connector.class": "io.confluent.connect.jdbc.JdbcSourceConnector",
                    "tasks.max": "1",
                    "connection.url": "jdbc:mysql://localhost:3306/mydatabase",
                    "connection.user": "dbuser",
                    "connection.password": "dbpassword",
                    "mode": "incrementing",
                    "incrementing.column.name": "id",
                    "table.whitelist": "my_table",
                    "topic.prefix": "jdbc-source-",
                    "poll.interval.ms": "5000"
                }
                """);
    }

    @FXML
    private void jdbcSinkConnector() {
        // Sink template that lets the connector create and evolve the target table, with no
        // primary key mode.
        this.codeArea.replaceText("""
                {
                    "connector.class": "io.confluent.connect.jdbc.JdbcSinkConnector",
                    "tasks.max": "1",
                    "connection.url": "jdbc:mysql://localhost:3306/mydatabase",
                    "connection.user": "dbuser",
                    "connection.password": "dbpassword",
                    "topics": "jdbc-sink-topic",
                    "insert.mode": "insert",
                    "auto.create": "true",
                    "auto.evolve": "true",
                    "pk.mode": "none",
                    "table.name.format": "sink_table"
                }
                """);
    }
}
