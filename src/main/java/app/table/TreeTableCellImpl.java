/*
 * Displays a tree table value using the factories held by its owning TreeColumnBuilder. On each
 * update it sets the text, style, graphic and tooltip from whichever factories are present. When
 * the cell is empty, it clears the text, graphic and click handler.
 */
package app.table;

import com.brabevex.common.util.TextUtils;

import ct.table.TreeColumnBuilder;

import java.util.Objects;

import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableCell;
import javafx.util.Callback;

public final class TreeTableCellImpl<S, T> extends TreeTableCell<S, T> {

    final TreeColumnBuilder<S, T> owner;

    /**
     * Requires a non-null owner and throws NullPointerException at construction otherwise.
     */
    public TreeTableCellImpl(TreeColumnBuilder<S, T> owner) {
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    protected final void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        if (!empty && item != null) {
            if (owner.textFactory != null) {
                setText(owner.textFactory.call(item));
            }

            if (owner.styleFactory != null) {
                // The factory receives the current style along with the item. Because cells are
                // reused, that style may still carry what an earlier item set.
                setStyle(owner.styleFactory.apply(getStyle(), item));
            }

            if (owner.graphicFactory != null) {
                setGraphic(owner.graphicFactory.call(item));
            }

            if (owner.tooltipFactory != null) {
                String tip = owner.tooltipFactory.call(item);
                if (TextUtils.isNotBlank(tip)) {
                    setTooltip(new Tooltip(tip));
                } else {
                    setTooltip(null);
                }
            }

            Callback<?, ?> mouseHandler = owner.mouseHandlerFactory;
        } else {
            setText(null);
            setGraphic(null);
            setOnMouseClicked(null);
            // The tooltip is cleared only when a tooltipFactory exists, so a tooltip set by other
            // means stays on an empty cell.
            if (owner.tooltipFactory != null) {
                setTooltip(null);
            }
        }
    }
}
