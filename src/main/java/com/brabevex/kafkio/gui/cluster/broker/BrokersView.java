/*
 * Builds the brokers screen of one cluster from FXML. The constructor loads the FXML, and
 * initialize wires everything to a new BrokerViewModel. The upper area has summary cards bound to
 * the view model's statistics and the brokers table. The lower tab pane shows overview, log dirs
 * and settings for the selected broker, is disabled while no broker is selected, and can be
 * undocked through its toolbar. Selecting a table row pushes the broker into the state manager,
 * which drives the lower tabs and the subtitle that shows the broker id.
 */
package com.brabevex.kafkio.gui.cluster.broker;

import atlantafx.base.controls.Card;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.dock.DockSide;
import com.brabevex.common.javafx.gui.controls.dock.DockToolbar;
import com.brabevex.common.javafx.gui.controls.helpers.CardFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ClipBoardManager;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.ClusterSectionLabel;
import com.brabevex.kafkio.gui.cluster.broker.table.BrokersTable;
import com.brabevex.kafkio.gui.cluster.broker.tabs.logdirs.LogDirsTable;
import com.brabevex.kafkio.gui.cluster.broker.tabs.overview.BrokerOverviewTabView;
import com.brabevex.kafkio.gui.cluster.broker.tabs.settings.table.BrokerSettingsTableView;
import com.brabevex.kafkio.gui.util.ClusterAwareDockToolbar;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.app.AppInfo;

import jakarta.inject.Inject;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.Getter;

