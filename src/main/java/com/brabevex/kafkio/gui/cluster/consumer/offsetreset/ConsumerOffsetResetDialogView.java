/*
 * Resets a consumer group's offsets for one chosen topic, using an FXML dialog whose controls are
 * bound into an OffsetResetViewModel. The constructor stores the group and the starting topic,
 * then loads the view, and during that load initialize builds the view model and binds the combos
 * and timestamp field. Each topic change rebuilds the partition grid through showPartitions, which
 * clears the view model's partition selection and custom offsets first. The reset button hands
 * everything to the view model.
 */
package com.brabevex.kafkio.gui.cluster.consumer.offsetreset;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClosableClusterDialog;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo2;
import com.brabevex.kafkio.logic.kafka.pt.model.ResetType;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import jakarta.inject.Inject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.util.converter.LocalDateTimeStringConverter;

import lombok.Getter;

/**
 * Dialog to reset a consumer group's committed offsets on one topic: to the earliest or latest
 * offset, to the first offset at a timestamp (checked partitions, none checked means all), or to
 * an offset typed per partition.
 */
public class ConsumerOffsetResetDialogView extends ClosableClusterDialog<Void> {

    /**
     * Seconds precision, used both to show and to parse the timestamp, so the text must match this
     * pattern exactly to give a value.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Filled by the view loader before initialize runs, which is why the view model is created
     * there and not in the constructor.
     */
    @Inject
    private KafkIoServices services;

    private final ConsumerGroup consumerGroup;
    private final String topic;

    @Getter
    private OffsetResetViewModel viewModel;

    @FXML
    private Label descriptionLbl;
    @FXML
    private ComboBox<String> topicCombo;
    @FXML
    private ComboBox<ResetType> resetTypeCombo;
    @FXML
    private TextField timestampField;
    @FXML
    private GridPane partitionsGrid;
    @FXML
    private Button resetBtn;

    /**
     * The group and topic are assigned before the load, because loading runs initialize, which
     * reads both.
     */
    public ConsumerOffsetResetDialogView(ClusterContext clusterContext, ConsumerGroup consumerGroup, String topic) {
        super(clusterContext);
        this.consumerGroup = consumerGroup;
        this.topic = topic;
        // NONE: the dialog does not block other windows.
        initModality(Modality.NONE);
        ViewLoader.view(this).load().setAsDialogPane(this);
    }

    @FXML
    private void initialize() {
        viewModel = new OffsetResetViewModel(services, clusterContext, consumerGroup);
        setTitle(Messages.get("Reset Consumer Group Offsets"));
        descriptionLbl.setText(Messages.get("Resets the committed offsets of group \"%0\" on one topic. Kafka refuses this while the group has active members.",
                consumerGroup.getGroupId()));
        descriptionLbl.setGraphic(IconCatalog.Icon.CONSUMER_OFFSET_RESET.getGraphicNode());

        resetTypeCombo.getItems().setAll(ResetType.values());
        // A one-way binding: the view model always follows the combo, and setting EARLIEST next
        // passes that default into it.
        viewModel.getResetType().bind(resetTypeCombo.valueProperty());
        resetTypeCombo.setValue(ResetType.EARLIEST);

        // The default is now with nanos set to zero, so the value matches the seconds-only pattern
        // and shows without a fraction.
        TextFormatter<LocalDateTime> timestamp = new TextFormatter<>(
                new LocalDateTimeStringConverter(TIMESTAMP_FORMAT, TIMESTAMP_FORMAT), LocalDateTime.now().withNano(0));
        timestampField.setTextFormatter(timestamp);
        // The view model gets a value only when the text parses; text typed but not yet committed
        // is not passed on.
        viewModel.getResetTimestamp().bind(timestamp.valueProperty());
        // The timestamp field can be used only while TIMESTAMP is selected.
        timestampField.disableProperty().bind(resetTypeCombo.valueProperty().isNotEqualTo(ResetType.TIMESTAMP));

        // The combo shows the view model's own topic list, so changes to that list appear
        // directly.
        topicCombo.setItems(viewModel.getTopics());
        viewModel.getTopic().bind(topicCombo.valueProperty());
        // The listener is added before the first value is set, so the initial selection already
        // builds the partition grid.
        topicCombo.valueProperty().addListener((o, old, name) -> showPartitions(name));
        // A given topic is preselected, otherwise the first topic in the list is; with an empty
        // list the value stays null.
        if (topic != null) {
            topicCombo.setValue(topic);
        } else {
            topicCombo.getSelectionModel().selectFirst();
        }
        // No reset is possible until a topic is chosen.
        resetBtn.disableProperty().bind(topicCombo.valueProperty().isNull());
    }

    /**
     * One row per partition of the topic: a check box (the partitions to reset to earliest, latest
     * or a timestamp) and the offset for an OFFSET reset, filled with the committed one.
     */
    private void showPartitions(String topicName) {
        // The previous topic's choices are dropped first, so no partition of another topic can
        // reach the reset.
        viewModel.getSelectedPartitions().clear();
        viewModel.clearCustomOffsets();
        partitionsGrid.getChildren().clear();
        List<PartitionInfo2> partitions = viewModel.getPartitionsForTopic(topicName);
        // With no partition data the grid stays empty and nothing is selected.
        if (partitions == null) {
            return;
        }
        // One binding shared by all rows, so switching the reset type enables or disables every
        // row at once.
        BooleanBinding offsetReset = resetTypeCombo.valueProperty().isEqualTo(ResetType.OFFSET);
        int row = 0;
        // Rows are ordered by partition number, for example 0, 1, 2, whatever order the data came
        // in.
        for (PartitionInfo2 partition : partitions.stream().sorted(Comparator.comparing(PartitionInfo2::getPartition)).toList()) {
            CheckBox checkBox = new CheckBox(Messages.get("Partition %0", partition.getPartition()));
            // The check box is the only thing that writes the selected set; a box unticked by the
            // user removes its partition again.
            checkBox.selectedProperty().addListener((o, was, selected) -> {
                if (selected) {
                    viewModel.getSelectedPartitions().add(partition);
                } else {
                    viewModel.getSelectedPartitions().remove(partition);
                }
            });
            // Check boxes and offset fields are never usable together: OFFSET enables only the
            // offset fields, and every other type enables only the check boxes.
            checkBox.disableProperty().bind(offsetReset);
            StringProperty offset = viewModel.addCustomOffset(partition.getPartition());
            // Filled with the committed offset, or left empty when none is known.
            offset.set(partition.getOffset() == null ? "" : String.valueOf(partition.getOffset()));
            TextField offsetField = new TextField();
            // Two-way, so typing in the field updates the view model's offset for this partition,
            // and changes there show here.
            offsetField.textProperty().bindBidirectional(offset);
            offsetField.disableProperty().bind(offsetReset.not());
            partitionsGrid.addRow(row++, checkBox, offsetField);
        }
    }

    @FXML
    private void resetOffsets() {
        // The dialog pane is passed so the view model has a node for any further dialogs it shows.
        viewModel.resetOffsets(getDialogPane());
    }
}
