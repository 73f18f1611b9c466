/*
 * Resolves the file system locations an application uses: a documents folder under the user home,
 * the folder holding the running classes, per-user data directories, and the host name. Subclasses
 * supply writing, deleting and exporting of files. The config, ssl, data and named-folder methods
 * all make the same AppDirsFactory lookup with the stored AppInfo's name and author, and change
 * only the middle argument. The static helpers need no instance.
 */
package app.dirs;

import com.brabevex.common.util.TextUtils;
import com.brabevex.common.javafx.gui.DialogHost;
import ct.platform.HostnameLogger;
import ct.app.AppInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.harawata.appdirs.AppDirsFactory;

import org.slf4j.LoggerFactory;

public abstract class AppPaths {

    /**
     * Supplies appName and appAuthor to each per-user directory lookup made by the instance
     * methods.
     */
    private final AppInfo appInfo;

    public AppPaths(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public abstract void writeText(String text) throws IOException;

    public abstract void writeFile(Path path) throws IOException;

    public abstract void deleteFile(Path path) throws IOException;

    public abstract void exportFile(String content, DialogHost host) throws IOException;


    /**
     * Falls back to the home folder itself when it has no "Documents" child, so home /home/u
     * without Documents yields /home/u. Only existence is checked, not whether the child is a
     * directory.
     */
    public Path documentsDir() {
        Path home = userHome();

        Path documents = home.resolve("Documents");
        if (!Files.exists(documents)) {
            return home;
        }

        return documents;
    }

    public static Path binaryDir(Class<?> clazz) {
        // For a class loaded from a jar this location is the jar file; for classes loaded from a
        // folder it is that folder.
        URL classUrl = clazz.getProtectionDomain().getCodeSource().getLocation();
        try {
            // toURI can throw URISyntaxException, which is rethrown below as an unchecked
            // RuntimeException.
            Path location = Path.of(classUrl.toURI());

            // When loaded from a jar file, use the directory that contains it
            if (Files.isRegularFile(location) && location.getParent() != null) {
                return location.getParent();
            }

            // A folder location is returned unchanged, and so is a regular file that has no
            // parent.
            return location;
        } catch (URISyntaxException e) {
            throw new RuntimeException("Could not establish binary directory", e);
        }
    }

    public static Path userHome() {
        return Path.of(System.getProperty("user.home"));
    }

    /**
     * Static, so it takes AppInfo as an argument; it makes the same lookup as configDir with
     * "logs" in the middle position.
     */
    public static Path logDir(AppInfo appInfo) {
        return Path.of(AppDirsFactory.getInstance().getUserDataDir(appInfo.appName, "logs", appInfo.appAuthor));
    }

    public final Path configDir() {
        return Path.of(AppDirsFactory.getInstance().getUserDataDir(appInfo.appName, "config", appInfo.appAuthor));
    }

    public final Path sslDir() {
        return Path.of(AppDirsFactory.getInstance().getUserDataDir(appInfo.appName, "ssl", appInfo.appAuthor));
    }

    public final Path dataDir() {
        // Passes null in the position where the other methods pass a folder name.
        return Path.of(AppDirsFactory.getInstance().getUserDataDir(appInfo.appName, null, appInfo.appAuthor));
    }

    public final Path userDataDir(String app) {
        // The caller's string goes in the middle position, so userDataDir("config") returns the
        // same path as configDir().
        return Path.of(AppDirsFactory.getInstance().getUserDataDir(appInfo.appName, app, appInfo.appAuthor));
    }

    public static String hostname() {
        String host;

        // Sources are tried in order: the HOSTNAME environment variable, then COMPUTERNAME, then a
        // local host lookup. The assignment inside the condition reads HOSTNAME before testing it.
        if (TextUtils.isBlank(host = System.getenv("HOSTNAME"))) {
            host = System.getenv("COMPUTERNAME");
        }
        if (TextUtils.isBlank(host)) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                // A failed lookup is logged at info level and "localhost" is used, so callers
                // never see UnknownHostException.
                LoggerFactory.getLogger(HostnameLogger.class).info("Hostname not found. Using \"localhost\" as fallback.", e);
                host = "localhost";
            }
        }
        return host;
    }
}
