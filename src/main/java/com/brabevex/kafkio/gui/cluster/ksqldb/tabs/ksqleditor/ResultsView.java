package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.common.javafx.gui.controls.codearea.JSONCodeArea;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable.QueryResultsTable;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable.StatementResultsTable;
import com.brabevex.kafkio.gui.common.CleanableView;
import com.brabevex.kafkio.gui.common.JsonUtils;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.query.QueryOutcome;
import app.query.RowSubscriber;

import io.confluent.ksql.api.client.Row;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.fxmisc.flowless.VirtualizedScrollPane;

@Slf4j
public class ResultsView extends BorderPane implements CleanableView {
    /**
     * While a stream is active and the table holds more than this many items, the first
     * TRIM_TARGET_SIZE items in the list are removed. For example, 10,320 items drop to 9,820.
     */
    public static final int TABLE_MAX_SIZE_STREAMING = 10000;
    private static final int TRIM_TARGET_SIZE = 500;

    private final Tab jsonTab;
    private final Tab tableTab;
    private final BooleanProperty queryRunning = new SimpleBooleanProperty(false);
    private final TabPane tabPane = new TabPane();

    private RowSubscriber currentQuery = null;
    private QueryResultsTable tableModel = null;
    private StatementResultsTable jsonModel = null;
    private QueryResultsPane queryResultsPane;
    private BooleanProperty soundsProperty = new SimpleBooleanProperty(false);

    public ResultsView(ClusterContext clusterContext, KafkIoServices services,
                          ObjectProperty<RowSubscriber> rowSubscriber,
                          ObjectProperty<QueryOutcome> queryOutcome
    ) {
        ViewLoader.view(this).root(this).load();
        setId("ksqlDbResultsView");
        getStyleClass().add("main-panel");
        installPulseListener();

        //create the tabs of tables
        tabPane.setSide(Side.LEFT);
        jsonTab = new Tab("JSON");
        jsonTab.setClosable(false);

        tableTab = new Tab("Table");
        tableTab.setClosable(false);

        tabPane.getTabs().addAll(jsonTab, tableTab);
        setCenter(tabPane);

        //listeners for the callbacks of the queries
        queryOutcome.subscribe(e -> {
            if (e != null) {
                //stop listening to current query
                currentQuery = null;

                // The UI changes below must run on the FX thread.
                Platform.runLater(() -> {
                    String jsonString;

                    //reset both views to placeholders
                    showPlaceholders();

                    //enable json view
                    jsonTab.setDisable(false);

                    // On error, both tabs show the same error text.
                    if(e.hasError()) {
                        jsonString = buildErrorText(e.getKey(), e.getError());
                        //populate the result views
                        setTable(buildJsonPane(jsonString));

                    } else {
                        //prepare table pane
                        StatementResultsTable table = new StatementResultsTable(services.getPreferencesService().getGeneralSettings());
                        table.initColumns(e.getTable());

                        StatementResultsPane resultsPane =
                                new StatementResultsPane(services, clusterContext, table);

                        //populate the result views with the resultsTable
                        setTable(resultsPane);
                        // The JSON tab shows the raw statement response, pretty-printed by
                        // buildJsonPane.
                        jsonString = e.getStatement();
                    }

                    setJson(buildJsonPane(jsonString));
                });
            }
        });

        //swaps the table view to show the incoming streamed query results
        rowSubscriber.subscribe(e -> {
            //unbind after event
            queryRunning.unbind();
            queryRunning.set(false);

            Platform.runLater(() -> {
                if (e != null) {
                    //disable sorting if stream is still active
                    BooleanBinding active = e.getActive().not();
                    //set up the streamed results pane
                    showQueryResults(e, active, clusterContext, services);

                    // Bound after the pane is built. The pane receives queryRunning itself, and
                    // trimming in the pulse listener reads it.
                    queryRunning.bind(e.getActive());

                    //the pulse listener polls rows from this subscriber
                    currentQuery = e;
                    return;
                }
                // A null subscriber means there is no stream to show.
                currentQuery = null;
                //not a stream... recreate placeholder objects
                showPlaceholders();
            }); //Platform.runLater
        });
    }

    private VBox buildJsonPane(String jsonString) {
        JSONCodeArea codeArea = CodeAreaFactory.create(JsonUtils.prettyPrint(jsonString), false);

        final StackPane resultsPanel = new StackPane(new VirtualizedScrollPane<>(codeArea));

        //build the top panel for the outcome... this will have the finding controls
        HBox searchBar = new HBox();
        searchBar.getStyleClass().add("message-top-bar");
        searchBar.setPadding(new Insets(5, 5, 5, 5)); //top right bottom left

        //search bar for the json view
        CodeAreaSearchTextBar searchTextField = new CodeAreaSearchTextBar(codeArea);
        searchTextField.setPromptText("Search results...");
        searchBar.getChildren().add(searchTextField);
        searchBar.setAlignment(Pos.CENTER_LEFT);

        //here's the complete structure of the main panel
        final VBox finalPanel = new VBox();
        finalPanel.getChildren().addAll(searchBar, resultsPanel);
        // The code area takes all remaining height under the search bar.
        VBox.setVgrow(resultsPanel, Priority.ALWAYS);
        return finalPanel;
    }

