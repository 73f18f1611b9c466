/*
 * The proxy settings as JavaFX properties, so settings views can bind to them. The defaults are:
 * proxy off, HTTP type, empty host, port "8080", login off and empty credentials. ClientFactory
 * reads these settings and applies them only to endpoints that opt in to the proxy.
 */
package ct.net;

import java.net.Proxy;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The proxy settings: whether the program's own web requests go through a proxy, which one, and
 * its login.
 */
public final class LoggingConfig {

    private final BooleanProperty proxyEnabled = new SimpleBooleanProperty(false);
    /**
     * The type is used only for the Kafka Connect client's Proxy; the registry client gets host
     * and port alone.
     */
    private final ObjectProperty<Proxy.Type> proxyType = new SimpleObjectProperty<>(Proxy.Type.HTTP);
    private final StringProperty proxyHost = new SimpleStringProperty("");
    /**
     * Kept as text for binding to a text field, and ClientFactory converts it with
     * Integer.parseInt, which throws on anything but a whole number.
     */
    private final StringProperty proxyPort = new SimpleStringProperty("8080");
    private final BooleanProperty proxyAuthEnabled = new SimpleBooleanProperty(false);
    private final StringProperty proxyUsername = new SimpleStringProperty("");
    /**
     * Sent, together with the username, as basic Proxy-Authorization by the Kafka Connect client
     * when the proxy asks for credentials.
     */
    private final StringProperty proxyPassword = new SimpleStringProperty("");

    public boolean isProxyEnabled() { return proxyEnabled.get(); }
    public BooleanProperty proxyEnabledProperty() { return proxyEnabled; }

    public Proxy.Type getProxyType() { return proxyType.get(); }
    public ObjectProperty<Proxy.Type> proxyTypeProperty() { return proxyType; }

    public String getProxyHost() { return proxyHost.get(); }
    public StringProperty proxyHostProperty() { return proxyHost; }

    public String getProxyPort() { return proxyPort.get(); }
    public StringProperty proxyPortProperty() { return proxyPort; }

    public boolean isProxyAuthEnabled() { return proxyAuthEnabled.get(); }
    public BooleanProperty proxyAuthEnabledProperty() { return proxyAuthEnabled; }

    public String getProxyUsername() { return proxyUsername.get(); }
    public StringProperty proxyUsernameProperty() { return proxyUsername; }

    public String getProxyPassword() { return proxyPassword.get(); }
    public StringProperty proxyPasswordProperty() { return proxyPassword; }

    public boolean hasCredentials() {
        // Only the username is checked, so a blank password still counts as having credentials. A
        // username set to null makes isBlank throw NullPointerException.
        return !getProxyUsername().isBlank();
    }
}
