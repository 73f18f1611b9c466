package com.brabevex.common.javafx.gui.controls;

import javafx.geometry.Orientation;

import org.controlsfx.control.ListSelectionView;
import org.controlsfx.control.action.Action;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * CtListSelectionView whose move buttons show Material Design chevrons instead of the default
 * glyphs, turned with the orientation like those.
 */
public class CtReplaceChevronListSelectionView<T> extends CtListSelectionView<T> {

    public CtReplaceChevronListSelectionView() {
        for (Action action : getActions()) {
            String[] horizontalVertical = switch (action) {
                case ListSelectionView<?>.MoveToTarget _ -> new String[] {"right", "down"};
                case ListSelectionView<?>.MoveToTargetAll _ -> new String[] {"double-right", "double-down"};
                case ListSelectionView<?>.MoveToSource _ -> new String[] {"left", "up"};
                case ListSelectionView<?>.MoveToSourceAll _ -> new String[] {"double-left", "double-up"};
                default -> null;
            };
            if (horizontalVertical != null) {
                action.graphicProperty().unbind();
                action.graphicProperty().bind(orientationProperty().map(o -> new FontIcon(
                        "mdi2c-chevron-" + horizontalVertical[o == Orientation.HORIZONTAL ? 0 : 1])));
            }
        }
    }
}
