/*
 * Asks the object factory for a new ErrorConsoleDialogView for the owner window, passing appInfo
 * to its constructor, and shows it with show, not showAndWait, so execute returns while the window
 * stays open.
 */
package com.brabevex.kafkio.gui.help;

import com.brabevex.kafkio.gui.errorconsole.ErrorConsoleDialogView;

import ct.action.ActionBase;
import ct.app.AppInfo;
import ct.factory.ObjectFactory;

import javafx.scene.Node;

/**
 * Help > View Event Log: opens the event log window, which stays open beside the main window.
 */
public final class ErrorConsoleAction extends ActionBase<ErrorConsoleAction> {

	private final AppInfo appInfo;
	private final ObjectFactory objectFactory;

	public ErrorConsoleAction(Node owner, AppInfo appInfo, ObjectFactory objectFactory) {
		super(owner);
		this.appInfo = appInfo;
		this.objectFactory = objectFactory;
	}

	@Override
	public void execute() {
		objectFactory.create(getOwnerWindow(), ErrorConsoleDialogView.class, appInfo).show();
	}
}
