package ct.clusters;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.Security;

import app.dirs.AppPaths;
import ct.app.AppInfo;
import ct.platform.HostnameLogger;
import ct.profile.ProfileContext;
import ct.settings.SettingsStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cluster store as AppDependencyFactory builds it, in memory-stick mode so that clusters.json
 * lands beside the test classes and not in the user's config folder.
 */
class ClusterConfigStoreTest {

    private static ClusterConfigStore newStore(AppInfo appInfo) {
        AppPaths paths = HostnameLogger.createAppPaths(appInfo);
        SettingsStore settings = SettingsStore.create(paths, appInfo);
        return new ClusterConfigStore(appInfo, new ClusterStateManager(),
                new ProfileContext(appInfo, paths, new ClipboardService()),
                settings.getCertificate(), settings.getCacheConfig(), settings.getDisplaySettings(),
                settings.getLoggingConfig());
    }

    @Test
    void savedClusterIsReadBackByANewStore() throws Exception {
        AppInfo appInfo = new AppInfo(ClusterConfigStoreTest.class);
        ClusterConfigStore store = newStore(appInfo);
        Path file = store.resolveConfigPath(true);
        Files.deleteIfExists(file);
        try {
            ClusterContext cluster = new ClusterContext();
            cluster.getClusterProperties().setName("local");
            cluster.getClusterProperties().setBootstrapServers("127.0.0.1:19092");
            cluster.getClusterProperties().getConnect().setUse(true);
            Security connect = new Security();
            connect.setName("worker");
            connect.setUrl("http://127.0.0.1:18083");
            cluster.getClusterProperties().getConnect().getSecurities().add(connect);
            store.saveCluster(true, cluster);

            List<ClusterContext> loaded = newStore(appInfo).loadClusters(true);
            assertEquals(1, loaded.size());
            ClusterContext read = loaded.getFirst();
            assertEquals(cluster.getId(), read.getId());
            assertEquals("local", read.getClusterProperties().getName());
            assertEquals("127.0.0.1:19092", read.getClusterProperties().getBootstrapServers());
            assertEquals("http://127.0.0.1:18083", read.getClusterProperties().getConnect().getSecurities().getFirst().getUrl());

            store.deleteCluster(true, read);
            assertTrue(newStore(appInfo).loadClusters(true).isEmpty());
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
