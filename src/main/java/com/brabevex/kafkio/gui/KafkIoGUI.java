/*
 * Starts the main window from injected services and shuts them down on exit. start() registers the
 * file monitor and the dialog host in the injector before building KafkIoServices, then builds the
 * frame, scene and stage. Work that needs the visible window follows stage.show(). stop() shuts
 * down the services, then flushes the configuration.
 */
package com.brabevex.kafkio.gui;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.model.util.FileUpdateMonitor;
import com.brabevex.kafkio.gui.help.MemoryStatsCollector;
import com.brabevex.kafkio.gui.help.VersionTask;
import com.brabevex.kafkio.gui.icon.IconCatalog;

import app.settings.ConfigurationModel;
import app.settings.ProfileSettings;
import ct.clusters.ClusterConfigStore;
import ct.debug.SceneGraphDumper;
import ct.profile.ProfileContext;
import ct.styling.SceneStyler;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * The JavaFX application: builds the main window from the services, restores its geometry, loads
 * the clusters and starts the memory statistics (and the update check when the preferences ask).
 */
@Slf4j
public class KafkIoGUI extends Application {

    /**
     * Static because JavaFX instantiates the Application itself; it must be set before start()
     * runs, or the injector receives null.
     */
    private static FileUpdateMonitor fileMonitor;

    private KafkIoFrame frame;

    public static void setFileMonitor(FileUpdateMonitor monitor) {
        fileMonitor = monitor;
    }

    @Override
    public void start(Stage stage) {
        final ConfigurationModel preferences = Injector.instantiateModelOrService(ConfigurationModel.class);
        // Registered before KafkIoServices is instantiated, so services that ask for the monitor
        // get this instance.
        Injector.setModelOrService(FileUpdateMonitor.class, fileMonitor);
        // The services take the dialog host when they are built, so it is registered first.
        Injector.setModelOrService(DialogHost.class,
                new DialogService(stage, Injector.instantiateModelOrService(ProfileContext.class), preferences));
        final KafkIoServices services = Injector.instantiateModelOrService(KafkIoServices.class);

        frame = new KafkIoFrame(stage, services, Injector.instantiateModelOrService(ClusterConfigStore.class));
        frame.init();
        final Scene scene = new Scene(frame);
        Injector.instantiateModelOrService(SceneStyler.class).applyStyles(scene);
        stage.setScene(scene);
        stage.getIcons().add(IconCatalog.getApplicationIcon());
        // Geometry is applied before show(), so the window first appears at its saved size and
        // place.
        restoreGeometry(stage, preferences.getProfileSettings());
        stage.setOnCloseRequest(e -> {
            // Consuming the request keeps the window open when the frame refuses to close.
            if (!frame.close()) {
                e.consume();
            }
        });
        stage.show();

        frame.openClusterConfig();
        new MemoryStatsCollector(services).refreshStats();
        // The update check is submitted to the task executor rather than run here, so start() does
        // not wait for it.
        if (preferences.getCertificate().isActive()) {
            services.getTaskExecutor().submit(new VersionTask(services.getBuildInfo().version, services, false));
        }
        if (SceneGraphDumper.isDemoMode()) {
            SceneGraphDumper.install();
        }
    }

    /** A position of NaN is unset: the window then opens centered. */
    private static void restoreGeometry(Stage stage, ProfileSettings settings) {
        stage.setWidth(settings.getWidth());
        stage.setHeight(settings.getHeight());
        if (!Double.isNaN(settings.getX()) && !Double.isNaN(settings.getY())) {
            stage.setX(settings.getX());
            stage.setY(settings.getY());
        }
        // Maximized comes from the settings' visible flag and full screen from their enabled
        // property.
        stage.setMaximized(settings.isVisible());
        stage.setFullScreen(settings.enabledProperty().get());
    }

    @Override
    public void stop() {
        log.info("Shutting down");
        LegacyServiceHolder.shutdownServices();
        Injector.instantiateModelOrService(ConfigurationModel.class).flush();
    }
}
