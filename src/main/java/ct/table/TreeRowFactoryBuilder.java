/*
 * Builds each row of a tree table. Chained setters store drag handlers, a context-menu function,
 * extra event handlers, a click handler, a per-item disabled binding, per-item style classes and a
 * final row hook. call creates a row and attaches only the parts that were set. Every handler
 * reads row.getItem() when the event fires, not when the row is built, because rows are reused for
 * different items and may be empty. An item listener keeps the disabled state and the added style
 * classes in step with whatever item the row shows.
 */
package ct.table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.value.ObservableBooleanValue;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * Row factory of a tree table: drag and drop, context menu, event handlers, disabled state and
 * style classes per row item.
 */
public final class TreeRowFactoryBuilder<T> implements Callback<TreeTableView<T>, TreeTableRow<T>> {

    /** Handles an event of a row; item is the row's item, null for an empty row. */
    @FunctionalInterface
    public interface RowHandler<T, E extends Event> {
        void handle(TreeTableRow<T> row, T item, E event);
    }

    /**
     * Pairs an event type with its handler so one list can hold handlers of different event types;
     * addHandler recovers the matching E for each entry.
     */
    private record Handler<T, E extends Event>(EventType<E> type, BiConsumer<T, E> handler) {
    }

    private RowHandler<T, MouseEvent> onDragDetected;
    private RowHandler<T, DragEvent> onDragOver;
    private RowHandler<T, DragEvent> onDragDropped;
    private RowHandler<T, DragEvent> onDragExited;
    private Function<T, ContextMenu> contextMenuFactory;
    /**
     * Kept in the order added; two entries with the same type both run, in that order, on every
     * matching event.
     */
    private final List<Handler<T, ?>> handlers = new ArrayList<>();
    private BiConsumer<T, MouseEvent> onIconClick;
    private Consumer<TreeTableRow<T>> rowInit;
    private Function<T, ObservableBooleanValue> disabledBinding;
    private Function<T, List<String>> styleClassFactory;

    public TreeRowFactoryBuilder<T> setOnDragDetected(RowHandler<T, MouseEvent> handler) {
        this.onDragDetected = handler;
        return this;
    }

    public TreeRowFactoryBuilder<T> setOnDragOver(RowHandler<T, DragEvent> handler) {
        this.onDragOver = handler;
        return this;
    }

    public TreeRowFactoryBuilder<T> setOnDragDropped(RowHandler<T, DragEvent> handler) {
        this.onDragDropped = handler;
        return this;
    }

    public TreeRowFactoryBuilder<T> setOnDragExited(RowHandler<T, DragEvent> handler) {
        this.onDragExited = handler;
        return this;
    }

    /** The factory runs on each request, so the menu reflects the item's current state; null shows none. */
    public TreeRowFactoryBuilder<T> setContextMenuFactory(Function<T, ContextMenu> factory) {
        this.contextMenuFactory = factory;
        return this;
    }

    /**
     * Appends rather than replaces, so repeated calls stack handlers.
     */
    public <E extends Event> TreeRowFactoryBuilder<T> addEventHandler(EventType<E> type, BiConsumer<T, E> handler) {
        handlers.add(new Handler<>(type, handler));
        return this;
    }

    /** Gets every click on a non-empty row; the handler checks the event target itself. */
    public TreeRowFactoryBuilder<T> setOnIconClick(BiConsumer<T, MouseEvent> handler) {
        this.onIconClick = handler;
        return this;
    }

    public TreeRowFactoryBuilder<T> setRowInit(Consumer<TreeTableRow<T>> rowInit) {
        this.rowInit = rowInit;
        return this;
    }

    public TreeRowFactoryBuilder<T> setDisabledBinding(Function<T, ObservableBooleanValue> disabledBinding) {
        this.disabledBinding = disabledBinding;
        return this;
    }

    public TreeRowFactoryBuilder<T> setStyleClassFactory(Function<T, List<String>> styleClassFactory) {
        this.styleClassFactory = styleClassFactory;
        return this;
    }

    @Override
    public TreeTableRow<T> call(TreeTableView<T> table) {
        TreeTableRow<T> row = new TreeTableRow<>();
        if (onDragDetected != null) {
            // The item is read when the event fires, so the handler sees the row's current item,
            // which is null on an empty row.
            row.setOnDragDetected(e -> onDragDetected.handle(row, row.getItem(), e));
        }
        if (onDragOver != null) {
            row.setOnDragOver(e -> onDragOver.handle(row, row.getItem(), e));
        }
        if (onDragDropped != null) {
            row.setOnDragDropped(e -> onDragDropped.handle(row, row.getItem(), e));
        }
        if (onDragExited != null) {
            row.setOnDragExited(e -> onDragExited.handle(row, row.getItem(), e));
        }
        if (contextMenuFactory != null) {
            row.setOnContextMenuRequested(e -> {
                // An empty row never calls the factory. When the factory returns null the event is
                // left unconsumed, so it goes on to other handlers.
                ContextMenu menu = row.getItem() == null ? null : contextMenuFactory.apply(row.getItem());
                if (menu != null) {
                    menu.show(row, e.getScreenX(), e.getScreenY());
                    // Consuming keeps the request from going on to other handlers once this menu
                    // is shown.
                    e.consume();
                }
            });
        }
        // Added with addEventHandler, so these stack with the setOn handlers above instead of
        // replacing them.
        handlers.forEach(h -> addHandler(row, h));
        if (onIconClick != null) {
            // addEventHandler lets this click handler run alongside any MOUSE_CLICKED handler from
            // addEventHandler; clicks on empty rows are dropped.
            row.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                if (row.getItem() != null) {
                    onIconClick.accept(row.getItem(), e);
                }
            });
        }
        // Remembers only the classes the factory added to this row. On an item change just those
        // are removed, and other style classes stay. Example: item A gives ["a"], then item B
        // gives ["b"]: "a" is removed, "b" is added and the list now holds ["b"].
        List<String> addedClasses = new ArrayList<>();
        row.itemProperty().addListener((o, old, item) -> {
            if (disabledBinding != null) {
                // Unbinding comes first because setting a bound property throws. It also ends the
                // link to the previous item's value.
                row.disableProperty().unbind();
                if (item == null) {
                    // An empty row is always enabled.
                    row.setDisable(false);
                } else {
                    // While the row shows this item, its disabled state follows the item's
                    // observable.
                    row.disableProperty().bind(disabledBinding.apply(item));
                }
            }
            if (styleClassFactory != null) {
                row.getStyleClass().removeAll(addedClasses);
                addedClasses.clear();
                if (item != null) {
                    addedClasses.addAll(styleClassFactory.apply(item));
                    row.getStyleClass().addAll(addedClasses);
                }
            }
        });
        // Runs last, after every handler and listener is attached, so the hook sees the fully
        // wired row.
        if (rowInit != null) {
            rowInit.accept(row);
        }
        return row;
    }

    private static <T, E extends Event> void addHandler(TreeTableRow<T> row, Handler<T, E> h) {
        // Passes the item current at event time, null on an empty row.
        row.addEventHandler(h.type(), e -> h.handler().accept(row.getItem(), e));
    }
}
