/*
 * Lists the topics the selected consumer group reads, in a ConsumerTopicsTable inside an overlay.
 * The view model builds the topic rows from the selection holder. The constructor stores the
 * context and selection and then loads the view, and the load injects services and calls
 * initialize, which creates the model and the table.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.ConsumerTopicsTable;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import jakarta.inject.Inject;

import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;

import lombok.Getter;

/**
 * Topics tab of the selected consumer group: one row per topic with its lag, expandable to the
 * topic's partitions.
 */
public class ConsumerTopicsTabView extends BorderPane {

    @Inject
    private KafkIoServices services;

    private final ClusterContext clusterContext;
    private final ObservableHolder<ConsumerGroup> selection;

    @Getter
    private ConsumerTopicsModel viewModel;

    /**
     * The fields are assigned first, because the load runs initialize, which reads them.
     */
    public ConsumerTopicsTabView(ClusterContext clusterContext, ObservableHolder<ConsumerGroup> selection) {
        this.clusterContext = clusterContext;
        this.selection = selection;
        ViewLoader.view(this).root(this).load();
    }

    @FXML
    private void initialize() {
        viewModel = new ConsumerTopicsModel(clusterContext, services, selection);
        // The SortedList wraps the model's rows, so sorting in the table leaves the model's own
        // order as it is, while changes to the rows still show.
        ConsumerTopicsTable table = new ConsumerTopicsTable(new SortedList<>(viewModel.topicRowsProperty()), services,
                clusterContext, LegacyServiceHolder.getSettingsCache());
        setCenter(new OverlayTableView(table, "Topics"));
    }
}
