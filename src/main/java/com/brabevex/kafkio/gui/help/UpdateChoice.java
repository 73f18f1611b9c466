/*
 * The three outcomes of NewVersionDialog; closing the dialog without choosing yields REMIND_LATER.
 */
package com.brabevex.kafkio.gui.help;

/**
 * The answer to the new-version dialog; IGNORE stores the version as skipped.
 */
public enum UpdateChoice {
	DOWNLOAD, REMIND_LATER, IGNORE
}
