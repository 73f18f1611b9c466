/*
 * Edits the SSL truststore and keystore settings of a connection in a JavaFX panel whose layout is
 * loaded from FXML with afterburner's ViewLoader. Once the FXML fields are injected, initialize
 * creates an SslViewModel and binds every control to it in both directions, so the view model
 * holds all edited state. Both key type combos offer every KeystoreType and start on JKS. The
 * keystore grid is visible only while two-way SSL is on and the panel itself is visible. Callers
 * reach the view model and the file choosers through getters and can set notes under the labels.
 */
package com.brabevex.kafkio.gui.cluster.properties.common;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.FileChooserTextField;
import com.brabevex.common.javafx.gui.controls.InfoCheckBoxField;
import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.ViewablePasswordField;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.LabelAndNote;

import ct.security.KeystoreType;

import jakarta.inject.Inject;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.controlsfx.control.ToggleSwitch;

public class TruststorePropertiesView extends VBox {

    @FXML
    private ViewablePasswordField truststorePassword;
    @FXML
    private ViewablePasswordField keystorePassword;
    @FXML
    private TextField keystorePrivateKeyPassword;
    @FXML
    private ToggleSwitch twoWaySslToggle;
    @Getter
    @Accessors(fluent = true)
    @FXML
    private FileChooserTextField truststoreLocationChooser;
    @Getter
    @Accessors(fluent = true)
    @FXML
    private FileChooserTextField keystoreLocationChooser;
    @FXML
    private InfoCheckBoxField validateSslEndpointHostname;
    @Getter
    @Accessors(fluent = true)
    @FXML
    private GridPane keyStoreSslGrid;
    @FXML
    private InfoComboBox<KeystoreType> truststoreKeyType;
    @FXML
    private InfoComboBox<KeystoreType> keystoreKeyType;

    @Getter
    @Accessors(fluent = true)
    @FXML
    private GridPane trustStoreSslGrid;

    /**
     * Assigned only in initialize, so getViewModel returns null if called before that has run.
     */
    @Getter
    private SslViewModel viewModel;

    @Inject
    private KafkIoServices appContext;

    @FXML
    private LabelAndNote truststorePasswordLbl;

    @FXML
    private LabelAndNote keystorePasswordLbl;

    @FXML
    private LabelAndNote keystoreTypeLbl;

    @FXML
    private LabelAndNote keystorePrivateKeyPasswordLbl;

    @FXML
    private LabelAndNote keystoreFileLbl;

    @FXML
    private LabelAndNote truststoreTypeLbl;

    @FXML
    private LabelAndNote truststoreFileLbl;

    @FXML
    private LabelAndNote validateSslEndpointLbl;

    public TruststorePropertiesView() {
        ViewLoader.view(this).root(this).load();
    }

    @FXML
    protected void initialize() {
        // Built from the injected appContext; every binding below targets this instance, so it
        // must exist before them.
        viewModel = new SslViewModel(appContext);

        truststorePassword.textProperty().bindBidirectional(viewModel.truststorePasswordProperty());
        keystorePassword.textProperty().bindBidirectional(viewModel.keystorePasswordProperty());
        keystorePrivateKeyPassword.textProperty().bindBidirectional(viewModel.keystorePrivateKeyPasswordProperty());
        validateSslEndpointHostname.selectedProperty().bindBidirectional(viewModel.validateHostnameProperty());
        twoWaySslToggle.selectedProperty().bindBidirectional(viewModel.twoWaySslProperty());

        // Each call binds the combo to its view model property, fills it, sets its info text and
        // selects JKS.
        setupKeyTypeCombo(truststoreKeyType, viewModel.truststoreTypeProperty(), truststorePasswordLbl, truststorePassword);
        setupKeyTypeCombo(keystoreKeyType, viewModel.keystoreTypeProperty(), keystorePasswordLbl, keystorePassword);

        truststoreLocationChooser.filePathProperty().bindBidirectional(viewModel.truststoreLocationProperty());
        truststoreLocationChooser.validateFileExistsWithMessage(true, true);
        keystoreLocationChooser.filePathProperty().bindBidirectional(viewModel.keystoreLocationProperty());
        keystoreLocationChooser.validateFileExistsWithMessage(true, true);

        // Both properties are listed as dependencies so the binding recomputes when either
        // changes; for example, toggle on but panel hidden gives false.
        BooleanBinding binding = Bindings.createBooleanBinding(() ->
                        twoWaySslToggle.selectedProperty().get() && visibleProperty().get(),
                visibleProperty(), twoWaySslToggle.selectedProperty());
        ControlHelpers.bindVisibility(keyStoreSslGrid, binding);
    }

    /**
     * The controls are the password label and field that the PEM check below shows or hides.
     */
    private void setupKeyTypeCombo(InfoComboBox<KeystoreType> comboBox, ObjectProperty<KeystoreType> observable, Region... controls) {
        // Bound before the items are added and JKS is selected, so the select below writes JKS
        // back into the view model property and replaces whatever it held.
        comboBox.getField().valueProperty().bindBidirectional(observable);

        // getField is cast to ComboBox to reach its item list and selection model.
        ComboBox<KeystoreType> jksComboBox = (ComboBox<KeystoreType>) comboBox.getField();
        // Appends each constant in declaration order; a second call on the same combo would list
        // every type twice.
        for (KeystoreType keystoreType : KeystoreType.values()) {
            jksComboBox.getItems().add(keystoreType);
        }

        // The %0 placeholder takes KeystoreType.PEM.toString().
        String msg = Messages.get("Java Keystore (JKS) files are also truststores; " +
                "a truststore is usually just a keystore without private key information. " +
                "If your truststore is base64 encoded, it's most likely the %0 format.", KeystoreType.PEM.toString());
        comboBox.setTextContentForInfoPopOver(msg);

        jksComboBox.getSelectionModel().select(KeystoreType.JKS);
        // Added after JKS is selected, so that first selection fires nothing and the controls keep
        // their FXML visibility until the user changes the type.
        jksComboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldType, newType) -> {
            // Passes false for PEM and true for any other type to setShown.
            ControlHelpers.setShown(!KeystoreType.PEM.equals(newType), controls);
        });
    }

    @FXML
    private void addTruststoreJksFile() {
        // FXML action handlers hand browsing and conversion to the view model.
        viewModel.browseTruststore();
    }

    @FXML
    private void showJksStage() {
        viewModel.openJksConverter(this);
    }

    @FXML
    private void addKeystoreJksFile() {
        viewModel.browseKeystore();
    }

    /**
     * These setters only change the note text under the matching label.
     */
    public void setNoteForTruststorePasswordLbl(String msg) {
        truststorePasswordLbl.setNote(msg);
    }

    public void setNoteForKeystorePasswordLbl(String msg) {
        keystorePasswordLbl.setNote(msg);
    }

    public void setNoteForKeystoreTypeLbl(String msg) {
        keystoreTypeLbl.setNote(msg);
    }

    public void setNoteForKeystorePrivateKeyPasswordLbl(String msg) {
        keystorePrivateKeyPasswordLbl.setNote(msg);
    }

    public void setNoteForKeystoreFileLbl(String msg) {
        keystoreFileLbl.setNote(msg);
    }

    public void setNoteForTruststoreTypeLbl(String msg) {
        truststoreTypeLbl.setNote(msg);
    }

    public void setNoteForTruststoreFileLbl(String msg) {
        truststoreFileLbl.setNote(msg);
    }

    public void setNoteForValidateSslEndpointLbl(String msg) {
        validateSslEndpointLbl.setNote(msg);
    }
}
