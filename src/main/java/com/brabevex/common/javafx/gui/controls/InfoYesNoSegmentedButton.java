/*
 * Wraps a two-button segmented control whose buttons share one toggle group, and offers the
 * selected button's text as a binding that stays current.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.beans.NamedArg;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.scene.control.ToggleButton;

import org.controlsfx.control.SegmentedButton;

/**
 * Two toggle buttons of which exactly one is selected (the first at start).
 */
public class InfoYesNoSegmentedButton extends InfoFieldBase<InfoYesNoSegmentedButton.YesNo> {

    public InfoYesNoSegmentedButton(@NamedArg("yesText") String yesText, @NamedArg("noText") String noText) {
        super(new YesNo(yesText, noText));
    }

    public static class YesNo extends SegmentedButton {

        /**
         * Package-private, so a YesNo is only built by the outer constructor, which hands it to
         * the base as the wrapped control.
         */
        YesNo(String yesText, String noText) {
            ToggleButton yes = new ToggleButton(yesText);
            ToggleButton no = new ToggleButton(noText);
            // Both buttons join the segmented button's own group, so selecting one deselects the
            // other.
            yes.setToggleGroup(getToggleGroup());
            no.setToggleGroup(getToggleGroup());
            getButtons().addAll(yes, no);
            yes.setSelected(true);
            // Clicking the selected button again would leave the group with nothing selected; the
            // listener then reselects the button that was just cleared, so one answer always stays
            // selected.
            getToggleGroup().selectedToggleProperty().addListener((obs, old, now) -> {
                if (now == null) {
                    old.setSelected(true);
                }
            });
        }

        /** The text of the selected button. */
        public StringBinding getSelectedButtonTextBinding() {
            // Recomputed each time the selection changes; it gives null if the selected toggle is
            // not a ToggleButton.
            return Bindings.createStringBinding(
                    () -> getToggleGroup().getSelectedToggle() instanceof ToggleButton b ? b.getText() : null,
                    getToggleGroup().selectedToggleProperty());
        }
    }
}
