/*
 * Builds the JKS converter dialog from its FXML and ties its controls to a JksConverterViewModel,
 * which holds the input path, file type and both passwords. The view model has to exist before the
 * FXML loads, because initialize runs during the load and binds every field to it. Validators on
 * the path and the type keep Convert disabled until both are set. Browse and Convert pass their
 * work to the view model.
 */
package com.brabevex.kafkio.gui.jksconverter;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.BaseDialog;

import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;

import java.util.List;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

/**
 * Tools > JKS Converter: a PKCS12 file, or certificates (PEM, DER, PKCS7), into a JKS file.
 */
public class JksConverterView extends BaseDialog<Void> {

    private final JksConverterViewModel viewModel;

    @FXML
    private TextField inputPathField;
    @FXML
    private ComboBox<FileType> fileTypeCombo;
    @FXML
    private PasswordField existingPasswordField;
    @FXML
    private PasswordField newPasswordField;
    @FXML
    private Button convertBtn;

    public JksConverterView(KafkIoServices context) {
        // Must come before the load below, because initialize dereferences viewModel while the
        // FXML loads.
        viewModel = new JksConverterViewModel(context);
        ViewLoader.view(this).load().setAsDialogPane(this);
        setTitle(Messages.get("JKS Converter"));
    }

    @FXML
    private void initialize() {
        inputPathField.textProperty().bindBidirectional(viewModel.inputPathProperty());
        fileTypeCombo.getItems().setAll(FileType.values());
        fileTypeCombo.valueProperty().bindBidirectional(viewModel.fileTypeProperty());
        // Set after the bidirectional bind, so the view model's file type is also P12 and the type
        // validator passes from the start.
        fileTypeCombo.setValue(FileType.P12);
        existingPasswordField.textProperty().bindBidirectional(viewModel.existingPasswordProperty());
        // certificates have no password of their own
        existingPasswordField.disableProperty().bind(fileTypeCombo.valueProperty().isEqualTo(FileType.CRT));
        newPasswordField.textProperty().bindBidirectional(viewModel.newPasswordProperty());
        viewModel.addValidators(List.of(
                new FunctionBasedValidator<>(viewModel.inputPathProperty(), TextUtils::isNotBlank,
                        ValidationMessage.error(Messages.get("Choose the file to convert"))),
                new FunctionBasedValidator<>(viewModel.fileTypeProperty(), Objects::nonNull,
                        ValidationMessage.error(Messages.get("Choose the file type")))));
        // Convert stays disabled while either validator reports an error, for example while the
        // path is blank.
        convertBtn.disableProperty().bind(viewModel.getValidationStatus().validProperty().not());
    }

    @FXML
    private void browse() {
        viewModel.browseInputFile();
    }

    @FXML
    private void convert() {
        viewModel.convert(getDialogPane());
    }
}
