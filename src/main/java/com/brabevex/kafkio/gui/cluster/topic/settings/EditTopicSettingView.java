/*
 * Builds a window-modal dialog that shows one topic setting's name and value in editable text
 * fields, with Update and Clear buttons below them. The constructor stores the services, cluster
 * context, topic name and reload task, then calls initLayout. initLayout creates the view model
 * and lays out a header, a section title taken from getTitle, the name/value form, and a
 * right-aligned button row pushed to the bottom by a vertical spacer. Each button first asks for
 * confirmation through the app's dialog host. If the user accepts, the button hands the current
 * text of both fields and the reload task to the view model, which does the actual change.
 */
package com.brabevex.kafkio.gui.cluster.topic.settings;

import atlantafx.base.controls.Spacer;

import com.brabevex.common.javafx.gui.controls.InfoButton;
import com.brabevex.common.javafx.gui.controls.InfoCustomTextField;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.LabelAndNote;
import com.brabevex.kafkio.gui.util.ClusterAwareCtStageBorderPane;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.layout.GridPaneUtil;
import app.topic.tasks.LoadTopicSettingsTask;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Dialog to update or clear a single topic configuration setting
 */
public class EditTopicSettingView extends ClusterAwareCtStageBorderPane {
    /**
     * Passed to the superclass and again to the view model, so the dialog and the update task work
     * against the same cluster.
     */
    private final ClusterContext clusterContext;
    private final String topicName;
    /**
     * Not run by this class; it is handed to the view model on every update or clear so the
     * settings can be loaded again afterwards.
     */
    private final LoadTopicSettingsTask onDone;
    private final KafkIoServices app;
    /**
     * Fluent accessors make the generated getter and setter owner() and owner(Node) rather than
     * getOwner and setOwner.
     */
    @Getter @Setter @Accessors(fluent = true)
    Node owner;
    /**
     * Assigned in initLayout rather than at declaration, so it is null until the constructor has
     * reached that call.
     */
    @Getter
    private TopicSettingViewModel viewModel;
    private GridPaneUtil nameValueForm;

    /**
     * Read only when a button fires, so whatever the user has typed is sent, not the ClusterRef's
     * original name and value.
     */
    private InfoCustomTextField nameField;
    private InfoCustomTextField valueField;

    /**
     * The setting is used only to fill the two fields at the start; the ClusterRef itself is not
     * kept.
     */
    public EditTopicSettingView(KafkIoServices app,
                                ClusterContext clusterContext,
                                String topicName,
                                ClusterRef setting,
                                LoadTopicSettingsTask onDone) {
        super(clusterContext);
        this.topicName = topicName;
        this.onDone = onDone;
        this.app = app;
        this.clusterContext = clusterContext;

        setPrefHeight(350);
        setPrefWidth(650);

        // Must stay in the constructor: the button handlers read nameField and valueField, which
        // exist only after this call.
        initLayout(setting.getName(), setting.getValue());
    }

    private void initLayout(String name, String value) {

        // A new view model is created for each dialog, bound to this dialog's services and cluster
        // context.
        viewModel = new TopicSettingViewModel(app, clusterContext);

        setHeader(IconType.EDIT.getGraphicNode(), "You can attempt to update the topic's configuration here.");
        GridPaneUtil layout = new GridPaneUtil(createFormGrid(20d));

        // getTitle builds a fresh property on each call, so get() just reads its fixed text for
        // the section header.
        Label promptLabel = new Label(getTitle().get());
        GridPane.setColumnSpan(promptLabel, 3);
        promptLabel.getStyleClass().add("section-header");
        layout.addSpanningRow(promptLabel);

        buildNameValueSection(layout, name, value);

        VBox contentVbox = getContentVbox();
        Button updateButton = new Button("Update Setting");
        updateButton.setId("updateBtn");
        // The update is sent only after the confirmation dialog returns true; cancelling leaves
        // the topic untouched.
        updateButton.setOnAction(event -> confirmUpdate());
        updateButton.setGraphic(IconType.EDIT.getGraphicNode());

        InfoButton clearButton = new InfoButton("Clear Setting");
        clearButton.setTextContentForInfoPopOver("Kafka will apply a default if cleared.");
        clearButton.setId("clearBtn");
        clearButton.setOnAction(event -> confirmClear());
        HBox actionsNode = new HBox(5);
        actionsNode.setAlignment(Pos.CENTER_RIGHT);
        actionsNode.getChildren().addAll(updateButton, clearButton);

        // The spacer takes up the spare vertical room in the content box, which keeps the button
        // row at the bottom of the dialog.
        Spacer spacer = new Spacer(Orientation.VERTICAL);
        contentVbox.getChildren().add(spacer);
        contentVbox.getChildren().add(actionsNode);
    }

