/*
 * Builds JavaFX context menus and fills them with clipboard copy actions. For a right-click event
 * it finds the text of the clicked table cell or node and adds a "Copy '…'" item, which copies
 * that text with non-ASCII and control characters removed. For a table it adds items that copy the
 * selected row or every row as column summaries built by TableColumnHelper. Every copy action
 * hides its menu after copying.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.sun.javafx.scene.control.LabeledText;

import java.util.Set;
import java.util.function.Supplier;

import javafx.event.EventTarget;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.text.Text;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContextMenuHelper {

    static {
        // Runs once, when this class is first initialized, so a ClipboardService object has been
        // constructed before any copy action here calls the static ClipboardService.copy.
        new ClipboardService();
    }

    public static ContextMenu createMenu(MenuItem... menuItems) {
        ContextMenu menu = new ContextMenu();
        menu.getItems().addAll(menuItems);
        menu.getStyleClass().add("context-menu");
        return menu;
    }

    /**
     * A table cell's non-empty text wins over its graphic, and the graphic is read through
     * nodeText. Any other node target goes straight to nodeText. Targets that are not nodes, and
     * cells with neither text nor graphic, add nothing.
     */
    public static void addCopyItemsForEvent(ContextMenu menu,
                                            ContextMenuEvent event) {
        EventTarget target = event.getTarget();
        if (target instanceof TableCell<?, ?>) {
            TableCell<?, ?> cell = (TableCell<?, ?>) target;
            if (!Strings.isNullOrEmpty(cell.getText())) {
                String cellText = cell.getText();
                addCopyTextItem(menu, cellText);
            } else if (cell.getGraphic() != null) {
                Node node = cell.getGraphic();
                addNodeCopyItem(menu, node);
            }
        } else if (target instanceof Node) {
            Node node = (Node) target;
            addNodeCopyItem(menu, node);
        }
    }

    private static void addNodeCopyItem(ContextMenu menu, Node node) {
        String nodeText = nodeText(node);
        if (!Strings.isNullOrEmpty(nodeText)) {
            addCopyTextItem(menu, nodeText);
        }
    }

    /**
     * LabeledText is tested before the general Text branch. For both, a text node inside a table
     * cell reports the text of the nearest enclosing TableCell, found by walking parents, rather
     * than its own. Any type not listed returns null after a warning, so addNodeCopyItem adds
     * nothing.
     */
    private static String nodeText(Node node) {
        String nodeText = null;
        if (node instanceof LabeledText) {
            LabeledText labeledText = (LabeledText) node;
            TableCell<?, ?> tableCell = TableColumnHelper.findTableCell(labeledText);

            if (tableCell == null) {
                nodeText = labeledText.getText();
            } else {
                nodeText = tableCell.getText();
            }

        } else if (node instanceof Labeled) {
            nodeText = ((Labeled) node).getText();

        } else if (node instanceof Text) {
            Text labeledText = (Text) node;
            TableCell<?, ?> tableCell =
                    TableColumnHelper.findTableCell(labeledText);

            if (tableCell == null) {
                nodeText = labeledText.getText();
            } else {
                nodeText = tableCell.getText();
            }

        } else if (node instanceof TextInputControl) {
            TextInputControl textInputControl = (TextInputControl) node;

            nodeText = textInputControl.getText();

        } else {

            log.warn("Unhandled cell type for copy: {}",
                    node.getClass().getName());
        }
        return nodeText;
    }

    /**
     * A non-null item list appends the item count, formatted by TextUtils.formatNumber, in
     * parentheses to the label. The count is taken now, but the copied text is built only when the
     * item is clicked, from the rows present at that moment.
     */
    public static void addAllSummariesItem(TableView<?> tableView,
                                      ContextMenu contextMenu,
                                      String labelText) {
        if (tableView.getItems() != null ) {
            labelText += " (" + TextUtils.formatNumber(tableView.getItems().size()) + ")";
        }
        // The exclude set drops any column whose header contains "<unknown>", the marker
        // TableColumnHelper reports for a column without a readable header.
        addCopyItem(
                () -> TableColumnHelper.allRowsText(tableView, Set.of("<unknown>")).toString(),
                contextMenu, labelText );
    }

    public static void addSummaryItem(TableView<?> tableView,
                                           ContextMenu contextMenu,
                                           String labelText) {
        addCopyItem(
                () -> TableColumnHelper.selectedRowText(tableView, Set.of("<unknown>")).toString(),
                contextMenu, labelText);
    }


    /**
     * A null menu adds nothing. Unlike addCopyTextItem, the supplied text is copied as is, with no
     * character filtering and no separator.
     */
    private static void addCopyItem(Supplier<String> stringSupplier,
                                    ContextMenu contextMenu,
                                    String labelText) {
        if (contextMenu != null) {
            MenuItem mnCopy = new MenuItem(labelText);
            mnCopy.setGraphic(IconType.COPY.getGraphicNode());
            mnCopy.setOnAction(
                    actionEvent -> {
                        ClipboardService.copy(stringSupplier.get());
                        contextMenu.hide();
                    } );
            contextMenu.getItems().add(mnCopy);
        }
    }

    private static void addCopyTextItem(ContextMenu contextMenu,
                                        String labelText) {
        // Null or empty text adds neither a separator nor an item. The label shows the text
        // shortened by TextUtils.truncate with a limit of 18, while the action copies the full
        // text.
        if (!Strings.isNullOrEmpty(labelText)) {
            addSeparatorIfNeeded(contextMenu);
            MenuItem mnCopy = new MenuItem(
                    Messages.translate("Copy") + " '" + TextUtils.truncate(labelText, 18) + "'");
            mnCopy.setOnAction(
                    actionEvent -> {
                        // Strip unwanted chars that might be
                        // hidden in text.
                        String txt = CharMatcher.ascii().and(
                                CharMatcher.javaIsoControl().negate())
                                .or(CharMatcher.anyOf("\n\r\t"))
                                .retainFrom(labelText);
                        ClipboardService.copy(txt);
                        contextMenu.hide();
                    } );
            contextMenu.getItems().add(mnCopy);
        }
    }


    /**
     * A separator is added only when the menu has items and its last item is not already a
     * separator. So an empty menu never starts with one, and repeated calls never stack two.
     */
    public static void addSeparatorIfNeeded(ContextMenu contextMenu) {
        if (!contextMenu.getItems().isEmpty() &&
            contextMenu.getItems().getLast() != null &&
            !(contextMenu.getItems().getLast() instanceof SeparatorMenuItem)) {
            contextMenu.getItems().add(new SeparatorMenuItem());
        }
    }

    /**
     * When hidden, the menu opens at the node's bottom-left corner in screen coordinates, just
     * below the node. A call while it is showing closes it.
     */
    public static void toggleMenu(Node node, ContextMenu contextMenu) {
        if (contextMenu.isShowing()) {
            contextMenu.hide();
        } else {
            Bounds bounds = node.localToScreen(node.getBoundsInLocal());
            contextMenu.show(node, bounds.getMinX(), bounds.getMaxY());
        }
    }
}
