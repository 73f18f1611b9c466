package com.brabevex.common.javafx.gui.util;

import com.brabevex.common.javafx.gui.icon.IconType;

import javafx.scene.Node;

import org.controlsfx.validation.Severity;
import org.controlsfx.validation.decoration.GraphicValidationDecoration;

/**
 * ControlsFX graphic decoration drawn with the application's icons.
 */
public class ValidationDecoration extends GraphicValidationDecoration {

    @Override
    protected Node getGraphicBySeverity(Severity severity) {
        return switch (severity) {
            case ERROR -> colored(IconType.ERROR.getGraphicNode(), "red");
            case WARNING -> colored(IconType.WARNING.getGraphicNode(), "orange");
            default -> IconType.INFORMATION.getGraphicNode();
        };
    }

    private static Node colored(Node icon, String color) {
        icon.setStyle("-fx-icon-color: " + color + ";");
        return icon;
    }
}
