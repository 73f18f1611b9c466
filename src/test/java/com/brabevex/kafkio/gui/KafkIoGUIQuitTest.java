/*
 * Starts the GUI, keeps its cluster state busy through a version check that cannot finish, and
 * then fires close requests at the main stage. A Cancel answer to the quit question must leave the
 * window open. A Yes answer must quit and store the stage geometry under the kafkio preference
 * node. The order matters: the close request is only sent once busy is true, because without
 * running work there is no question to answer. Once the socket is closed and the property cleared,
 * nextStart must print that same geometry.
 */
package com.brabevex.kafkio.gui;

import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.nextStart;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.service;
import static com.brabevex.kafkio.gui.GuiTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/**
 * Closing the main window while background work runs asks first; the window's geometry stands at
 * the next start.
 */
class KafkIoGUIQuitTest {

    /**
     * The event is fired through runLater rather than onFx, so the caller returns at once and can
     * go on to answer the modal question that the close request opens.
     */
    private static void closeWindow(Stage stage) {
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
    }

    @Test
    void closingAsksWhileTasksRunAndTheGeometryStandsAtTheNextStart() throws Exception {
        List<Double> geometry;
        // the update check of the start waits on a server that never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system pick a free loopback port. The backlog of 50 accepts the
            // connection but nothing ever replies, so the check stays pending.
            System.setProperty("kafkio.versionCheckUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/version");
            KafkIoFrame frame = start();
            Stage main = onFx(frame::getMainStage);
            ClusterStateManager state = service(ClusterStateManager.class);
            // Closing before busy turns true would quit without asking, and the later answer calls
            // would find no question.
            await(() -> onFx(() -> state.busyProperty().getValue()));
            // A known geometry is set on the FX thread. The values that are asserted are the ones
            // read back later, not these literals.
            onFx(() -> {
                main.setX(60);
                main.setY(50);
                main.setWidth(1000);
                main.setHeight(700);
                return null;
            });

            closeWindow(main);
            answer("Waiting for background tasks to finish. Quit anyway?", "Cancel");
            // The pause gives the Cancel answer time to take effect before isShowing is checked.
            Thread.sleep(500);
            assertTrue(onFx(main::isShowing), "the window stays open");

            // The stage's actual values are read back, since these are the numbers the quit must
            // save. The list is copied to geometry so it can be used after the try block.
            List<Double> shown = onFx(() -> List.of(main.getX(), main.getY(), main.getWidth(), main.getHeight()));
            geometry = shown;
            closeWindow(main);
            answer("Waiting for background tasks to finish. Quit anyway?", "Yes");
            Preferences stored = Preferences.userRoot().node("/com/brabevex/kafkio");
            // Waits until the saved height matches as text. For example, a shown height of 700.0
            // must be stored as the string "700.0".
            await(() -> String.valueOf(shown.get(3)).equals(stored.get("windowHeight", null)));
        }
        // The property is cleared so the next start does not inherit the silent server's address.
        System.clearProperty("kafkio.versionCheckUrl");
        // The output must contain the list's toString form, for example "PROBE window=[60.0, 50.0,
        // 1000.0, 700.0]" if the stage kept the values set above.
        String output = nextStart();
        assertTrue(output.contains("PROBE window=" + geometry), output);
    }
}
