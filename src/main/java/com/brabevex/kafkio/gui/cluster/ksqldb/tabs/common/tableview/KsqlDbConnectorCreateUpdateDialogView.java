/*
 * Builds the dialog for creating a ksqlDB connector: a name field, a source/sink choice, a check
 * box and a JSON code area that holds the connector configuration. The constructor creates the
 * ConnectorCreateForm view model and then loads the FXML, which calls initialize to bind the
 * controls to that model, set up a delayed JSON check and start field validation. The template
 * handlers overwrite the code area with sample configurations. Text in the code area reaches the
 * view model's config only when createUpdateConnector runs, and that method then hands the form to
 * createConnector.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.InfoCheckBoxField;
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
import com.brabevex.kafkio.logic.kafka.client.ConnectorType;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.dlsc.gemsfx.Spacer;
import com.google.common.base.Strings;

import app.ksql.ConnectorInfo;
import app.tasks.ResultCallback;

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
public class KsqlDbConnectorCreateUpdateDialogView extends ClosableClusterDialog<Void> {
    private final ResultCallback<ConnectorInfo, Void> submitter;
    /**
     * Created in initialize, so it is null until the FXML load has run; every handler below
     * depends on it.
     */
    private JSONCodeArea codeArea;
    /**
     * Read by bindInfoVisibility during initialize, so it must be injected before the FXML load
     * calls initialize.
     */
    @Inject
    private KafkIoServices appContext;

    @Getter
    private final ConnectorCreateForm viewModel;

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
     * Draws the validation marks on the name field; setupValidation gives it its decoration before
     * the deferred visualization starts.
     */
    private final ControlsFxVisualizer validationVisualizer = new ControlsFxVisualizer();

    @FXML
    private InfoCheckBoxField skipIfExists;

    @FXML
    private InfoComboBox<ConnectorType> sinkOrSource;

    public KsqlDbConnectorCreateUpdateDialogView(KafkIoServices applicationContext, ClusterContext context,
            ResultCallback<ConnectorInfo, Void> submitter, String ksqlDbName) {
        super(context);

        this.submitter = submitter;
        // The view model must exist before the load below, because initialize binds the controls
        // to it.
        this.viewModel = new ConnectorCreateForm(context, applicationContext, submitter, ksqlDbName);

        // Loading the FXML fills the @FXML fields and calls initialize, and the loaded content
        // then becomes this dialog's pane.
        ViewLoader.view(this).load().setAsDialogPane(this);
    }

    @FXML
    private void initialize() {
        this.connectorName.getField().textProperty().bindBidirectional(viewModel.getConnectorName());

        this.codeArea = CodeAreaFactory.create(this.codeAreaBorderPane, "", true);
        // This is a one-way push: subscribe fires at once with the current config and again on
        // each change, replacing the whole text. Edits made in the area do not flow back until
        // createUpdateConnector copies them.
        viewModel.getConfig().subscribe(text -> this.codeArea.replaceText(text));

        ComboBoxBinder.of(this.sinkOrSource.getField())
            .withEnumValues(ConnectorType.class, new ConnectorType[0])
            .build()
            .select(ConnectorType.SOURCE);
        // bindBidirectional copies the view model's current type into the combo box, and later
        // selections flow back to the model.
        this.sinkOrSource.getField().valueProperty().bindBidirectional(viewModel.getConnectorType());

        // The check box and the view model's getAutoStart property drive each other in both
        // directions.
        this.skipIfExists.selectedProperty().bindBidirectional(viewModel.getAutoStart());

        // Control bar with search options
        CodeAreaSearchTextBar searchBar = new CodeAreaSearchTextBar(codeArea);
        searchBar.setPromptText("Search config...");
        searchBar.setPadding(new Insets(5, 10, 5, 0));
        // Right align items in an HBox
        HBox box = new HBox(5);
        // The Spacer takes the free width in front of the search bar, which pushes the bar to the
        // right edge.
        box.getChildren().addAll(new Spacer(), searchBar);
        codeAreaBorderPane.setTop(box);

        codeAreaBorderPane.getStyleClass().add("light-border");

        // Debounce timer: validation runs only after typing has paused for 800 ms.
        final PauseTransition waitOnUserType = new PauseTransition(Duration.millis(800));
        // JsonValidationView writes the validation result into the jsonValidationResult label.
        waitOnUserType.setOnFinished(
            event -> JsonValidationView.showValidationResult(JsonUtils.validate(codeArea.getText()), jsonValidationResult));

        // Call the PauseTransition only if the String is not empty
        codeArea.textProperty().subscribe(s -> {
            if (!Strings.isNullOrEmpty(s)) {
                waitOnUserType.playFromStart();
            }
        });

        populateLabels();
        setupValidation();
        bindInfoVisibility();
    }

    private void populateLabels() {
        setTitle(Messages.get("Create Connector"));

        descriptionLabel.setGraphic(IconCatalog.Icon.CONNECTOR_CREATE.getGraphicNode());

        descriptionLabel.setText(Messages.get("You can create a new connector from this dialog."));

        createUpdateConnectorBtn.setText(Messages.get("Create Connector"));
        createUpdateConnectorBtn.setGraphic(IconCatalog.Icon.CONNECTOR_CREATE.getGraphicNode());
    }

    private void setupValidation() {
        validationVisualizer.setDecoration(new ValidationDecoration());

        // runLater defers this call, so the visualizer starts after initialize returns, on a later
        // pass of the FX thread.
        Platform.runLater(() ->
            validationVisualizer.initVisualization(viewModel.nameStatus(),
                this.connectorName.getField()));

        // The button stays disabled for as long as the view model's composite status reports
        // invalid.
        createUpdateConnectorBtn.disableProperty().bind(
            viewModel.compositeStatus().validProperty().not());
    }

    private void bindInfoVisibility() {
        // One shared preference switches the info hints of both fields below.
        BooleanProperty infoVisibility = appContext.getPreferencesService().getGeneralSettings().showInfoProperty();

        this.connectorName.addShowInfoBoolean(infoVisibility);
        this.skipIfExists.addShowInfoBoolean(infoVisibility);
    }

    @FXML
    private void createUpdateConnector() {
        // The editor text is copied first because config only pushes into the area. Without this
        // step the connector would be built from the last value the model set, not from the user's
        // edits.
        viewModel.getConfig().setValue(codeArea.getText());
        viewModel.createConnector(getDialogPane());
    }

    @FXML
    private void fileStreamSource() {
        // Each template handler replaces the whole editor text. That change restarts the delayed
        // JSON check, and nothing reaches the view model until the create button copies the text.
        codeArea.replaceText("""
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
        // In the sink template, the "topics" key lists the topics to read from, while the source
        // template above writes to a single "topic".
        codeArea.replaceText("""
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
        codeArea.replaceText("""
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
        codeArea.replaceText("""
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
        codeArea.replaceText("""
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
        codeArea.replaceText("""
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
        codeArea.replaceText("""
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
