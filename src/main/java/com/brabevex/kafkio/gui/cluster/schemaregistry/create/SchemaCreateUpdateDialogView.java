/*
 * Drives a dialog that creates a schema registry subject or adds a new version to an existing one,
 * and can check or set the subject's compatibility level. The constructor builds the view model
 * before loading the FXML, because initialize reads the view model's properties to bind the
 * subject, type and compatibility controls and to seed the code editor. The editor is not bound to
 * the view model, so each button handler copies the editor text into schemaText before calling the
 * view model action. The view model's schemaExists flag switches titles, labels and visible
 * controls between create and update mode. Its schema property fills the result panel after a
 * successful request.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.create;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.InfoButton;
import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.codearea.BaseCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.ChangeableCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClosableClusterDialog;
import com.brabevex.kafkio.gui.cluster.schemaregistry.CompatibilityInfoCombo;
import com.brabevex.kafkio.gui.cluster.topic.produce.KeyValueGridPane;
import com.brabevex.kafkio.gui.common.JsonUtils;
import com.brabevex.kafkio.gui.common.JsonValidationView;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.dlsc.gemsfx.Spacer;

import app.schema.SchemaParser;
import ct.syntax.SyntaxHighlighters;

import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import jakarta.inject.Inject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaCreateUpdateDialogView extends ClosableClusterDialog<Void> {
    private final ClusterContext clusterContext;
    @FXML
    private Label descriptionLabel;
    /**
     * This field is separate from the constructor's services argument, which only goes to the view
     * model; bindInfoPopups reads preferences from this field.
     */
    @Inject
    private KafkIoServices services;
    @Getter
    private final SchemaCreateUpdateViewModel viewModel;
    private final ControlsFxVisualizer visualizer = new ControlsFxVisualizer();

    @FXML
    private InfoComboBox<SchemaParser> schemaType;
    @FXML
    private InfoTextField schemaSubject;
    @FXML
    private Button createUpdateSchemaBtn;
    @FXML
    private BorderPane codeAreaBorderPane;

    /**
     * The factory creates this editor inside codeAreaBorderPane during initialize. initialize
     * casts it to ChangeableCodeArea, so any other type from the factory fails with
     * ClassCastException.
     */
    private BaseCodeArea codeArea;
    @FXML
    private Label schemaCreatedUpdatedLbl;
    @FXML
    private KeyValueGridPane schemaCreatedUpdatedGridPane;
    @FXML
    private InfoButton checkCompatibilityBtn;
    @FXML
    private GridPane gridPane;
    @FXML
    private CompatibilityInfoCombo compatibilityLvlViewOnly;
    @FXML
    private Label compatibilityLbl;
    /**
     * Set by showCreateMode or showUpdateMode and read by the schema listener, so the result label
     * shows the wording of whichever mode is active when the schema property changes.
     */
    private String successMessage;
    @FXML
    private HBox compatHbox;
    @FXML
    private CompatibilityInfoCombo setCompatibilityLvl;
    @FXML
    private HBox validationHbox;
    @FXML
    private InfoLabel validationResult;
    /**
     * True only when AVRO or JSON is selected. It controls whether the JSON validation result row
     * is shown.
     */
    private BooleanBinding validationBinding;

    public SchemaCreateUpdateDialogView(final KafkIoServices services,
                                        final ClusterContext clusterContext, final boolean exists) {
        super(clusterContext);
        this.clusterContext = clusterContext;
        // viewModel must be assigned before loading, because initialize runs as the FXML
        // controller callback and reads it.
        this.viewModel = new SchemaCreateUpdateViewModel(clusterContext, services, exists);
        ViewLoader.view(this).load().setAsDialogPane(this);
    }


    /* Initialization */
    @FXML
    private void initialize() {
        // In update mode the view model constructor has already filled subject, so the field opens
        // showing it. The field is disabled further down in that mode.
        schemaSubject.getField().textProperty().bindBidirectional(this.viewModel.getSubject());

        this.schemaType.getField().getItems().addAll(SchemaParser.values());

        // Seeded with the view model's text at this moment: the stored schema in update mode, or
        // an empty string otherwise.
        codeArea = CodeAreaFactory.create(this.codeAreaBorderPane, viewModel.getSchemaText().get());
        ChangeableCodeArea changeableArea = (ChangeableCodeArea)codeArea;

        // Avro and JSON Schema definitions are both highlighted as JSON, and anything else as
        // Protobuf. The listener is registered before the type binding below, so the initial AVRO
        // value copied from the view model also picks a highlighter.
        schemaType.getField().getSelectionModel().selectedItemProperty().addListener(
            (u, o, n) -> {
                if (SchemaParser.AVRO.equals(n) || SchemaParser.JSON.equals(n)) {
                    changeableArea.setHighlighter(SyntaxHighlighters.JSON);
                } else {
                    changeableArea.setHighlighter(SyntaxHighlighters.PROTOBUF);
                }
                changeableArea.refreshHighlighting();
            }
        );
        validationBinding = Bindings.createBooleanBinding(
            () -> schemaType.getField().getValue() != null &&
                (schemaType.getField().getValue().equals(SchemaParser.AVRO)
                    || schemaType.getField().getValue().equals(SchemaParser.JSON)),
            schemaType.getField().valueProperty()
        );

        // The check button, the compatibility row and the view-only level are visible only when
        // the schema already exists. The validation row is visible only for the JSON-based types.
        ControlHelpers.bindVisibility(checkCompatibilityBtn, viewModel.getSchemaExists());

        ControlHelpers.bindVisibility(compatHbox, viewModel.getSchemaExists());
        ControlHelpers.bindVisibility(compatibilityLbl, viewModel.getSchemaExists());
        ControlHelpers.bindVisibility(compatibilityLvlViewOnly, viewModel.getSchemaExists());
        ControlHelpers.bindVisibility(validationHbox, validationBinding);


        schemaType.getField().valueProperty().bindBidirectional(this.viewModel.getSchemaType());
        // One-way binding, so the view-only combo follows compatibilityLevel, for example after
        // updateCompatibility succeeds. It is also disabled in update mode, which is the only mode
        // where it is visible.
        compatibilityLvlViewOnly.getField().valueProperty().bind(this.viewModel.getCompatibilityLevel());

        schemaType.setContentForInfoPopOver(buildFormatHelpBox());
        compatibilityLvlViewOnly.getField().disableProperty().bind(viewModel.getSchemaExists());


        this.schemaSubject.getField().disableProperty().bind(viewModel.getSchemaExists());

        // The Spacer pushes the search bar to the right edge of the strip above the editor.
        CodeAreaSearchTextBar searchTextBar = new CodeAreaSearchTextBar(codeArea);
        searchTextBar.setPadding(new Insets(5, 10, 5, 0));
        HBox top = new HBox(5);
        top.getChildren().addAll(new Spacer(), searchTextBar);
        codeAreaBorderPane.setTop(top);
        codeAreaBorderPane.getStyleClass().add("light-border");

        // Validate the schema text only once typing has paused
        PauseTransition pauseValidation = new PauseTransition(Duration.millis(800));
        // Protobuf text, or text with no type selected, is not validated. For the other types the
        // editor text is checked as JSON and the outcome is shown in validationResult.
        pauseValidation.setOnFinished(fe -> {
            SchemaParser selected;
            if (schemaType.getField().getValue() == null ||
                !((selected = schemaType.getField().getValue()).equals(SchemaParser.AVRO)
                    || selected.equals(SchemaParser.JSON))) {
                return;
            }
            JsonValidationView.showValidationResult(JsonUtils.validate(codeArea.getText()), validationResult);
        });

        // Every text change restarts the timer. Validation therefore runs once, 800 ms after the
        // last keystroke, instead of on each character.
        codeArea.textProperty().addListener((u, o, n) -> {
            pauseValidation.playFromStart();
        });

        // Validates the seeded text once at startup. A change of schema type alone does not
        // restart the timer.
        pauseValidation.playFromStart();

        // Applies the starting mode now, and the listener below reapplies it whenever schemaExists
        // changes, for example after a successful create.
        if (this.viewModel.getSchemaExists().get()) {
            showUpdateMode();
        } else {
            showCreateMode();
        }
        this.viewModel.getSchemaExists().addListener((u, o, n) -> {
            if (this.viewModel.getSchemaExists().get()) {
                showUpdateMode();
            } else {
                showCreateMode();
            }
        });

        // A non-null schema fills the result label with the success wording plus the current local
        // date and time in MEDIUM style. It also refills the grid with ID, subject and version. A
        // null schema clears both.
        this.viewModel.getSchema().addListener((u, o, n) -> {
            if (n != null) {
                ZonedDateTime time = Instant.now().atZone(ZoneId.systemDefault());
                String formatted = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                    .withLocale(Locale.getDefault())
                    .format(time);
                this.schemaCreatedUpdatedLbl.setText(successMessage + " at " + formatted);
                this.schemaCreatedUpdatedGridPane.clear();
                this.schemaCreatedUpdatedGridPane.add("ID", n.getId());
                this.schemaCreatedUpdatedGridPane.add("Subject", n.getSubject());
                this.schemaCreatedUpdatedGridPane.add("Version", n.getVersion());
            } else {
                this.schemaCreatedUpdatedGridPane.clear();
                this.schemaCreatedUpdatedLbl.setText("");
            }
        });

        setupValidation();
        bindInfoPopups();
    }

    private void showCreateMode() {
        setTitle(Messages.translate("Create Schema"));
        descriptionLabel.setGraphic(IconCatalog.Icon.SCHEMA_CREATE.getGraphicNode());
        descriptionLabel.setText(Messages.translate("You can create a new schema from this dialog."));
        createUpdateSchemaBtn.setText(Messages.translate("Create Schema"));
        createUpdateSchemaBtn.setGraphic(IconCatalog.Icon.SCHEMA_CREATE.getGraphicNode());
        successMessage = "Schema created";
    }

    private void showUpdateMode() {
        setTitle(Messages.translate("Update Schema"));
        descriptionLabel.setGraphic(IconCatalog.Icon.SCHEMA_EDIT.getGraphicNode());
        descriptionLabel.setText(Messages.translate("You can create new schema versions, and set a schema compatibility level, from this dialog."));
        createUpdateSchemaBtn.setText(Messages.translate("Update Schema"));
        createUpdateSchemaBtn.setGraphic(IconCatalog.Icon.SCHEMA_EDIT.getGraphicNode());
        successMessage = "Schema updated";
    }

    /**
     * The visualizer's initialisation is deferred with runLater so it runs after the current event
     * handling finishes. The action button is disabled while the composite status is invalid,
     * which depends only on the subject check.
     */
    private void setupValidation() {
        visualizer.setDecoration(new ValidationDecoration());

        Platform.runLater(() -> {
            visualizer.initVisualization(
                viewModel.getSubjectStatus(),
                schemaSubject.getField()
            );
        });

        createUpdateSchemaBtn.disableProperty().bind(viewModel.getCompositeStatus().validProperty().not());
    }

    /**
     * The info popups of these three controls follow the general showInfo preference.
     */
    private void bindInfoPopups() {
        BooleanProperty showInfos = services.getPreferencesService().getGeneralSettings().showInfoProperty();
        schemaType.addShowInfoBoolean(showInfos);
        schemaSubject.addShowInfoBoolean(showInfos);
        compatibilityLvlViewOnly.addShowInfoBoolean(showInfos);
    }

    @FXML
    private void createUpdateSchema(final ActionEvent ae) {
        this.viewModel.getSchemaText().setValue(codeArea.getText());
        this.viewModel.createSchema(getDialogPane());
    }

    @FXML
    private void protobufExample(final ActionEvent ae) {
        codeArea.replaceText(SchemaExamples.PROTOBUF);
        schemaType.getField().getSelectionModel().select(SchemaParser.PROTOBUF);
    }

    @FXML
    private void jsonExample(final ActionEvent ae) {
        codeArea.replaceText(SchemaExamples.JSON);
        schemaType.getField().getSelectionModel().select(SchemaParser.JSON);
    }

    @FXML
    private void avroExample(final ActionEvent ae) {
        codeArea.replaceText(SchemaExamples.AVRO);
        schemaType.getField().getSelectionModel().select(SchemaParser.AVRO);
    }

    @FXML
    private void checkCompatibility(final ActionEvent ae) {
        this.viewModel.getSchemaText().setValue(codeArea.getText());
        this.viewModel.checkCompatibility(getDialogPane());
    }

    /**
     * Builds static help text that initialize installs as the info popover for the schema type
     * combo.
     */
    private static VBox buildFormatHelpBox() {
        Label l1 = new Label("1. AVRO: A compact, fast, and binary serialization format that " +
            "supports rich data structures and schema evolution..");
        Label l2 = new Label("2. JSON Schema: A widely-used, human-readable format for defining " +
            "the structure of JSON data with schema validation and evolution support.");
        Label l3 = new Label("3. Protobuf: A language-neutral, binary serialization format developed " +
            "by Google, optimized for performance and supporting schema evolution.");
        VBox box = new VBox(4);
        box.getChildren().addAll(l1, l2, l3);
        return box;
    }

    @FXML
    private void setCompat(final ActionEvent ae) {
        this.viewModel.updateCompatibility(getDialogPane(), setCompatibilityLvl.getField().getValue());
    }
}
