/*
 * Combo box holding every Compatibility level, with an info pop-over that explains each level in
 * plain text. The constructor fills the list from the enum and attaches the explanatory box built
 * by createLevelsInfo. It then puts the pop-over arrow at the right top and preselects NONE.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry;

import com.brabevex.common.javafx.gui.controls.InfoComboBox;

import app.schema.Compatibility;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class CompatibilityInfoCombo extends InfoComboBox<Compatibility> {

    public CompatibilityInfoCombo() {
        super();
        // Items are added in the enum's declaration order, so the drop-down lists each constant
        // once.
        for (final var it : Compatibility.values()) {
            getField().getItems().add(it);
        }
        setContentForInfoPopOver(createLevelsInfo());
        setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
        // NONE is preselected so the combo shows a value before any level has been loaded;
        // listeners attached later see changes starting from this value.
        getField().getSelectionModel().select(Compatibility.NONE);
    }

    private static VBox createLevelsInfo() {
        final Label backward = new Label("1. BACKWARD: New schemas can read data written by all previous schemas. "
                + "Older consumers can still read data produced by the new schema.");

        final Label forward = new Label("2. FORWARD: Older schemas can read data written with the new schema. "
                + "Ensures forward compatibility for older consumers reading new data.");

        final Label full = new Label("3. FULL: Combines both BACKWARD and FORWARD compatibility. "
                + "New and old schemas can read data written with any schema version.");

        final Label backwardTransitive = new Label("4. BACKWARD_TRANSITIVE: Ensures compatibility with all previous "
                + "schema versions, not just the most recent one."
        );

        final Label forwardTransitive = new Label("5. FORWARD_TRANSITIVE: Ensures compatibility with all future "
                + "schema versions, not just the next one."
        );

        final Label fullTransitive = new Label("6. FULL_TRANSITIVE: Ensures both backward and forward compatibility "
                + "across all schema versions — past and future.");

        final Label none = new Label("7. NONE: No compatibility checks are performed. Any schema can be registered "
                + "without validation against previous schemas.");

        // Stacks a heading above the seven level labels with 4 pixels between children; a new box
        // is built on every call.
        final VBox vBox = new VBox(4.0D);
        vBox.getChildren().addAll(
                new Label("Schema Registry compatibility levels:"),
                backward,
                forward,
                full,
                backwardTransitive,
                forwardTransitive,
                fullTransitive,
                none
        );
        return vBox;
    }
}
