/*
 * Defines the side panes the GUI can open, each with a localized title, an icon builder and the
 * menu action that toggles it. Lombok generates a getter for each of the three fields.
 */
package com.brabevex.kafkio.gui.sidepane;

import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.icon.IconCatalog;

import app.menu.ButtonAction;
import app.menu.MenuAction;

import lombok.Getter;

@Getter
public enum SidePaneItem {

    KAFKA_CLUSTERS(Messages.get("Kafka Clusters"),      IconCatalog.Icon.APACHE_KAFKA, MenuAction.TOGGLE_KAFKA_CLUSTERS),
    /**
     * Titles go through Messages.get once, when the enum class is initialized.
     */
    HEALTH        (Messages.get("Health Log"),      IconType.HOSPITAL_BOX, MenuAction.TOGGLE_HEALTH);

    private final String         title;
    private final IconButtonBuilder  icon;
    private final ButtonAction toggleAction;

    SidePaneItem(
            final String title,
            final IconButtonBuilder icon,
            final ButtonAction toggleAction) {

        this.title        = title;
        this.icon         = icon;
        this.toggleAction = toggleAction;
    }
}
