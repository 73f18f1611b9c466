/*
 * Describes one server entry, holding each of its parts in a JavaFX property: a DemoDetector, an
 * active flag, a key file path, a label and an auto-connect flag. The server, active flag, key
 * path and auto-connect flag have getters, setters and property accessors over those objects. The
 * label is set by the constructor and only read afterwards.
 */
package app.settings;

import java.nio.file.Path;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import ct.demo.DemoDetector;

public final class ServerEntry
{
    private final ObjectProperty<DemoDetector> server;
    private final BooleanProperty active;
    private final ObjectProperty<Path> keyPath;
    private final StringProperty label;
    private final BooleanProperty autoConnect;

    public ServerEntry(DemoDetector server, boolean active, Path keyPath, String label, boolean autoConnect)
    {
        this.server = new SimpleObjectProperty<>(server);
        this.active = new SimpleBooleanProperty(active);
        this.keyPath = new SimpleObjectProperty<>(keyPath);
        this.label = new SimpleStringProperty(label);
        this.autoConnect = new SimpleBooleanProperty(autoConnect);
    }

    public final DemoDetector getServer()
    {
        // For an ObjectProperty, getValue returns the same object as get, so this matches the
        // other getters; it returns null when no server is set.
        return server.getValue();
    }

    public final ObjectProperty<DemoDetector> serverProperty()
    {
        return server;
    }

    public final void setServer(DemoDetector server)
    {
        this.server.set(server);
    }

    public final boolean isActive()
    {
        return active.get();
    }

    public final BooleanProperty activeProperty()
    {
        return active;
    }

    public final void setActive(boolean active)
    {
        this.active.set(active);
    }

    public final Path getKeyPath()
    {
        return keyPath.get();
    }

    public final ObjectProperty<Path> keyPathProperty()
    {
        return keyPath;
    }

    public final void setKeyPath(Path keyPath)
    {
        // A null path is stored as is, and the call throws a RuntimeException if keyPathProperty
        // is bound.
        this.keyPath.set(keyPath);
    }

    public final String getLabel()
    {
        // Returns null when the constructor received null, because SimpleStringProperty keeps null
        // instead of turning it into an empty string the way CredentialFields does.
        return label.get();
    }

    public final boolean isAutoConnect()
    {
        return autoConnect.get();
    }

    public final BooleanProperty autoConnectProperty()
    {
        return autoConnect;
    }

    public final void setAutoConnect(boolean autoConnect)
    {
        this.autoConnect.set(autoConnect);
    }
}
