/*
 * Reads the build info from the services and shows it in an info dialog over the owner's window:
 * the title names the app, the body gives name, version and author.
 */
package com.brabevex.kafkio.gui.help;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;

import ct.action.ActionBase;
import ct.app.AppInfo;

import javafx.scene.Node;

/**
 * Help > About: the program's name, version and author.
 */
public final class AboutAction extends ActionBase<AboutAction> {

	private final KafkIoServices context;

	public AboutAction(Node owner, KafkIoServices context) {
		super(owner);
		this.context = context;
	}

	@Override
	public void execute() {
		final AppInfo info = context.getBuildInfo();
		// %0, %1 and %2 are filled in argument order: the name, then the version text, then the
		// author on its own line.
		context.getDialogHost().showInfo(getOwnerWindow(), Messages.get("About %0", info.appName),
				Messages.get("%0 %1\n%2", info.appName, info.version.getVersion(), info.appAuthor));
	}
}
