/*
 * Shows an overview of one Kafka broker as four cards: segment size, segment count, host and port.
 * The constructor loads the pane's own FXML layout into itself through afterburner's ViewLoader.
 * Once the FXML fields are filled, initialize() builds a BrokerOverviewViewModel over the shared
 * broker holder and binds each card's text to one of its properties. The cards then follow
 * whatever broker the holder carries.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.overview;

import atlantafx.base.controls.Card;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.helpers.CardFactory;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.testing.BrokerDetails;

import ct.app.AppInfo;

import jakarta.inject.Inject;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.Getter;

public class BrokerOverviewTabView extends StackPane { // NOSONAR

    public AnchorPane topAnchorPane;
    public GridPane gridPane;
    public VBox topVbox;
    public Card segmentSizeCard;
    public Card segmentCountCard;
    public Card hostCard;
    public Card portCard;

    @Inject
    private KafkIoServices services;

    @Inject
    private AppInfo appInfo;

    private final ClusterContext clusterContext;

    private static final int CARD_WIDTH = 150;

    @Getter
    private BrokerOverviewViewModel viewModel;

    private final ObservableHolder<BrokerDetails> brokerState;

    /**
     * Both fields are assigned before load() because initialize() reads brokerState when it runs
     * for the loaded layout.
     */
    public BrokerOverviewTabView(ClusterContext clusterContext, ObservableHolder<BrokerDetails> brokerState) {
        this.clusterContext = clusterContext;
        this.brokerState = brokerState;
        ViewLoader.view(this).root(this).load();

    }


    @FXML
    private void initialize() {
        this.viewModel = new BrokerOverviewViewModel(brokerState);
        // Ties the grid's visibility to the holder, so the cards are hidden while no broker is
        // present.
        gridPane.visibleProperty().bind(brokerState.presentProperty());

        populateCards();
    }


    private void populateCards() {
        // This preference property is handed to the segment count info card, linking that card to
        // the general show-info setting.
        BooleanProperty showAdvanced = services.getPreferencesService().getGeneralSettings().showInfoProperty();


        CardFactory.bindCard(segmentSizeCard, "Segment Size", "title-4", viewModel.segmentSizeProperty());

        // The count is converted to text for the card, so it reads -1 until the broker's disk
        // usage has been seen.
        CardFactory.bindInfoCard(segmentCountCard, "Segment Count", "The segment count refers to the number of segment files storing messages for a specific topic partition on a broker.", showAdvanced, "title-4", viewModel.segmentCountProperty().asString());

        CardFactory.bindCard(hostCard, "Host", "title-4", viewModel.brokerNameProperty());

        // The port reads -1 until a broker has been pushed through the view model.
        CardFactory.bindCard(portCard, "Port", "title-4", viewModel.portProperty().asString());


    }

}
