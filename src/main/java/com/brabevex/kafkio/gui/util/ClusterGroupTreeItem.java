/*
 * Builds a tree recursively. Each item wraps its value's child list in a filtered list bound to
 * the shared predicate, and maps every child that passes to a new item of this class. It then
 * binds its own children to that mapped list. The same three functions go down to every level, so
 * the filter applies throughout the tree.
 */
package com.brabevex.kafkio.gui.util;

import com.tobiasdiez.easybind.EasyBind;

import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TreeItem;

/**
 * A tree item whose children follow the value's children, filtered, and whose expansion follows
 * the value's expanded state.
 */
public class ClusterGroupTreeItem<T> extends TreeItem<T> {

    /** Held here because the filtered and mapped lists only listen weakly to their sources. */
    private final FilteredList<T> filtered;
    private final ObservableList<TreeItem<T>> items;

    public ClusterGroupTreeItem(T value, Function<T, ObservableList<T>> children,
                                Function<T, ObservableValue<Boolean>> expanded,
                                ObservableValue<Predicate<T>> childFilter) {
        super(value);
        filtered = new FilteredList<>(children.apply(value));
        filtered.predicateProperty().bind(childFilter);
        items = EasyBind.mapBacked(filtered, child -> new ClusterGroupTreeItem<>(child, children, expanded, childFilter));
        Bindings.bindContent(getChildren(), items);
        // Set now and on every change of the value's state. Expanding or collapsing in the tree is
        // not written back.
        expanded.apply(value).subscribe(this::setExpanded);
    }
}
