/*
 * Holds one editable key/value pair as JavaFX properties, so the form's combo box and text field
 * can bind to it both ways.
 */
package com.brabevex.kafkio.gui.cluster.topic.create;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One free-form config row of the topic form: a key and its value.
 */
public class ConfigEntryRow {

    /**
     * Null until a key is chosen; the value starts as an empty string.
     */
    private final ObjectProperty<TopicConfigKey> key = new SimpleObjectProperty<>();

    private final StringProperty value = new SimpleStringProperty("");

    public final ObjectProperty<TopicConfigKey> keyProperty() {
        return key;
    }

    public final StringProperty valueProperty() {
        return value;
    }
}
