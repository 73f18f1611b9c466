/*
 * Writes a JSON snapshot of every open JavaFX window and its node tree to a file when a key
 * combination is pressed. install hooks a key-press filter onto current and future windows. The
 * filter calls buildSceneJson, which walks each scene root recursively through nodeToJson, and
 * writes the Gson output to the path from dumpPath. Helpers extract text, type names and rounded
 * bounds, cut off the subtrees of invisible nodes and drop children at most one pixel wide or
 * high. All members are static and the class cannot be instantiated.
 */
package ct.debug;

import com.brabevex.common.util.EnvFlags;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ct.app.DemoDetector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import javafx.collections.ListChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;

@Slf4j
public final class SceneGraphDumper {

    /**
     * SHORTCUT_DOWN is Ctrl on Windows and Linux and Meta (Command) on macOS, so the combination
     * is Ctrl or Cmd plus Shift plus F12.
     */
    private static final KeyCombination DUMP_SHORTCUT = new KeyCodeCombination(
            KeyCode.F12, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);

    private SceneGraphDumper() {
    }

    public static boolean isDemoMode() {
        // True when DemoDetector.isDemo() holds or EnvFlags.matches accepts the KAFKIO_DEMO_MODE
        // flag.
        return DemoDetector.isDemo()
                || EnvFlags.matches("KAFKIO_DEMO_MODE", "true", "false");
    }

