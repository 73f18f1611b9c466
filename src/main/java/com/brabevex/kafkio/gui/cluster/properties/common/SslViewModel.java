/*
 * Holds the SSL settings of an endpoint as JavaFX properties: truststore and keystore paths, types
 * and passwords, the private-key password, hostname validation and two-way SSL. loadFromEndpoint
 * copies an EndpointBase into the properties, and saveToEndpoint copies them back field by field.
 * The browse methods open a file chooser through the dialog service. It starts at the current path
 * when that path is valid and otherwise at the last browsed location. A confirmed choice is stored
 * in the matching location property and in the connection preferences. openJksConverter starts the
 * JKS converter dialog for a view.
 */
package com.brabevex.kafkio.gui.cluster.properties.common;

import com.brabevex.common.javafx.gui.util.FileChooserSpec;
import com.brabevex.common.util.PathUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.jksconverter.JksConverterDialog;
import com.brabevex.kafkio.model.cluster.EndpointBase;

import app.update.CryptoKeyFileType;
import ct.security.KeystoreType;

import java.nio.file.Path;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;

/**
 * Each property can be reached both through its Lombok getter and through its xxxProperty method;
 * both return the same object.
 */
public class SslViewModel {
    @Getter
    private final StringProperty truststorePassword = new SimpleStringProperty();
    @Getter
    private final StringProperty truststoreLocation = new SimpleStringProperty();

    @Getter
    private final StringProperty keystoreLocation = new SimpleStringProperty();
    @Getter
    private final StringProperty keystorePassword = new SimpleStringProperty();
    @Getter
    private final StringProperty keystorePrivateKeyPassword = new SimpleStringProperty();
    @Getter
    private final BooleanProperty validateHostname = new SimpleBooleanProperty();
    @Getter
    private final BooleanProperty twoWaySsl = new SimpleBooleanProperty();
    @Getter
    private final ObjectProperty<KeystoreType> truststoreType = new SimpleObjectProperty<>();
    @Getter
    private final ObjectProperty<KeystoreType> keystoreType = new SimpleObjectProperty<>();

    /**
     * Supplies the dialog service for file choosing and the preferences for the last browsed
     * location.
     */
    private final KafkIoServices context;

    public SslViewModel(KafkIoServices context) {
        this.context = context;
    }

    public final StringProperty truststorePasswordProperty() {
        return truststorePassword;
    }

    public final StringProperty truststoreLocationProperty() {
        return truststoreLocation;
    }

    public final StringProperty keystoreLocationProperty() {
        return keystoreLocation;
    }

    public final StringProperty keystorePasswordProperty() {
        return keystorePassword;
    }

    public final StringProperty keystorePrivateKeyPasswordProperty() {
        return keystorePrivateKeyPassword;
    }

    public final BooleanProperty validateHostnameProperty() {
        return validateHostname;
    }

    public final BooleanProperty twoWaySslProperty() {
        return twoWaySsl;
    }

    public final ObjectProperty<KeystoreType> truststoreTypeProperty() {
        return truststoreType;
    }

    public final ObjectProperty<KeystoreType> keystoreTypeProperty() {
        return keystoreType;
    }

    /**
     * Overwrites all nine properties; the two type properties are the only ones given a default.
     */
    public final void loadFromEndpoint(EndpointBase endpoint) {
        // A null truststore type becomes JKS, so saving afterwards writes JKS back even when the
        // endpoint had none.
        truststoreType.set(Objects.requireNonNullElse(endpoint.getTruststoreKeyType(), KeystoreType.JKS));
        truststoreLocation.set(endpoint.getTruststoreLocation());
        truststorePassword.set(endpoint.getTruststorePassword());
        // Same default as the truststore type: null becomes JKS.
        keystoreType.set(Objects.requireNonNullElse(endpoint.getKeystoreKeyType(), KeystoreType.JKS));
        keystoreLocation.set(endpoint.getKeystoreLocation());
        keystorePassword.set(endpoint.getKeystorePassword());
        keystorePrivateKeyPassword.set(endpoint.getKeystorePrivateKeyPassword());
        validateHostname.set(endpoint.isValidateSslEndpointHostname());
        twoWaySsl.set(endpoint.isTwoWaySslEnabled());
    }

    /**
     * Copies the values as they stand, with no checks; a null location or password is written as
     * null.
     */
    public final void saveToEndpoint(EndpointBase endpoint) {
        endpoint.setTruststoreKeyType(truststoreType.get());
        endpoint.setTruststoreLocation(truststoreLocation.get());
        endpoint.setTruststorePassword(truststorePassword.get());
        endpoint.setKeystoreKeyType(keystoreType.get());
        endpoint.setKeystoreLocation(keystoreLocation.get());
        endpoint.setKeystorePassword(keystorePassword.get());
        endpoint.setKeystorePrivateKeyPassword(keystorePrivateKeyPassword.get());
        endpoint.setValidateSslEndpointHostname(validateHostname.get());
        endpoint.setTwoWaySslEnabled(twoWaySsl.get());
    }

    // Launches a file chooser that lets the user pick a truststore file.
    public final void browseTruststore() {
        FileChooserSpec filePickerConfig = createFileChooser(truststoreLocation.get(),
                CryptoKeyFileType.CRYPTO_KEY);
        // Cancelling the chooser yields an empty Optional, which leaves the location and the
        // stored preference unchanged.
        context.getDialogService().openFile(filePickerConfig).ifPresent(f -> {
            truststoreLocation.set(f.toString());
            // Called only after a file was picked; it passes the chosen file's path to the
            // preferences.
            rememberDirectory(f);
        });
    }

    // Launches a file chooser that lets the user pick a keystore file.
    public final void browseKeystore() {
        FileChooserSpec filePickerConfig = createFileChooser(keystoreLocation.get(),
                CryptoKeyFileType.CRYPTO_KEY);
        context.getDialogService().openFile(filePickerConfig).ifPresent(f -> {
            // The keystore path replaces the property's text in full, as f.toString().
            keystoreLocation.set(f.toString());
            rememberDirectory(f);
        });
    }

    private void rememberDirectory(Path selectedFile) {
        context.getPreferencesService().getConnectionInfo().setLastBrowsedDirectory(selectedFile);
    }

    // Create a FileChooserSpec for a particular text field.
    private FileChooserSpec createFileChooser(String textFieldValue, CryptoKeyFileType... ts) {
        final Path initialPath;
        // Example: a location that PathUtils.isValidPath rejects, such as a null value, makes the
        // chooser start at the last browsed location from preferences.
        if (PathUtils.isValidPath(textFieldValue)) {
            initialPath = Path.of(textFieldValue);
        } else {
            initialPath = context.getPreferencesService().getConnectionInfo().getLastBrowsedDirectory();
        }

        return new FileChooserSpec.Builder()
                .addFileTypes(ts)
                .addFileTypes(CryptoKeyFileType.ANY_FILE)
                .setInitialDirectory(initialPath)
                .build();
    }

    /**
     * The view and the services are handed to a new JksConverterDialog, which is then executed.
     */
    public final void openJksConverter(TruststorePropertiesView view) {
        JksConverterDialog jksConverterDialog = new JksConverterDialog(view, context);
        jksConverterDialog.execute();
    }
}
