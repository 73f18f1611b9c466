/*
 * Builds a window-modal form, prefilled from one BrokerConfigDTO, where the user can change a
 * broker setting's name and value. It then either updates or resets that setting. Both buttons
 * first ask through the dialog host and, only on Yes, pass the broker id and the fields' current
 * text to a BrokerSettingsActions made for this dialog. The title, modality and stage style are
 * answered through overrides and used by whatever code opens the pane as a stage.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.settings;

import com.brabevex.common.javafx.gui.controls.InfoButton;
import com.brabevex.common.javafx.gui.controls.InfoCustomTextField;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.ClusterAwareCtStageBorderPane;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerConfigDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Dialog to update one setting of one broker, or to reset it (remove its dynamic value).
 */
public class EditBrokerSettingView extends ClusterAwareCtStageBorderPane {
    /**
     * Used only for the dialog host that asks for confirmation.
     */
    private final KafkIoServices app;
    /**
     * Fixed for the dialog's life; each action sends it together with whatever the fields hold at
     * click time.
     */
    private final int brokerId;
    /**
     * Fluent accessors: owner() reads it and owner(Node) sets it; nothing in this class reads it.
     */
    @Getter @Setter @Accessors(fluent = true)
    Node owner;
    /**
     * Created per dialog in the constructor and exposed so callers can reach the same actions
     * object.
     */
    @Getter
    private final BrokerSettingsActions viewModel;

    /**
     * Both fields are editable, so the name sent with an action may differ from the name of the
     * setting the dialog was opened for.
     */
    private final InfoCustomTextField nameField = new InfoCustomTextField(true);
    private final InfoCustomTextField valueField = new InfoCustomTextField(true);

    /**
     * setting supplies only the starting text; after this, the two fields are the single source
     * for both actions.
     */
    public EditBrokerSettingView(KafkIoServices app, ClusterContext clusterContext, int brokerId, BrokerConfigDTO setting) {
        super(clusterContext);
        this.app = app;
        this.brokerId = brokerId;
        this.viewModel = new BrokerSettingsActions(app, clusterContext);
        setPrefHeight(300);
        setPrefWidth(650);

        // The %0 in the message is replaced by brokerId, so the header names the broker being
        // edited.
        setHeader(IconType.EDIT.getGraphicNode(), Messages.get("You can attempt to update the configuration of broker %0 here.", brokerId));
        GridPane form = createFormGrid(10d);
        nameField.setTextContentForInfoPopOver(Messages.get("The setting name/key, i.e. \"log.cleaner.threads\""));
        nameField.setPromptText(Messages.get("Name"));
        // The name field starts with the setting's name and the value field with its current
        // value, so pressing Update without typing resends the same pair.
        nameField.setText(setting.getName());
        valueField.setPromptText(Messages.get("Value"));
        valueField.setText(setting.getValue());
        form.addRow(0, new Label(Messages.get("Name")), nameField);
        form.addRow(1, new Label(Messages.get("Value")), valueField);

        Button updateButton = new Button(Messages.get("Update Setting"));
        updateButton.setId("updateBtn");
        updateButton.setGraphic(IconType.EDIT.getGraphicNode());
        // Neither button acts at once; both go through a confirm step first.
        updateButton.setOnAction(e -> confirmUpdate());
        InfoButton resetButton = new InfoButton(Messages.get("Reset Setting"));
        resetButton.setTextContentForInfoPopOver(Messages.get("Removes the dynamic value; Kafka then applies the static or default one."));
        resetButton.setId("resetBtn");
        resetButton.setOnAction(e -> confirmReset());
        // Spacing 5 between the two buttons, and the row is right-aligned under the form.
        HBox actions = new HBox(5, updateButton, resetButton);
        actions.setAlignment(Pos.CENTER_RIGHT);
        getContentVbox().getChildren().add(actions);
    }

    private void confirmUpdate() {
        // confirm blocks until answered and returns true only for the Yes button; the window of
        // this pane is used as the owner of the question.
        if (app.getDialogHost().confirm(ButtonFactory.windowOf(this), Messages.get("Update Broker Setting"),
                Messages.get("Are you sure you want to update this broker setting?"), Messages.get("Yes"), Messages.get("Cancel"))) {
            // Reads the text at the moment of confirmation, not the values the dialog opened with.
            viewModel.updateSetting(this, brokerId, nameField.getText(), valueField.getText());
        }
    }

    private void confirmReset() {
        if (app.getDialogHost().confirm(ButtonFactory.windowOf(this), Messages.get("Reset Broker Setting"),
                Messages.get("Are you sure you want to reset this broker setting?"), Messages.get("Yes"), Messages.get("Cancel"))) {
            // Reset also passes the value text, although a reset removes the dynamic value rather
            // than setting one.
            viewModel.deleteSetting(this, brokerId, nameField.getText(), valueField.getText());
        }
    }

    @Override
    public StringExpression getTitle() {
        // Returns a new property holding a fixed string on every call, so the title never changes
        // while the dialog is open.
        return new SimpleStringProperty(Messages.get("Broker Setting Update"));
    }

    @Override
    public Modality getModality() {
        // WINDOW_MODAL blocks input only to the owner window, while other application windows stay
        // usable.
        return Modality.WINDOW_MODAL;
    }

    @Override
    public StageStyle getStageStyle() {
        return StageStyle.EXTENDED;
    }
}
