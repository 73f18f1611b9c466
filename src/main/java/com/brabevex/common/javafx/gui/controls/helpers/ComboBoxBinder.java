/*
 * Each call changes the combo box at once and returns the same binder, so calls chain; build
 * simply returns the binder, and the property accessors expose the box's own properties for
 * binding.
 */
package com.brabevex.common.javafx.gui.controls.helpers;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

/**
 * Fluent set-up of a combo box: enum items, a selection, change listeners. Listeners see no null
 * value unless {@link #allowNull()} was called.
 */
public class ComboBoxBinder<T> {

    private final ComboBox<T> comboBox;
    /**
     * Read whenever the value changes, not when onChange is called, so allowNull also affects
     * listeners that were added before it.
     */
    private boolean nullAllowed;

    private ComboBoxBinder(ComboBox<T> comboBox) {
        this.comboBox = comboBox;
    }

    public static <T> ComboBoxBinder<T> of(ComboBox<T> comboBox) {
        return new ComboBoxBinder<>(comboBox);
    }

    /** Sets the items to the constants of the enum, without the excluded ones. */
    @SafeVarargs
    public final ComboBoxBinder<T> withEnumValues(Class<? extends T> enumType, T... excluded) {
        // enumType must be an enum class and excluded must hold no null, or List.of throws.
        // Example: constants A, B and C with B excluded give the items A and C.
        List<T> exclude = List.of(excluded);
        comboBox.getItems().setAll(List.of(enumType.getEnumConstants()).stream().filter(v -> !exclude.contains(v)).toList());
        return this;
    }

    public ComboBoxBinder<T> allowNull() {
        nullAllowed = true;
        return this;
    }

    public ComboBoxBinder<T> onChange(ChangeListener<? super T> listener) {
        comboBox.valueProperty().addListener((obs, old, value) -> {
            // Null values, such as after the selection is cleared, are dropped unless nulls are
            // allowed.
            if (value != null || nullAllowed) {
                listener.changed(obs, old, value);
            }
        });
        return this;
    }

    public ComboBoxBinder<T> select(T value) {
        // Fires onChange listeners added earlier if this changes the value.
        comboBox.getSelectionModel().select(value);
        return this;
    }

    public ComboBoxBinder<T> build() {
        return this;
    }

    public ObjectProperty<T> valueProperty() {
        return comboBox.valueProperty();
    }

    public ObjectProperty<ObservableList<T>> itemsProperty() {
        return comboBox.itemsProperty();
    }

    public BooleanProperty disableProperty() {
        return comboBox.disableProperty();
    }
}
