/*
 * Attaches a one-item copy context menu to a labeled control and leaves the copying itself to the
 * caller's action.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.logic.l10n.Messages;

import java.util.function.BooleanSupplier;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;

public final class ClipBoardManager {

    private ClipBoardManager() {
    }

    /** Gives the label a context menu "Copy &lt;what&gt;" that runs the copy action. */
    public static void addCopyContextMenu(Labeled label, String what, BooleanSupplier copyAction) {
        // The menu text is the translated "Copy %0" pattern, with what passed as its argument.
        MenuItem copy = new MenuItem(Messages.translate("Copy %0", what), IconType.COPY.getGraphicNode());
        copy.setOnAction(e -> copyAction.getAsBoolean());
        // Replaces any context menu the label already had.
        label.setContextMenu(new ContextMenu(copy));
    }
}
