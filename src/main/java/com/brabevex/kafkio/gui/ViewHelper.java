/*
 * Opens dialogs through DialogStageFactory, giving each the icons and ownership of its owner's
 * stage.
 */
package com.brabevex.kafkio.gui;

import com.brabevex.common.javafx.gui.DialogSpec;
import com.brabevex.common.javafx.gui.DialogStageFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.kafkio.gui.util.BaseDialog;

import javafx.stage.Stage;

/**
 * Shows views that describe their own stage, in a stage owned by their owner node's window, and
 * brings open windows to the front.
 */
public class ViewHelper {

    public void show(DialogSpec spec) {
        // The owner node's window must be a Stage, or this cast throws ClassCastException.
        Stage owner = (Stage) ButtonFactory.getWindow(spec.owner());
        // The factory receives the owner's icon list and the owner stage.
        new DialogStageFactory(owner.getIcons(), owner).createDialog(spec);
    }

    public static void bringToFront(Stage stage) {
        DialogStageFactory.bringToFront(stage);
    }

    public static void bringToFront(BaseDialog<?> dialog) {
        DialogStageFactory.bringDialogToFront(dialog);
    }
}
