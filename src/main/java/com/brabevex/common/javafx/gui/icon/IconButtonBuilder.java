/*
 * Turns an icon's graphic into a button: createIconButton puts a fresh graphic node, with no text,
 * in a button styled as icon-button.
 */
package com.brabevex.common.javafx.gui.icon;

import javafx.scene.Node;
import javafx.scene.control.Button;

/**
 * An icon that makes a new graphic node (an ikonli FontIcon) on each call, or a button showing it.
 */
public interface IconButtonBuilder {

    Node getGraphicNode();

    default Button createIconButton() {
        Button button = new Button(null, getGraphicNode());
        button.getStyleClass().add("icon-button");
        return button;
    }
}
