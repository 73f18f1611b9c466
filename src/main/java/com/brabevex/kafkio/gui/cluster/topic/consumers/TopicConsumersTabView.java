/*
 * Builds a tab that lists the consumer groups reading one topic, with a filterable, sortable table
 * on top and, below it, a tab pane that shows the overview and the topics of the selected group.
 * Selecting a row goes through the view model's selectConsumer, which writes the group into the
 * cluster's shared state manager. The two lower views read that same shared holder, and the lower
 * tab pane is disabled while the holder is empty. Data arrives through refreshTopicConsumers,
 * which asks the view model to reload the list in the background. The constructor must set the
 * cluster context and topic before the FXML load, because initialize reads them.
 */
package com.brabevex.kafkio.gui.cluster.topic.consumers;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.dock.DockSide;
import com.brabevex.common.javafx.gui.controls.dock.DockToolbar;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHbox;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.gui.controls.helpers.VisibilityHelper;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.consumer.ConsumersToolBar;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.overview.ConsumerOverviewTabView;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.ConsumerTopicsTabView;
import com.brabevex.kafkio.gui.cluster.topic.consumers.table.TopicConsumersTable;
import com.brabevex.kafkio.gui.util.ClusterAwareDockToolbar;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.tobiasdiez.easybind.EasyBind;

import ct.kafka.mapping.ConsumerGroupMapper;

import jakarta.inject.Inject;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.Getter;

public class TopicConsumersTabView extends StackPane {

    private final TopicInfo2 topic;
    private final ClusterContext clusterContext;
    public VBox topVbox;
    public Button refreshButton;
    public BorderPane consumingTopicTabViewBorderPane;
    public BorderPane overviewViewBorderPane;
    public TabPane lowerTabPane;
    @Inject
    private KafkIoServices context;

    @Getter
    private TopicConsumersViewModel viewModel;

    private String selectedConsumerId;

    @FXML
    private SplitPane splitPane;
    @FXML
    private AnchorPane lowerTabAnchorPane;

    /**
     * Both fields are assigned before load(), since loading the FXML runs initialize, which passes
     * them on to the view model, the table and the lower views.
     */
    public TopicConsumersTabView(ClusterContext clusterContext, TopicInfo2 topic) {
        this.clusterContext = clusterContext;
        this.topic = topic;
        ViewLoader.view(this).root(this).load();
    }

    @FXML
    private void initialize() {
        // The view model is built here rather than in the constructor because it needs the
        // injected services, which initialize also uses for every other part.
        this.viewModel = new TopicConsumersViewModel(this, clusterContext, this.topic, context);

        // Start without showing any selected consumer
        this.viewModel.selectConsumer(null);
        // While the shared holder is empty the whole lower area is disabled; the dock toolbar at
        // the end of initialize follows this same disabled state.
        lowerTabPane.disableProperty().bind(this.viewModel.getSelectedConsumerGroupProperty().presentProperty().not());
        refreshButton = ButtonFactory.createButton(Messages.get("Refresh All Consumers"));

        var consumersToolBar = new ConsumersToolBar(context, clusterContext);
        // The view model holds member DTOs; mapping them to ConsumerGroupBaseDTO gives the filter
        // bar and table one row type, and the mapped list follows later changes to the source
        // list.
        var consumers = EasyBind.map(viewModel.getConsumers(), ConsumerGroupMapper::toMemberDescription);
        // The filter text is matched against each row's group id.
        FilterSearchHbox<ConsumerGroupBaseDTO> searchAndFilterBar = FilterSearchHboxFactory.create(Messages.get("Filter consumers..."), consumers, ConsumerGroupBaseDTO::getGroupId);
        searchAndFilterBar.getChildren().addAll(consumersToolBar, refreshButton);
        topVbox.getChildren().add(searchAndFilterBar);
        refreshButton.setOnAction(event -> refreshTopicConsumers());
        // Rows pass through the filter first and then this SortedList; binding its comparator to
        // the table's comparator makes header clicks reorder the list that feeds the table.
        SortedList<ConsumerGroupBaseDTO> sortableFilteredList = new SortedList<>(searchAndFilterBar.getFilteredList());
        // Create the main table of this view
        TopicConsumersTable formattedConsumerTable = new TopicConsumersTable(sortableFilteredList, context, clusterContext, this.topic);
        sortableFilteredList.comparatorProperty().bind(formattedConsumerTable.comparatorProperty());
        topVbox.getChildren().add(new OverlayTableView(formattedConsumerTable, "Consumers"));
        formattedConsumerTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Selection is forwarded only while this view is showing, so changes made while it is
        // hidden do not overwrite the cluster-wide selection that other views may be using.
        formattedConsumerTable.getSelectionModel().selectedItemProperty().addListener((ChangeListener<ConsumerGroupBaseDTO>) (observable, oldValue, newValue) -> {
            if (VisibilityHelper.isShowing(this)) {
                this.viewModel.selectConsumer(newValue == null ? null : newValue.getGroupId());
                // The id is remembered so that it can be pushed to the shared state again when the
                // view is shown.
                this.selectedConsumerId = newValue == null ? null : newValue.getGroupId();
            }
        });
        // The holder is shared per cluster and another view may have changed it, so coming back
        // into view re-selects the group this table last chose.
        VisibilityHelper.onShown(this, () -> this.viewModel.selectConsumer(this.selectedConsumerId));
        // Both lower views get the same holder, so they always show the group that is currently
        // selected.
        ConsumerOverviewTabView overviewView = context.getObjectFactory().create(ConsumerOverviewTabView.class, clusterContext, this.viewModel.getSelectedConsumerGroupProperty());
        overviewViewBorderPane.setCenter(overviewView);
        ConsumerTopicsTabView topicsView = context.getObjectFactory().create(ConsumerTopicsTabView.class, clusterContext, this.viewModel.getSelectedConsumerGroupProperty());
        consumingTopicTabViewBorderPane.setCenter(topicsView);
        DockToolbar dockToolbar = createToolbar();
        dockToolbar.setToolbarEnabledProperty(this.lowerTabPane.disabledProperty().not());
        lowerTabAnchorPane.getChildren().add(dockToolbar);
        // The first load starts last, after the table, filter and sort are wired, so the results
        // go straight through them.
        refreshTopicConsumers();
    }

    /**
     * Undocking removes the lower pane from the split pane and hands it to the toolbar; redocking
     * puts the divider back at 0.8, giving the table 80 percent of the height, and then adds the
     * pane back.
     */
    private DockToolbar createToolbar() {
        StringExpression title = Bindings.concat("Topic consumers /", topic.getName());
        ClusterAwareDockToolbar toolbar = new ClusterAwareDockToolbar(clusterContext, context.getStageService(), DockSide.BOTTOM, title);
        toolbar.setUndockAction(() -> {
            splitPane.getItems().remove(lowerTabAnchorPane);
            return lowerTabAnchorPane;
        });
        toolbar.setRedockAction(() -> {
            splitPane.setDividerPosition(0, 0.8);
            splitPane.getItems().add(lowerTabAnchorPane);
        });
        return toolbar;
    }

    @FXML
    public void refreshTopicConsumers() {
        this.viewModel.loadConsumers(this);
    }

}
