/*
 * Shows the selected connector's config as read-only JSON whose text a presenter keeps current
 * through its summary. The pane builds the presenter with itself, wires the presenter's summary
 * into the code area and routes the edit and window buttons back to the presenter. This pane only
 * lays things out; loading, editing and opening the window all happen in
 * ConnectorConfigTabPresenter.
 */
package com.brabevex.kafkio.gui.cluster.connect.tabs.config;

import atlantafx.base.controls.Spacer;

import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.common.javafx.gui.controls.codearea.JSONCodeArea;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * Config tab of the Kafka Connect view: the selected connector's config as read-only JSON, with
 * buttons to edit it and to show it in its own window.
 */
public class ConnectorConfigTabView extends BorderPane {

    public ConnectorConfigTabView(ClusterContext clusterContext, KafkIoServices appContext) {
        // The presenter is built first and given this pane, because the subscription and both
        // buttons below call into it.
        ConnectorConfigTabPresenter presenter = new ConnectorConfigTabPresenter(this, clusterContext, appContext);
        BorderPane codeAreaPane = new BorderPane();
        // Starts empty; its text comes only from the summary subscription.
        JSONCodeArea codeArea = CodeAreaFactory.create(codeAreaPane, "", false);
        // Each new summary replaces the whole text, so the scroll position and any search state in
        // the area can be reset.
        presenter.getSummary().subscribe(summary -> codeArea.replaceText(summary));

        Button editButton = new Button(Messages.get("Edit Config"), IconCatalog.Icon.CONNECTOR_EDIT.getGraphicNode());
        // Both buttons pass this pane, so the presenter can find the owner window for what it
        // shows.
        editButton.setOnAction(e -> presenter.runUpdateTask(this));
        Button windowButton = IconType.EYE_OUTLINE.createIconButton();
        windowButton.setTooltip(new Tooltip(Messages.get("Show in Window")));
        windowButton.setOnAction(e -> presenter.openEditWindow(this));

        HBox toolbar = new HBox(5, new Spacer(), new CodeAreaSearchTextBar(codeArea), editButton, windowButton);
        toolbar.setPadding(new Insets(5));
        setTop(toolbar);
        setCenter(codeAreaPane);
    }
}
