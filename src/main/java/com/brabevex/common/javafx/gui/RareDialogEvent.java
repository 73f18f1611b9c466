/*
 * Immutable value (Lombok @Value gives final fields, getters, equals and hashCode) carrying a
 * dialog's level, title, message and throwable.
 */
package com.brabevex.common.javafx.gui;

import lombok.Value;

/**
 * Posted on the event bus to have a dialog shown by the DialogHost that listens for it.
 */
@Value
public class RareDialogEvent {

    public enum Level { ERROR, WARN, INFO }

    Level level;
    String title;
    String message;
    Throwable throwable;
}
