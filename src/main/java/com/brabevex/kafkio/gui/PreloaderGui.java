/*
 * Shows a splash stage while the application starts. start() builds it through splash() with the
 * injected AppInfo and shows it. The BEFORE_START notification, sent just before the application's
 * start(), hides it.
 */
package com.brabevex.kafkio.gui;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.kafkio.gui.icon.IconCatalog;

import ct.app.AppInfo;

import javafx.application.Preloader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The splash shown while the program starts: icon, name, version and author. It closes when the
 * main window is about to be built.
 */
public class PreloaderGui extends Preloader {

    /**
     * Kept so the notification handler can hide the splash.
     */
    private Stage stage;

    @Override
    public void start(Stage stage) {
        this.stage = splash(stage, Injector.instantiateModelOrService(AppInfo.class));
        stage.show();
    }

    @Override
    public void handleStateChangeNotification(StateChangeNotification info) {
        // Other notification types leave the splash up.
        if (info.getType() == StateChangeNotification.Type.BEFORE_START) {
            stage.hide();
        }
    }

    /** Puts the splash on the (not yet shown) stage. */
    public static Stage splash(Stage stage, AppInfo appInfo) {
        Label name = new Label(appInfo.appName, new ImageView(IconCatalog.getApplicationIcon()));
        name.setStyle("-fx-font-size: 2em; -fx-font-weight: bold;");
        // Created with no progress value, the bar runs indeterminate.
        ProgressBar progress = new ProgressBar();
        progress.setPrefWidth(260);
        VBox box = new VBox(12, name, new Label(appInfo.version.getVersion()), new Label(appInfo.appAuthor), progress);
        box.setId("splash");
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(30, 50, 30, 50));
        // initStyle must be called before the stage is first shown, so splash() needs a stage that
        // is not yet visible.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setTitle(appInfo.appName);
        stage.getIcons().add(IconCatalog.getApplicationIcon());
        stage.setScene(new Scene(box));
        return stage;
    }
}
