/*
 * Holds a username, password and realm as JavaFX string properties that form fields can bind to;
 * each value is read or written through a plain getter and setter or through its property.
 */
package app.settings;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class CredentialFields
{
    private final StringProperty username;
    private final StringProperty password;
    private final StringProperty realm;

    public CredentialFields(String username, String password, String realm)
    {
        super();
        this.username = new SimpleStringProperty("");
        // Null arguments become the empty string, so the getters return non-null values until a
        // setter stores null, which the setters pass through unchanged.
        this.username.set(username != null ? username : "");
        this.password = new SimpleStringProperty("");
        this.password.set(password != null ? password : "");
        this.realm = new SimpleStringProperty("");
        this.realm.set(realm != null ? realm : "");
    }

    public final String getUsername()
    {
        return username.get();
    }
    public final void setUsername(String value)
    {
        // Throws a RuntimeException if usernameProperty has been bound, as any bound JavaFX
        // property does; the same holds for the other setters.
        username.set(value);
    }
    public final String getPassword()
    {
        return password.get();
    }
    public final void setPassword(String value)
    {
        password.set(value);
    }
    public final String getRealm()
    {
        return realm.get();
    }
    public final void setRealm(String value)
    {
        realm.set(value);
    }
    public final StringProperty usernameProperty()
    {
        return username;
    }
    public final StringProperty passwordProperty()
    {
        return password;
    }
    public final StringProperty realmProperty()
    {
        return realm;
    }
}
