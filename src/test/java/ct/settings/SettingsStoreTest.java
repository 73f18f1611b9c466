package ct.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.dirs.AppPaths;
import com.brabevex.kafkio.cli.Launcher;
import ct.app.AppInfo;
import ct.platform.HostnameLogger;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SettingsStoreTest {

    @Test
    void savedPreferenceIsReadBackByANewStore() throws Exception {
        AppInfo appInfo = new AppInfo(Launcher.class);
        AppPaths appPaths = HostnameLogger.createAppPaths(appInfo);
        SettingsStore store = SettingsStore.create(appPaths, appInfo);
        try {
            store.getDisplaySettings().setMaxRows(12345);
            store.getConnectionInfo().setLastBrowsedDirectory(Path.of("/tmp/settings-test"));
            store.flush();

            SettingsStore again = SettingsStore.create(appPaths, appInfo);
            assertEquals(12345, again.getDisplaySettings().getMaxRows());
            assertEquals(Path.of("/tmp/settings-test"), again.getConnectionInfo().getLastBrowsedDirectory());
        } finally {
            store.selectProfile("requestTimeout");
            store.selectProfile("lastDirectory");
            store.flush();
        }
    }
}
