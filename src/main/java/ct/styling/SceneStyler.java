/*
 * Keeps the application's user-agent stylesheet in step with the theme setting, and adds the
 * application stylesheet to a scene at most once.
 */
package ct.styling;

import app.settings.GeneralSettings;

import com.brabevex.common.javafx.model.util.FileUpdateMonitor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.Scene;

/**
 * Applies the theme of the general settings (as the user-agent stylesheet, again on each change)
 * and adds the application stylesheet to scenes.
 */
public class SceneStyler {

    /** Graphics shown for background tasks, by task title. */
    public static final Map<String, Node> taskGraphics = new HashMap<>();

    private static final String STYLESHEET = SceneStyler.class.getResource("application.css").toExternalForm();

    public SceneStyler(GeneralSettings settings, FileUpdateMonitor fileMonitor, Executor executor) {
        // subscribe runs the action for the current theme and again on every change, and the
        // executor decides the thread. A null theme passes null, restoring the JavaFX default
        // stylesheet.
        settings.themeProperty().subscribe(theme -> executor.execute(
                () -> Application.setUserAgentStylesheet(theme == null ? null : theme.getUserAgentStylesheet())));
    }

    public void applyStyles(Scene scene) {
        // Checked first, so calling this again on the same scene does not add the sheet twice.
        if (!scene.getStylesheets().contains(STYLESHEET)) {
            scene.getStylesheets().add(STYLESHEET);
        }
    }
}
