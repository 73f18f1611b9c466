/*
 * Gives a key/value table's column visibility and its row filter.
 */
package com.brabevex.common.javafx.gui.controls.table;

/**
 * Filter settings of a key/value table.
 */
public interface SettingsFilter<T> {

    boolean isShowKey();

    boolean isShowValue();

    FilterFactory<T> filterFactory();
}
