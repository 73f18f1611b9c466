/*
 * Backs the JKS converter form: input path, existing and new passwords, file type, and validators
 * the view supplies. convert picks a converter by file type and converts the input in memory. It
 * then asks where to save, writes a .jks file and reports how many entries or certificates it
 * holds, and whether a private key was skipped. A KeystoreConversionException gets a message tied
 * to its reason; any other exception gets a generic error. browseInputFile and the save dialog
 * share the last browsed directory kept in the connection preferences.
 */
package com.brabevex.kafkio.gui.jksconverter;

import app.update.CryptoKeyFileType;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.FileChooserSpec;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.net.ssl.jksconverters.CertificateConverter;
import com.brabevex.common.net.ssl.jksconverters.KeystoreConversionException;
import com.brabevex.common.net.ssl.jksconverters.KeystoreConverter;
import com.brabevex.common.net.ssl.jksconverters.Pkcs12Converter;
import com.brabevex.common.util.PathUtils;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;

import de.saxsys.mvvmfx.utils.validation.CompositeValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationStatus;
import de.saxsys.mvvmfx.utils.validation.Validator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

public class JksConverterViewModel extends BaseViewModel {

    private final KafkIoServices context;
    private final List<Validator> validators = new ArrayList<>();
    private final StringProperty inputPath = new SimpleStringProperty();
    private final StringProperty existingPassword = new SimpleStringProperty();
    private final StringProperty newPassword = new SimpleStringProperty();
    private final ObjectProperty<FileType> fileType = new SimpleObjectProperty<>();
    /**
     * Empty until addValidators is called, so the status covers only the validators the view has
     * added.
     */
    private CompositeValidator compositeValidator;

    public JksConverterViewModel(KafkIoServices context) {
        this.context = Objects.requireNonNull(context);
        compositeValidator = new CompositeValidator();
    }

    public final ValidationStatus getValidationStatus() {
        return compositeValidator.getValidationStatus();
    }

    public final void browseInputFile() {
        String filename = inputPath.get();
        // A valid path already in the field is passed as the starting point as it stands (the
        // file, not its parent). Otherwise the chooser starts from the last browsed directory.
        Path initialDirectory = PathUtils.isValidPath(filename)
                ? Path.of(filename) : context.getPreferencesService().getConnectionInfo().getLastBrowsedDirectory();

        FileChooserSpec keyStoreOpenFileSpec = new FileChooserSpec.Builder()
                .addFileTypes(CryptoKeyFileType.ANY_FILE)
                .setInitialDirectory(initialDirectory)
                .build();

        context.getDialogService().openFile(keyStoreOpenFileSpec)
                .ifPresent(f -> {
                    inputPath.set(f.toString());
                    // Storing the chosen file also sets where the save dialog in convert will
                    // start.
                    context.getPreferencesService().getConnectionInfo().setLastBrowsedDirectory(f);
                });
    }

    public final void addValidators(List<Validator> validators) {
        this.validators.addAll(validators);
        // Each call appends, so passing the same validators twice registers them twice in both the
        // list and the composite.
        compositeValidator.addValidators(validators.toArray(new Validator[0]));
    }

    public final StringProperty inputPathProperty() {
        return inputPath;
    }

    public final StringProperty existingPasswordProperty() {
        return existingPassword;
    }

    public final StringProperty newPasswordProperty() {
        return newPassword;
    }

    public final ObjectProperty<FileType> fileTypeProperty() {
        return fileType;
    }

