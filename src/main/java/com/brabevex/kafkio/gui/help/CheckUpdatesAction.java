/*
 * Submits a VersionTask, built from the installed version, the services and a true flag, to the
 * services' task executor, so execute returns right after queueing the check instead of waiting
 * for it.
 */
package com.brabevex.kafkio.gui.help;

import com.brabevex.kafkio.gui.KafkIoServices;

import ct.action.ActionBase;
import ct.app.AppInfo;

import javafx.scene.Node;

/**
 * Help > Check for Updates: asks the update server for a newer version and tells the user.
 */
public final class CheckUpdatesAction extends ActionBase<CheckUpdatesAction> {

	private final AppInfo appInfo;
	private final KafkIoServices context;

	public CheckUpdatesAction(Node owner, AppInfo appInfo, KafkIoServices context) {
		super(owner);
		this.appInfo = appInfo;
		this.context = context;
	}

	@Override
	public void execute() {
		context.getTaskExecutor().submit(new VersionTask(appInfo.version, context, true));
	}
}
