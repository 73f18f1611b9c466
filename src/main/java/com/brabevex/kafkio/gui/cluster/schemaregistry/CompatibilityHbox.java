/*
 * A label with the combo for the registry's default compatibility level beside it. The combo is
 * exposed, and its show-info flag is passed through.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry;

import com.brabevex.common.javafx.logic.l10n.Messages;

import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import lombok.Getter;

/**
 * The registry's default compatibility level: a label and the level combo with its info pop-over.
 */
public class CompatibilityHbox extends HBox {

    @Getter
    private final CompatibilityInfoCombo compatibilityCombo = new CompatibilityInfoCombo();

    public CompatibilityHbox() {
        // Spacing of 5 between the label and the combo.
        super(5);
        setAlignment(Pos.CENTER_LEFT);
        Label label = new Label(Messages.get("Default compatibility:"));
        // Keeps the label from being cut off when the row is narrower than its content.
        label.setMinWidth(Region.USE_PREF_SIZE);
        getChildren().addAll(label, compatibilityCombo);
    }

    /**
     * Only forwards the flag to the combo, which decides what it means.
     */
    public void addShowInfoBoolean(ObservableBooleanValue show) {
        compatibilityCombo.addShowInfoBoolean(show);
    }
}
