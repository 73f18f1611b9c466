/*
 * Lists the languages that text can be in; English is the only one.
 */
package com.brabevex.common.javafx.logic.l10n;

/**
 * Language of the user-visible text; the {@link Messages} keys are English.
 */
public enum Language {
	ENGLISH
}
