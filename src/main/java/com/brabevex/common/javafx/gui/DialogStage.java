/*
 * Stage that adds a WINDOW_HIDDEN handler to the given main stage when it is built, so hiding the
 * main stage closes every dialog stage made with it.
 */
package com.brabevex.common.javafx.gui;

import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * A stage built by {@link DialogStageFactory}. It is not owned by the main stage (unless window
 * modal) but closes when the main stage is hidden.
 */
public class DialogStage extends Stage {

    public DialogStage(Stage mainStage) {
        mainStage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> close());
    }
}
