package com.brabevex.kafkio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.kafkio.cli.Launcher;
import com.brabevex.kafkio.gui.sidepane.SidePaneItem;

import app.menu.MenuAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as {@link Launcher} does, on a fresh profile, in a JVM of its own (JavaFX starts
 * once per JVM): the main window with its menus, side pane and empty cluster list; the health log
 * pane from the View menu; quitting from the File menu ends the program and saves the window
 * geometry.
 */
class KafkIoGUITest {

    @TempDir
    Path home;

    @Test
    void startShowsTheMainWindowAndQuitEndsTheProgram() throws Exception {
        Path out = home.resolve("out.txt");
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-preview", "-Djavafx.enablePreview=true", "-Duser.home=" + home,
                "-Djava.util.prefs.userRoot=" + home.resolve("prefs"), "-cp", System.getProperty("java.class.path"),
                KafkIoGUITest.class.getName()).redirectErrorStream(true).redirectOutput(out.toFile());
        builder.environment().keySet().removeIf(key -> key.startsWith("XDG_"));
        Process process = builder.start();
        boolean exited = process.waitFor(180, TimeUnit.SECONDS);
        if (!exited) {
            process.destroyForcibly();
        }
        String output = Files.readString(out);
        assertTrue(exited, "the program did not end:\n" + output);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("MAIN WINDOW CHECKED"), output);
    }

    /** The program under test: fails with status 1 on the first check that does not hold. */
    public static void main(String[] args) {
        try {
            checkMainWindow();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    private static void checkMainWindow() throws Exception {
        Thread launcher = new Thread(() -> {
            try {
                Launcher.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "launcher");
        launcher.start();

        Stage stage = await(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof KafkIoFrame)
                .map(Stage.class::cast).findFirst().orElse(null));
        KafkIoFrame frame = (KafkIoFrame) onFx(() -> stage.getScene().getRoot());
        check(onFx(() -> stage.getTitle().endsWith("KafkIO")), "window title");

        MenuBar menuBar = (MenuBar) onFx(() -> frame.lookup(".mainMenu"));
        List<String> menus = onFx(() -> menuBar.getMenus().stream().map(Menu::getText).toList());
        check(menus.equals(List.of("File", "Cluster", "Tools", "View", "Help")), "menus " + menus);
        for (String id : List.of("#mainToolBar", "#sidePane", "#bottomStatusBar", "#noTabsPlaceholder", "#clusterTree")) {
            check(onFx(() -> frame.lookup(id) != null && frame.lookup(id).isVisible()), id + " shown");
        }

        ClusterStateManager state = Injector.instantiateModelOrService(ClusterStateManager.class);
        await(() -> !state.getTasks().isEmpty() && state.getRunningTasks().isEmpty());
        check(onFx(() -> state.getClusters().isEmpty()), "no clusters on a fresh profile");
        check(onFx(() -> ((TreeTableView<?>) frame.lookup("#clusterTree")).getRoot().getChildren().isEmpty()),
                "empty cluster tree");

        onFx(() -> {
            item(menuBar, 3, MenuAction.TOGGLE_HEALTH).fire();
            return null;
        });
        await(() -> state.getSidePanes().contains(SidePaneItem.HEALTH) && frame.lookup("#healthView") != null);

        onFx(() -> {
            item(menuBar, 0, MenuAction.QUIT).fire();
            return null;
        });
        launcher.join(TimeUnit.SECONDS.toMillis(60));
        check(!launcher.isAlive(), "the program ended");
        check(Preferences.userRoot().node("/com/brabevex/kafkio").get("windowX", null) != null, "window position saved");
        System.out.println("MAIN WINDOW CHECKED");
        System.exit(0);
    }

    private static MenuItem item(MenuBar menuBar, int menu, MenuAction action) {
        return menuBar.getMenus().get(menu).getItems().stream()
                .filter(i -> action.getText().equals(i.getText())).findFirst().orElseThrow();
    }

    private static void check(boolean holds, String what) {
        if (!holds) {
            System.out.println("CHECK FAILED: " + what);
            System.exit(1);
        }
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /** The value once it is neither null nor false, polled on the FX thread for up to a minute. */
    private static <T> T await(Callable<T> call) throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                T value = onFx(call);
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (IllegalStateException notStartedYet) {
                // the JavaFX toolkit is not up yet
            }
            Thread.sleep(200);
        }
        System.out.println("CHECK FAILED: timed out");
        System.exit(1);
        return null;
    }
}
