/*
 * Shows one connector's JSON configuration read-only in a non-modal, decorated window of its own,
 * with a search bar above the text and a Close button below. As a DialogSpec, the pane answers the
 * title, modality, stage style, content node and close button, and the code that opens it uses
 * these answers. The JSON is fixed when the pane is built; nothing here reloads it.
 */
package com.brabevex.kafkio.gui.cluster.connect.popup;

import atlantafx.base.controls.Spacer;

import com.brabevex.common.javafx.gui.DialogSpec;
import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A connector's config as read-only JSON in its own window.
 */
public class ConnectorConfigWindowView extends BorderPane implements DialogSpec {

    /**
     * Composed once, so the title does not follow later renames of the connector.
     */
    private final String title;
    /**
     * Has no action set here; it is handed out through getCloseButton so the code that opens the
     * window can wire the closing.
     */
    private final Button closeBtn = new Button(Messages.get("Close"));

    /** Fluent: owner() reads the node the window belongs to, owner(Node) sets it. */
    @Getter @Setter
    @Accessors(fluent = true, chain = true)
    private Node owner;

    public ConnectorConfigWindowView(KafkIoServices services, ClusterContext clusterContext,
                                     String connectorName, String connectName, String json) {
        // %0 becomes the connector name and %1 the Connect cluster name, for example "Connector:
        // orders-sink (connect-a)" for those two names.
        this.title = Messages.get("Connector: %0 (%1)", connectorName, connectName);
        BorderPane codeAreaPane = new BorderPane();
        // The factory puts the code area into codeAreaPane, and the search bar is then bound to
        // that same area.
        var codeArea = CodeAreaFactory.create(codeAreaPane, json, false);
        // The Spacer pushes the search bar to the right edge, as it does for the Close button in
        // the footer.
        HBox header = new HBox(5, new Spacer(), new CodeAreaSearchTextBar(codeArea));
        HBox footer = new HBox(new Spacer(), closeBtn);
        header.setPadding(new Insets(5));
        footer.setPadding(new Insets(5));
        setTop(header);
        setCenter(codeAreaPane);
        setBottom(footer);
        setPrefSize(700, 600);
    }

    @Override
    public StringExpression getTitle() {
        return new SimpleStringProperty(title);
    }

    @Override
    public Modality getModality() {
        // NONE: the window blocks no other window, so several connector configs can stay open side
        // by side.
        return Modality.NONE;
    }

    @Override
    public StageStyle getStageStyle() {
        return StageStyle.DECORATED;
    }

    @Override
    public Region getContentNode() {
        // The pane itself is the content, so the header, code and footer all appear in the window.
        return this;
    }

    @Override
    public ButtonBase getCloseButton() {
        return closeBtn;
    }
}
