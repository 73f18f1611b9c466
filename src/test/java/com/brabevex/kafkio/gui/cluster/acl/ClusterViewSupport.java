package com.brabevex.kafkio.gui.cluster.acl;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.window;

import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.ClusterGroupNode;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;

/** Picks a cluster tree node and works the dialogs of the cluster views (ACL, Kafka Connect). */
public final class ClusterViewSupport {

    private ClusterViewSupport() {
    }

    /** Adds and connects a cluster on the local hosts, picks its tree node of the type and returns the view shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T openView(String clusterName, ClusterGroupHierarchyType type, Class<T> view) throws Exception {
        var frame = GuiTestSupport.start();
        ClusterContext cluster = GuiTestSupport.addLocalCluster(clusterName);
        GuiTestSupport.connect(cluster);
        TreeTableView<ClusterGroupNode> tree = GuiTestSupport.lookup(frame, "#clusterTree");
        TreeItem<ClusterGroupNode> item = await(() -> onFx(() -> find(tree.getRoot(), cluster, type).orElse(null)));
        // picked again until shown: connecting picks the overview node once the cluster is connected
        return (T) await(() -> onFx(() -> {
            tree.getSelectionModel().select(item);
            return frame.lookupAll("*").stream().filter(view::isInstance).findFirst().orElse(null);
        }));
    }

    private static Optional<TreeItem<ClusterGroupNode>> find(TreeItem<ClusterGroupNode> item, ClusterContext cluster,
                                                             ClusterGroupHierarchyType type) {
        var group = item.getValue().getNode().getGroup();
        if (group.getType() == type && group.getClusterContext() != null
                && cluster.getId().equals(group.getClusterContext().getId())) {
            return Optional.of(item);
        }
        return item.getChildren().stream().map(child -> find(child, cluster, type)).flatMap(Optional::stream).findFirst();
    }

    /** Fires the button later on the FX thread, without waiting: it may open a dialog that waits. */
    public static void press(ButtonBase button) throws Exception {
        await(() -> onFx(() -> !button.isDisabled()));
        Platform.runLater(button::fire);
    }

    /** The shown button under the root whose text or tooltip starts with the text. */
    public static Button button(Node root, String text) throws Exception {
        return await(() -> onFx(() -> root.lookupAll(".button").stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.isVisible() && (starts(b.getText(), text) || b.getTooltip() != null && starts(b.getTooltip().getText(), text)))
                .findFirst().orElse(null)));
    }

    private static boolean starts(String value, String text) {
        return value != null && value.startsWith(text);
    }

    /** Waits for the dialog window with the title and presses its button with the text. */
    public static void answer(String title, String buttonText) throws Exception {
        Stage stage = window(title);
        press(button(onFx(() -> stage.getScene().getRoot()), buttonText));
        await(() -> onFx(() -> !stage.isShowing()));
    }

    /** Waits for the error dialog with the header, closes it with OK and returns its message. */
    public static String error(String header) throws Exception {
        Stage stage = window(s -> s.getScene().getRoot() instanceof DialogPane pane && "errorDialogPane".equals(pane.getId())
                && header.equals(pane.getHeaderText()));
        DialogPane pane = (DialogPane) onFx(() -> stage.getScene().getRoot());
        String content = onFx(pane::getContentText);
        press(button(pane, "OK"));
        await(() -> onFx(() -> !stage.isShowing()));
        return content;
    }

    /** Closes the dialog or window whose root holds the node. */
    public static void close(Node node) throws Exception {
        onFx(() -> {
            ((Stage) node.getScene().getWindow()).close();
            return null;
        });
    }

    /** A node under the root with the id, once laid out in a scene. */
    public static <T extends Node> T byId(Parent root, String id) throws Exception {
        return GuiTestSupport.lookup(root, "#" + id);
    }
}
