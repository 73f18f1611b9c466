/*
 * Keeps the last browsed path in a JavaFX property, so views can bind to it or listen for changes.
 * The getter and setter read and write that same property, and the path may be null when the
 * object is built with null.
 */
package ct.connection;

import java.nio.file.Path;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The folder (or file) a file chooser was last used on, where the next one starts.
 */
public final class ConnectionInfo {

    private final ObjectProperty<Path> lastBrowsedDirectory;

    public ConnectionInfo(Path lastBrowsedDirectory) {
        this.lastBrowsedDirectory = new SimpleObjectProperty<>(lastBrowsedDirectory);
    }

    public Path getLastBrowsedDirectory() { return lastBrowsedDirectory.get(); }
    public void setLastBrowsedDirectory(Path path) { lastBrowsedDirectory.set(path); }
    public ObjectProperty<Path> lastBrowsedDirectoryProperty() { return lastBrowsedDirectory; }
}
