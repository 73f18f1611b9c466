package com.brabevex.kafkio.gui;

import com.brabevex.common.javafx.model.util.FileUpdateMonitor;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;

import ct.client.KafkaClient;
import app.settings.ConfigurationModel;
import ct.tasks.UiTaskRunner;

import static com.airhacks.afterburner.injection.Injector.instantiateModelOrService;

/**
 * Static holder for lazily created shared services.
 */
@Deprecated
public final class LegacyServiceHolder {

    private static KafkaClient cache;
    private static FileUpdateMonitor fileMonitor;

    public static synchronized KafkaClient getSettingsCache() {
        if (cache == null) {
            cache = instantiateModelOrService(ConfigurationModel.class).getClusterConfig();
        }
        // Cached for the life of the class: the ConfigurationModel's cluster config object as it
        // was at the first call.
        return cache;
    }

    public static synchronized FileUpdateMonitor getFileMonitor() {
        if (fileMonitor == null) {
            fileMonitor = new FileUpdateMonitor();
            // Registration happens once, together with creation, so the monitor is registered with
            // UiTaskRunner only a single time.
            UiTaskRunner.INSTANCE.register(fileMonitor, "FileUpdateMonitor");
        }
        return fileMonitor;
    }

    public static void shutdownServices() {
        // Resolving the scheduler here creates it (and its ClusterStateManager) if nothing
        // requested it before. The file monitor is shut down before UiTaskRunner.
        instantiateModelOrService(RefreshScheduler.class).stop();
        // Null when getFileMonitor was never called, so there is nothing to shut down.
        if (fileMonitor != null) {
            fileMonitor.shutdown();
        }
        UiTaskRunner.INSTANCE.shutdown();
    }

}
