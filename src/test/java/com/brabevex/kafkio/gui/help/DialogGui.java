package com.brabevex.kafkio.gui.help;

import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.menuItem;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;

import com.brabevex.kafkio.cli.Launcher;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.KafkIoFrame;

import app.logging.LogStore;
import app.menu.MenuAction;
import app.settings.ConfigurationModel;
import app.settings.LayoutSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Window;

/**
 * Drives the program's dialogs from a test: menu items and buttons are fired later on the FX thread,
 * since most of them open a modal dialog that waits in a nested event loop. {@link #nextStart()}
 * starts the program again on the same profile.
 */
public final class DialogGui {

    private DialogGui() {
    }

    public static void fireLater(MenuAction action) throws Exception {
        var item = onFx(() -> menuItem(action));
        Platform.runLater(item::fire);
    }

    public static ButtonBase button(Window window, String text) throws Exception {
        return await(() -> onFx(() -> nodes(window.getScene().getRoot()).stream()
                .filter(n -> n instanceof ButtonBase b && text.equals(b.getText())).map(ButtonBase.class::cast)
                .findFirst().orElse(null)));
    }

    /** Fires the button once it is enabled. */
    public static void click(Window window, String text) throws Exception {
        ButtonBase button = button(window, text);
        await(() -> onFx(() -> !button.isDisabled()));
        Platform.runLater(button::fire);
    }

    /** Every text the window shows (labels, buttons, text fields, texts), one a line. */
    public static String text(Window window) throws Exception {
        return onFx(() -> String.join("\n", nodes(window.getScene().getRoot()).stream().map(n -> switch (n) {
            case Labeled l -> l.getText();
            case TextInputControl t -> t.getText();
            case Text t -> t.getText();
            default -> null;
        }).filter(s -> s != null && !s.isEmpty()).toList()));
    }

    /** A showing window (dialog, alert, popup) other than the main one that shows the text. */
    public static Window windowShowing(String part) throws Exception {
        return await(() -> {
            for (Window w : onFx(() -> List.copyOf(Window.getWindows()))) {
                if (onFx(w::isShowing) && w.getScene() != null && !(w.getScene().getRoot() instanceof KafkIoFrame)
                        && text(w).contains(part)) {
                    return w;
                }
            }
            return null;
        });
    }

    public static void close(Window window) throws Exception {
        onFx(() -> {
            window.hide();
            return null;
        });
    }

    /** The text input that follows the label with the given text in its parent. */
    public static TextInputControl field(Window window, String label) throws Exception {
        return await(() -> onFx(() -> {
            for (Node n : nodes(window.getScene().getRoot())) {
                if (n instanceof Labeled l && label.equals(l.getText())) {
                    var siblings = l.getParent().getChildrenUnmodifiable();
                    Node next = siblings.get(siblings.indexOf(l) + 1);
                    return (TextInputControl) nodes(next).stream().filter(TextInputControl.class::isInstance).findFirst().orElse(null);
                }
            }
            return null;
        }));
    }

    public static void type(TextInputControl field, String text) throws Exception {
        onFx(() -> {
            field.setText(text);
            return null;
        });
    }

    /**
     * Starts the program again on the profile of the test's program (its preferences written as at
     * its end) and returns what that start printed: the settings, system properties and window
     * geometry it started with.
     */
    public static String nextStart() throws Exception {
        GuiTestSupport.service(ConfigurationModel.class).flush();
        Path out = Files.createTempFile("next-start", ".txt");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-preview", "-Djavafx.enablePreview=true", "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), DialogGui.class.getName())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return Files.readString(out);
    }

    /** The next start of {@link #nextStart()}. */
    public static void main(String[] args) throws Exception {
        Thread launcher = new Thread(() -> {
            try {
                Launcher.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        Window main = await(() -> {
            try {
                return onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing()
                        && w.getScene().getRoot() instanceof KafkIoFrame).findFirst().orElse(null));
            } catch (IllegalStateException toolkitNotUpYet) {
                return null;
            }
        });
        LayoutSettings timeouts = GuiTestSupport.service(ConfigurationModel.class).getDisplaySettings();
        System.out.println("PROBE requestTimeout=" + timeouts.getMaxRows() + " ksqlDbReadTimeout=" + timeouts.getMaxHistory());
        for (String key : new String[] {"java.security.krb5.conf", "java.security.krb5.realm", "java.security.krb5.kdc"}) {
            System.out.println("PROBE " + key + "=" + System.getProperty(key));
        }
        System.out.println("PROBE window=" + onFx(() -> List.of(main.getX(), main.getY(), main.getWidth(), main.getHeight())));
        System.exit(0);
    }

    /** The messages of the event log (the log writer's entries) of this run so far. */
    public static List<String> logMessages() throws Exception {
        return onFx(() -> LogStore.getInstance().getEntries().stream().map(e -> String.valueOf(e.getMessage())).toList());
    }

    public static List<Node> nodes(Node root) {
        List<Node> all = new ArrayList<>();
        all.add(root);
        if (root instanceof Parent p) {
            Stream<Node> children = p.getChildrenUnmodifiable().stream();
            if (root instanceof javafx.scene.control.ScrollPane s && s.getContent() != null) {
                children = Stream.concat(children, Stream.of(s.getContent()));
            }
            if (root instanceof javafx.scene.control.TabPane t) {
                children = Stream.concat(children, t.getTabs().stream().map(javafx.scene.control.Tab::getContent));
            }
            children.distinct().forEach(c -> all.addAll(nodes(c)));
        }
        return all;
    }
}
