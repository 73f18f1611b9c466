/*
 * Detects the operating system once, from os.name, and exposes flags that other code branches on.
 * It also sets toolkit properties before start-up, logs host and runtime facts once logging works,
 * and builds the AppPaths. configure must run before the toolkits start; the logging methods fetch
 * their logger on each call.
 */
package ct.platform;

import app.dirs.AppPaths;

import ct.app.AppInfo;

import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * Operating-system facts and set-up: which OS runs, its OS-specific workarounds, and the
 * {@link AppPaths} for it. No static logger: configure runs before tinylog is set up.
 */
public final class HostnameLogger {

    /**
     * Lower-casing with Locale.ROOT keeps matching independent of the user's locale: "Mac OS X"
     * becomes "mac os x" and sets IS_MAC. A missing property gives "", which leaves all three
     * flags false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");
    public static final boolean IS_MAC = OS_NAME.startsWith("mac");
    public static final boolean IS_LINUX = OS_NAME.startsWith("linux");
    public static final String LINE_SEPARATOR = System.lineSeparator();

    /** The LZ4 and zstd libraries ship macOS natives only under "x86_64", never "amd64". */
    public static final boolean needsNativeArchFix = IS_MAC;

    /** Linux: lay the split pane out at once after its divider position is restored. */
    public static final boolean forceLayout = IS_LINUX;

    private HostnameLogger() {
    }

    public static void logHostname() {
        LoggerFactory.getLogger(HostnameLogger.class).info("Host name: {}", AppPaths.hostname());
    }

    /** System properties the toolkits read at start; logs nothing (runs before logging is set up). */
    public static void configure(AppInfo appInfo) {
        // AWT reads this property when it starts, so configure must run before any window is
        // created.
        if (IS_MAC) {
            System.setProperty("apple.awt.application.name", appInfo.appName);
        }
    }

    public static void initialize() {
        LoggerFactory.getLogger(HostnameLogger.class).info("OS: {} {} ({}), Java {} ({})", System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("os.arch"), System.getProperty("java.version"), System.getProperty("java.vendor"));
    }

    public static AppPaths createAppPaths(AppInfo appInfo) {
        // Always the desktop implementation whatever the OS; the OS branches live inside
        // DesktopAppPaths.
        return new DesktopAppPaths(appInfo);
    }
}
