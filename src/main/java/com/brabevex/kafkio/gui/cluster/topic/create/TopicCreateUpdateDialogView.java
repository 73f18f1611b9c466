/*
 * Builds the create/edit topic dialog from FXML and wires its controls to a TopicFormModel. The
 * constructor stores editMode and then loads the view, which calls initialize(). initialize()
 * creates the model, adapts labels, icons and buttons to the mode, binds every field both ways,
 * and keeps the free-form config rows in step with the model's list. The main button stays
 * disabled while the model's validation fails. In edit mode, partitions and replication are sent
 * through their own buttons, apart from the settings.
 */
package com.brabevex.kafkio.gui.cluster.topic.create;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClosableClusterDialog;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.logic.kafka.pt.model.CleanupPolicy;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import jakarta.inject.Inject;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;
import javafx.util.converter.LongStringConverter;

import lombok.Getter;

/**
 * Dialog to create a topic or, in edit mode, to change the selected topic's settings, partition
 * count and replication factor. An empty number field means "not set".
 */
public class TopicCreateUpdateDialogView extends ClosableClusterDialog<Void> {

    /**
     * Injected by the view loader; initialize() reads it, so it has to be set by the time FXML
     * loading calls initialize().
     */
    @Inject
    private KafkIoServices services;

    private final boolean editMode;

    /**
     * Created in initialize(), so it is null until the constructor has loaded the view.
     */
    @Getter
    private TopicFormModel viewModel;

    /**
     * Draws validation marks on the name and partitions fields only; the other fields still count
     * toward the button's enablement.
     */
    private final ControlsFxVisualizer validationVisualizer = new ControlsFxVisualizer();

    @FXML
    private Label descriptionLbl;
    @FXML
    private TextField nameField;
    @FXML
    private TextField partitionsField;
    @FXML
    private Button updatePartitionsBtn;
    @FXML
    private TextField replicationField;
    @FXML
    private Button updateReplicationBtn;
    @FXML
    private ComboBox<CleanupPolicy> cleanupPolicyCombo;
    @FXML
    private TextField minInsyncReplicasField;
    @FXML
    private TextField retentionMsField;
    @FXML
    private TextField retentionBytesField;
    @FXML
    private TextField maxMessageBytesField;
    @FXML
    private VBox configEntriesBox;
    @FXML
    private Button createUpdateBtn;

    public TopicCreateUpdateDialogView(ClusterContext clusterContext, boolean editMode) {
        super(clusterContext);
        this.editMode = editMode;
        // initialize() builds the view model from editMode, so it is set before loading.
        ViewLoader.view(this).load().setAsDialogPane(this);
    }

