/*
 * Checks that a reset of named preferences removes exactly those keys, from both the backing node
 * and the in-memory settings. The test builds a `SettingsStore` on a temporary preference root and
 * changes three settings. It then runs `PreferenceReset` with "-d" and a comma list of two keys.
 * Finally it checks that the third value is left alone.
 */
package com.brabevex.kafkio.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ct.app.AppInfo;
import ct.platform.HostnameLogger;
import ct.settings.SettingsStore;

import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreferenceResetTest {

    /** The JDK reads this property at the first Preferences.userRoot() of the JVM (surefire forks one per test class). */
    @BeforeAll
    static void temporaryPreferences() throws Exception {
        // A new temporary directory per JVM, so the test never touches the user's real preferences
        // and starts with no stored keys.
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("kafkio-prefs").toString());
    }

    @Test
    void resetRemovesExactlyTheNamedKeys() throws Exception {
        AppInfo appInfo = new AppInfo(Launcher.class);
        SettingsStore store = SettingsStore.create(HostnameLogger.createAppPaths(appInfo), appInfo);
        Preferences node = Preferences.userRoot().node("/com/brabevex/kafkio");
        // Read before any change: the value the reset is expected to restore.
        int defaultTimeout = store.getDisplaySettings().getMaxRows();
        store.getDisplaySettings().setMaxRows(defaultTimeout + 1);
        store.getLoggingConfig().proxyEnabledProperty().set(true);
        store.getDisplaySettings().setMaxColumns(54321);

        // The reset happens in the constructor; the object isn't kept. The space after the comma
        // means the key list must tolerate blanks around names.
        new PreferenceReset(new CliOptions(appInfo, new String[] {"-d", "requestTimeout, useProxy"}), store);

        assertNull(node.get("requestTimeout", null));
        assertNull(node.get("useProxy", null));
        // The expected stored form of the `setMaxColumns(54321)` value, proving keys not named are
        // left in place.
        assertEquals("54321", node.get("apiTimeout", null));
        assertEquals(defaultTimeout, store.getDisplaySettings().getMaxRows());
        assertFalse(store.getLoggingConfig().isProxyEnabled());
        assertEquals(54321, store.getDisplaySettings().getMaxColumns());
    }
}
