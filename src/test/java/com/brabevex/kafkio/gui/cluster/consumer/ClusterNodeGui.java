package com.brabevex.kafkio.gui.cluster.consumer;

import atlantafx.base.controls.Card;

import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.KafkIoFrame;
import com.brabevex.kafkio.gui.cluster.ClusterGroupNode;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;

/** The program started on the local broker with one connected cluster; picks its tree nodes and reads and clicks what they show. */
public final class ClusterNodeGui {

    public static final String BOOTSTRAP = GuiTestSupport.BOOTSTRAP;
    public static ClusterContext cluster;
    public static KafkIoFrame frame;

    private ClusterNodeGui() {
    }

    /** Starts, adds and connects the cluster once, picks its node of the type and returns the view shown. */
    public static synchronized <T extends Node> T open(String clusterName, ClusterGroupHierarchyType type, Class<T> view) throws Exception {
        if (cluster == null) {
            frame = GuiTestSupport.start();
            // the program's own first load of the cluster list must be over, or it replaces the cluster added here
            ClusterStateManager state = GuiTestSupport.service(ClusterStateManager.class);
            await(() -> onFx(() -> !state.getTasks().isEmpty() && state.getRunningTasks().isEmpty()));
            cluster = GuiTestSupport.addLocalCluster(clusterName);
            GuiTestSupport.connect(cluster);
        }
        TreeTableView<ClusterGroupNode> tree = GuiTestSupport.lookup(frame, "#clusterTree");
        // picked again until the view shows: connecting picks the overview a moment later
        return await(() -> onFx(() -> {
            for (TreeItem<ClusterGroupNode> root : tree.getRoot().getChildren()) {
                for (TreeItem<ClusterGroupNode> child : root.getChildren()) {
                    var group = child.getValue().getNode().getGroup();
                    if (group.getType() == type && group.getClusterContext().getClusterProperties().getName().equals(clusterName)
                            && tree.getSelectionModel().getSelectedItem() != child) {
                        tree.getSelectionModel().select(child);
                    }
                }
            }
            T shown = first(frame, view);
            return shown != null && shown.isVisible() ? shown : null;
        }));
    }

    /** The first node of the class under the root that is in a scene, depth first. */
    public static <T> T first(Node root, Class<T> type) {
        List<T> all = all(root, type);
        return all.isEmpty() ? null : all.getFirst();
    }

    public static <T> List<T> all(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node) && node.getScene() != null) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                collect(c, type, found);
            }
        }
    }

    /** Clicks the button later on the FX thread, so a dialog it opens with showAndWait does not block the test. */
    public static void click(ButtonBase button) throws Exception {
        await(() -> onFx(() -> !button.isDisabled()));
        Platform.runLater(button::fire);
    }

    /** The button under the root whose text or tooltip is the given one. */
    public static Button button(Node root, String text) throws Exception {
        return await(() -> onFx(() -> all(root, Button.class).stream()
                .filter(b -> text.equals(b.getText()) || b.getTooltip() != null && text.equals(b.getTooltip().getText()))
                .findFirst().orElse(null)));
    }

    /** A showing dialog whose title, header or content text contains the text. */
    public static DialogPane dialog(String text) throws Exception {
        Stage stage = GuiTestSupport.window(s -> s.getScene().getRoot() instanceof DialogPane pane
                && (contains(s.getTitle(), text) || contains(pane.getHeaderText(), text) || contains(pane.getContentText(), text)));
        return (DialogPane) stage.getScene().getRoot();
    }

    private static boolean contains(String s, String part) {
        return s != null && s.contains(part);
    }

    /** Presses the dialog's button with the text. */
    public static void press(DialogPane pane, String text) throws Exception {
        click(await(() -> onFx(() -> pane.getButtonTypes().stream().map(pane::lookupButton)
                .filter(b -> b instanceof Button bt && text.equals(bt.getText())).map(Button.class::cast).findFirst().orElse(null))));
    }

    @SuppressWarnings("unchecked")
    /** The texts the table's cells show for the item, in column order (a button cell shows ""). */
    public static List<String> row(TableView<?> table, Object item) throws Exception {
        return await(() -> onFx(() -> {
            ((TableView<Object>) table).scrollTo(item);
            table.layout();
            List<String> texts = new ArrayList<>();
            for (TableColumn<?, ?> column : table.getVisibleLeafColumns()) {
                TableCell<?, ?> cell = cell(table, item, column);
                if (cell == null) {
                    return null;
                }
                texts.add(Objects.toString(cell.getText() != null ? cell.getText() : cell.getGraphic() instanceof Labeled l ? l.getText() : null, ""));
            }
            return texts;
        }));
    }

    @SuppressWarnings("unchecked")
    /** The rendered cell of the item in the column at the index. */
    public static TableCell<?, ?> cell(TableView<?> table, Object item, int column) throws Exception {
        return await(() -> onFx(() -> {
            ((TableView<Object>) table).scrollTo(item);
            table.layout();
            return cell(table, item, table.getVisibleLeafColumns().get(column));
        }));
    }

    private static TableCell<?, ?> cell(TableView<?> table, Object item, TableColumn<?, ?> column) {
        return all(table, TableCell.class).stream()
                .filter(c -> c.getTableColumn() == column && c.getTableRow() != null && Objects.equals(c.getTableRow().getItem(), item)
                        && !c.isEmpty())
                .findFirst().orElse(null);
    }

    /** The column headers of the table as shown. */
    public static List<String> headers(TableView<?> table) throws Exception {
        return onFx(() -> table.getVisibleLeafColumns().stream().map(c -> c.getText() != null && !c.getText().isEmpty() ? c.getText()
                : c.getGraphic() instanceof Text t ? t.getText() : c.getGraphic() instanceof Labeled l ? l.getText()
                : c.getGraphic() instanceof InfoLabel l ? l.getText() : "").toList());
    }

    /** Card title → shown value, for every card under the root. */
    public static java.util.Map<String, String> cards(Node root) throws Exception {
        return onFx(() -> {
            java.util.Map<String, String> cards = new java.util.LinkedHashMap<>();
            for (Card card : all(root, Card.class)) {
                String title = card.getHeader() instanceof Labeled l ? l.getText() : card.getHeader() instanceof InfoLabel l ? l.getText() : null;
                cards.put(title, ((Labeled) card.getBody()).getText());
            }
            return cards;
        });
    }
}
