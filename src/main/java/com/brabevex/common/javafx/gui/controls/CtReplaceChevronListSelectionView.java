/*
 * Replaces the graphics of the four move actions of a ControlsFX ListSelectionView with chevron
 * font icons. The constructor matches each action by its type and binds its graphic to the view's
 * orientation, so a change of orientation swaps the horizontal icons for vertical ones. Other
 * actions keep their graphics.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.geometry.Orientation;

import org.controlsfx.control.ListSelectionView;
import org.controlsfx.control.action.Action;
import org.controlsfx.tools.Duplicatable;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * CtListSelectionView whose move buttons show Material Design chevrons instead of the default
 * glyphs, turned with the orientation like those.
 */
public class CtReplaceChevronListSelectionView<T> extends CtListSelectionView<T> {

    public CtReplaceChevronListSelectionView() {
        for (Action action : getActions()) {
            String[] horizontalVertical = switch (action) {
                // Each pair is horizontal then vertical: MoveToTarget shows mdi2c-chevron-right in
                // a horizontal view and mdi2c-chevron-down in a vertical one.
                case ListSelectionView<?>.MoveToTarget _ -> new String[] {"right", "down"};
                case ListSelectionView<?>.MoveToTargetAll _ -> new String[] {"double-right", "double-down"};
                case ListSelectionView<?>.MoveToSource _ -> new String[] {"left", "up"};
                case ListSelectionView<?>.MoveToSourceAll _ -> new String[] {"double-left", "double-up"};
                default -> null;
            };
            if (horizontalVertical != null) {
                // Drops any binding the action's graphic already has before the chevron binding
                // takes its place.
                action.graphicProperty().unbind();
                // map builds a new Chevron for each orientation value instead of reusing one node.
                action.graphicProperty().bind(orientationProperty().map(o -> new Chevron(
                        "mdi2c-chevron-" + horizontalVertical[o == Orientation.HORIZONTAL ? 0 : 1])));
            }
        }
    }

    /** ControlsFX gives each move button a copy of its action's graphic, and copies only images and Duplicatable nodes. */
    private static final class Chevron extends FontIcon implements Duplicatable<Chevron> {
        /**
         * Kept so that duplicate can build an icon with the same literal.
         */
        private final String iconCode;

        Chevron(String iconCode) {
            super(iconCode);
            this.iconCode = iconCode;
        }

        @Override
        public Chevron duplicate() {
            return new Chevron(iconCode);
        }
    }
}
