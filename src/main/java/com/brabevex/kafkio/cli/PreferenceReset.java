/*
 * Applies the -d/--delpr option to the preference model, doing all its work in the constructor.
 * The argument "all" flushes every preference. Otherwise each comma-separated key is handled in
 * turn, and one unknown key does not stop the rest. Results are printed to the console as
 * translated messages.
 */
package com.brabevex.kafkio.cli;

import app.settings.ConfigurationModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.brabevex.common.javafx.logic.l10n.Messages;

public class PreferenceReset {

	private static final Logger LOG = LoggerFactory.getLogger(PreferenceReset.class);

	private final CliOptions cliOptions;
	private final ConfigurationModel preferences;

	public PreferenceReset(CliOptions cliOptions, ConfigurationModel preferences) {
		this.cliOptions = cliOptions;
		this.preferences = preferences;

		if (this.cliOptions.isResetRequested()) {
			String keys = this.cliOptions.getResetKeys();
			// The value is trimmed before comparison, so " all " also selects the full reset.
			if ("all".equals(keys.trim())) {
				try {
					System.out.println(Messages.translate("Setting all preferences to default values."));
					this.preferences.flushPreferences();
				} catch (java.util.prefs.BackingStoreException e) {
					System.err.println(Messages.translate("Unable to clear preferences."));
					LOG.error("Unable to clear preferences", e);
				}
				// The full-reset path returns here, so "all" is never treated as a single key.
				return;
			}
			// For example "a, b" yields "a" and "b". An IllegalArgumentException only reports that
			// key as skipped, and the loop goes on.
			for (String key : keys.split(",")) {
				try {
					this.preferences.selectProfile(key.trim());
					System.out.println(Messages.translate("Resetting preference key '%0'", key.trim()));
				} catch (IllegalArgumentException e) {
					System.out.println(Messages.translate("Unknown preference key '%0', skipped",
							key.trim()));
				}
			}
		}
	}
}
