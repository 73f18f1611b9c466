/*
 * Shows the consumer groups of one cluster as a filterable table above a lower tab pane, which
 * holds an overview tab and a consuming-topics tab for the selected group. The consumer list and
 * the selected group live in the state manager and are reached through ConsumersViewModel. Table
 * selection writes into that state, and the tabs, the sub-title and the lower pane's enabled state
 * read from it. initialize builds every part while the FXML loads and then starts loading the
 * consumers. The lower pane can be undocked from the split pane and docked back.
 */
package com.brabevex.kafkio.gui.cluster.consumer;

import atlantafx.base.controls.Spacer;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.dock.DockSide;
import com.brabevex.common.javafx.gui.controls.dock.DockToolbar;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ClipBoardManager;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHbox;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.gui.controls.helpers.VisibilityHelper;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClusterSectionLabel;
import com.brabevex.kafkio.gui.cluster.consumer.table.ConsumersTable;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.overview.ConsumerOverviewTabView;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.ConsumerTopicsTabView;
import com.brabevex.kafkio.gui.util.ClusterAwareDockToolbar;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.EasyObservableList;

import ct.kafka.mapping.ConsumerGroupMapper;

import jakarta.inject.Inject;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.Getter;

public class ConsumersView extends BorderPane {

	@FXML
	private VBox topVbox;

	@FXML
	private Button refreshButton;

	@FXML
	private BorderPane consumingTopicTabViewBorderPane;
	@FXML
	private BorderPane overviewViewBorderPane;

	@FXML
	private TabPane lowerTabPane;
	@FXML
	private Label paneSubTitle;

	@Inject
	private KafkIoServices services;
	private final ClusterContext clusterContext;
	private final StringProperty filterText = new SimpleStringProperty("");

	@Getter
	private ConsumersViewModel viewModel;

	private String selectedGroupId;

	@FXML
	private HBox headerBox;
	@FXML
	private AnchorPane lowerTabAnchorPane;
	@FXML
	private SplitPane splitPane;

	@FXML
	private ClusterSectionLabel paneTitle;

	public ConsumersView(final ClusterContext clusterContext) {
		this.clusterContext = clusterContext;
		// initialize reads clusterContext and runs during this load, so the field has to be
		// assigned first.
		ViewLoader.view(this).root(this).load();
		setId("consumerView");
	}

	@FXML
	private void initialize() {
		viewModel = new ConsumersViewModel(clusterContext, services);
		viewModel.selectConsumer((String) null); // clears the selected consumer in the state manager
		// The lower tabs stay disabled until a group is selected, and the lower toolbar's enabled
		// state below follows this same state.
		lowerTabPane.disableProperty().bind(viewModel.selectedConsumer().presentProperty().not());
		bindSubTitle();

		createRefreshButton();
		headerBox.getChildren().addAll(new Spacer(), refreshButton);

		// -- Consumers Toolbar
		final ConsumersToolBar consumersToolBar = new ConsumersToolBar(services, clusterContext);

		// EasyBind.map keeps the DTO list in step with the state manager's group list, so a reload
		// reaches the filter box without rebuilding it. Filtering matches on the group ID.
		final EasyObservableList<ConsumerGroupBaseDTO> consumerStrings = EasyBind.map(viewModel.getConsumers(), ConsumerGroupMapper::toGroupDescription);
		final FilterSearchHbox filterSearchBox = FilterSearchHboxFactory.create(
				Messages.get("Filter consumers..."),
				consumerStrings,
				ConsumerGroupBaseDTO::getGroupId
				);
		filterSearchBox.getChildren().addAll(consumersToolBar, refreshButton);
		topVbox.getChildren().add(filterSearchBox);

		// -- Consumers Table
		final ConsumersTable consumersTable = createConsumersTable(filterSearchBox.getFilteredList());
		topVbox.getChildren().add(new OverlayTableView(consumersTable, "Consumers"));

		// The table listener ignores changes while the view is hidden, so showing the view again
		// reapplies the last group chosen while it was visible.
		VisibilityHelper.onShown(this, () -> viewModel.selectConsumer(selectedGroupId));

		// -- Overview tab
		var overviewTab = services.getObjectFactory().create(ConsumerOverviewTabView.class, clusterContext,
				viewModel.selectedConsumer());
		overviewViewBorderPane.setCenter(overviewTab);

		// -- ReadingTopic tab
		var topicsTab = services.getObjectFactory().create(ConsumerTopicsTabView.class, clusterContext,
				viewModel.selectedConsumer());
		consumingTopicTabViewBorderPane.setCenter(topicsTab);

		// -- Lower tab pane
		var lowerToolbar = createLowerToolbar();
		lowerToolbar.setToolbarEnabledProperty(lowerTabPane.disabledProperty().not());
		lowerTabAnchorPane.getChildren().add(lowerToolbar);

		// -- Refresh view
		refreshConsumers();

		var modelView = this;
		paneTitle.setDuplication(clusterContext, modelView.getClass());
	}