    /**
     * Adds one row to the layout: the label and note on the left, and on the right a VBox stacking
     * the name/value grid above a second, padded grid that has no rows added here.
     */
    private void buildNameValueSection(GridPaneUtil layout, String name, String value) {
        VBox formsVbox = new VBox();
        LabelAndNote namePromptAndNote = new LabelAndNote("Setting", "The setting's name/value");
        this.nameValueForm = createNameValueForm(name, value);
        GridPaneUtil extraForm = new GridPaneUtil(new GridPane());
        extraForm.getGridPane().setHgap(10);
        extraForm.getGridPane().setVgap(6);
        extraForm.getGridPane().setPadding(new Insets(2, 8, 8, 5));
        formsVbox.getChildren().addAll(nameValueForm.getGridPane(), extraForm.getGridPane());
        layout.addRow(namePromptAndNote, formsVbox);
    }

    /**
     * The delete request still carries the value field's text, because it goes through the same
     * request builder as an update.
     */
    private void confirmClear() {
        if (app.getDialogHost()
                .confirm(ButtonFactory.windowOf(this),
                        Messages.get("Clear Topic Setting"),
                        Messages.get("Are you sure you want to clear this topic setting? Kafka will apply a default if cleared."),
                        Messages.get("Yes"),
                        Messages.get("Cancel"))) {
            viewModel.deleteSetting(this, topicName, nameField.getText(), valueField.getText(), onDone);
        }
    }

    private void confirmUpdate() {
        if (app.getDialogHost()
                .confirm(ButtonFactory.windowOf(this),
                        Messages.get("Update Topic Setting"),
                        Messages.get("Are you sure you want to update this topic setting?"),
                        Messages.get("Yes"),
                        Messages.get("Cancel"))) {
            viewModel.updateSetting(this, topicName, nameField.getText(), valueField.getText(), onDone);
        }
    }

    /**
     * Two left-aligned columns: the name column is fixed at 60 percent of the grid width, and the
     * value column has no width set.
     */
    private GridPaneUtil createNameValueForm(String name, String value) {
        GridPane nameValueForm = new GridPane();
        nameValueForm.setHgap(10);
        nameValueForm.setVgap(6);
        nameValueForm.setPadding(new Insets(0, 5, 5, 0));
        ColumnConstraints cc0 = new ColumnConstraints();
        cc0.setHalignment(HPos.LEFT);
        cc0.setPercentWidth(60);
        ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setHalignment(HPos.LEFT);
        nameValueForm.getColumnConstraints().addAll(cc0, cc1);

        Label nameLabel = new Label("Name");
        nameLabel.getStyleClass().add("bold");
        Label valueLabel = new Label("Value");
        valueLabel.getStyleClass().add("bold");
        GridPaneUtil gridPaneUtil = new GridPaneUtil(nameValueForm);
        // The bold header row is added first, so the text fields below it land in the second row.
        gridPaneUtil.addRow(nameLabel, valueLabel);

        addNameValueFields(gridPaneUtil, name, value);

        return gridPaneUtil;
    }

    private void addNameValueFields(GridPaneUtil gridPaneUtil, String name, String value) {
        nameField = new InfoCustomTextField(true);
        nameField.setTextContentForInfoPopOver("The setting name/key, i.e. \"min.insync.replicas\"");
        nameField.setPromptText(Messages.get("Name"));
        nameField.setText(name);
        valueField = new InfoCustomTextField(true);
        valueField.setText(value);
        valueField.setPromptText(Messages.get("Value"));

        gridPaneUtil.addRow(nameField, valueField);
    }

    @Override
    public StringProperty getTitle() {
        return new SimpleStringProperty("Topic Setting Update");
    }

    @Override
    public Modality getModality() {
        // WINDOW_MODAL blocks input only to the owner window, not to the whole application.
        return Modality.WINDOW_MODAL;
    }

    @Override
    public StageStyle getStageStyle() {
        return StageStyle.EXTENDED;
    }
}