    private void showPlaceholders() {
        setTable(new StackPane(new Label("No results...")));
        setJson(new StackPane(new Label("No results...")));
    }

    // Polls the streamed rows into the results table on every layout pulse
    private void installPulseListener() {
        // On each pulse, shows an error of the current query or moves its queued rows into the table.
        // Once the query is no longer active the current query is released.
        Runnable pulseListener = () -> {
            // Runs on the FX thread before every layout pass while this view is in a scene.
            if (currentQuery != null) {
                if (currentQuery.getError() != null) {
                    log.error("Error inside pulse found: {}", String.valueOf(currentQuery.getError()));
                    // The error replaces the table. Clearing tableModel and currentQuery stops all
                    // further draining for this query.
                    setTable(buildJsonPane(buildErrorText(currentQuery.getLabel(), currentQuery.getError())));
                    tableModel = null;
                    currentQuery = null;
                } else {
                    if (tableModel != null) {

                        List<IndexedRow> added = new ArrayList<>(); //structure for the added rows
                        Row polled;
                        // Drains everything queued since the last pulse. The rows are added in one
                        // addAll, so each pulse produces one list change.
                        while ((polled = currentQuery.getRows().poll()) != null) {

                            //the columns are built from the first row, then the table is replaced
                            if (tableModel.initColumns(polled)) {
                                queryResultsPane.replaceResultsTable(tableModel.getTable());
                            }

                            //add the row with its number in the order of arrival (rows after it are still queued)
                            int idx = currentQuery.getReceivedCount().get() - currentQuery.getRows().size();
                            added.add(new IndexedRow(idx, polled));
                        }

                        if (!added.isEmpty()) {
                            tableModel.getItems().addAll(added);
                        }

                        //if stream running, limit size
                        if (queryRunning.get() && tableModel.getItems().size() > TABLE_MAX_SIZE_STREAMING) {
                            log.info("Trimming list that exceeds the maximum allowed size: {}", TABLE_MAX_SIZE_STREAMING);
                            int indexLimit = Math.min(TRIM_TARGET_SIZE, tableModel.getItems().size());
                            tableModel.getItems().subList(0, indexLimit).clear();
                        }
                    }
                }

                //stop polling once the query is no longer active
                if (currentQuery != null && !currentQuery.getActive().get()
                        && (tableModel == null || currentQuery.getRows().isEmpty())) {
                    currentQuery = null;
                }
            }
        };

        //hook the listener into the scene's layout pulses
        sceneProperty().addListener((obs, old, brandNew) -> {
            // Registers with each new scene and unregisters when the view leaves its scene, so
            // polling happens only while the view is shown.
            if (brandNew == null && old != null) {
                old.removePreLayoutPulseListener(pulseListener);
            }

            if (brandNew != null) {
                brandNew.addPreLayoutPulseListener(pulseListener);
            }
        });
    }

    /**
     * Each query gets a fresh table model and pane. Streamed results have no JSON view, so that
     * tab is disabled.
     */
    private void showQueryResults(RowSubscriber e, BooleanBinding sortingBinding,
                                  ClusterContext clusterContext, KafkIoServices services
    ) {

        tableModel = new QueryResultsTable(sortingBinding, services.getPreferencesService().getGeneralSettings());
        queryResultsPane = new QueryResultsPane(services, clusterContext, e,
                queryRunning, tableModel);
        // Calling bind on a property that is already bound replaces the earlier binding, so sounds
        // follow the latest pane.
        soundsProperty.bind(queryResultsPane.soundsProperty());
        VBox vb = new VBox(queryResultsPane);
        VBox.setVgrow(queryResultsPane, Priority.ALWAYS);

        setTable(vb);

        //switch to table tab
        tabPane.getSelectionModel().select(tableTab);
        jsonTab.setDisable(true);
    }


    /**
     * The error text holds the run time, the KSQL text and the full stack trace.
     */
    private String buildErrorText(String ksql, Throwable e) {
        return "Executed: \n\t" + LocalDateTime.now()
                + "\n\nKSQL: \n\t" + ksql
                + "\n\nError: \n" + ExceptionUtils.getStackTrace(e);

    }

    public void setTable(Node table) {
        tableTab.setContent(table);
    }

    public void setJson(Node json) {
        jsonTab.setContent(json);
    }

    @Override
    public void cleanupToClose() {
        if (queryResultsPane != null) {
            queryResultsPane.cleanupToClose();
        }
    }

    public BooleanProperty soundsProperty() {
        return soundsProperty;
    }
}
