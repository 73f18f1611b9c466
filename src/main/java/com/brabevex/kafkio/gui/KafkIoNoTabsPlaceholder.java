/*
 * Builds a centered column with the Kafka icon and two localized hint lines.
 */
package com.brabevex.kafkio.gui;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.icon.IconCatalog;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Fills the tab area while no cluster tab is open.
 */
public class KafkIoNoTabsPlaceholder extends VBox {

    public KafkIoNoTabsPlaceholder() {
        // Spacing of 10 between the icon and the labels; the texts are looked up as keys in
        // Messages.
        super(10, IconCatalog.Icon.APACHE_KAFKA.getGraphicNode(), new Label(Messages.get("No cluster open")),
                new Label(Messages.get("Connect to a cluster from the Kafka Clusters pane to open its tab.")));
        // The id lets style sheets target this pane.
        setId("noTabsPlaceholder");
        setAlignment(Pos.CENTER);
    }
}
