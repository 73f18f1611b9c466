/*
 * The dialog calls load on every page when it opens. On Save it checks isValid on all pages before
 * calling save on any, then gathers the notes from validate into one message.
 */
package com.brabevex.kafkio.gui.preferences;

import java.util.List;

/**
 * One page of the preferences dialog: loaded when it opens, saved by Save when every page is valid.
 */
public interface PreferenceSettings {

    void load();

    void save();

    /** False keeps the dialog open; the page tells the user why. */
    boolean isValid();

    /** Notes for the user about the changes, e.g. that they apply at the next start. */
    default List<String> validate() {
        return List.of();
    }
}
