/*
 * Builds the splash stage on a new Stage from the build info, makes the owner window its owner,
 * closes it on any click in its scene and shows it without waiting.
 */
package com.brabevex.kafkio.gui.help;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.PreloaderGui;

import ct.action.ActionBase;

import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * Help > Splash Screen: shows the start-up splash again; a click closes it.
 */
public final class SplashScreenAction extends ActionBase<SplashScreenAction> {

	private final KafkIoServices context;

	public SplashScreenAction(Node owner, KafkIoServices context) {
		super(owner);
		this.context = context;
	}

	@Override
	public void execute() {
		final Stage splash = PreloaderGui.splash(new Stage(), context.getBuildInfo());
		// Must come before show, because JavaFX rejects initOwner on a stage that is already
		// showing.
		splash.initOwner(getOwnerWindow());
		splash.getScene().setOnMouseClicked(e -> splash.close());
		splash.show();
	}
}
