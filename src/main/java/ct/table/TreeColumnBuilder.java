/*
 * Builds the cell factory of a tree table column: chained setters store per-item functions for
 * text, style, graphic and tooltip, and each cell made by call gets this same builder to read them
 * from. addTo then installs both halves on a column. Its value factory hands each cell its row's
 * TreeItem value, and its cell factory is this object, so every cell the column creates goes
 * through call. Set the functions before the column starts making cells.
 */
package ct.table;

import app.table.TreeTableCellImpl;

import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;

import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

/**
 * Cell factory of a tree table column; its cells (TreeTableCellImpl) take their text, style,
 * graphic and tooltip from the functions set here.
 */
public final class TreeColumnBuilder<S, T> implements Callback<TreeTableColumn<S, T>, TreeTableCell<S, T>> {

    public Callback<T, String> textFactory;
    /** Gets the cell's current style and the item, gives the new style. */
    public BiFunction<String, T, String> styleFactory;
    public Callback<T, Node> graphicFactory;
    public Callback<T, String> tooltipFactory;
    public Callback<?, ?> mouseHandlerFactory;

    public TreeColumnBuilder<S, T> setTextFactory(Callback<T, String> textFactory) {
        this.textFactory = textFactory;
        return this;
    }

    public TreeColumnBuilder<S, T> setStyleFactory(BiFunction<String, T, String> styleFactory) {
        this.styleFactory = styleFactory;
        return this;
    }

    public TreeColumnBuilder<S, T> setGraphicFactory(Callback<T, Node> graphicFactory) {
        this.graphicFactory = graphicFactory;
        return this;
    }

    /**
     * The icon builder's graphic node becomes the cell graphic. This goes through
     * setGraphicFactory, so it replaces any graphic factory set earlier, and a later
     * setGraphicFactory replaces it.
     */
    public TreeColumnBuilder<S, T> setIconFactory(Function<T, IconButtonBuilder> iconFactory) {
        return setGraphicFactory(item -> iconFactory.apply(item).getGraphicNode());
    }

    /**
     * The description function is stored as the tooltip function, so it and tooltipFactory are one
     * slot.
     */
    public TreeColumnBuilder<S, T> setDescriptionFactory(Callback<T, String> descriptionFactory) {
        this.tooltipFactory = descriptionFactory;
        return this;
    }

    /** The column shows each row's value (S and T are the same type in the cluster tree). */
    @SuppressWarnings("unchecked")
    public void addTo(TreeTableColumn<S, T> column) {
        // The cast is unchecked: the TreeItem's value is passed on as T, so T must match the
        // tree's value type at runtime or the cell fails when it uses the item.
        column.setCellValueFactory(row -> new ReadOnlyObjectWrapper<>((T) row.getValue().getValue()));
        column.setCellFactory(this);
    }

    @Override
    public TreeTableCell<S, T> call(TreeTableColumn<S, T> column) {
        // Each call makes a fresh cell, and every cell shares this builder.
        return new TreeTableCellImpl<>(this);
    }
}
