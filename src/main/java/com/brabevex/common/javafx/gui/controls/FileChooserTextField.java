/*
 * Path input made of a text field that grows and an open-icon button. The button opens a file
 * chooser near the current path and writes the chosen absolute path into the field.
 * validateFileExistsWithMessage adds existence checks on the same text and can show their result
 * beside the field; callers read the checks through getValidators.
 */
package com.brabevex.common.javafx.gui.controls;

import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.gui.util.ValidationDecoration;
import com.brabevex.common.javafx.logic.l10n.Messages;

import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;
import de.saxsys.mvvmfx.utils.validation.Validator;
import de.saxsys.mvvmfx.utils.validation.visualization.ControlsFxVisualizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

/**
 * A path field with a button that picks the file in a file chooser.
 */
public class FileChooserTextField extends HBox {

    /**
     * Holds the path; filePathProperty returns this field's own text property, so bindings act on
     * the field directly.
     */
    private final TextField pathField = new TextField();
    private final List<Validator> validators = new ArrayList<>();

    public FileChooserTextField() {
        super(4);
        setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(pathField, Priority.ALWAYS);
        Button choose = IconType.OPEN.createIconButton();
        choose.setOnAction(e -> chooseFile());
        getChildren().addAll(pathField, choose);
    }

    public StringProperty filePathProperty() {
        return pathField.textProperty();
    }

    /**
     * The live list; each call to validateFileExistsWithMessage adds one more validator.
     */
    public List<Validator> getValidators() {
        return validators;
    }

    /**
     * Adds a validator that a given path names an existing file; with allowBlank a blank path
     * passes. With decorate, the field shows the validation message.
     */
    public void validateFileExistsWithMessage(boolean allowBlank, boolean decorate) {
        Validator validator = new FunctionBasedValidator<String>(pathField.textProperty(), path -> {
            // Blank includes null and whitespace: "  " passes with allowBlank and otherwise gives
            // the choose-a-file error.
            if (path == null || path.isBlank()) {
                return allowBlank ? null : ValidationMessage.error(Messages.translate("Please choose a file."));
            }
            // isFile is false both for directories and for missing paths, so a folder path also
            // gets the not-found message.
            return new File(path).isFile() ? null : ValidationMessage.error(Messages.translate("File not found: %0", path));
        });
        validators.add(validator);
        if (decorate) {
            ControlsFxVisualizer visualizer = new ControlsFxVisualizer();
            visualizer.setDecoration(new ValidationDecoration());
            // The last argument marks the field as required exactly when a blank path is not
            // allowed.
            visualizer.initVisualization(validator.getValidationStatus(), pathField, !allowBlank);
        }
    }

    private void chooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.translate("Choose File"));
        // Starts in the current path's folder when that folder exists. A bare name such as "a.txt"
        // or an empty field has no parent, so the chooser opens in its default folder.
        File folder = pathField.getText() == null ? null : new File(pathField.getText()).getParentFile();
        if (folder != null && folder.isDirectory()) {
            chooser.setInitialDirectory(folder);
        }
        // Blocks until the chooser closes, and needs this control to be in a scene with a window.
        File file = chooser.showOpenDialog(getScene().getWindow());
        // Cancel returns null and leaves the path unchanged.
        if (file != null) {
            pathField.setText(file.getAbsolutePath());
        }
    }
}
