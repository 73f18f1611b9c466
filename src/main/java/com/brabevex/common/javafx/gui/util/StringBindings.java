/*
 * Builds string bindings over observable values.
 */
package com.brabevex.common.javafx.gui.util;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableNumberValue;

public final class StringBindings {

    private StringBindings() {
    }

    /** "a/b", e.g. "8/10", following both values. */
    public static StringBinding ratio(ObservableNumberValue a, ObservableNumberValue b) {
        // Uses each Number's toString, so integer properties give "8/10" and double properties
        // give "8.0/10.0".
        return Bindings.createStringBinding(() -> a.getValue() + "/" + b.getValue(), a, b);
    }
}