    @FXML
    private void initialize() {
        viewModel = new TopicFormModel(services, getClusterContext(), editMode);

        // One mode check picks the icon used by both the header label and the main button.
        IconCatalog.Icon icon = editMode ? IconCatalog.Icon.TOPIC_EDIT_SETTINGS : IconCatalog.Icon.TOPIC_CREATE;
        setTitle(editMode ? Messages.get("Edit Topic") : Messages.get("Create Topic"));
        descriptionLbl.setGraphic(icon.getGraphicNode());
        descriptionLbl.setText(editMode
                ? Messages.get("You can change the topic's settings, partition count and replication factor from this dialog.")
                : Messages.get("You can create a new topic from this dialog."));
        createUpdateBtn.setText(editMode ? Messages.get("Update Topic") : Messages.get("Create Topic"));
        createUpdateBtn.setGraphic(icon.getGraphicNode());

        nameField.textProperty().bindBidirectional(viewModel.nameProperty());
        // A topic keeps its name; partitions and replication change through their own buttons.
        nameField.setDisable(editMode);
        // setManaged(false) together with setVisible(false) also takes the buttons out of the
        // layout, so in create mode they leave no gap.
        updatePartitionsBtn.setVisible(editMode);
        updatePartitionsBtn.setManaged(editMode);
        updateReplicationBtn.setVisible(editMode);
        updateReplicationBtn.setManaged(editMode);

        // Partitions, replication, min in-sync replicas and max message bytes parse as Integer;
        // the two retention fields parse as Long. An empty field maps to null.
        bindNumber(partitionsField, viewModel.partitionsProperty(), new IntegerStringConverter());
        bindNumber(replicationField, viewModel.replicationProperty(), new IntegerStringConverter());
        bindNumber(minInsyncReplicasField, viewModel.minInsyncReplicasProperty(), new IntegerStringConverter());
        bindNumber(retentionMsField, viewModel.retentionMsProperty(), new LongStringConverter());
        bindNumber(retentionBytesField, viewModel.retentionBytesProperty(), new LongStringConverter());
        bindNumber(maxMessageBytesField, viewModel.maxMessageBytesProperty(), new IntegerStringConverter());

        // Every CleanupPolicy constant is offered; the converter shows its policy text, or nothing
        // when there is none.
        cleanupPolicyCombo.getItems().setAll(CleanupPolicy.values());
        cleanupPolicyCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(CleanupPolicy policy) {
                // Handles both an empty selection and a constant whose getPolicy() is null,
                // showing each as an empty string.
                return policy == null || policy.getPolicy() == null ? "" : policy.getPolicy();
            }

            @Override
            public CleanupPolicy fromString(String text) {
                // Text is mapped back to a constant through CleanupPolicy.of.
                return CleanupPolicy.of(text);
            }
        });
        cleanupPolicyCombo.valueProperty().bindBidirectional(viewModel.cleanupPolicyProperty());

        // Any add, remove or replace in the config list rebuilds all row controls, so the box
        // always mirrors the list in order.
        viewModel.getConfigEntries().addListener((ListChangeListener<ConfigEntryRow>) change -> showConfigEntries());
        // Called once directly because the listener only reacts to later changes; rows already in
        // the model would not show otherwise.
        showConfigEntries();

        // The main button follows the model's overall validation status, not only the two
        // decorated fields.
        createUpdateBtn.disableProperty().bind(viewModel.validationStatus().validProperty().not());
        validationVisualizer.setDecoration(new ValidationDecoration());
        // Deferred until after the current FX event, by which time the constructor has installed
        // this view as the dialog pane.
        Platform.runLater(() -> {
            validationVisualizer.initVisualization(viewModel.nameValidationStatus(), nameField);
            validationVisualizer.initVisualization(viewModel.partitionsValidationStatus(), partitionsField);
        });
    }

    /**
     * Whole numbers only; an empty field holds null.
     */
    private static <T extends Number> void bindNumber(TextField field, Property<T> property, StringConverter<T> converter) {
        // Accepts an optional minus and at most 18 digits, including empty text. Any edit that
        // would leave other text is rejected: typing a letter after "12" leaves the field at "12".
        // Eighteen digits stay below Long's 19-digit maximum, so a retention value cannot overflow
        // when parsed.
        field.setTextFormatter(new TextFormatter<>(change -> change.getControlNewText().matches("-?\\d{0,18}") ? change : null));
        // Works both ways: edits parse through the converter into the property, and model changes
        // are formatted back into the text.
        Bindings.bindBidirectional(field.textProperty(), property, converter);
    }

    private void showConfigEntries() {
        // The old row controls are dropped and rebuilt from scratch on every call.
        configEntriesBox.getChildren().clear();
        for (ConfigEntryRow row : viewModel.getConfigEntries()) {
            ComboBox<TopicConfigKey> keyCombo = new ComboBox<>();
            keyCombo.getItems().setAll(TopicConfigKey.values());
            // Each combo box and text field edits its ConfigEntryRow directly through two-way
            // bindings, so the model sees changes as they are made.
            keyCombo.valueProperty().bindBidirectional(row.keyProperty());
            TextField valueField = new TextField();
            valueField.setPromptText(Messages.get("Value"));
            valueField.textProperty().bindBidirectional(row.valueProperty());
            HBox.setHgrow(valueField, Priority.ALWAYS);
            Button removeBtn = new Button(Messages.get("Remove"));
            // Removing the row from the model list fires the listener, which rebuilds the box
            // without that row.
            removeBtn.setOnAction(e -> viewModel.getConfigEntries().remove(row));
            configEntriesBox.getChildren().add(new HBox(5, keyCombo, valueField, removeBtn));
        }
    }

    @FXML
    private void addConfigEntry() {
        // A new row has no key and an empty value; the list listener adds its controls.
        viewModel.getConfigEntries().add(new ConfigEntryRow());
    }

    @FXML
    private void createUpdateTopic() {
        // Saving, like the two update actions, is done by the view model, with the dialog pane
        // passed in as its node.
        viewModel.save(getDialogPane());
    }

    @FXML
    private void updatePartitions() {
        // Sends whatever the partitions field holds, which is null when the field is empty.
        viewModel.updatePartitionCount(getDialogPane(), viewModel.partitionsProperty().get());
    }

    @FXML
    private void updateReplication() {
        // Same as updatePartitions but for the replication factor; the value can be null here too.
        viewModel.updateReplicationFactor(getDialogPane(), viewModel.replicationProperty().get());
    }
}
