/*
 * Builds VBoxes of wrapped labels: of gives plain lines, create and createBox start with a padded
 * header, addLines and addSection append to an existing box, and show displays such content under
 * a node.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

/**
 * Builds the text boxes shown in info pop-overs: a header, sections and wrapped lines.
 */
public final class TooltipText {

    private TooltipText() {
    }

    public static VBox of(String... lines) {
        // 4 px between lines.
        VBox box = new VBox(4);
        addLines(box, lines);
        return box;
    }

    public static VBox create(String header) {
        // The header gets 5 px of space below it.
        return createBox(header, new Insets(0, 0, 5, 0));
    }

    public static VBox createBox(String header, Insets headerPadding) {
        Label label = line(header);
        label.setPadding(headerPadding);
        VBox box = new VBox(4);
        box.getChildren().add(label);
        return box;
    }

    public static void addLines(VBox box, String... lines) {
        for (String text : lines) {
            box.getChildren().add(line(text));
        }
    }

    public static void addSection(VBox box, String title, String... lines) {
        Label label = line(title);
        // The bold look comes from a style class, so the active stylesheet has to define bold.
        label.getStyleClass().add("bold");
        box.getChildren().add(label);
        addLines(box, lines);
    }

    /** Shows a titled tooltip with the content below the owner; it hides on the next click. */
    public static void show(String title, Node owner, Node content) {
        Tooltip tooltip = new Tooltip(title);
        tooltip.setGraphic(content);
        tooltip.setContentDisplay(ContentDisplay.BOTTOM);
        tooltip.setAutoHide(true);
        // Screen bounds place the tooltip at the owner's lower-left corner; the owner must be
        // shown in a window, since localToScreen otherwise returns null.
        Bounds bounds = owner.localToScreen(owner.getBoundsInLocal());
        tooltip.show(owner, bounds.getMinX(), bounds.getMaxY());
    }

    private static Label line(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        // Lines wrap at 400 px wide, so long texts do not stretch the pop-over.
        label.setMaxWidth(400);
        return label;
    }
}
