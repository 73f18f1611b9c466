/*
 * Builds the Kafka Connect screen for one cluster: it loads its FXML layout into itself, creates a
 * ConnectViewModel during FXML initialization and wires every control to that model. The header
 * cards show the model's counts. A filter box feeds a filtered and sorted connectors table, and
 * each selection in that table goes to the view model. The lower tab pane holds a tasks table and
 * a config view, stays disabled until a connector is selected, and can be undocked from the split
 * pane and docked back.
 */
package com.brabevex.kafkio.gui.cluster.connect;

import atlantafx.base.controls.Card;
import atlantafx.base.controls.Spacer;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.dock.DockSide;
import com.brabevex.common.javafx.gui.controls.dock.DockToolbar;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.CardFactory;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ClipBoardManager;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClusterSectionLabel;
import com.brabevex.kafkio.gui.cluster.connect.table.ConnectorsTable;
import com.brabevex.kafkio.gui.cluster.connect.tabs.config.ConnectorConfigTabView;
import com.brabevex.kafkio.gui.cluster.connect.tabs.tasks.table.ConnectorTasksTableView;
import com.brabevex.kafkio.gui.util.ClusterAwareDockToolbar;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.load.ConnectorTasksLoader;

import jakarta.inject.Inject;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.Getter;

public class ConnectView extends BorderPane {
    /**
     * Separator placed before the selected connector name in the subtitle, so selecting
     * orders-sink gives "  —  orders-sink".
     */
    private static final String ARROW = "  —  ";
    private final ClusterContext clusterContext;
    private final StringProperty subTitle = new SimpleStringProperty("");
    @FXML
    private VBox topVbox;
    /**
     * Built in code by createRefreshButton rather than injected from FXML.
     */
    private Button refreshButton;
    @FXML
    private BorderPane overviewViewBorderPane;
    @FXML
    private TabPane lowerTabPane;
    @FXML
    private Label paneSubTitle;
    @Inject
    private KafkIoServices appContext;
    @Getter
    private ConnectViewModel viewModel;
    @FXML
    private HBox headerBox;
    @FXML
    private Card clusterConnectorCard;
    @FXML
    private Card failedTasksCard;
    @FXML
    private Card failedConnectors;
    @FXML
    private Tab configTab;
    @FXML
    private Tab tasksTab;
    @FXML
    private AnchorPane lowerTabAnchorPane;
    @FXML
    private SplitPane splitPane;
    @FXML
    private ClusterSectionLabel paneTitle;
    public ConnectView(ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
        // FXML loading calls initialize, which creates the view model, so this must finish before
        // refreshConnectors dereferences viewModel.
        ViewLoader.view(this).root(this).load();
        setId("connectView");
        this.refreshConnectors();
    }

    @FXML
    private void initialize() {
        this.viewModel = new ConnectViewModel(this, this.clusterContext, this.appContext);
        // The tabs stay disabled while no connector is selected, because their content depends on
        // a chosen connector.
        lowerTabPane.disableProperty().bind(viewModel.getSelectedConnector().presentProperty().not());
        bindSubTitle();
        createRefreshButton();
        headerBox.getChildren().addAll(new Spacer(), new ConnectToolBar(appContext, clusterContext), refreshButton);
        bindStatusCards();
        ConnectorToolBar connectorToolBar = new ConnectorToolBar(appContext, clusterContext);
        // top table
        var searchHbox = FilterSearchHboxFactory.create(Messages.translate("Filter connectors...")
            , viewModel.getConnectors(), this::describeConnector);
        searchHbox.getChildren().addAll(connectorToolBar, refreshButton);
        topVbox.getChildren().add(searchHbox);
        // The table is built on the filter box's filtered list, so typed text narrows the rows
        // shown.
        ConnectorsTable connectorsTable = createConnectorsTable(searchHbox.getFilteredList());
        topVbox.getChildren().add(new OverlayTableView(connectorsTable, "Connectors"));

        // tabs
        ConnectorTasksLoader connectorTasksLoader = new ConnectorTasksLoader(this, appContext, clusterContext);
        // The tasks table shares the view model's task rows, so rows the model updates appear
        // here.
        ConnectorTasksTableView tasksTab = appContext.getObjectFactory().create(ConnectorTasksTableView.class, appContext,
            viewModel.getTaskRows(), clusterContext, connectorTasksLoader);
        this.tasksTab.setContent(tasksTab);
        var configTabView = appContext.getObjectFactory().create(ConnectorConfigTabView.class, clusterContext, appContext);
        this.configTab.setContent(configTabView);
        DockToolbar dockToolbar = createDockToolbar();
        // Dock controls are enabled only while the tab pane is enabled, that is, while a connector
        // is selected.
        dockToolbar.setToolbarEnabledProperty(lowerTabPane.disabledProperty().not());
        lowerTabAnchorPane.getChildren().add(dockToolbar);
        paneTitle.setDuplication(clusterContext, this.getClass());
    }

