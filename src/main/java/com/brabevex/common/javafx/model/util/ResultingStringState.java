package com.brabevex.common.javafx.model.util;

/**
 * A text after an edit, with the caret offset to put the caret at.
 */
public record ResultingStringState(int caretOffset, String text) {
}