	private DockToolbar createLowerToolbar() {
		// With group orders selected the title reads "Consumers  —  orders", and with nothing
		// selected it reads just "Consumers".
		var lowerToolbarTitle = Bindings.concat("Consumers", paneSubTitle.textProperty());
		var lowerToolbar = new ClusterAwareDockToolbar(clusterContext, services.getStageService(), DockSide.BOTTOM, lowerToolbarTitle);
		// Undocking removes the lower pane from the split pane and hands it to the toolbar.
		// Redocking sets divider 0 to 0.8 and appends the pane back after the table.
		lowerToolbar.setUndockAction(() -> {
			splitPane.getItems().remove(lowerTabAnchorPane);
			return lowerTabAnchorPane;
		});
		lowerToolbar.setRedockAction(() -> {
			splitPane.setDividerPosition(0, 0.8);
			splitPane.getItems().add(lowerTabAnchorPane);
		});

		return lowerToolbar;
	}

	/**
	 * Starts the task that loads the consumers of the cluster.
	 */
	@FXML
	private void refreshConsumers() {
		viewModel.openResetDialog(this);
	}

	private void createRefreshButton() {
		refreshButton = ButtonFactory.createButton(Messages.get("Refresh All Consumers"));
		refreshButton.setOnAction(e -> refreshConsumers());
	}

	private ConsumersTable createConsumersTable(FilteredList<ConsumerGroupBaseDTO> filteredList) {
		SortedList<ConsumerGroupBaseDTO> sortedConsumerGroups = new SortedList<>(filteredList);
		var ct = new ConsumersTable(sortedConsumerGroups, services, clusterContext);
		// Single selection matches the state manager, which holds only one selected group.
		ct.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		ct.getSelectionModel().selectedItemProperty().addListener((observableValue, olV, newV) -> {
			if (!VisibilityHelper.isShowing(ConsumersView.this)) return;
			// A refreshed group replaces its row, which clears the table's selection: its new row is picked again.
			var refreshed = olV == null || newV != null || ct.getItems().stream().anyMatch(g -> g == olV) ? null
					: ct.getItems().stream().filter(g -> g.getGroupId().equals(olV.getGroupId())).findFirst().orElse(null);
			if (refreshed != null) {
				Platform.runLater(() -> ct.getSelectionModel().select(refreshed));
				return;
			}

			// The state manager and selectedGroupId both get the new ID, or null when the
			// selection is cleared.
			viewModel.selectConsumer(newV == null ? null : newV.getGroupId());
			selectedGroupId = newV == null ? null : newV.getGroupId();
		});
		return ct;
	}

	private void bindSubTitle() {
		StringBinding titleBinding = Bindings.createStringBinding(() -> {
					// Recomputed whenever the selected-consumer holder changes. The text is two
					// spaces, an em dash, two spaces and the group ID, or empty when nothing is
					// selected.
					if (viewModel.selectedConsumer().get().isPresent()) {
						return "  \u2014  " + viewModel.selectedConsumer().get().get().getGroupId();
					}
					return "";
				},
				viewModel.selectedConsumer()
		);
		paneSubTitle.textProperty().bind(titleBinding);

		ClipBoardManager.addCopyContextMenu(paneSubTitle, Messages.get("consumer group ID"), viewModel::copyConsumerGroupId);
	}
}
