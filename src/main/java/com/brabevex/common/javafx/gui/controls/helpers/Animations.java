/*
 * Chains a fade-in into a timed glow: the fade's finish handler adds the glow and starts a pause,
 * and the pause's finish handler removes the glow again.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.scene.Node;
import javafx.scene.effect.Glow;
import javafx.util.Duration;

public final class Animations {

    private Animations() {
    }

    /** Fades the node in over fadeIn, then lets it glow for the hold time. */
    public static void highlight(Node node, Duration fadeIn, Duration hold) {
        FadeTransition fade = new FadeTransition(fadeIn, node);
        // Example: with fadeIn 300 ms and hold 2 s, the node is fully opaque at 300 ms and glows
        // until about 2.3 s.
        fade.setFromValue(0);
        fade.setToValue(1);
        PauseTransition glow = new PauseTransition(hold);
        // Clears every effect on the node, not only the glow, so any effect set before the call is
        // lost.
        glow.setOnFinished(e -> node.setEffect(null));
        fade.setOnFinished(e -> {
            node.setEffect(new Glow(0.8));
            glow.play();
        });
        fade.play();
    }
}
