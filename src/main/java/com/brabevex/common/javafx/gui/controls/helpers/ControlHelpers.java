/*
 * Gathers static helpers that each act on one node or dialog pane at a time. The only shared state
 * is the three drop-hint pseudo-classes, which updateDropHint sets and clearDropHint resets.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import javafx.beans.value.ObservableBooleanValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.Region;

/**
 * Small helpers for controls: showing/hiding nodes, dialog pane buttons, tooltips, drop hints on
 * rows and a whole-number text formatter.
 */
public final class ControlHelpers {

    /** Drop hints set on a row while something is dragged over it. */
    public static final PseudoClass DROP_SELF = PseudoClass.getPseudoClass("drop-self");
    public static final PseudoClass DROP_ABOVE = PseudoClass.getPseudoClass("drop-above");
    public static final PseudoClass DROP_BELOW = PseudoClass.getPseudoClass("drop-below");

    private ControlHelpers() {
    }

    /** Shows or hides the nodes; hidden nodes take no room in the layout. */
    public static void setShown(boolean shown, Node... nodes) {
        for (Node node : nodes) {
            node.setVisible(shown);
            node.setManaged(shown);
        }
    }

    /** As {@link #setShown}, following the value. */
    public static void bindVisibility(Node node, ObservableBooleanValue shown) {
        // Both properties become bound, so a later setShown on the same node throws, because a
        // bound property cannot be set.
        node.visibleProperty().bind(shown);
        node.managedProperty().bind(shown);
    }

    public static Button findButton(ButtonType buttonType, DialogPane dialogPane) {
        // Returns null if the pane has no button of that type; the cast assumes the node is a
        // Button.
        return (Button) dialogPane.lookupButton(buttonType);
    }

    /**
     * Runs the handler when the dialog pane's button is pressed; the event is consumed, so the
     * dialog stays open.
     */
    public static void addButtonHandler(ButtonType buttonType, DialogPane dialogPane, EventHandler<ActionEvent> handler) {
        // A filter runs before the button's own action handling, so consuming the event here stops
        // the dialog from closing; the handler has to close it when that is wanted.
        findButton(buttonType, dialogPane).addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            handler.handle(event);
        });
    }

    public static void setTooltip(Node node, String text) {
        Tooltip.install(node, new Tooltip(text));
    }

    /** Marks the row as the drag source, or the drop as above or below it (by pointer height). */
    public static void updateDropHint(Region row, DragEvent event) {
        // Example: for a row of height 30, pointer y 10 gives drop-above and y 15 or more gives
        // drop-below; a row that is its own drag source gets only drop-self.
        boolean self = event.getGestureSource() == row;
        boolean above = event.getY() < row.getHeight() / 2;
        row.pseudoClassStateChanged(DROP_SELF, self);
        row.pseudoClassStateChanged(DROP_ABOVE, !self && above);
        row.pseudoClassStateChanged(DROP_BELOW, !self && !above);
    }

    /**
     * Call on drag exit or drop so that no hint stays on the row.
     */
    public static void clearDropHint(Node row) {
        row.pseudoClassStateChanged(DROP_SELF, false);
        row.pseudoClassStateChanged(DROP_ABOVE, false);
        row.pseudoClassStateChanged(DROP_BELOW, false);
    }

    /** Accepts only digits (an empty text included). */
    public static TextFormatter<String> longFormatter() {
        // Returning null rejects the change and leaves the text as it was; there is no sign and no
        // length limit, so "-5" and "1a" are refused.
        return new TextFormatter<>(change -> change.getControlNewText().matches("\\d*") ? change : null);
    }
}
