/*
 * Shows the streams of one ksqlDB server in a sortable table fed by a StreamInfoLoader. Nothing
 * loads until refresh() is called.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.collections.transformation.SortedList;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

/**
 * The streams of one ksqlDB server; refresh() loads them.
 */
public class StreamInfoView extends BorderPane {

    private final StreamInfoLoader loader;

    public StreamInfoView(KafkIoServices services, ClusterContext clusterContext, String ksqlDbName) {
        // The loader must exist before the table, because the table wraps the loader's list in a
        // SortedList so that sorting never reorders that list.
        loader = new StreamInfoLoader(this, services, clusterContext, ksqlDbName);
        setCenter(new StreamInfoTable(new SortedList<>(loader.getStreamList()), services, clusterContext,
                new Label(Messages.get("No streams"))));
    }

    public void refresh() {
        loader.refresh();
    }
}
