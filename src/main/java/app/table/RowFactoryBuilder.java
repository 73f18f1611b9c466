/*
 * Serves as a TableView row factory. The with-methods configure the builder, then each call()
 * makes a row. The row's skin shows a row-expander column if the table has one. On a context-menu
 * request the row asks the provider for a menu and falls back to the default copy and summary
 * items. The fields are read when the menu is requested, so changing the settings later also
 * affects rows already made.
 */
package app.table;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.logic.l10n.Messages;

import java.util.function.BiFunction;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Skin;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.util.Callback;

import impl.org.controlsfx.skin.ExpandableTableRowSkin;

import org.controlsfx.control.table.TableRowExpanderColumn;

/**
 * Row factory that shows a context menu per row. The menu comes from the provider, which gets the
 * row's item (null for an empty row); where it gives none, the default items (copy the clicked
 * cell, copy summaries) are shown unless turned off.
 */
public final class RowFactoryBuilder<T> implements Callback<TableView<T>, TableRow<T>> {

    /**
     * Null until withContextMenu is called. While it is null, every row uses the default menu if
     * default items are enabled.
     */
    private BiFunction<ContextMenuEvent, T, ContextMenu> contextMenuProvider;
    private boolean defaultItems = true;

    public RowFactoryBuilder<T> withContextMenu(BiFunction<ContextMenuEvent, T, ContextMenu> provider) {
        this.contextMenuProvider = provider;
        return this;
    }

    public RowFactoryBuilder<T> withDefaultItems(boolean enabled) {
        this.defaultItems = enabled;
        return this;
    }

    @Override
    public TableRow<T> call(TableView<T> table) {
        TableRow<T> row = new TableRow<>() {
            @Override
            @SuppressWarnings("unchecked")
            protected Skin<?> createDefaultSkin() {
                // a row-expander column shows its expanded content inside the row
                return table.getColumns().stream().filter(TableRowExpanderColumn.class::isInstance).findFirst()
                        .<Skin<?>>map(c -> new ExpandableTableRowSkin<>(this, (TableRowExpanderColumn<T>) c))
                        .orElseGet(super::createDefaultSkin);
            }
        };
        row.setOnContextMenuRequested(event -> {
            // The provider gets the row's item at the time of the click, which is null for an
            // empty row. Returning null asks for the default items.
            ContextMenu menu = contextMenuProvider == null ? null : contextMenuProvider.apply(event, row.getItem());
            // If the default items are turned off and the provider gave no menu, nothing is shown.
            if (menu == null && defaultItems) {
                menu = ContextMenuHelper.createMenu();
                ContextMenuHelper.addCopyItemsForEvent(menu, event);
                ContextMenuHelper.addSummaryItem(table, menu, Messages.translate("Copy Summary"));
                ContextMenuHelper.addAllSummariesItem(table, menu, Messages.translate("Copy All Summaries"));
            }
            // The event is consumed only when a menu is shown, so a request with no menu still
            // bubbles up to the table.
            if (menu != null) {
                menu.show(row, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        });
        return row;
    }
}
