/*
 * Loads this pane through the FXML view loader, which calls initialize. initialize wraps the given
 * version list in a SortedList, builds the versions table on it and puts the table in the centre
 * inside an overlay.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.tabs.allversions;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.schemaregistry.tabs.allversions.table.SchemaVersionsTable;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import jakarta.inject.Inject;

import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;

/**
 * All versions tab of the selected subject: one row per version, sortable by the headers.
 */
public class AllSchemaVersionsTabView extends BorderPane {

    /**
     * Injected; initialize reads it, so it must be set before initialize runs.
     */
    @Inject
    private KafkIoServices services;

    private final ClusterContext clusterContext;
    private final ObservableList<SchemaSubjectDTO> versions;

    public AllSchemaVersionsTabView(ClusterContext clusterContext, ObservableList<SchemaSubjectDTO> versions) {
        // Both fields are assigned before load(), because initialize runs during load and reads
        // them.
        this.clusterContext = clusterContext;
        this.versions = versions;
        ViewLoader.view(this).root(this).load();
    }

    @FXML
    private void initialize() {
        // The SortedList is a live view: later changes to versions show up without rebuilding the
        // table.
        SchemaVersionsTable table = new SchemaVersionsTable(new SortedList<>(versions), services, clusterContext,
                LegacyServiceHolder.getSettingsCache());
        setCenter(new OverlayTableView(table, "Schema Versions"));
    }
}
