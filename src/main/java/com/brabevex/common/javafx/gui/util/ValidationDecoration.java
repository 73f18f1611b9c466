/*
 * Gives ControlsFX validation marks the application's icons: errors in red, warnings in orange,
 * and everything else the plain information icon.
 */
package com.brabevex.common.javafx.gui.util;

import com.brabevex.common.javafx.gui.icon.IconType;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import org.controlsfx.validation.Severity;
import org.controlsfx.validation.decoration.GraphicValidationDecoration;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * ControlsFX graphic decoration drawn with the application's icons.
 */
public class ValidationDecoration extends GraphicValidationDecoration {

    /** The icon comes in a holder: ControlsFX sets the returned node's style, which would drop the icon's font. */
    @Override
    protected Node getGraphicBySeverity(Severity severity) {
        return new StackPane(switch (severity) {
            // ERROR and WARNING icons are tinted through ikonli's -fx-icon-color style property.
            case ERROR -> colored(IconType.ERROR.getGraphicNode(), "red");
            case WARNING -> colored(IconType.WARNING.getGraphicNode(), "orange");
            // Any other severity falls through to the uncoloured information icon.
            default -> IconType.INFORMATION.getGraphicNode();
        });
    }

    /**
     * Changes and returns the same icon, not a copy.
     */
    private static Node colored(FontIcon icon, String color) {
        // the icon's own style holds its font: the color goes beside it
        icon.setStyle(icon.getStyle() + " -fx-icon-color: " + color + ";");
        return icon;
    }
}
