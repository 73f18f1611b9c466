package com.brabevex.kafkio.gui.cluster.topic.produce;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

/**
 * One header row: its key and value, and (in the produce dialog) whether the value is sent as
 * null; the HTTP endpoint headers have no null flag (null).
 */
public record HeaderModel(StringProperty keyProperty, StringProperty valueProperty, BooleanProperty nullValueProperty) {
}