    private DockToolbar createDockToolbar() {
        // The dock title follows the subtitle, for example "Connectors  —  orders-sink", or just
        // "Connectors" when nothing is selected.
        var subtitleBinding = Bindings.concat("Connectors", this.paneSubTitle.textProperty());
        DockToolbar dockToolbar = new ClusterAwareDockToolbar(clusterContext, appContext.getStageService(), DockSide.BOTTOM, subtitleBinding);
        dockToolbar.setUndockAction(() -> {
            // Undocking detaches the lower pane from the split pane and hands it to the toolbar to
            // host elsewhere.
            splitPane.getItems().remove(lowerTabAnchorPane);
            return lowerTabAnchorPane;
        });
        dockToolbar.setRedockAction(() -> {
            // On redock the divider is set to 0.8, so the upper table gets about 80% of the height
            // and the tabs the rest.
            splitPane.setDividerPosition(0, 0.8);
            splitPane.getItems().add(lowerTabAnchorPane);
        });
        return dockToolbar;
    }

    @FXML
    private void refreshConnectors() {
        viewModel.openCreateDialog(this);
        viewModel.openEditDialog(this);

        // The presence check guards the get() below, so task reloading happens only when a
        // connector is selected.
        if (viewModel.getSelectedConnector().presentProperty().getValue()) {
            StreamDTO selectedConnector = viewModel.getSelectedConnector().getOptional().get();
            ConnectorTasksLoader connectorTasksLoader = new ConnectorTasksLoader(this, appContext, clusterContext,
                selectedConnector.getConnect(), selectedConnector.getConnectorName());
            connectorTasksLoader.reload();
        }
    }

    private void createRefreshButton() {
        this.refreshButton = ButtonFactory.createButton(Messages.translate("Refresh All Connectors"));
        this.refreshButton.setOnAction(event -> refreshConnectors());
    }

    private void bindStatusCards() {
        // The general show-info preference is handed to the failed-tasks card, which takes it
        // along with its explanation text.
        BooleanProperty showFailedTasks = appContext.getPreferencesService().getGeneralSettings().showInfoProperty();

        CardFactory.bindCard(clusterConnectorCard, "Connect Clusters", "title-4", viewModel.getConnectorCount().asString());
        CardFactory.bindCard(failedConnectors, "Failed Connectors", "title-4", viewModel.getFailedConnectorCount().asString());
        CardFactory.bindInfoCard(failedTasksCard, "Failed Tasks",
            "Overall number of tasks that are failing.", showFailedTasks, "title-4", viewModel.getTaskCount().asString());
    }

    private ConnectorsTable createConnectorsTable(FilteredList<StreamDTO> connectorsFiltered) {
        // Sorting wraps the filtered list, so column sorting applies only to rows that pass the
        // filter.
        final SortedList<StreamDTO> connectorSorted = new SortedList<>(connectorsFiltered);
        ConnectorsTable connectorsTable = new ConnectorsTable(connectorSorted, appContext, clusterContext);
        connectorsTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // The new value becomes null when the selection is cleared, and that null is passed on to
        // selectConnector as well.
        connectorsTable.getSelectionModel()
            .selectedItemProperty()
            .addListener((observable, oldVal, newVal) -> viewModel.selectConnector(newVal));
        return connectorsTable;
    }

    private void bindSubTitle() {
        // The binding depends only on the selected connector, so the subtitle is recomputed
        // whenever the selection changes and is empty when none is selected.
        StringBinding binding = Bindings.createStringBinding(() -> {
            if (viewModel.getSelectedConnector().getOptional().isPresent()) {
                return ARROW + ((StreamDTO) viewModel.getSelectedConnector().getOptional().get()).getConnectorName();
            } else {
                return "";
            }
        }, viewModel.getSelectedConnector());
        this.paneSubTitle.textProperty().bind(binding);
        // Right-clicking the subtitle offers a menu item that copies the connector name through
        // the view model.
        ClipBoardManager.addCopyContextMenu(paneSubTitle, Messages.translate("connector name"), viewModel::copyConnectorName);
    }

    // Text that the filter box matches connectors against
    private String describeConnector(StreamDTO connector) {
        // Fields are joined with no separator, so a filter term can also match text that spans two
        // adjacent fields.
        return connector.getConnectorName()
            + connector.getConnect()
            + connector.getStatus().getState().getValue()
            + connector.getType().getValue()
            + String.join(", ", connector.getTopics())
            + connector.getConnectorClass();
    }
}
