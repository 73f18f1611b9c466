/*
 * Flat button showing only an icon. The @NamedArg constructor lets FXML pass the icon literal, and
 * the no-argument constructor leaves the graphic unset.
 */
package com.brabevex.common.javafx.gui.controls;

import atlantafx.base.theme.Styles;

import javafx.beans.NamedArg;
import javafx.scene.control.Button;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A flat button showing only an icon, given in FXML as an ikonli literal (e.g. "mdi2r-refresh").
 */
public class IconButton extends Button {

    public IconButton() {
        getStyleClass().addAll(Styles.BUTTON_ICON, Styles.FLAT);
    }

    public IconButton(@NamedArg("iconLiteral") String iconLiteral) {
        this();
        setGraphic(new FontIcon(iconLiteral));
    }
}
