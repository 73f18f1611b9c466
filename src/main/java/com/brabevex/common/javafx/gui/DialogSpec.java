/*
 * Describes a dialog for DialogStageFactory.createDialog: the owner node, an observable title, the
 * modality, the stage style and the content region must be supplied, while the three default
 * methods return null, so a spec supplies a close button, an always-on-top binding or a focus node
 * only when it needs one.
 */
package com.brabevex.common.javafx.gui;

import javafx.beans.binding.StringExpression;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

/**
 * A view that describes the stage {@link DialogStageFactory#createDialog} builds for it. The
 * optional parts (close button, always-on-top, focus node) may be null.
 */
public interface DialogSpec {
    Node owner();

    StringExpression getTitle();

    Modality getModality();

    StageStyle getStageStyle();

    Region getContentNode();

    default ButtonBase getCloseButton() {
        return null;
    }

    default ObservableValue<Boolean> getAlwaysOnTopBinding() {
        return null;
    }

    default Node getFocusNode() {
        return null;
    }
}
