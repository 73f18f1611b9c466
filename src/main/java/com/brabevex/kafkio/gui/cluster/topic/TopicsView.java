/*
 * Lays out a cluster's topic screen: a split pane holding the topic list, a header with subtitle,
 * star toggle and toolbar, and a tab pane of detail tabs for the current topic. The constructor
 * creates the topic list and then loads the FXML view, which calls initialize. initialize
 * registers four tabs whose content factories read selectedTopic, binds the header and tab pane to
 * the view model's current topic, and on each topic change stores the topic, reloads the tabs and
 * moves the star toggle binding to it. cleanupToClose forwards closing to the messages tab's
 * content.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import ct.app.AppInfo;
import app.topic.tasks.LoadTopicSettingsTask;

import atlantafx.base.controls.Spacer;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.gui.controls.helpers.ClipBoardManager;
import com.brabevex.common.javafx.gui.controls.startoggle.StarToggle;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ClusterSectionLabel;
import com.brabevex.kafkio.gui.cluster.topic.consumers.TopicConsumersTabView;
import com.brabevex.kafkio.gui.cluster.topic.messages.TopicMessagesTabView;
import com.brabevex.kafkio.gui.cluster.topic.overview.TopicOverviewTabView;
import com.brabevex.kafkio.gui.cluster.topic.settings.EditTopicSettingView;
import com.brabevex.kafkio.gui.cluster.topic.settings.table.TopicSettingsTableView;
import com.brabevex.kafkio.gui.common.CleanableView;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import jakarta.inject.Inject;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicsView extends BorderPane implements CleanableView {

    /**
     * Created in initialize, so it is null until the FXML has been loaded.
     */
    @Getter
    private TopicFavouriteModel viewModel;

    @FXML
    private ClusterSectionLabel paneTitle;

    private final ClusterContext clusterContext;
    /**
     * Created in the constructor before the FXML load, because initialize adds it to the split
     * pane.
     */
    public TopicsListView topicListTreeView;

    @FXML
    public TabPane topicDetailsTabPane;

    @FXML
    private StarToggle starToggle;


    public SplitPane mainPanelAndTopicsListSplit;
    public Label paneSubTitle;
    public HBox headerHbox;

    /**
     * Held in a field because it is registered only through a WeakChangeListener; without this
     * strong reference it could be garbage-collected and topic changes would stop reaching the
     * tabs and star toggle.
     */
    private ChangeListener<Optional<TopicInfo2>> selectionListener;

    @Inject
    private KafkIoServices guiContext;

    @Inject
    private AppInfo viewScope;
    private app.tabs.TabSet tabNavigator;

    /**
     * Topic whose details the tabs show; null until the first non-empty topic change, and always
     * set before tabNavigator.reload is called.
     */
    private TopicInfo2 selectedTopic;

    /**
     * Used both to register the messages tab and to look up its content in cleanupToClose, so both
     * places stay in step.
     */
    private static final String messagesTabKey = "messages";

    public TopicsView(final ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
        this.topicListTreeView = new TopicsListView(clusterContext);
        // FXML loading calls initialize, which uses clusterContext and topicListTreeView, so both
        // are assigned first.
        ViewLoader.view(this)
                .root(this)
                .load();
    }

    private static Tab createTab(String name, String id) {
        Tab pane = new Tab(name);
        pane.setId(id);
        return pane;
    }

    @FXML
    private void initialize() {

        // Each entry pairs a key, a Tab with a fixed id and a content factory; the messages tab is
        // selected by default. The factories read selectedTopic when they run, so they show
        // whichever topic was stored before the last reload.
        tabNavigator = new app.tabs.TabSet(
                app.tabs.TabSetBuilder
                        .builder()
                        .tabPane(topicDetailsTabPane)
                        .tab(app.tabs.TabEntryBuilder
                                .builder()
                                .key("overview")
                                .tab(createTab("Overview", "topicOverviewTab"))
                                .content(k -> {
                                    return new TopicOverviewTabView(this.clusterContext, selectedTopic);
                                })
                                .build()
                        )
                        .tab(app.tabs.TabEntryBuilder
                                .builder()
                                .key(messagesTabKey)
                                .tab(createTab("Messages", "topicMessagesTab"))
                                .selectedByDefault()
                                .content(k -> {
                                    return new TopicMessagesTabView(this.clusterContext, selectedTopic);
                                })
                                .build()
                        )
                        .tab(app.tabs.TabEntryBuilder
                                .builder()
                                .key("consumers")
                                .tab(createTab("Consumers", "topicConsumersTab"))
                                .content(i -> {
                                    return new TopicConsumersTabView(this.clusterContext, selectedTopic);
                                })
                                .build()
                        )
                        .tab(app.tabs.TabEntryBuilder
                                .builder()
                                .key("settings")
                                .tab(createTab("Settings", "topicSettingsTab"))
                                .content(k -> {
                                    // The rows list is taken from the state manager for this
                                    // cluster and topic and is shared by the load task and the
                                    // table, so rows the task loads appear in the table; the task
                                    // is submitted only after the table has been built with it.
                                    ObservableList rows = guiContext.getStateManager().getTopicConfigs(this.clusterContext, this.selectedTopic);
                                    LoadTopicSettingsTask loadTopicSettingsTask = new LoadTopicSettingsTask(this, guiContext, this.clusterContext, selectedTopic, rows);
                                    TopicSettingsTableView tableView = new TopicSettingsTableView(guiContext,
                                            rows,
                                            p -> {
                                                EditTopicSettingView view = guiContext.getObjectFactory()
                                                        .create(EditTopicSettingView.class, guiContext, this.clusterContext, this.selectedTopic.getName(), p, loadTopicSettingsTask)
                                                        .owner(this);
                                                guiContext.getStageService().show(view);
                                            },
                                            loadTopicSettingsTask
                                    );
                                    loadTopicSettingsTask.submit();
                                    return tableView;
                                })
                                .build())
                        .idQualifier(this::qualifyTabId)
                        .build()
        );


        // The FXML split pane becomes the center and receives the topic list, which keeps its
        // width when the window is resized.
        setCenter(mainPanelAndTopicsListSplit);
        mainPanelAndTopicsListSplit.getItems().add(topicListTreeView);
        SplitPane.setResizableWithParent(this.topicListTreeView, Boolean.FALSE);

        this.viewModel = new TopicFavouriteModel(clusterContext, guiContext);
        // Subtitle is a separator plus the topic name while a topic is present and empty
        // otherwise; for a topic named orders it reads "  —  orders". It is recomputed on each
        // change of the topics page holder.
        StringBinding bindTitle = Bindings.createStringBinding(() -> {
            if (viewModel.getTopicsPage().getOptional().isPresent()) {
                return "  —  " + viewModel.getTopicsPage().getOptional().get().getName();
            } else {
                return "";
            }
        }, viewModel.getTopicsPage());

        // Star toggle is visible, and the tab pane enabled, only while the view model has a
        // current topic.
        ControlHelpers.bindVisibility(starToggle, viewModel.getTopicsPage().presentProperty());
        paneSubTitle.textProperty().bind(bindTitle);
        ClipBoardManager.addCopyContextMenu(
                paneSubTitle,
                Messages.get("topic name"),
                viewModel::copyTopicName
        );
        topicDetailsTabPane.disableProperty().bind(viewModel.getTopicsPage().presentProperty().not());

        // On a present value the topic is stored and the tabs reloaded, then the star toggle is
        // unbound from the previous topic's favourite property and bound to the new one. An empty
        // value is only logged, so the tabs keep showing the last topic.
        selectionListener = (obs, old, neww) -> {
            if (neww.isPresent()) {
                selectedTopic = neww.get();
                tabNavigator.reload();
                old.ifPresent((TopicInfo2 topic) -> starToggle.onProperty().unbindBidirectional(viewModel.favouriteProperty(topic, true)));
                starToggle.onProperty().bindBidirectional(viewModel.favouriteProperty(selectedTopic, false));

            } else {
                log.info("No selected topic found in listener");
            }
        };
        viewModel.getTopicsPage().addListener(new WeakChangeListener<>(selectionListener));


        TopicsToolBar topicsToolBar = new TopicsToolBar(guiContext, clusterContext);
        // The spacer takes up the free width, which pushes the toolbar to the right end of the
        // header.
        headerHbox.getChildren().addAll(new Spacer(), topicsToolBar);
        this.paneTitle.setDuplication(this.clusterContext, this.getClass());
    }

    @Override
    public void cleanupToClose() {
        // Runs only when a topic was selected and the tabs were built, because qualifyTabId reads
        // the selected topic's name. The messages tab content is cleaned up only if it is a
        // CleanableView.
        if (selectedTopic != null && tabNavigator != null) {
            Node pane = tabNavigator.getContent(qualifyTabId(messagesTabKey));
            if (pane instanceof CleanableView) {
                ((CleanableView) pane).cleanupToClose();
            }
        }
    }

    // Tab ids are scoped to the cluster and the selected topic
    private String qualifyTabId(String tabId) {
        // Concatenated with no separator: cluster id c1, topic orders and key messages give
        // c1ordersmessages. Needs selectedTopic to be non-null.
        String ownerName = this.clusterContext.getId() + selectedTopic.getName();
        return (ownerName + tabId);
    }
}
