/*
 * Calls the help service's showEventLog for the owner stage and, if it throws a RuntimeException,
 * shows the error in a dialog over the same stage instead of letting it propagate.
 */
package com.brabevex.kafkio.gui.help;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.logic.l10n.Messages;

import ct.help.HelpService;

import javafx.stage.Stage;

/**
 * Opens the event log, where every notification is listed, over the given window.
 */
public final class OpenHelpTask {

	private final Stage owner;
	private final DialogHost dialogs;
	private final HelpService helpService;

	public OpenHelpTask(Stage owner, DialogHost dialogs, HelpService helpService) {
		this.owner = owner;
		this.dialogs = dialogs;
		this.helpService = helpService;
	}

	public void execute() {
		try {
			helpService.showEventLog(owner);
		} catch (RuntimeException e) {
			dialogs.showError(owner, Messages.get("Event Log"), e);
		}
	}
}
