/*
 * Builds TableCells for a TableColumn whose text, graphic, tooltip and click handling come from
 * optional functions set through fluent setters. install registers the factory with the column and
 * stores a copy-text function among the column's properties. The column then calls call to create
 * cells. Each cell's updateItem reads the factory's fields at update time, so a function set after
 * install still affects later updates. Cells with no item, or whose row has no item, are cleared.
 */
package app.table;

import com.brabevex.common.util.TextUtils;

import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.binding.BooleanExpression;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.util.Callback;

/*
 * Cell factory for a TableColumn, configured with optional functions for text, graphic, tooltip and click handling.
 */
public final class TableCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {
    Function<T, String> textProvider;
    /**
     * Read only by install, which uses it in place of textProvider when both are set.
     */
    private Function<T, String> copyTextProvider;
    BiFunction<S, T, Node> graphicFactory;
    BiFunction<S, T, EventHandler<? super MouseEvent>> mouseHandlerFactory;
    Function<T, BooleanExpression> disableFactory;
    Function<T, BooleanExpression> visibleFactory;
    BiFunction<S, T, String> textFactory;
    Function<T, ContextMenu> menuFactory;
    BiFunction<S, T, ContextMenu> contextMenuFactory;

    /**
     * True by default, so a tooltip showing the cell's own text is set even when no textFactory is
     * given.
     */
    boolean tooltipEnabled = true;

    public final TableCellFactory<S, T> setTextProvider(Function<T, String> function) {
        this.textProvider = function;

        return this;
    }

    public final TableCellFactory<S, T> setCopyTextProvider(Function<T, String> function) {
        this.copyTextProvider = function;

        return this;
    }

    /**
     * Wraps a cell-only function in a row-aware BiFunction that ignores the row item, so
     * updateItem can call every factory with (rowItem, item).
     */
    public final TableCellFactory<S, T> setGraphicFactory(Function<T, Node> function) {
        this.graphicFactory = (row, cell) -> function.apply(cell);

        return this;
    }

    public final TableCellFactory<S, T> setTextFactory(Function<T, String> function) {
        this.textFactory = (row, cell) -> function.apply(cell);

        return this;
    }

    public final TableCellFactory<S, T> setMouseHandlerFactory(Function<T, EventHandler<? super MouseEvent>> function) {
        this.mouseHandlerFactory = (row, cell) -> function.apply(cell);

        return this;
    }

    /**
     * Copy text is resolved once here, so setting copyTextProvider or textProvider after install
     * does not change the stored "ct.copyText" entry.
     */
    public final void install(TableColumn<S, T> column) {
        column.setCellFactory(this);

        Function<T, String> copyText = copyTextProvider != null ? copyTextProvider : textProvider;
        // If neither provider is set, nothing is stored under "ct.copyText".
        if (copyText != null) {
            column.getProperties().put("ct.copyText", copyText);
        }
    }

    /*
     * Create the TableCell, and define the action to take on update.
     */
    @Override
    public final TableCell<S, T> call(TableColumn<S, T> column) {
        return new TableCell<>() {
            @Override
            protected final void updateItem(T item, boolean empty) {
                // super.updateItem must run first so the cell's item and empty state are updated
                // before content is set.
                super.updateItem(item, empty);

                // Requiring both the row and its item means cells in empty or unbound rows take
                // the clearing branch.
                if (!empty && item != null && getTableRow() != null && getTableRow().getItem() != null) {
                    S rowItem = getTableRow().getItem();

                    // Set text, if available
                    if (textProvider != null) {
                        setText(textProvider.apply(item));
                    }

                    // Set graphic node, if available
                    if (graphicFactory != null) {
                        setGraphic(graphicFactory.apply(rowItem, item));
                    }

                    // Set tooltip, if enabled
                    if (textFactory != null || tooltipEnabled) {
                        // Without a textFactory, the tooltip reuses getText(), which textProvider
                        // has just set above. That is why the text step comes first.
                        String s = textFactory != null ? textFactory.apply(rowItem, item) : getText();
                        TableCell<S, T> cell = this;
                        if (TextUtils.isNotBlank(s)) {
                            Rectangle2D bounds = Screen.getPrimary().getBounds();
                            // On a primary screen 1920 pixels wide the tooltip is capped at 1280
                            // pixels, and longer text wraps.
                            double width = bounds.getWidth() * 2 / 3;
                            Tooltip tooltip = new Tooltip(s);
                            tooltip.setMaxWidth(width);
                            tooltip.setWrapText(true);

                            cell.setTooltip(tooltip);
                        } else {
                            // Cells are reused, so blank text removes any tooltip left over from a
                            // previous item.
                            cell.setTooltip(null);
                        }
                    }

                    Function<T, BooleanExpression> disableProvider = disableFactory;
                    Function<T, BooleanExpression> visibleProvider = visibleFactory;

                    // Set graphic node event handling
                    Function<T, ContextMenu> menuFunction = menuFactory;
                    // The handler is replaced on every update and captures the row item and item
                    // of this update. When mouseHandlerFactory is set, a new EventHandler is built
                    // on each click.
                    setOnMouseClicked(mouseEvent -> {
                        if (mouseHandlerFactory != null) {
                            EventHandler<? super MouseEvent> handler = mouseHandlerFactory.apply(rowItem, item);
                            handler.handle(mouseEvent);
                        } else {
                            BiFunction<S, T, ContextMenu> contextMenu = contextMenuFactory;
                        }
                    });

                } else {
                    // Clears every setting so a reused cell does not keep a previous item's text,
                    // graphic, click handler or tooltip.
                    setText(null);
                    setGraphic(null);
                    setOnMouseClicked(null);
                    setTooltip(null);
                }
            }
        };
    }
}
