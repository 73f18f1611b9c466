package com.brabevex.kafkio.gui;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.kafkio.cli.Launcher;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.brabevex.kafkio.model.cluster.Security;

import app.menu.MenuAction;
import app.settings.ConfigurationModel;
import ct.clusters.ClusterConfigStore;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program as {@link Launcher} does, on a fresh profile (a temporary home and preference
 * store), once per test JVM (surefire forks one JVM per test class), and drives it on the FX thread.
 * The local hosts of stubs/hosts.sh must run.
 */
public final class GuiTestSupport {

    public static final String BOOTSTRAP = "127.0.0.1:19092";

    private static KafkIoFrame frame;

    private GuiTestSupport() {
    }

    /** The main window, started on first use. */
    public static synchronized KafkIoFrame start() throws Exception {
        if (frame == null) {
            var home = Files.createTempDirectory("kafkio-home");
            System.setProperty("user.home", home.toString());
            System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString());
            Thread launcher = new Thread(() -> {
                try {
                    Launcher.main(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "launcher");
            launcher.setDaemon(true);
            launcher.start();
            // the validation decoration may wrap the frame in a pane of its own
            frame = await(() -> onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null)
                    .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream())
                    .filter(KafkIoFrame.class::isInstance).map(KafkIoFrame.class::cast).findFirst().orElse(null)));
        }
        return frame;
    }

    public static <T> T service(Class<T> type) {
        return Injector.instantiateModelOrService(type);
    }

    /** Saves a cluster on the local hosts (broker, Schema Registry, Connect, ksqlDB) and reloads the cluster list. */
    public static ClusterContext addLocalCluster(String name) throws Exception {
        // the start-up load of the cluster list replaces the list's clusters: let it finish first
        ClusterStateManager state = service(ClusterStateManager.class);
        await(() -> onFx(() -> !state.getTasks().isEmpty() && state.getRunningTasks().isEmpty()));
        ClusterContext cluster = new ClusterContext();
        ClusterProperties properties = cluster.getClusterProperties();
        properties.setName(name);
        properties.setBootstrapServers(BOOTSTRAP);
        properties.getConfluentSchemaRegistrySecurity().setUseSchemaRegistry(true);
        properties.getConfluentSchemaRegistrySecurity().setUrl("http://127.0.0.1:18081");
        properties.getConnect().setUse(true);
        properties.getConnect().getSecurities().add(endpoint("connect", "http://127.0.0.1:18083"));
        properties.getKsqlDb().setUse(true);
        properties.getKsqlDb().getSecurities().add(endpoint("ksqldb", "http://127.0.0.1:18088"));
        service(ClusterConfigStore.class).saveCluster(service(ConfigurationModel.class).getCertificate().isAutoConnect(), cluster);
        onFx(() -> {
            frame.openClusterConfig();
            return null;
        });
        return await(() -> onFx(() -> state.getClusters().stream()
                .filter(c -> name.equals(c.getClusterProperties().getName())).findFirst().orElse(null)));
    }

    private static Security endpoint(String name, String url) {
        Security security = new Security();
        security.setName(name);
        security.setUrl(url);
        return security;
    }

    /** Picks the cluster and fires Cluster > Connect, then waits for its tab. */
    public static void connect(ClusterContext cluster) throws Exception {
        ClusterStateManager state = service(ClusterStateManager.class);
        onFx(() -> {
            state.setActiveCluster(cluster);
            return null;
        });
        await(() -> onFx(() -> menuItem(MenuAction.CLUSTER_CONNECT).isDisable() ? null : true));
        fire(MenuAction.CLUSTER_CONNECT);
        await(() -> onFx(() -> cluster.successfulConnectProperty().get() ? true : null));
    }

    /** The menu bar item of the action, in any menu or submenu. */
    public static MenuItem menuItem(MenuAction action) {
        MenuBar bar = (MenuBar) frame.lookup(".mainMenu");
        return bar.getMenus().stream().flatMap(m -> items(m).stream())
                .filter(i -> i.getText() != null && i.getText().startsWith(action.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no menu item " + action));
    }

    private static List<MenuItem> items(Menu menu) {
        return menu.getItems().stream()
                .flatMap(i -> i instanceof Menu sub ? items(sub).stream() : java.util.stream.Stream.of(i)).toList();
    }

    public static void fire(MenuAction action) throws Exception {
        onFx(() -> {
            menuItem(action).fire();
            return null;
        });
    }

    /** A showing window other than the main one whose title or root matches. */
    public static Stage window(Predicate<Stage> matches) throws Exception {
        return await(() -> onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage && w.getScene() != null && w != frame.getScene().getWindow())
                .map(Stage.class::cast).filter(matches).findFirst().orElse(null)));
    }

    public static Stage window(String titlePart) throws Exception {
        return window(s -> s.getTitle() != null && s.getTitle().contains(titlePart));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T lookup(Node root, String selector) throws Exception {
        return (T) await(() -> onFx(() -> root.lookup(selector)));
    }

    public static <T> T onFx(Callable<T> call) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return call.call();
        }
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /** The value once it is neither null nor false, polled for up to a minute. */
    public static <T> T await(Callable<T> call) throws Exception {
        Exception last = null;
        for (int i = 0; i < 300; i++) {
            try {
                T value = call.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (IllegalStateException | java.util.concurrent.ExecutionException e) {
                last = e;
            }
            Thread.sleep(200);
        }
        fail("timed out waiting", last);
        return null;
    }
}
