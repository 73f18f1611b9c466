/*
 * Enum of shortcut names whose default combinations are parsed once, when the enum is initialised,
 * by KeyCombination.valueOf; in JavaFX, Shortcut means Ctrl, or Meta on macOS. A string that fails
 * to parse fails that initialisation.
 */
package app.keybinding;

import javafx.scene.input.KeyCombination;

/**
 * The application's keyboard shortcuts, each with its default key combination.
 */
public enum KeyBinding {
    COPY("Shortcut+C"),
    CLOSE("Shortcut+W"),
    QUIT_KAFKIO("Shortcut+Q"),
    UNDO("Shortcut+Z"),
    REDO("Shortcut+Shift+Z"),
    KAFKA_CLUSTERS("Shortcut+1"),
    HEALTH("Shortcut+2"),
    HELP("F1"),
    ENTER("Enter"),
    DEFAULT_DIALOG_ACTION("Shortcut+Enter");

    private final KeyCombination defaultCombination;

    KeyBinding(String combination) {
        this.defaultCombination = KeyCombination.valueOf(combination);
    }

    public KeyCombination getDefaultCombination() {
        return defaultCombination;
    }
}
