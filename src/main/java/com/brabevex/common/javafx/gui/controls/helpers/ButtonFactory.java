/*
 * Looks up the window a node is shown in, for use as a dialog owner, with ownerOf and windowOf as
 * equal aliases of getWindow. Also builds icon buttons, which all go through iconButton for their
 * styling and tooltip.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import com.brabevex.kafkio.gui.icon.IconCatalog;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;

/**
 * Finds the window a node is shown in (the owner for dialogs), and makes small icon buttons.
 */
public final class ButtonFactory {

    private ButtonFactory() {
    }

    /** The window showing the node, or null when the node is null or not in a window. */
    public static Window getWindow(Node node) {
        Scene scene = node == null ? null : node.getScene();
        return scene == null ? null : scene.getWindow();
    }

    public static Window ownerOf(Node node) {
        return getWindow(node);
    }

    public static Window windowOf(Node node) {
        return getWindow(node);
    }

    /** A refresh icon button with the given tooltip. */
    public static Button createButton(String tooltip) {
        // The graphic is always the refresh icon from IconCatalog; only the tooltip varies.
        return iconButton(IconCatalog.Icon.REFRESH.getGraphicNode(), tooltip);
    }

    /** An icon button (vertical dots) that callers make open a menu. */
    public static Button createMenuButton(String tooltip) {
        // No menu is attached here; the caller wires the action that opens it.
        return iconButton(new FontIcon(MaterialDesignD.DOTS_VERTICAL), tooltip);
    }

    private static Button iconButton(Node graphic, String tooltip) {
        // Null text leaves only the graphic; the icon-button style class is what the stylesheet
        // has to match.
        Button button = new Button(null, graphic);
        button.getStyleClass().add("icon-button");
        button.setTooltip(new Tooltip(tooltip));
        return button;
    }
}