    public final void convert(Node node) {
        try {
            KeystoreConverter converter;
            // A null file type throws here; the generic catch at the end reports it as a failed
            // conversion.
            if (fileType.get().equals(FileType.P12)) {
                Pkcs12Converter pkcs12Converter = new Pkcs12Converter();
                converter = pkcs12Converter;
                // PKCS12 needs both the new password and the existing one to unlock the file; a
                // certificate file needs only the new password.
                pkcs12Converter.convert(inputPath.get(), newPassword.get(), existingPassword.get());
            } else if (fileType.get().equals(FileType.CRT)) {
                CertificateConverter certificateConverter = new CertificateConverter();
                converter = certificateConverter;
                certificateConverter.convert(inputPath.get(), newPassword.get());
            } else {
                converter = null;
            }

            // Any other file type returns quietly, with no dialog.
            if (converter == null) {
                return;
            }
            FileChooserSpec fileChooserSpec = new FileChooserSpec.Builder()
                    .addFileTypes(CryptoKeyFileType.JAVA_KEYSTORE)
                    .setDefaultFileType(CryptoKeyFileType.JAVA_KEYSTORE)
                    .setTitle("jksstore")
                    .setInitialDirectory(context.getPreferencesService().getConnectionInfo().getLastBrowsedDirectory())
                    .build();

            context.getDialogService().saveFile(fileChooserSpec)
                    .ifPresent(path -> {
                        boolean proceed = true;
                        // The assignment inside the condition runs whenever the name lacks ".jks"
                        // (case-insensitive), so "trust" always becomes "trust.jks". The prompt
                        // appears only when that new name already exists; declining saves nothing.
                        // A name that already ends in ".jks" skips this prompt.
                        if (!path.getFileName().toString().toLowerCase().endsWith(".jks") &&
                                Files.exists(path = Path.of(path + ".jks")) &&
                                !context.getDialogService().confirm(ButtonFactory.getWindow(node), Messages.translate("Overwrite file"),
                                        Messages.translate("'%0' exists. Overwrite file?", path.getFileName()))) {
                            proceed = false;
                        }
                        if (proceed) {
                            try {
                                converter.save(path);
                                DialogHost dialogService = context.getDialogService();
                                // The count is read after saving, and certificate files are
                                // reported as certificates. For example, a certificate file with 3
                                // aliases gives "JKS saved with 3 certificates.", while one alias
                                // gives the singular form.
                                int certCount = converter.getAliases().size();
                                // A converted certificate jks file holds certificates
                                // only, so report it in those terms rather than as
                                // generic "entries".
                                String header = converter instanceof CertificateConverter
                                        ? (certCount == 1
                                        ? Messages.translate("JKS saved with 1 certificate.")
                                        : Messages.translate("JKS saved with %0 certificates.", certCount))
                                        : (certCount == 1
                                        ? Messages.translate("JKS saved with 1 entry.")
                                        : Messages.translate("JKS saved with %0 entries.", certCount));
                                String message = converter.hasSkippedPrivateKey()
                                        ? header + " " + Messages.translate("The private key in the file was skipped: only certificates are converted from this file type.")
                                        : header;
                                dialogService.showInfo(message);
                            } catch (Exception e) {
                                // A failure while writing is reported with the target file name;
                                // the converted data is not kept for another try.
                                context.getDialogService().showError(ButtonFactory.getWindow(node), Messages.translate("Could not save JKS file %0", path.getFileName().toString()), e);
                            }
                        }
                    });
        } catch (KeystoreConversionException e) {
            // Known input problem: explain the reason and how to fix it.
            context.getDialogService().showError(
                    ButtonFactory.getWindow(node),
                    Messages.translate("Could not convert to JKS file"),
                    switch (e.getReason()) {
                        // The switch expression has no default, so every reason constant needs a
                        // case here, and each message says how to fix that input.
                        case EMPTY_FILE -> Messages.translate("The file is empty.");
                        case FILE_NOT_READABLE -> Messages.translate("The file couldn't be read. Check that it exists and that you're allowed to open it.");
                        case PRIVATE_KEY -> Messages.translate("This file holds a private key, not a certificate. Package the key with its certificate as a PKCS12 file first (for example with openssl pkcs12 -export), then convert that as P12 / PFX / PKCS12.");
                        case CERTIFICATE_REQUEST -> Messages.translate("This file is a certificate signing request (CSR), not a certificate. Convert the certificate that was issued for it instead.");
                        case PKCS12_FILE -> Messages.translate("This looks like a PKCS12 file. Choose P12 / PFX / PKCS12 as the File type.");
                        case JKS_FILE -> Messages.translate("This file is already a Java keystore (JKS), so there's nothing to convert.");
                        case CERTIFICATE_FILE -> Messages.translate("This looks like a certificate, not a PKCS12 file. Choose CRT / PEM / X.509 as the File type.");
                        case NO_CERTIFICATES -> Messages.translate("No certificate was found in this file.");
                        case NOT_A_CERTIFICATE -> Messages.translate("This file isn't a certificate KafkIO can read (PEM, DER or PKCS7). Check the File type, and that the file isn't damaged.");
                        case NOT_PKCS12 -> Messages.translate("This file isn't a PKCS12 file KafkIO can read. Check the File type, and that the file isn't damaged.");
                        case WRONG_PASSWORD -> Messages.translate("The Existing key password is wrong for this PKCS12 file (or the file has a password and the field is blank).");
                    },
                    e
            );
        } catch (Exception e) {
            // Covers everything else, including a null file type.
            context.getDialogService().showError(ButtonFactory.getWindow(node), Messages.translate("Could not convert to JKS file"), e);
        }
    }
}
