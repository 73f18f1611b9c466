package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor;

import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable.BaseResultsTable;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable.QueryResultsTable;
import com.brabevex.kafkio.gui.common.CleanableView;
import com.brabevex.kafkio.gui.common.StreamingButton;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.query.RowSubscriber;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class QueryResultsPane extends VBox implements CleanableView {
    @Getter
    @Accessors(fluent = true)
    private BooleanProperty soundsProperty;

    private final BooleanProperty playing;
    private final BaseResultsTable<? extends QueryResult<?>> resultsTable;
    private final KafkIoServices guiContext;
    private final ClusterContext clusterContext;
    private final RowSubscriber pushQuery;
    private final AnchorPane resultsHolder;

    public QueryResultsPane(KafkIoServices guiContext, ClusterContext clusterContext, RowSubscriber pushQuery, BooleanProperty resumeResults, QueryResultsTable resultsTable) {
        this.guiContext = guiContext;
        this.clusterContext = clusterContext;
        this.playing = resumeResults;
        this.resultsTable = resultsTable;
        this.pushQuery = pushQuery;
        resultsHolder = new AnchorPane();
        buildUi();
    }


    private void buildUi() {
        final StreamingButton play = new StreamingButton(playing);
        // This is the only assignment, so soundsProperty is set once the constructor finishes.
        this.soundsProperty = play.getSoundsProperty();

        // The button terminates the push query rather than pausing the view. The work runs as a
        // background task under the masker service.
        play.setOnAction(event -> {
            if (pushQuery != null) {
                // The local subscription is cancelled first, here on the FX thread (its state
                // drives this button and the editor), so it happens even if the terminate call throws.
                pushQuery.cancel();
                BackgroundTask<?> terminate = BackgroundTask.of(() -> {
                    log.info("Terminating push query with id {}", pushQuery.getSourceName());
                    return guiContext.getKsqlWrapperService().terminatePushQuery(this.clusterContext, pushQuery.getQuery(), pushQuery.getSourceName()).throwIfFailed();
                })
                .onError(error -> log.error("A problem occurred when trying to terminate push query", error))
                .onSuccess(result -> {
                    log.info("Successfully terminated push query with id {}", pushQuery.getSourceName());
                    guiContext.getNotifier().showNotification(String.format("%s", Messages.get("Terminated push query")));
                });

                String description = "Terminating query " + pushQuery.getSourceName() + "...";
                // The masker description is built from the source name of the query being
                // terminated.
                guiContext.getMaskerService().runTask(description, terminate);
            } else {
                // Without a subscriber there is nothing to terminate, so the press only logs.
                log.error("RowSubscriber was unexpectedly null");
            }
        });

        final var placeholder = new TableView();
        placeholder.setPlaceholder(new Label("No results to display yet..."));
        // A placeholder table fills the results slot until a real results table replaces it.
        replaceResultsTable(placeholder);

        // These anchors pin the play button 10 pixels from the bottom and right edges of the
        // holder.
        AnchorPane.setBottomAnchor(play, 10d);
        AnchorPane.setRightAnchor(play, 10d);

        resultsHolder.getChildren().add(play);

        VBox.setVgrow(resultsHolder, Priority.ALWAYS);
        getChildren().addAll(resultsTable.getView(), resultsHolder);
    }

    public void replaceResultsTable(TableView<?> resultsTable) {
        var tableView = new OverlayTableView(resultsTable);
        tableView.setReShowHiddenOnTableChange(false);
        // anchored on all sides, the table fills the holder and shrinks with it
        AnchorPane.setTopAnchor(tableView, 0d);
        AnchorPane.setRightAnchor(tableView, 0d);
        AnchorPane.setBottomAnchor(tableView, 0d);
        AnchorPane.setLeftAnchor(tableView, 0d);

        // While buildUi runs, this pane has no children yet, so the first call inserts the table
        // at the front of the holder, ahead of the play button. Later calls replace index 0 and
        // keep the button in place.
        if (this.getChildren().isEmpty()) {
            resultsHolder.getChildren().addFirst(tableView);
        } else {
            resultsHolder.getChildren().set(0, tableView);
        }
    }

    /**
     * Closing only cancels the local subscription and makes no terminateQuery call, unlike the
     * play button.
     */
    @Override
    public void cleanupToClose() {
        // Terminate push query (if not null)
        if (pushQuery != null) {
            pushQuery.cancel();
        }
    }
}
