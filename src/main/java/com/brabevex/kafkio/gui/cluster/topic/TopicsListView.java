/*
 * After the FXML load, builds the cluster's topic list: the model's topics, then a name filter,
 * then a SortedList, then the table, with a refresh button in the filter bar. The table's
 * selection is written to the state manager's selected topic for this cluster, but only while the
 * view is showing, and again whenever it is shown. initialize ends by calling refreshTopics.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHbox;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.gui.controls.helpers.VisibilityHelper;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import jakarta.inject.Inject;

import java.util.Optional;

import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import lombok.Getter;

/**
 * The topic list of one cluster: a filter bar with the refresh button above the topic table. The
 * row picked in the table is the cluster's selected topic.
 */
public class TopicsListView extends VBox {

    @Inject
    private KafkIoServices services;

    private final ClusterContext clusterContext;

    /**
     * Null until initialize has run during the load in the constructor.
     */
    @Getter
    private TopicsListModel viewModel;

    public TopicsListView(final ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
        // clusterContext must be assigned before load(), because initialize uses it.
        ViewLoader.view(this).root(this).load();
    }

    @FXML
    private void initialize() {
        // The model is given this view as well as the services and the cluster.
        viewModel = new TopicsListModel(this, services, clusterContext);

        Button refreshButton = ButtonFactory.createButton(Messages.get("Refresh All Topics"));
        refreshButton.setId("topicsRefreshBtn");
        refreshButton.setOnAction(e -> refreshTopics());

        // Filters the model's topics by matching the filter text against each topic's name.
        FilterSearchHbox<TopicInfo2> filterSearchBox = FilterSearchHboxFactory.create(
                Messages.get("Filter topics..."), viewModel.getTopics(), TopicInfo2::getName);
        filterSearchBox.getChildren().add(refreshButton);

        // The filter's output feeds the sorted list, so filtering and sorting combine without
        // copying the data.
        SortedList<TopicInfo2> sortedTopics = new SortedList<>(filterSearchBox.getFilteredList());
        TopicListTable topicListTable = new TopicListTable(sortedTopics, services, clusterContext);
        // Binding the comparator lets a click on a column header reorder the rows shown.
        sortedTopics.comparatorProperty().bind(topicListTable.comparatorProperty());
        // A hidden view (another tab) leaves the cluster's selection alone; on show it selects its
        // own row again. An emptied table selection (the list was reloaded) is not passed on: the
        // state manager moves the selection to the reloaded topic, or clears it once it is gone.
        topicListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (VisibilityHelper.isShowing(this)) {
                selectTopic(newValue);
            }
        });
        // Re-sends the current row when the view is shown again; a null row is dropped by
        // selectTopic.
        VisibilityHelper.onShown(this, () -> selectTopic(topicListTable.getSelectionModel().getSelectedItem()));

        getChildren().addAll(filterSearchBox, new OverlayTableView(topicListTable, "Topics"));

        // Runs last, once the table and its listeners are in place.
        refreshTopics();
    }

    /**
     * Ignores null, so clearing the table never clears the cluster's selected topic; a topic is
     * wrapped with Optional.of.
     */
    private void selectTopic(TopicInfo2 topic) {
        if (topic != null) {
            services.getStateManager().getSelectedTopic(clusterContext).set(Optional.of(topic));
        }
    }

    /**
     * Loads the cluster's topics again.
     */
    private void refreshTopics() {
        viewModel.openTopicWindow();
    }
}
