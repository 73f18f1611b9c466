/*
 * Shows six cards with figures on the selected consumer group, each card's text bound to a
 * property of a ConsumerOverviewProperties built from the selection holder. The constructor stores
 * the cluster context and selection and then loads the FXML view, and the load injects services,
 * fills the card fields and calls initialize. Because of the bindings, the cards update whenever
 * the properties change, with no refresh code in this class.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.overview;

import atlantafx.base.controls.Card;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.helpers.CardFactory;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import jakarta.inject.Inject;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;

import lombok.Getter;

/**
 * Overview tab of the selected consumer group: state, members, coordinator, topics, generation
 * and total lag, one card each.
 */
public class ConsumerOverviewTabView extends BorderPane {

    @FXML
    private Card stateCard;
    @FXML
    private Card membersCard;
    @FXML
    private Card coordinatorCard;
    @FXML
    private Card topicsCard;
    @FXML
    private Card generationCard;
    @FXML
    private Card lagCard;

    @Inject
    private KafkIoServices services;

    /**
     * Stored only; the bindings in initialize do not read it.
     */
    private final ClusterContext clusterContext;
    /**
     * Shared with the other consumer group tabs; the view model reads the group to show from it.
     */
    private final ObservableHolder<ConsumerGroup> selection;

    @Getter
    private ConsumerOverviewProperties viewModel;

    /**
     * The fields must be assigned before the load, because the load calls initialize, which reads
     * selection.
     */
    public ConsumerOverviewTabView(ClusterContext clusterContext, ObservableHolder<ConsumerGroup> selection) {
        this.clusterContext = clusterContext;
        this.selection = selection;
        ViewLoader.view(this).root(this).load();
    }

    @FXML
    private void initialize() {
        viewModel = new ConsumerOverviewProperties(selection);
        // The lag card's info text follows this preference, so switching it in the settings shows
        // or hides the text at once.
        BooleanProperty showInfo = services.getPreferencesService().getGeneralSettings().showInfoProperty();
        // Numeric properties are bound through asString, so each card shows the number's plain
        // string form and updates with it.
        CardFactory.bindCard(stateCard, "State", "title-4", viewModel.statusProperty());
        CardFactory.bindCard(membersCard, "Members", "title-4", viewModel.memberCountProperty().asString());
        CardFactory.bindCard(coordinatorCard, "Coordinator", "title-4", viewModel.coordinatorIdProperty().asString());
        CardFactory.bindCard(topicsCard, "Topics", "title-4", viewModel.topicCountProperty().asString());
        CardFactory.bindCard(generationCard, "Generation", "title-4", viewModel.generationProperty().asString());
        CardFactory.bindInfoCard(lagCard, "Consumer Lag",
                "The total lag of the group: the sum over its partitions of the end offset minus the committed offset.",
                showInfo, "title-4", viewModel.lagProperty().asString());
    }
}
