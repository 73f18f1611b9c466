/*
 * Builds a tab label with a duplicate icon tinted in an optional color.
 */
package com.brabevex.kafkio.gui;

import com.brabevex.kafkio.gui.icon.IconCatalog;

import javafx.scene.control.Label;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Label of a duplicated cluster tab: the duplicate icon, in the cluster's color when it has one.
 */
public class DuplicatedClusterTabLabel extends Label {

    public DuplicatedClusterTabLabel(String text, Color color) {
        super(text);
        FontIcon icon = IconCatalog.Icon.DUPLICATE.getGraphicNode();
        // With a null color the icon keeps its default color.
        if (color != null) {
            icon.setIconColor(color);
        }
        setGraphic(icon);
    }
}