public class BrokersView extends BorderPane {

@FXML
private Button refreshButton;
@FXML
private GridPane gridPane;
@FXML
private Card brokerCountCard;
@FXML
private Card controllerCard;
@FXML
private Card versionCard;
@FXML
private Card partitionsCard;
@FXML
private Card urpCard;
@FXML
private Card inSyncReplicasCard;
@FXML
private Card outOfSyncReplicasCard;
@FXML
private Card controllerTypeCard;
@FXML
private VBox topVbox;
@FXML
private TabPane brokersLowerTabPane;
@FXML
private BorderPane logDirsViewBorderPane;
@FXML
private Tab settingsViewTab;
@FXML
private BorderPane overviewViewBorderPane;
@FXML
private Label paneSubTitle;
@Inject
private KafkIoServices appContext;
@Inject
private AppInfo kafkaService;

@Getter
private BrokerViewModel viewModel;
private final ClusterContext clusterContext;
@FXML
private AnchorPane lowerTabAnchorPane;
@FXML
private SplitPane splitPane;
@FXML
private ClusterSectionLabel paneTitle;

/**
 * The context is stored before load, because loading the FXML runs initialize, which uses it.
 */
public BrokersView(final ClusterContext context) {
	clusterContext = context;
	ViewLoader.view(this).root(this).load();
}

@FXML
private void initialize() {
	// Every later step reads the view model, so it is created first.
	viewModel = new BrokerViewModel(clusterContext, appContext);
	bindSubTitle();
	// The lower tabs stay disabled while the shared broker holder is empty.
	brokersLowerTabPane.disableProperty().bind(viewModel.getSelectedBroker().presentProperty().not());
	bindSummaryCards();
	topVbox.getChildren().add(new OverlayTableView(createBrokersTable(), "Brokers"));
	// The overview tab receives the shared broker holder itself, so it follows the selection
	// without going through the view model.
	final BrokerOverviewTabView overviewTabView = appContext.getObjectFactory().create(BrokerOverviewTabView.class, clusterContext, appContext.getStateManager().getBrokerHolder(clusterContext));
	overviewViewBorderPane.setCenter(overviewTabView);
	logDirsViewBorderPane.setCenter(new OverlayTableView(new LogDirsTable(appContext.getPreferencesService().getGeneralSettings(), viewModel.getLogDirs()), "Log Dirs"));
	final var changesView = new BrokerSettingsTableView(appContext, viewModel.getSettings(), v -> viewModel.editSettings(BrokersView.this, v));
	settingsViewTab.setContent(changesView);
	final DockToolbar dockToolbar = createToolbar();
	// The toolbar is enabled exactly when the lower tab pane is not disabled, that is, when a
	// broker is selected.
	dockToolbar.setToolbarEnabledProperty(brokersLowerTabPane.disabledProperty().not());
	lowerTabAnchorPane.getChildren().add(dockToolbar);
	// Loads the statistics and the broker list once, when the view opens.
	refreshData();
	paneTitle.setDuplication(clusterContext, getClass());
}

private DockToolbar createToolbar() {
	// The subtitle is appended, so with broker 3 selected the title reads "Brokers  —  3".
	final StringExpression toolbarTitle = Bindings.concat("Brokers", paneSubTitle.textProperty());
	final DockToolbar dockToolbar = new ClusterAwareDockToolbar(clusterContext, appContext.getStageService(), DockSide.BOTTOM, toolbarTitle);
	// Undocking takes the lower pane out of the split pane and hands it to the toolbar to show
	// elsewhere.
	dockToolbar.setUndockAction(() -> {
		splitPane.getItems().remove(lowerTabAnchorPane);
		return lowerTabAnchorPane;
	});
	dockToolbar.setRedockAction(() -> {
		// Re-docking puts the pane back with the divider at 0.8, which leaves the upper part 80%
		// of the height.
		splitPane.setDividerPosition(0, .8);
		splitPane.getItems().add(lowerTabAnchorPane);
	});
	return dockToolbar;
}

@FXML
private void refreshData() {
	// The broker list reads the statistics that this load stores, so refreshStats loads it after them.
	viewModel.refreshStats(this);
}

private BrokersTable createBrokersTable() {
	final BrokersTable brokersTable;
	VBox.setVgrow(brokersTable = new BrokersTable(viewModel.getBrokers(), appContext, LegacyServiceHolder.getSettingsCache()), Priority.ALWAYS);
	brokersTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
	// Null (a cleared selection) is ignored, so the state manager keeps the last broker that was
	// chosen.
	brokersTable.getSelectionModel().selectedItemProperty().addListener((o, x, y) -> {
		if (y != null) {
			viewModel.selectBroker(y);
		}
	});
	return brokersTable;
}

private void bindSubTitle() {
	// Recomputed whenever the holder changes. With broker id 2 it yields "  —  2", and with no
	// selection an empty string.
	final StringBinding binding = Bindings.createStringBinding(() -> {
		if (viewModel.getSelectedBroker().getValue().isPresent()) {
			return "  —  " + viewModel.getSelectedBroker().getValue().get().getBroker().getId();
		}
		return "";
	}, viewModel.getSelectedBroker());
	paneSubTitle.textProperty().bind(binding);
	// The subtitle's copy menu copies the selected broker's id through the view model.
	ClipBoardManager.addCopyContextMenu(paneSubTitle, Messages.translate("broker ID"), viewModel::copyBrokerId);
}

private void bindSummaryCards() {
	// The info cards get the show-info preference so that their explanatory text follows that
	// setting.
	final BooleanProperty advancedMode = appContext.getPreferencesService().getGeneralSettings().showInfoProperty();
	CardFactory.bindCard(brokerCountCard, "Brokers", "title-4", viewModel.getBrokerCount().asString());
	// Shows -1 while the loaded statistics have no controller id.
	CardFactory.bindCard(controllerCard, "Active Controller", "title-4", viewModel.getControllerId().asString());
	CardFactory.bindCard(versionCard, "Version", "title-4", viewModel.getVersion());
	CardFactory.bindCard(partitionsCard, "Online", "title-4", viewModel.getPartitionsOnlineText());
	CardFactory.bindInfoCard(urpCard,
			"URP",
			"Under-Replicated Partitions (URPs) are partitions where the number of in-sync replicas (ISRs) are less than the configured replication factor for that partition.",
			advancedMode,
			"title-4",
			viewModel.getUnderReplicatedCount().asString());
	CardFactory.bindInfoCard(inSyncReplicasCard,
			"In-sync Replicas",
			"In-Sync Replicas (ISRs) refer to the set of replicas that are fully caught up with the leader replica for a given partition.",
			advancedMode,
			"title-4",
			viewModel.getInSyncReplicasText());
	CardFactory.bindInfoCard(outOfSyncReplicasCard,
			"Out-of-sync",
			"Out-of-Sync Replicas (OSRs) are replicas that have fallen behind the leader and are not fully caught up with the latest data.",
			advancedMode,
			"title-4",
			viewModel.getOutOfSyncCount().asString());
	CardFactory.bindCard(controllerTypeCard, "Controller Type", "title-4", viewModel.getControllerType());
}

}
