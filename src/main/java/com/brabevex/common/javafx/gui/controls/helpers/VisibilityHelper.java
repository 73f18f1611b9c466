/*
 * Tells whether a node is really on screen and runs an action each time it becomes so. isShowing
 * checks that the scene's window is showing and that the node and all its parents are visible.
 * onShown repeats that check after every layout pulse of the node's current scene.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;

/**
 * Whether a node is actually on screen: in a showing window, with every ancestor visible.
 */
public final class VisibilityHelper {

    private VisibilityHelper() {
    }

    public static boolean isShowing(Node node) {
        Scene scene = node.getScene();
        if (scene == null || scene.getWindow() == null || !scene.getWindow().isShowing()) {
            return false;
        }
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /** Runs the action each time the node turns from not showing to showing (checked after each layout pulse). */
    public static void onShown(Node node, Runnable action) {
        // Starts from the current state, so a node that is already showing does not fire at once.
        boolean[] shown = {isShowing(node)};
        Runnable check = () -> {
            boolean now = isShowing(node);
            if (now && !shown[0]) {
                action.run();
            }
            shown[0] = now;
        };
        if (node.getScene() != null) {
            node.getScene().addPostLayoutPulseListener(check);
        }
        node.sceneProperty().subscribe((old, scene) -> {
            if (old != null) {
                old.removePostLayoutPulseListener(check);
            }
            if (scene != null) {
                scene.addPostLayoutPulseListener(check);
                // Requests a pulse so the check runs soon after the node joins a scene.
                Platform.requestNextPulse();
            } else {
                // Resetting lets the action fire again when the node returns to a showing scene.
                shown[0] = false;
            }
        });
    }
}
