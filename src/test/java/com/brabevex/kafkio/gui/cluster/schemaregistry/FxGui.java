package com.brabevex.kafkio.gui.cluster.schemaregistry;

import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.KafkIoFrame;
import com.brabevex.kafkio.gui.cluster.ClusterGroupNode;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;

/** Drives the started program: picks a node of a connected local cluster, finds nodes, presses buttons, reads the hosts. */
public final class FxGui {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private FxGui() {
    }

    /** Starts the program, adds and connects a local cluster and picks its node of the type; the view shown for it. */
    public static <T extends Node> T open(String cluster, ClusterGroupHierarchyType type, Class<T> view) throws Exception {
        KafkIoFrame frame = GuiTestSupport.start();
        // the start's own load of the cluster list must be over, or it replaces the cluster added next
        ClusterStateManager state = GuiTestSupport.service(ClusterStateManager.class);
        await(() -> onFx(() -> !state.getTasks().isEmpty() && state.getRunningTasks().isEmpty()));
        ClusterContext context = GuiTestSupport.addLocalCluster(cluster);
        GuiTestSupport.connect(context);
        TreeTableView<ClusterGroupNode> tree = GuiTestSupport.lookup(frame, "#clusterTree");
        // the tree may still be rebuilt after connecting: pick the node until its view shows
        return await(() -> onFx(() -> {
            T shown = find(frame, view, v -> v.getScene() != null);
            if (shown != null) {
                return shown;
            }
            for (TreeItem<ClusterGroupNode> root : tree.getRoot().getChildren()) {
                for (TreeItem<ClusterGroupNode> child : root.getChildren()) {
                    if (child.getValue().getNode().getGroup().getType() == type) {
                        tree.getSelectionModel().select(child);
                    }
                }
            }
            return null;
        }));
    }

    public static <T> T find(Node node, Class<T> type, Predicate<T> matches) {
        List<T> found = all(node, type);
        return found.stream().filter(matches).findFirst().orElse(null);
    }

    public static <T> List<T> all(Node node, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(node, type, out);
        return out;
    }

    private static <T> void collect(Node node, Class<T> type, List<T> out) {
        if (type.isInstance(node)) {
            out.add(type.cast(node));
        }
        if (node instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                collect(c, type, out);
            }
        }
        if (node instanceof Labeled l && l.getGraphic() != null) {
            collect(l.getGraphic(), type, out);
        }
    }

    /** Waits until no background task of the program runs. */
    public static void idle() throws Exception {
        ClusterStateManager state = GuiTestSupport.service(ClusterStateManager.class);
        await(() -> onFx(() -> state.getRunningTasks().isEmpty()));
    }

    /** The button under root whose text or tooltip is the label, once there. */
    public static ButtonBase button(Node root, String label) throws Exception {
        return await(() -> onFx(() -> find(root, ButtonBase.class, b -> label.equals(b.getText())
                || b.getTooltip() != null && label.equals(b.getTooltip().getText()))));
    }

    /** Fires the button later on the FX thread, for buttons whose action waits on a dialog. */
    public static void press(ButtonBase button) {
        Platform.runLater(button::fire);
    }

    public static void press(Node root, String label) throws Exception {
        press(button(root, label));
    }

    /** Presses the dialog pane's button of the type, later on the FX thread. */
    public static void pressButton(Parent dialogPane, ButtonType type) throws Exception {
        press((ButtonBase) await(() -> onFx(() -> ((DialogPane) dialogPane).lookupButton(type))));
    }

    /** The dialog pane, else the root, of the showing window whose title contains the text. */
    public static Parent dialog(String titlePart) throws Exception {
        Stage stage = GuiTestSupport.window(titlePart);
        return onFx(() -> {
            Parent root = stage.getScene().getRoot();
            DialogPane pane = find(root, DialogPane.class, p -> true);
            return pane != null ? pane : root;
        });
    }

    /** The dialog pane of the showing window whose header starts with the text (an error dialog's title names no error). */
    public static DialogPane alert(String header) throws Exception {
        Stage stage = GuiTestSupport.window(st -> {
            DialogPane pane = find(st.getScene().getRoot(), DialogPane.class, p -> true);
            return pane != null && pane.getHeaderText() != null && pane.getHeaderText().startsWith(header);
        });
        return onFx(() -> find(stage.getScene().getRoot(), DialogPane.class, p -> true));
    }

    /** Hides every window but the main one, so a failed test leaves no dialog behind. */
    public static void closeWindows() throws Exception {
        onFx(() -> {
            Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof Stage
                    && !(w.getScene().getRoot() instanceof KafkIoFrame)).toList().forEach(Window::hide);
            return null;
        });
    }

    /** Waits until no window with the title is showing. */
    public static void closed(String titlePart) throws Exception {
        await(() -> onFx(() -> Window.getWindows().stream().noneMatch(w -> w.isShowing() && w instanceof Stage s
                && s.getTitle() != null && s.getTitle().contains(titlePart))));
    }

    /** The texts of the labels under root. */
    public static String texts(Node root) throws Exception {
        return onFx(() -> String.join("\n", all(root, Labeled.class).stream().map(Labeled::getText)
                .filter(t -> t != null).toList()));
    }

    public static HttpResponse<String> http(String method, String url, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json");
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
