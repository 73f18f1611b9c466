package com.brabevex.common.javafx.gui;

/**
 * Marks a model that afterburner hands out as a shared instance.
 */
public interface BaseModel {
}
