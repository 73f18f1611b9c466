/*
 * An object property over Optional that starts empty. It offers a boolean binding for presence and
 * a mapped view of the bare value.
 */
package com.brabevex.kafkio.gui.util;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * A property holding an optional value (empty when nothing is held, never null).
 */
public class ObservableHolder<T> extends SimpleObjectProperty<Optional<T>> {

    /**
     * Callers set Optional.empty() rather than null, because get().isPresent() would throw on a
     * null value.
     */
    private final BooleanBinding present = Bindings.createBooleanBinding(() -> get().isPresent(), this);

    public ObservableHolder() {
        super(Optional.empty());
    }

    public static <T> ObservableHolder<T> create() {
        return new ObservableHolder<>();
    }

    public Optional<T> getOptional() {
        return get();
    }

    public BooleanBinding presentProperty() {
        return present;
    }

    /** The held value itself, null when empty. */
    public ObservableValue<T> asObservable() {
        // The mapping turns an empty Optional into null, so bound consumers see null.
        return map(value -> value.orElse(null));
    }
}
