/*
 * Decides for each row whether its item matches the filter text.
 */
package com.brabevex.common.javafx.gui.controls.table;

/**
 * Tells whether a row matches the filter text as typed.
 */
@FunctionalInterface
public interface FilterFactory<T> {

    boolean test(T item, String filterText);
}
