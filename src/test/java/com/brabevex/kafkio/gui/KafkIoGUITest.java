/*
 * The JUnit test runs this class's main in a child JVM and judges it only by exit status and
 * captured output. It passes when the child exits 0 within 180 seconds and printed the success
 * marker. In the child, checkMainWindow launches the program, inspects the main window through
 * onFx lookups, and waits for the startup tasks to settle before checking the empty cluster state.
 * It then opens the health pane from the View menu, quits from the File menu, and checks that a
 * window position was saved. Any failed check or exception ends the child with status 1, and its
 * printout lands in the file the parent reads.
 */
package com.brabevex.kafkio.gui;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.kafkio.cli.Launcher;
import com.brabevex.kafkio.gui.sidepane.SidePaneItem;

import app.menu.MenuAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;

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
        // The child uses the same java binary and class path as the test JVM. user.home and the
        // preferences userRoot point into the temporary directory, so the profile and the stored
        // preferences start empty. Standard error is merged into out.txt so a failure's stack
        // trace shows up in the assertion message.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-preview", "-Djavafx.enablePreview=true", "-Duser.home=" + home,
                "-Djava.util.prefs.userRoot=" + home.resolve("prefs"), "-cp", System.getProperty("java.class.path"),
                KafkIoGUITest.class.getName()).redirectErrorStream(true).redirectOutput(out.toFile());
        // The XDG base-directory variables of the calling environment are removed, so the child
        // sees only the home directory given above.
        builder.environment().keySet().removeIf(key -> key.startsWith("XDG_"));
        Process process = builder.start();
        // A child that hangs is killed. exited stays false, so the first assertion fails and
        // reports whatever output was written.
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
            // On success checkMainWindow ends the JVM itself with status 0. Reaching the catch
            // means an exception was thrown; it is printed to standard out, which the parent
            // captures, and the status is 1.
            checkMainWindow();
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    private static void checkMainWindow() throws Exception {
        // The thread returned by launch runs the program. It is joined after QUIT to prove that
        // the program ended.
        Thread launcher = GuiTestSupport.launch();
        KafkIoFrame frame = GuiTestSupport.start();
        Stage stage = onFx(frame::getMainStage);
        check(onFx(() -> stage.getTitle().endsWith("KafkIO")), "window title");

        MenuBar menuBar = (MenuBar) onFx(() -> frame.lookup(".mainMenu"));
        List<String> menus = onFx(() -> menuBar.getMenus().stream().map(Menu::getText).toList());
        check(menus.equals(List.of("File", "Cluster", "Tools", "View", "Help")), "menus " + menus);
        for (String id : List.of("#mainToolBar", "#sidePane", "#bottomStatusBar", "#noTabsPlaceholder", "#clusterTree")) {
            check(onFx(() -> frame.lookup(id) != null && frame.lookup(id).isVisible()), id + " shown");
        }

        ClusterStateManager state = service(ClusterStateManager.class);
        // Waits until at least one startup task exists and none is still running, so the
        // empty-cluster checks below see a finished load rather than an unloaded list.
        await(() -> onFx(() -> !state.getTasks().isEmpty() && state.getRunningTasks().isEmpty()));
        check(onFx(() -> state.getClusters().isEmpty()), "no clusters on a fresh profile");
        check(onFx(() -> ((TreeTableView<?>) frame.lookup("#clusterTree")).getRoot().getChildren().isEmpty()),
                "empty cluster tree");

        onFx(() -> {
            // Index 3 is View in the menu order checked above. The item is found by its MenuAction
            // text and fired on the FX thread.
            item(menuBar, 3, MenuAction.TOGGLE_HEALTH).fire();
            return null;
        });
        await(() -> onFx(() -> state.getSidePanes().contains(SidePaneItem.HEALTH) && frame.lookup("#healthView") != null));

        onFx(() -> {
            item(menuBar, 0, MenuAction.QUIT).fire();
            return null;
        });
        // Waits at most 60 seconds. A launcher thread still alive afterwards means that QUIT did
        // not end the program.
        launcher.join(TimeUnit.SECONDS.toMillis(60));
        check(!launcher.isAlive(), "the program ended");
        // The preferences are read in this same JVM, whose userRoot points into the temporary
        // directory, so only this run's save can satisfy the check.
        check(Preferences.userRoot().node("/com/brabevex/kafkio").get("windowX", null) != null, "window position saved");
        System.out.println("MAIN WINDOW CHECKED");
        System.exit(0);
    }

    /**
     * Matches the first item whose text equals the action's text. If none matches, orElseThrow
     * throws, and main turns that into status 1.
     */
    private static MenuItem item(MenuBar menuBar, int menu, MenuAction action) {
        return menuBar.getMenus().get(menu).getItems().stream()
                .filter(i -> action.getText().equals(i.getText())).findFirst().orElseThrow();
    }

    /**
     * Exits at once instead of throwing, so the printed check name is the last line the parent
     * sees in the output.
     */
    private static void check(boolean holds, String what) {
        if (!holds) {
            System.out.println("CHECK FAILED: " + what);
            System.exit(1);
        }
    }
}
