/*
 * Pop-over holding one padded label with the given text, with its arrow at the top left. It cannot
 * be detached, hides automatically, and is created only through of.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.geometry.Insets;
import javafx.scene.control.Label;

import org.controlsfx.control.PopOver;

/**
 * A pop-over with a short hint, pointing at the node it is shown for; it hides on the next click.
 */
public final class HintBubble extends PopOver {

    private HintBubble(String text) {
        Label label = new Label(text);
        label.setPadding(new Insets(8));
        setContentNode(label);
        setArrowLocation(ArrowLocation.TOP_LEFT);
        setDetachable(false);
        setAutoHide(true);
    }

    public static HintBubble of(String text) {
        return new HintBubble(text);
    }
}