    public static void install() {
        Window.getWindows().forEach(SceneGraphDumper::installKeyFilter);
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            // change.next() must be called to advance to each sub-change before reading it; only
            // added windows are handled, since removed ones need no filter.
            while (change.next()) {
                change.getAddedSubList().forEach(SceneGraphDumper::installKeyFilter);
            }
        });
        log.info("Scene graph dumper installed; press {} to write {}", DUMP_SHORTCUT.getDisplayText(), dumpPath());
    }

    private static void installKeyFilter(Window window) {
        // A filter sees the key press in the capture phase before focused controls do, and consume
        // stops the event from reaching them.
        window.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (!DUMP_SHORTCUT.match(event)) return;
            event.consume();
            Path target = dumpPath();
            try {
                // Disabling HTML escaping keeps characters such as < and & literal in labels; the
                // snapshot is taken at the moment of the key press.
                String json = new GsonBuilder().disableHtmlEscaping().create().toJson(buildSceneJson());
                // Files.writeString with no options creates the file or truncates an existing one,
                // so each dump replaces the previous one; only IOException is caught and logged.
                Files.writeString(target, json, StandardCharsets.UTF_8);
                log.info("Scene graph dumped to {}", target);
            } catch (IOException e) {
                log.error("Unable to write scene graph dump to {}", target, e);
            }
        });
    }

    /**
     * Produces an object with a timestamp and a windows array. Each window records its type, its
     * Stage title, showing, focused and bounds, plus the root node tree when its scene and root
     * are present.
     */
    public static JsonObject buildSceneJson() {
        JsonArray windows = new JsonArray();
        for (Window window : Window.getWindows()) {
            JsonObject w = new JsonObject();
            w.addProperty("type", window.getClass().getSimpleName());
            if (window instanceof Stage stage) w.addProperty("title", stage.getTitle());
            w.addProperty("showing", window.isShowing());
            w.addProperty("focused", window.isFocused());
            w.add("bounds", boundsToJson(window.getX(), window.getY(), window.getWidth(), window.getHeight()));
            Scene scene = window.getScene();
            if (scene != null && scene.getRoot() != null) {
                w.add("root", nodeToJson(scene.getRoot()));
            }
            windows.add(w);
        }
        JsonObject scene = new JsonObject();
        scene.addProperty("timestamp", Instant.now().toString());
        scene.add("windows", windows);
        return scene;
    }

    /**
     * Recursive: invisible nodes are recorded with visible=false and return before bounds and
     * children, so their whole subtree is omitted.
     */
    static JsonObject nodeToJson(Node node) {
        JsonObject o = new JsonObject();
        o.addProperty("type", typeName(node.getClass()));

        addIfNotEmpty(o, "id", node.getId());
        if (!node.getStyleClass().isEmpty()) {
            o.addProperty("styleClass", String.join(" ", node.getStyleClass()));
        }
        addIfNotEmpty(o, "text", textOf(node));
        if (node instanceof TextInputControl tic) {
            addIfNotEmpty(o, "prompt", tic.getPromptText());
        }
        if (node instanceof Control control && control.getTooltip() != null) {
            addIfNotEmpty(o, "tooltip", control.getTooltip().getText());
        }
        if (node.isDisabled()) o.addProperty("disabled", true);
        if (node.isFocused()) o.addProperty("focused", true);
        if (!node.isVisible()) {
            o.addProperty("visible", false);
            return o;
        }

        // localToScreen returns null when the node is not in a shown window, and then the bounds
        // key is left out.
        Bounds screen = node.localToScreen(node.getBoundsInLocal());
        if (screen != null) {
            o.add("bounds", boundsToJson(screen.getMinX(), screen.getMinY(), screen.getWidth(), screen.getHeight()));
        }

        // Children with a width or height of one pixel or less are filtered out, so a parent whose
        // children are all tiny still gets an empty children array.
        if (node instanceof Parent parent && !parent.getChildrenUnmodifiable().isEmpty()) {
            JsonArray children = new JsonArray();
            parent.getChildrenUnmodifiable().stream()
                    .filter(child -> !isTiny(child))
                    .forEach(child -> children.add(nodeToJson(child)));
            o.add("children", children);
        }
        return o;
    }

    static boolean isTiny(Node node) {
        // Uses local bounds, so a 200 by 1 separator counts as tiny.
        Bounds b = node.getBoundsInLocal();
        return b.getWidth() <= 1 || b.getHeight() <= 1;
    }

    static boolean isOnScreen(Node node) {
        // Requires every ancestor up to the root to be visible, the node not to be tiny, its
        // window to exist and be showing, and screen coordinates to be available.
        Node current = node;
        while (current != null) {
            if (!current.isVisible()) return false;
            current = current.getParent();
        }
        return !isTiny(node)
                && node.getScene() != null
                && node.getScene().getWindow() != null
                && node.getScene().getWindow().isShowing()
                && node.localToScreen(node.getBoundsInLocal()) != null;
    }

    static String typeName(Class<?> type) {
        Class<?> t = type;
        // Anonymous classes have an empty simple name, so the loop climbs to the first named
        // superclass; an anonymous Button subclass reports Button.
        while (t.isAnonymousClass()) {
            t = t.getSuperclass();
        }
        return t.getSimpleName();
    }

    static String textOf(Node node) {
        // FontIcon is checked first and reports its icon code's description; then labeled
        // controls, text inputs and Text nodes are checked, and any other node yields null and
        // gets no text key.
        if (node instanceof FontIcon icon) {
            return icon.getIconCode() != null ? icon.getIconCode().getDescription() : null;
        }
        if (node instanceof Labeled labeled) return labeled.getText();
        if (node instanceof TextInputControl tic) return tic.getText();
        if (node instanceof Text text) return text.getText();
        return null;
    }

    static JsonObject boundsToJson(double x, double y, double w, double h) {
        JsonObject b = new JsonObject();
        // Values are rounded to whole pixels with Math.round, e.g. 12.5 becomes 13 and 12.4
        // becomes 12.
        b.addProperty("x", Math.round(x));
        b.addProperty("y", Math.round(y));
        b.addProperty("w", Math.round(w));
        b.addProperty("h", Math.round(h));
        return b;
    }

    static void addIfNotEmpty(JsonObject o, String key, String value) {
        // Null and empty strings both produce no key, so blank fields never appear in the JSON.
        if (value != null && !value.isEmpty()) {
            o.addProperty(key, value);
        }
    }

    static String getSetting(String name, String fallback) {
        // A system property of that name wins over an environment variable of the same name, which
        // wins over the fallback.
        String value = System.getProperty(name, System.getenv(name));
        return value != null ? value : fallback;
    }

    private static Path dumpPath() {
        // Defaults to kafkio-scene-dump.json in java.io.tmpdir unless KAFKIO_DEMO_DUMP_FILE is set
        // as a system property or an environment variable.
        return Path.of(getSetting("KAFKIO_DEMO_DUMP_FILE",
                Path.of(System.getProperty("java.io.tmpdir"), "kafkio-scene-dump.json").toString()));
    }
}
