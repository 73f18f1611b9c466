/*
 * Shows a star icon whose on state flips on each primary-button click. The on property drives
 * update, which picks the filled or outlined glyph and the matching tooltip text. The tooltip
 * setters also call update, so new text shows without a toggle.
 */
package com.brabevex.common.javafx.gui.controls.startoggle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A star that a primary click turns on or off; filled when on, outlined when off.
 */
public class StarToggle extends Label {

    private final BooleanProperty on = new SimpleBooleanProperty(this, "on");
    private final FontIcon star = new FontIcon();
    private final Tooltip tooltip = new Tooltip();
    private String starOnTooltipText;
    private String starOffTooltipText;

    public StarToggle() {
        getStyleClass().add("star-toggle");
        setGraphic(star);
        setTooltip(tooltip);
        setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                on.set(!on.get());
            }
        });
        // subscribe also calls update once right away, so the star starts outlined with the off
        // tooltip.
        on.subscribe(value -> update());
    }

    public BooleanProperty onProperty() {
        return on;
    }

    public void setStarOnTooltipText(String text) {
        starOnTooltipText = text;
        update();
    }

    public void setStarOffTooltipText(String text) {
        starOffTooltipText = text;
        update();
    }

    private void update() {
        star.setIconLiteral(on.get() ? "mdi2s-star" : "mdi2s-star-outline");
        // Either text stays null until its setter is called.
        tooltip.setText(on.get() ? starOnTooltipText : starOffTooltipText);
    }
}
