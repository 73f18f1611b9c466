/*
 * Lays out a clearable ControlsFX text field with a search icon on its left, stretched to fill the
 * box.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import com.brabevex.common.javafx.gui.icon.IconType;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;

import lombok.Getter;

/**
 * A search field with a clear button; each change of its text goes to the consumer.
 */
public class SimpleSearchHbox extends HBox {

    @Getter
    private final CustomTextField textField = (CustomTextField) TextFields.createClearableTextField();

    public SimpleSearchHbox(Consumer<String> onTextChanged) {
        // 5 px spacing between children and 5 px padding around the field.
        super(5);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(5));
        textField.setLeft(IconType.SEARCH.getGraphicNode());
        // The field takes all spare width in the box.
        HBox.setHgrow(textField, Priority.ALWAYS);
        // Every change, including the clear button emptying the field, reaches the consumer with
        // the new text.
        textField.textProperty().addListener((o, old, text) -> onTextChanged.accept(text));
        getChildren().add(textField);
    }
}
