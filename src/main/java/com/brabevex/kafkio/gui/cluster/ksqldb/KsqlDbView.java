/*
 * Lists a cluster's ksqlDB servers and shows a tab pane for the one picked. The server names come
 * from KsqlDbTab and are narrowed by the search field before reaching the list. Picking a name
 * builds that server's pane once and caches it. The pane holds an editor tab and five list tabs,
 * and each list reloads every time its tab is selected. Closing the view cleans up every editor
 * that was ever built.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview.ConnectorInfoView;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview.QueryInfoView;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview.StreamInfoView;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview.TableInfoView;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview.TopicInfoView;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.KsqlEditorView;
import com.brabevex.kafkio.gui.common.CleanableView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.StringUtils;

/**
 * The ksqlDB servers of a cluster; the server picked shows its KSQL editor and its lists of
 * streams, tables, topics, queries and connectors (a list loads when its tab is picked).
 */
public class KsqlDbView extends BorderPane implements CleanableView {

    private final ClusterContext clusterContext;
    /**
     * One tab pane per server name, built on first selection. Entries are never removed, so a
     * server's editor and lists keep their state while the view lives.
     */
    private final Map<String, TabPane> serverPanes = new HashMap<>();
    /**
     * Holds every editor created by createServerPane, so that cleanupToClose can reach them.
     */
    private final List<KsqlEditorView> editors = new ArrayList<>();
    @Inject
    private KafkIoServices appContext;
    private KsqlDbTab viewModel;
    @FXML
    private TextField searchField;
    @FXML
    private ListView<String> serverList;
    @FXML
    private BorderPane serverPane;

    public KsqlDbView(ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
        // Loading the FXML runs initialize, which creates viewModel. The refreshServers call below
        // depends on it, so the order of these two lines must stay.
        ViewLoader.view(this).root(this).load();
        setId("ksqlDbView");
        refreshServers();
    }

    @FXML
    private void initialize() {
        // appContext must already be injected at this point, because the view model is built with
        // it.
        viewModel = new KsqlDbTab(clusterContext, appContext);
        searchField.textProperty().bindBidirectional(viewModel.getSearchText());
        FilteredList<String> names = new FilteredList<>(viewModel.getNames());
        // A new predicate object is made each time the search text changes, and that new object is
        // what makes the FilteredList filter again. Empty text matches every name, while "prod"
        // keeps "Prod-Ksql" and drops "dev-ksql".
        names.predicateProperty().bind(Bindings.createObjectBinding(() -> (Predicate<String>)
                name -> StringUtils.containsIgnoreCase(name, viewModel.getSearchText().get()), viewModel.getSearchText()));
        serverList.setItems(names);
        // When the selection is cleared, for example because the search filters the picked name
        // out, the centre is emptied. Picking the name again reuses the cached pane.
        serverList.getSelectionModel().selectedItemProperty().subscribe(name ->
                serverPane.setCenter(name == null ? null : serverPanes.computeIfAbsent(name, this::createServerPane)));
    }

    @FXML
    private void refreshServers() {
        viewModel.runQuery(this);
    }

    /**
     * The editor is the first tab, so it is the one selected, and no list loads until the user
     * picks its tab. Tabs cannot be closed, which keeps the six tabs fixed.
     */
    private TabPane createServerPane(String ksqlDbName) {
        KsqlEditorView editor = new KsqlEditorView(appContext, clusterContext, ksqlDbName);
        editors.add(editor);
        TabPane tabs = new TabPane(new Tab(Messages.get("Editor"), editor));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        StreamInfoView streams = new StreamInfoView(appContext, clusterContext, ksqlDbName);
        addListTab(tabs, Messages.get("Streams"), streams, streams::refresh);
        TableInfoView tables = new TableInfoView(appContext, clusterContext, ksqlDbName);
        addListTab(tabs, Messages.get("Tables"), tables, tables::refresh);
        TopicInfoView topics = new TopicInfoView(appContext, clusterContext, ksqlDbName);
        addListTab(tabs, Messages.get("Topics"), topics, topics::refresh);
        QueryInfoView queries = new QueryInfoView(appContext, clusterContext, ksqlDbName);
        addListTab(tabs, Messages.get("Queries"), queries, queries::refresh);
        ConnectorInfoView connectors = new ConnectorInfoView(appContext, clusterContext, ksqlDbName);
        addListTab(tabs, Messages.get("Connectors"), connectors, connectors::refresh);
        return tabs;
    }

    /**
     * The selection handler fires both when a tab is selected and when it is deselected, so the
     * isSelected check limits the refresh to selection. Every time the tab is reselected, its list
     * loads again.
     */
    private static void addListTab(TabPane tabs, String title, Node view, Runnable refresh) {
        Tab tab = new Tab(title, view);
        tab.setOnSelectionChanged(event -> {
            if (tab.isSelected()) {
                refresh.run();
            }
        });
        tabs.getTabs().add(tab);
    }

    @Override
    public void cleanupToClose() {
        // Only editors of servers that were opened exist here, so servers never picked need no
        // cleanup.
        editors.forEach(KsqlEditorView::cleanupToClose);
    }
}
