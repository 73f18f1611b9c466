/*
 * A dialog built entirely in the constructor: title, header and body from the app name and the two
 * getVersion texts, then three buttons whose press becomes an UpdateChoice. Download also opens
 * the home page URL the moment it fires.
 */
package com.brabevex.kafkio.gui.help;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.BaseDialog;

import ct.demo.DemoDetector;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Tells that a newer version is out: Download opens the home page, Ignore skips this version.
 */
public class NewVersionDialog extends BaseDialog<UpdateChoice> {

	public NewVersionDialog(DemoDetector current, DemoDetector latest, KafkIoServices context) {
		final String appName = context.getBuildInfo().appName;
		setTitle(Messages.get("Check for Updates"));
		setHeaderText(Messages.get("A new version of %0 is available", appName));
		setContentText(Messages.get("Installed version: %0\nLatest version: %1", current.getVersion(), latest.getVersion()));

		final ButtonType download = new ButtonType(Messages.get("Download"), ButtonBar.ButtonData.OK_DONE);
		final ButtonType later = new ButtonType(Messages.get("Remind Me Later"), ButtonBar.ButtonData.CANCEL_CLOSE);
		final ButtonType ignore = new ButtonType(Messages.get("Ignore This Version"), ButtonBar.ButtonData.OTHER);
		getDialogPane().getButtonTypes().setAll(download, later, ignore);
		// An event filter runs before the dialog handles the press and closes, so the page opens
		// whatever the caller then does with the result.
		getDialogPane().lookupButton(download).addEventFilter(ActionEvent.ACTION, e -> context.getProfileContext()
				.openUrl(context.getBuildInfo().homepageUrl, context.getDialogHost()));

		// Anything but download or ignore maps to REMIND_LATER, including closing the window,
		// which counts as the cancel button, here "later".
		setResultConverter(button -> button == download ? UpdateChoice.DOWNLOAD
				: button == ignore ? UpdateChoice.IGNORE : UpdateChoice.REMIND_LATER);
	}
}
